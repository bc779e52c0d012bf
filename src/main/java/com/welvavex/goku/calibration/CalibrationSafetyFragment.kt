/*
 * Shows a safety notice whose next button reports acknowledgement to the host activity through
 * ILiftCalibration.onSafetyAcknowledge, and whose cancel button finishes that activity. The
 * listeners are attached in onViewCreated, after onCreateView has inflated the layout, because
 * they find the buttons through the fragment's view.
 */
package com.welvavex.goku.calibration

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.welvavex.goku.R

class CalibrationSafetyFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.fragment_calibration_safety, container, false)
    }

    private fun initializeCallbacks() {
        // The host activity must implement ILiftCalibration, or this cast throws
        // ClassCastException.
        val parent = activity as ILiftCalibration
        view.findViewById<Button>(R.id.bt_safety_next).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                parent.onSafetyAcknowledge()
            }
        })
        view.findViewById<Button>(R.id.bt_safety_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity.finish()
            }
        })
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeCallbacks()
    }
}
