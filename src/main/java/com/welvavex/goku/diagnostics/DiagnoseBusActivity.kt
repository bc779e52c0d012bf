package com.welvavex.goku.diagnostics

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.welvavex.goku.R
import com.welvavex.goku.operation.LM520

/**
 * LM520 Diagnose Information
 */
class DiagnoseBusActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        title = ""
        setContentView(R.layout.activity_diagnose_info)
    }

    /**
     * Add information about the devices connected to the system
     */
    fun populateInfo()
    {
        // Information is rebuilt from this object each time populateInfo runs, which is on every
        // onResume, so the rows of the last run are removed first.
        findViewById<LinearLayout>(R.id.ll_infodlg).removeAllViews()
        val lm520 = LM520()
        addTitle(resources.getString(R.string._HydraDeviceTypeLM520))
        addKeyValuePair(resources.getString(R.string._SerialNumber), lm520.serialNumber)
        addKeyValuePair(resources.getString(R.string._HardwareRev), lm520.hardwareVersion)
        addKeyValuePair(resources.getString(R.string._SWVer), lm520.softwareVersion)
        addBlank()

        addTitle(resources.getString(R.string._EC520DeviceName))
        if (lm520.ec520Present())
        {
            // Display Position Status info
            if (lm520.ec520PositionStatusValid())
                // The status code is read only after its validity check; an invalid status shows
                // the error text in place of the row.
                addKeyValuePair(resources.getString(R.string._PositioningTitle), ec520PositionStatus(lm520.ec520PositionSystemStatus))
            else
                addError(resources.getString(R.string._PositionSystemErrorMessage))

            // Display Guidance Status info
            if (lm520.ec520GuidanceStatusValid())
                addKeyValuePair(resources.getString(R.string._GuidanceTitle), ec520GuidanceStatus(lm520.ec520GuidanceSystemStatus))
            else
                addError(resources.getString(R.string._GuidanceSystemErrorMessage))

            // Satellite counts appear only when the system reports dual GNSS.
            if (lm520.ec520DualGNSS())
            {
                // Display satellite count info
                addKeyValuePair(resources.getString(R.string._LeftGNSSSensorLabel), satelliteStatus(lm520.ec520LeftReceiverSatelliteCount))
                addKeyValuePair(resources.getString(R.string._RightGNSSSensorLabel), satelliteStatus(lm520.ec520RightReceiverSatelliteCount))
            }
        }
        else
        {
            addError(resources.getString(R.string._CheckEC520))
            // Returning here means no trailing blank spacer follows the EC520 error.
            return
        }
        addBlank()
    }

    /**
     * Return the string for the EC520 position status
     * @param statusCode system status code
     */
    fun ec520PositionStatus(statusCode: Int): String
    {
        // Codes 0 and 1 are the only named position systems; 251 and above and all negatives reach
        // the error branch.
        if(statusCode == 0)
        {
            return resources.getString(R.string._PositioningType_2D)
        }
        else if (statusCode == 1)
        {
            return resources.getString(R.string._PositioningType_DualGNSS)
        }
        // Codes 2..250 are unknown position systems, any other code is an error
        else if(statusCode in 2..250)
        {
            return resources.getString(R.string._UnknownPositionSystem)
        }
        else
        {
            return resources.getString(R.string._Error)
        }
    }

    /**
     * return the string for the EC520 guidance status
     * @param statusCode system status code
     */
    fun ec520GuidanceStatus(statusCode: Int): String
    {
        // Only codes 0..8 have a named guidance state; any other value, including a negative one,
        // shows the generic error text.
        return when(statusCode)
        {
            0 -> resources.getString(R.string._Guidance_ActiveAndWorking)
            1 -> resources.getString(R.string._Guidance_InsufficientLicense)
            2 -> resources.getString(R.string._Guidance_MissingCalibration)
            3 -> resources.getString(R.string._Guidance_NoToolSelected)
            4 -> resources.getString(R.string._Guidance_ComponentError)
            5 -> resources.getString(R.string._Guidance_OffDesign)
            6 -> resources.getString(R.string._Guidance_InsufficientAccuracy)
            7 -> resources.getString(R.string._Guidance_Unbenched)
            8 -> resources.getString(R.string._Guidance_Configuring)
            else -> resources.getString(R.string._Error)
        }
    }

    /**
     * return the string for the number of satellites
     * @param satellites number of satellites tracked by the GNSS receiver
     */
    fun satelliteStatus(satellites: Int):String
    {
        // 0xfe (254) and 0xff (255) are shown as disconnected and not available rather than as
        // counts; every other value, including 0, prints as a number.
        return when(satellites)
        {
            0xfe -> resources.getString(R.string._SatelliteCount_ReceiverDisconnected)
            0xff -> resources.getString(R.string._SatelliteCount_NotAvailable)
            else -> satellites.toString()
        }
    }

    /**
     * Display big text on the screen
     * @param key text to display
     * @param size font size
     * @param colour text colour
     */
    fun addLabel(key: String, size: Float, colour: Int = R.color.black)
    {
        // Each call appends a new view to ll_infodlg.
        val ll = findViewById<LinearLayout>(R.id.ll_infodlg)
        val keyView = TextView(this)
        keyView.setTypeface(ResourcesCompat.getFont(this, R.font.opensans_bold))
        // setTextSize(Float) takes scaled pixels, so titles are 30 sp and errors and blanks are 24
        // sp.
        keyView.setTextSize(size)
        keyView.setGravity(Gravity.CENTER_HORIZONTAL)
        keyView.text = key
        keyView.setTextColor(ContextCompat.getColor(this, colour))

        ll.addView(keyView)
    }

    fun addTitle(key: String)
    {
        addLabel(key, 30f);
    }

    fun addError(key: String)
    {
        addLabel(key, 24f, R.color.error_color_material);
    }

    fun addBlank()
    {
        // An empty label at the same size as errors serves as a vertical spacer between sections.
        addLabel("", 24f);
    }

    fun addKeyValuePair(key: String, value: String)
    {
        val ll = findViewById<LinearLayout>(R.id.ll_infodlg)
        // With a null root, the key_value root's layout parameters are not applied, and a null
        // inflate result skips the row silently.
        val kv = layoutInflater.inflate(R.layout.key_value, null) ?: return
        val keyView = kv.findViewById<TextView>(R.id.infodlg_keys)
        val valueView = kv.findViewById<TextView>(R.id.infodlg_values)

        keyView.text = key
        valueView.text = value
        ll.addView(kv)
    }

    override fun onStart()
    {
        super.onStart()
        val button = findViewById<Button>(R.id.apply_bt)
        button.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view:View)
            {
                finish()
            }
        })
    }

    override fun onPause()
    {
        super.onPause()
    }

    override fun onResume()
    {
        super.onResume()
        populateInfo()
    }
}
