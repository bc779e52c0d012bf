/*
 * Lets the user edit a list of integer measurements and sends them to a controller through
 * TcpViewClient. On creation it may query the controller for starting values, which replace each
 * MeasurementInfo.Default, and then builds a RecyclerView whose adapter owns the edited text. The
 * apply button reads every value through the adapter, sends a begin command, and then sends one
 * command per measurement in list order, stopping at the first nonzero status. The Configuration
 * is shared state: readInitialValues writes into it and each new adapter reads from it. A
 * connection failure shows a banner and closes the activity.
 */
package com.welvavex.goku.calibration

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.controller.TcpViewClient.QueryException
import com.welvavex.goku.widgets.PopupBanner

/**
 * Open so that a subclass can supply the Configuration and override onCalibrationFailed.
 */
open class CalibrationMeasurementsActivity(private val _configuration: Configuration) : Activity() {
    /**
     * Data for displaying a measurement in the list view
     */
    data class MeasurementInfo(
        val ID: Int,
        val Command: String,
        var Default: String)

    /**
     * Attributes for running the calibration procedure
     */
    data class Configuration(
        val BeginCalibrationParameter: String,
        val QueryInitialMeasurements: String,
        val MeasurementInfoList: List<MeasurementInfo>,
        val VariableMeasurementIndex: Int)

    /**
     * Failure codes for the result of calibration in controller
     */
    companion object {
        /**
         * Nonzero statuses from the controller that onCalibrationFailed maps to banners; any other
         * nonzero status shows nothing in this class.
         */
        const val NoLM520 = 1
        const val InvalidParameters = 2
    }
    
