/*
 * Takes a scale weight and a bridge weight from the user, sends them to the controller as one
 * span-adjust command and reports the outcome. On Apply both fields are parsed and marked when
 * they are invalid. Valid values are sent through TcpViewClient.checkedCommand, and the returned
 * calibration result leads either to an error banner or to a dialog showing the computed factor.
 * Dismissing that dialog, a query exception or Cancel finishes the activity.
 */
package com.welvavex.goku.calibration

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button
import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.controller.TcpViewClient.QueryException
import com.welvavex.goku.util.Sound
import com.welvavex.goku.widgets.CommonDialogFragment
import com.welvavex.goku.widgets.PopupBanner
import java.util.ArrayList

class SpanAdjustActivity : AppCompatActivity(), CommonDialogFragment.OnDialogDismissedListener {

    private val _TAG: String = this.javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_span_adjust)

    }
    /**
     * Plays the error sound and shows a banner, and the activity stays open for another attempt.
     */
    private fun calibrationError() = let {
        Sound.play(Sound.Feedback.Error)
        val errMsg = getString(R.string._SpanAdjustError)
        PopupBanner.makeText(this,errMsg)
    }

    private fun showSpanAdjustDialog(applied_weight:Float, bridge_weight:Float)
    {
        val args = Bundle()
        args.putInt("title", R.string._SpanAdjust)
        args.putInt("icon", R.drawable.ic_span_check )
        val messageBody:ArrayList<String> = arrayListOf()

        // The factor is the percentage difference relative to the bridge weight. With an applied
        // weight of 98 and a bridge weight of 100 it is (100-98)/100*100 = 2. A bridge weight of 0
        // gives an infinite or NaN value, because Float division does not throw.
        val scaleFactor = String.format(getString(R.string._Factor), (bridge_weight-applied_weight)/bridge_weight*100F)

        messageBody.add(scaleFactor)

        args.putStringArrayList("body", messageBody)

        val dlg = CommonDialogFragment()
        dlg.arguments = args
        // The dialog cannot be cancelled, so it closes only through its own dismissal path, which
        // calls onDialogDismissed.
        dlg.isCancelable = false
        dlg.dismissedListener = this
        dlg.show(supportFragmentManager, "fragment")

    }

    /**
     * Closing the result dialog ends the span adjustment.
     */
    override fun onDialogDismissed() {
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Both fields are reset to "0" on every start.
        findViewById<TextInputLayout>(R.id.value_scaleWeight).editText?.setText("0")
        findViewById<TextInputLayout>(R.id.value_bridgeWeight).editText?.setText("0")

        findViewById<Button>(R.id.apply_bt).setOnClickListener {
            // Clears earlier markers so that only the current failures are shown.
            findViewById<TextInputLayout>(R.id.value_scaleWeight).error = null
            findViewById<TextInputLayout>(R.id.value_bridgeWeight).error = null
            // A null editText turns into the text "null", which fails to parse and is marked
            // invalid like any other bad input.
            val called_weight = findViewById<TextInputLayout>(R.id.value_scaleWeight).editText?.text.toString().toFloatOrNull()
            if(called_weight == null) findViewById<TextInputLayout>(R.id.value_scaleWeight).error = getString(R.string._InvalidValue)
            val bridge_weight = findViewById<TextInputLayout>(R.id.value_bridgeWeight).editText?.text.toString().toFloatOrNull()
            if(bridge_weight == null) findViewById<TextInputLayout>(R.id.value_bridgeWeight).error = getString(R.string._InvalidValue)

            // Both fields are checked first, so each invalid field gets its own marker before
            // anything is sent.
            if(called_weight == null || bridge_weight == null)
                PopupBanner.makeText(this@SpanAdjustActivity, getString(R.string._InvalidValue))
            else // command data is "<scale weight>,<bridge weight>"
            {
                // Sends the typed text as entered, for example "1500,1498.5", rather than the
                // parsed floats.
                val command_data = "${findViewById<TextInputLayout>(R.id.value_scaleWeight).editText?.text.toString()},${findViewById<TextInputLayout>(R.id.value_bridgeWeight).editText?.text.toString()}"
                Log.d(_TAG, command_data)
                try {
                    // A result of 0 counts as success, and any other value is treated as a
                    // calibration error.
                    val result = TcpViewClient.checkedCommand("Scale.SpanAdjust", command_data, "Calibration.Result").toInt()
                    if (result != 0)
                        calibrationError()
                    else
                        showSpanAdjustDialog(called_weight, bridge_weight)
                }
                catch (query_timeout: QueryException){
                    // A failed query shows a connection message and closes the activity instead of
                    // allowing a retry.
                    PopupBanner.makeText(this@SpanAdjustActivity, getString(R.string._FailureCheckConnections))
                    finish()
                }
            }


        }
        findViewById<Button>(R.id.cancel_bt).setOnClickListener { finish() }
    }


}
