/*
 * Shows the last screen of a lift calibration. The host activity first sets which quality query to
 * run and which weight rows to show. On start the fragment hides the weight rows, queries the
 * controller in turn for lift quality, system weight and test weight estimate, fills the text
 * views, and shows again the rows whose flags are set. Apply passes control back through
 * ILiftCalibration; any QueryException shows a connection banner and finishes the activity.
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
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.controller.TcpViewClient.QueryException
import com.welvavex.goku.util.WeightUnit
import com.welvavex.goku.widgets.PopupBanner
import kotlin.math.abs

class CalibrationAcceptFragment : Fragment() {

    /**
     * Controller query read as the lift quality error; onStart reads it, so it must be set before
     * the fragment starts.
     */
    private var _qualityQuery = ""
    /**
     * These flags only change visibility: both weight queries still run and fill their views
     * whether or not the flags are set.
     */
    private var _displaySystemWeight = false
    private var _displayTestWeight = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_calibration_accept, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Initialize callback handlers
        val calibration = activity as ILiftCalibration
        // Apply calibration
        view.findViewById<Button>(R.id.apply_bt).setOnClickListener {
            // The host activity decides what applying means, so it must implement ILiftCalibration
            // or the cast above fails.
            calibration.onApplyCalibration()
        }
        // Cancel calibration
        view.findViewById<Button>(R.id.cancel_bt).setOnClickListener {
            activity.finish()
        }
    }

    fun setQualityQuery(quality: String) {
        _qualityQuery = quality
    }

    fun setDisplaySystemWeight(displaySystemWeight: Boolean) {
        _displaySystemWeight = displaySystemWeight
    }

    fun setDisplayTestWeightEstimate(displayTestWeight: Boolean) {
        _displayTestWeight = displayTestWeight
    }

    override fun onStart() {
        super.onStart()
        try {
            // The span quality parameters. How these are shown depends upon the state of flags in
            // the code.
            view.findViewById<TextView>(R.id.system_weight_title).visibility = View.GONE
            // Hiding all four views first means a row is shown only when its flag is true, even if
            // onStart runs again.
            view.findViewById<TextView>(R.id.system_weight_value).visibility = View.GONE
            view.findViewById<TextView>(R.id.weight_estimate_title).visibility = View.GONE
            view.findViewById<TextView>(R.id.weight_estimate_value).visibility = View.GONE
            // Get the lift quality error so we can determine the remaining percent.
            var value = TcpViewClient.blockingQuery(_qualityQuery).toFloat()
            // Update the UI
            view.findViewById<TextView>(R.id.lift_quality_value).apply {
                // Remaining percent is 100 minus the size of the error, so an error of 2.5 or -2.5
                // both show as 97.5%.
                text = "%.1f%%".format(100.0 - abs(value))
            }
            // Get the system weight
            value = TcpViewClient.blockingQuery("LM520Cal.SpanSystemWeight").toFloat()
            view.findViewById<TextView>(R.id.system_weight_value).apply {
                text = WeightUnit.toUserString(value, true)
            }
            if (_displaySystemWeight) {
                view.findViewById<TextView>(R.id.system_weight_title).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.system_weight_value).visibility = View.VISIBLE
            }
            // Show the test weight estimate for info purposes
            value = TcpViewClient.blockingQuery("LM520Cal.TestWeightEstimate").toFloat()
            view.findViewById<TextView>(R.id.weight_estimate_value).apply {
                text = WeightUnit.toUserString(value, true)
            }
            if (_displayTestWeight) {
                view.findViewById<TextView>(R.id.weight_estimate_title).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.weight_estimate_value).visibility = View.VISIBLE
            }
        } catch(ex: QueryException) {
            // The queries run one after another, so views filled before the failing query keep
            // their values until the activity closes.
            val msg = getString(R.string._FailureCheckConnections)
            PopupBanner.makeText(activity, msg)
            activity.finish()
        }
    }


}