    /**
     * Each row's input field is recorded in _measurementEdits when bound, so getMeasurements can
     * read the values back by position. A row whose field is not bound reads its text from
     * _measurementTexts.
     */
    inner class MeasurementsListAdapter : RecyclerView.Adapter<MeasurementsListAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * For example, a holder bound to row 0 and then rebound to row 5 saves its text into
             * _measurementTexts[0], empties slot 0, takes slot 5 and shows _measurementTexts[5].
             */
            fun setUp(position: Int) {
                // ID is used as a string resource id, here and in onCalibrationCommandResult.
                itemView.findViewById<TextView>(R.id.nameTextView).setText(_configuration.MeasurementInfoList[position].ID)
                val edit = itemView.findViewById<TextInputLayout>(R.id.valueTextView)
                // A field reused from another row keeps that row's text, and leaves its slot.
                val previous = _measurementEdits.indexOf(edit)
                if (previous >= 0) {
                    _measurementTexts[previous] = edit.editText!!.text.toString()
                    _measurementEdits[previous] = null
                }
                _measurementEdits[position] = edit
                edit.editText?.setText(_measurementTexts[position])
            }
        }

        /**
         * One slot per measurement, null while its row has no bound field.
         */
        private val _measurementEdits = MutableList<TextInputLayout?>(_configuration.MeasurementInfoList.size) { _ -> null }

        /**
         * The text of each row while its field is not bound, from Default until the row is edited.
         */
        private val _measurementTexts = _configuration.MeasurementInfoList.map { it.Default }.toMutableList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.calibration_measurement_list_item, parent, false)
            return ViewHolder(layout)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            viewHolder.setUp(position)
        }
        override fun getItemCount(): Int { return _configuration.MeasurementInfoList.size }

        /**
         * Returns null at the first row whose text is not an integer and sets the error on that
         * row's field if it is bound; rows after it are not checked. The return inside mapIndexed
         * leaves getMeasurements itself. For example, texts "12", "x", "7" give null and mark only
         * row 1. The list has one entry per measurement, in the same order as MeasurementInfoList.
         */
        fun getMeasurements() : List<Int>? {
            val measurements = _measurementEdits.mapIndexed { index, inputLayout ->
                val value = (inputLayout?.editText?.text?.toString() ?: _measurementTexts[index]).toIntOrNull()
                if (value == null) {
                    inputLayout?.error = getString(R.string._CalibrationInvalidNumericInput)
                    return null
                }
                // Clears an error left by an earlier failed apply.
                inputLayout?.error = null; value
            }
            return measurements.toList()
        }
    }

    private lateinit var _measurementsListView: RecyclerView
    private lateinit var _measurementsListViewManager: RecyclerView.LayoutManager
    private lateinit var _measurementsListAdapter: MeasurementsListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_measurements)

        // Must run before the adapter is built, because the adapter copies each Default when it is
        // constructed.
        readInitialValues()

        _measurementsListViewManager = LinearLayoutManager(this)
        _measurementsListAdapter = MeasurementsListAdapter()
        val measurementsListView = findViewById<RecyclerView>(R.id.measurementsRecyclerView)
        measurementsListView.apply {
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = _measurementsListViewManager

            // specify an viewAdapter
            adapter = _measurementsListAdapter
        }

        _measurementsListView = measurementsListView

        findViewById<Button>(R.id.cancel_bt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<Button>(R.id.reset_bt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                resetToDefault()
            }
        })
        findViewById<Button>(R.id.apply_bt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startCalibration()
            }
        })
    }

    /**
     * Does nothing when the query string is empty or when the reply has a different count than
     * MeasurementInfoList. Empty items read as 0. Each value is multiplied by 1000 and formatted
     * with no decimals, so the reply "1.5,,0.25" gives "1500", "0" and "250". The values are
     * written into the shared Configuration, so resetToDefault restores them rather than the
     * original defaults.
     */
    private fun readInitialValues() {
        if (_configuration.QueryInitialMeasurements == "") {
            return
        }
        val valuesQuery = TcpViewClient.blockingQuery(_configuration.QueryInitialMeasurements)
        val values = valuesQuery.split(',').map { if (it.isEmpty()) { 0.0f } else { it.toFloat() } }
        if (values.size != _configuration.MeasurementInfoList.size) {
            return
        }
        for (i in 0 until values.size) {
            _configuration.MeasurementInfoList[i].Default = String.format("%.0f", 1000 * values[i])
        }
    }

    public fun setGuideImage(resId: Int) {
        findViewById<ImageView>(R.id.cal_guide_img).setImageResource(resId)
    }

    /**
     * Replacing the adapter drops every edit and error, because the new adapter starts with empty
     * slots and the current Default texts.
     */
    private fun resetToDefault() {
        _measurementsListAdapter = MeasurementsListAdapter()
        _measurementsListView.adapter = _measurementsListAdapter
    }

    /**
     * Nothing is sent unless every row holds an integer. The begin command must return 0 before
     * any measurement is sent; a nonzero status goes to onCalibrationFailed with an empty item
     * name, and the activity stays open.
     */
    private fun startCalibration() {
        val measurements = _measurementsListAdapter.getMeasurements()
        if (measurements != null) {
            try {
                val status = TcpViewClient.checkedCommand("LM520Cal.BeginCalibration", _configuration.BeginCalibrationParameter,
                        "Calibration.Result").toInt()
                if (status != 0) {
                    onCalibrationFailed("", result = status)
                } else {
                    sendCalibrationCommand(measurements, 0)
                }
            } catch (e: QueryException) {
                PopupBanner.makeText(this, getString(R.string._FailureCheckConnections))
                finish()
            }

        }
    }

    /**
     * Sends measurement number index with that row's Command. Together with
     * onCalibrationCommandResult it recurses once per measurement, so each command is sent only
     * after the previous one returned 0.
     */
    private fun sendCalibrationCommand(measurements:List<Int>, index:Int) {
        try {
            val status = TcpViewClient.checkedCommand(_configuration.MeasurementInfoList[index].Command,
                    measurements[index].toString(), "Calibration.Result").toInt()
            onCalibrationCommandResult(measurements, index, status)
        } catch (e: QueryException) {
            PopupBanner.makeText(this, getString(R.string._FailureCheckConnections))
            finish()
        }
    }

    /**
     * For example, with three measurements and statuses 0, 0, 0, the "updated" banner is shown and
     * the activity finishes. With statuses 0 and then 2, sending stops at index 1,
     * onCalibrationFailed gets row 1's name, the InvalidParameters banner is shown and the
     * activity stays open.
     */
    private fun onCalibrationCommandResult(measurements:List<Int>, index:Int, status:Int) {
        if (status == 0) {
            if ((index + 1) < measurements.size) {
                sendCalibrationCommand(measurements, index + 1)
            } else {
                PopupBanner.makeText(this, resources.getString(R.string._CalibrationUpdated))
                finish()
            }
        } else {
            val id = resources.getString(_configuration.MeasurementInfoList[index].ID)
            onCalibrationFailed(id, status)
            Log.e(javaClass.simpleName, "Calibration measurement failure: \n" +
                    "\tmeasurement ${_configuration.MeasurementInfoList[index].Command}\n" +
                    "\tstatus $status")
        }
    }

    /**
     * Open so subclasses can react to failures; here only NoLM520 and InvalidParameters produce a
     * banner.
     */
    open fun onCalibrationFailed(item:String, result:Int) {
        when(result) {
            NoLM520 -> PopupBanner.makeText(this, resources.getString(R.string._LM520Missing))
            InvalidParameters -> PopupBanner.makeText(this, getString(R.string._InvalidParameters))
        }
    }
}
