/*
 * Shows the first screen of a lift calibration. Next passes control to the host activity's
 * onIntroComplete through ILiftCalibration, and Cancel finishes the activity. The title changes to
 * the span calibration text only if setContentSpanCal was called before the fragment started.
 */
package com.welvavex.goku.calibration

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.welvavex.goku.R

class CalibrationIntroFragment : Fragment() {

    /**
     * Stays false unless setContentSpanCal is called, and then the title from the layout is left
     * unchanged.
     */
    private var _isSpanCalibration = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_calibration_intro, container, false)
    }

    private fun initializeCallbacks() {
        val calibration = activity as ILiftCalibration
        // Next switches to the safety fragment
        view.findViewById<Button>(R.id.bt_intro_next).apply {
            setOnClickListener {
                calibration.onIntroComplete()
            }
        }
        // Cancel just closes the activity
        view.findViewById<Button>(R.id.bt_intro_cancel).apply {
            setOnClickListener {
                activity.finish()
            }
        }
    }

    fun setContentSpanCal() {
        _isSpanCalibration = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Callbacks are attached here because they need both the inflated view and the host
        // activity, which must implement ILiftCalibration.
        initializeCallbacks()
    }

    override fun onStart() {
        super.onStart()
        // Update the title for a span calibration
        if (_isSpanCalibration) {
            view.findViewById<TextView>(R.id.tv_intro_title).apply {
                text = getString(R.string._SpanCalibrationTitle)
            }
        }
    }


}
