/*
 * Shows live boom, stick and bucket angles from the LM520 while the screen is in the foreground.
 * onResume sends LM520.EnableAngles with "1" and subscribes to LM520Scale.Angles through the
 * delegated TcpObserver, and each update rewrites the three angle TextViews. onPause reverses
 * this: it drops every subscription and then sends the same command with "0". The Apply button
 * only closes the activity.
 */
package com.welvavex.goku.diagnostics

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.welvavex.goku.R
import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import com.welvavex.goku.controller.TcpViewClient

/**
 * LM520 Diagnose angle health activity
 */
class DiagnoseAnglesActivity : AppCompatActivity(), Observer {

    /**
     * Owns the subscriptions made by observe. onPause clears all of them and onResume registers
     * them again, so each foreground period has its own callback.
     */
    private val tcpObserver = TcpObserver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ""
        setContentView(R.layout.activity_diagnose_arm_angles)
    }

    override fun onStart() {
        super.onStart()
        val button = findViewById<Button>(R.id.apply_bt)
        button.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view:View){
                finish()
            }
        })
    }

    override fun onPause() {
        super.onPause()
        unObserveAll()
        TcpViewClient.command("LM520.EnableAngles", "0")
    }

    override fun onResume() {
        super.onResume()
        TcpViewClient.command("LM520.EnableAngles", "1")
        observe("LM520Scale.Angles") {
            // Comma separated boom, stick and bucket angles; empty entries read as 0
            val angles = it.split(',').map { if (it.isEmpty()) 0f else it.toFloat() }
            // An update with any other number of entries is ignored and the old readings stay on
            // screen. For example "12.5,,3" yields 12.5, 0 and 3, and each is formatted with
            // _AngleReading.
            if (angles.size == 3) {
                findViewById<TextView>(R.id.boomAngle_value).text = getString(R.string._AngleReading).format(angles[0])
                findViewById<TextView>(R.id.stickAngle_value).text = getString(R.string._AngleReading).format(angles[1])
                findViewById<TextView>(R.id.bucketAngle_value).text = getString(R.string._AngleReading).format(angles[2])
            }
        }
    }

    // Observer implementation forwarded to TcpObserver
    override fun observe(name: String, codeToExecute: (String) -> Unit) = tcpObserver.observe(name, codeToExecute)
    override fun unObserve(name: String) = tcpObserver.unObserve(name)
    override fun unObserveAll() = tcpObserver.unObserveAll()
}
