/*
 * Runs the certificate request screen. On resume it hides the QR code, URL, login label and
 * spinner, then asks TcpViewClient with a blocking query whether InsightHQ is enabled. If it is,
 * the screen registers an observer for the request result and only then sends the request command.
 * An "OK" result triggers two more blocking queries: one for a base64 QR image and one for the
 * registration URL, which are then shown. Any other result is shown as an error. The observer is
 * removed in onPause, and the OK button stays disabled while a request is pending.
 */
package com.welvavex.goku.communication

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.welvavex.goku.R
import com.welvavex.goku.controller.LoadriteConstants
import com.welvavex.goku.controller.TcpViewClient

class GetCommsCertificatesActivity: AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        title = ""
        setContentView(R.layout.activity_get_comms_certificates)
    }

    override fun onStart()
    {
        super.onStart()
        // The listener is set on every start. Setting a click listener replaces the previous one,
        // so repeated starts do not stack handlers.
        val okButton : Button = findViewById(R.id.ok_bt)
        okButton.setOnClickListener {
            finish()
        }
    }

    override fun onPause()
    {
        super.onPause()
        // This pairs with the observe call in onResume. Each resume registers again, so removing
        // the observer here keeps at most one active registration and stops callbacks from
        // updating views after the screen leaves the foreground.
        TcpViewClient.unObserve(this, LoadriteConstants.Observables.IHQCertificatesRequestResult)
    }

    /**
     * Decodes with Base64.DEFAULT flags and then decodes the whole byte array as an image.
     * Base64.decode throws IllegalArgumentException on malformed input.
     */
    private fun convertString64ToImage(base64String:String): Bitmap {
        val imageBytes = Base64.decode(base64String, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

    override fun onResume()
    {
        super.onResume()
        // hide unwanted labels & spinners
        findViewById<TextView>(R.id.insightHQLogIn_label).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_QR_Code).visibility = View.GONE
        findViewById<ProgressBar>(R.id.loading_spinner).visibility = View.GONE
        findViewById<TextView>(R.id.registrationURL_label).visibility = View.GONE

        // check if InsightHQ is enabled
        val ihqEnabled = TcpViewClient.blockingQuery(LoadriteConstants.Queries.IhqEnabled)

        // Only the exact reply "1" counts as enabled. Any other reply, including an empty one,
        // falls to the prompt asking the user to enable InsightHQ.
        if (ihqEnabled == "1") {
            findViewById<TextView>(R.id.getCertsStatus_label).text =
                getString(R.string._RequestingCertificates)
            findViewById<ProgressBar>(R.id.loading_spinner).visibility = View.VISIBLE

            val okBt=findViewById<Button>(R.id.ok_bt)
            // The button stays disabled until the result callback runs. Both branches re-enable
            // it, so the user cannot leave mid-request.
            okBt.isEnabled = false

            // The observer must be registered before the command is sent, so that a quick result
            // is not missed.
            TcpViewClient.observe(
                this,
                LoadriteConstants.Observables.IHQCertificatesRequestResult
            ) { certsResult ->
                when (certsResult) {
                    "OK" -> {
                        findViewById<TextView>(R.id.getCertsStatus_label).text =
                            getString(R.string._RequestingQRCode)

                        // The QR code is fetched only after an "OK" result. It arrives as base64
                        // text, which convertString64ToImage turns into a bitmap.
                        val qrCodeBitMap =
                            TcpViewClient.blockingQuery(LoadriteConstants.Queries.IhqCertificatesQRCode)

                        findViewById<ImageView>(R.id.iv_QR_Code).setImageBitmap(
                            convertString64ToImage(qrCodeBitMap)
                        )

                        val registrationURL =
                            TcpViewClient.blockingQuery(LoadriteConstants.Queries.IhqCertificatesURL)
                        findViewById<TextView>(R.id.registrationURL_label).text =
                            registrationURL

                        // show QR labels
                        findViewById<TextView>(R.id.insightHQLogIn_label).visibility =
                            View.VISIBLE
                        findViewById<ImageView>(R.id.iv_QR_Code).visibility =
                            View.VISIBLE
                        findViewById<TextView>(R.id.registrationURL_label).visibility =
                            View.VISIBLE
                        // This replaces the interim "requesting QR code" status once the image and
                        // URL are in place.
                        findViewById<TextView>(R.id.getCertsStatus_label).text =
                            getString(R.string._DeviceRegistration)
                    }
                    else -> {
                        // The raw result string becomes the argument of the error format string,
                        // so the scale's own message is what the user sees.
                        findViewById<TextView>(R.id.getCertsStatus_label).text =
                            getString(R.string._ErrorWithMessage, certsResult)
                    }
                }
                //hide spinner
                findViewById<ProgressBar>(R.id.loading_spinner).visibility = View.GONE
                okBt.isEnabled = true
            }

            // The command carries no parameter, so its value is empty.
            TcpViewClient.command(LoadriteConstants.Commands.RequestIHQCertificates, "")
        } else {
            findViewById<TextView>(R.id.getCertsStatus_label).text =
                getString(R.string._PleaseEnableInsightHQ)
        }
    }
}
