/*
 * Shows lift and return pressure readings from the LM520, either as a percentage or as the raw
 * counts received. onResume sends LM520.EnablePressure with "1" and subscribes to
 * Scale.LiftPressure and Scale.ReturnPressure. Each update goes through convertToDisplayMode
 * before it is written to its TextView. Tapping either value flips displayMode, which both
 * callbacks share. onPause drops all subscriptions and sends the command with "0".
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
 * LM520 Diagnose Pressures activity
 */
class DiagnosePressureActivity : AppCompatActivity(), Observer {

    private val tcpObserver = TcpObserver()

    enum class DisplayMode{
        Percentage,
        Counts
    }
    private var displayMode = DisplayMode.Percentage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ""
        setContentView(R.layout.activity_diagnose_pressure)
    }

    override fun onStart() {
        super.onStart()
        val button = findViewById<Button>(R.id.apply_bt)
        button.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view:View){
                finish()
            }
        }
        )

        findViewById<TextView>(R.id.liftPressure_value).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                changeDisplayMode()
            }
        })

        findViewById<TextView>(R.id.returnPressure_value).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                changeDisplayMode()
            }
        })
    }

    /**
     * This only flips the flag and redraws nothing. Each reading switches format when its next
     * value arrives, so the two fields can briefly show different formats.
     */
    private fun changeDisplayMode()
    {
        if(displayMode == DisplayMode.Percentage)
            displayMode = DisplayMode.Counts
        else
            displayMode = DisplayMode.Percentage
    }

    override fun onPause() {
        super.onPause()
        unObserveAll()
        TcpViewClient.command("LM520.EnablePressure", "0")
    }

    override fun onResume() {
        super.onResume()
        TcpViewClient.command("LM520.EnablePressure", "1")
        // Both callbacks call convertToDisplayMode when a value arrives, so they always use the
        // displayMode current at that moment, not the one current at subscription.
        observe("Scale.LiftPressure") {
            findViewById<TextView>(R.id.liftPressure_value).text = convertToDisplayMode(it)
        }
        observe("Scale.ReturnPressure") {
            findViewById<TextView>(R.id.returnPressure_value).text = convertToDisplayMode(it)
        }
    }

    private fun convertToDisplayMode(value: String): String {
        return if(displayMode == DisplayMode.Percentage)
            convertToPercentage(value)
        else
            value
    }

    // Scales raw counts to the 4..20 range and expresses it as a percentage
    private fun convertToPercentage(value: String): String {
        // Counts are scaled so that 0xffff maps to 23.939032 before the offset is removed. So
        // 0xffff gives (23.939032 - 4) / 16 * 100 = 124.62%, 0 gives -25.00%, and about 10950
        // counts give 0.00%.
        return "%.2f%%".format((value.toFloat()*(23.939032f/0xffff) - 4f)/16f*100f)
    }

    // Observer implementation forwarded to TcpObserver
    override fun observe(name: String, codeToExecute: (String) -> Unit) = tcpObserver.observe(name, codeToExecute)
    override fun unObserve(name: String) = tcpObserver.unObserve(name)
    override fun unObserveAll() = tcpObserver.unObserveAll()
}
