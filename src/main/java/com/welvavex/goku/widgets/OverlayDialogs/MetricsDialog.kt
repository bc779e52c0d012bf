/*
 * Shows operator metrics from the controller as key/value rows, with buttons to dismiss, print and
 * reset them. CreateView inflates the layout and calls addMetrics, which fetches three values off
 * the main thread and then, on the main thread, rebuilds the rows and stores the same numbers in
 * _operatorMetricsData for printing. A reset goes through a PromptDialog opened via the base
 * class's Show, whose OK handler sends the reset command and reruns addMetrics.
 */
package com.welvavex.goku.widgets.OverlayDialogs

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.printer.BluetoothPrinter
import com.welvavex.goku.printer.PrintDocument
import com.welvavex.goku.util.WeightUnit
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlin.properties.Delegates

class MetricsDialog : OverlayDialog() {
    /**
     * Throws IllegalStateException if read before addMetrics has assigned it, so printing relies
     * on addMetrics having filled the rows of a non-null view.
     */
    private var _operatorMetricsData : OperatorMetricsData by Delegates.notNull()

    /**
     * Snapshot of the latest query results, replaced on each refresh and passed unchanged to the
     * printer.
     */
    data class OperatorMetricsData(val totalWeightKg : Float, val weightPerHour : Float, val loadCount : Int) {
    }

    override fun CreateView() {
        _view = _layoutInflater?.inflate(R.layout.metrics_dialog, null)

        // This runs once per instance, because the base View() calls CreateView only while _view
        // is null. It has to follow the inflate, since addMetrics does nothing without a view.
        addMetrics()

        _view?.let {
            it.findViewById<Button>(R.id.infodlg_dismiss_button).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    dismiss()
                }
            })

            it.findViewById<Button>(R.id.operator_metrics_print_button).setOnClickListener {
                printMetrics()
            }

            it.findViewById<Button>(R.id.clear_button).setOnClickListener{
                clearMetrics()
            }


            // printing not available
            if (!BluetoothPrinter.printAvailable()) {
                // The check runs only when the view is created, so a printer that becomes
                // available later does not re-enable the button for this instance.
                it.findViewById<Button>(R.id.operator_metrics_print_button).isEnabled = false
            }
        }
    }


    /**
     * The queries run on an io thread, so the UI thread never waits for the model; the rows are
     * filled on the main thread when the answers are in.
     */
    fun addMetrics() {
        _view?.let {view ->
            val ll_data = view.findViewById<LinearLayout>(R.id.ll_data)

            // The three queries run one after another. A reply that does not parse as a number
            // throws here, and the main-thread update below is then never scheduled.
            Schedulers.io().scheduleDirect {
                val total = TcpViewClient.blockingQuery("LoaderMetrics.Totals").toFloat()
                val averagePerHour = TcpViewClient.blockingQuery("LoaderMetrics.WeightPerHour").toFloat()
                val loadCount = TcpViewClient.blockingQuery("LoaderMetrics.TotalLoads").toInt()

                AndroidSchedulers.mainThread().scheduleDirect {
                    // Clearing first means a refresh after a reset replaces the three rows instead
                    // of appending another three.
                    ll_data.removeAllViews()

                    _operatorMetricsData = OperatorMetricsData(total, averagePerHour, loadCount)

                    addKeyValuePair(ll_data, Resources().getString(R.string._Total), WeightUnit.toUserString(total, true))
                    addKeyValuePair(ll_data, Resources().getString(R.string._AverageWeightPerHour), WeightUnit.toUserString(averagePerHour, true))
                    addKeyValuePair(ll_data, Resources().getString(R.string._LoadCount), loadCount.toString())
                }
            }
        }
    }


    fun addKeyValuePair(layout : LinearLayout, key:String, value:String) {

        val inflater = _layoutInflater


        // The row is inflated without a parent, and it is silently skipped when no inflater has
        // been set.
        val view = inflater?.inflate(R.layout.key_value, null) ?: return

        val tv_key = view.findViewById<TextView>(R.id.infodlg_keys)
        val tv_value = view.findViewById<TextView>(R.id.infodlg_values)

        tv_key.text = key
        tv_value.text = value

        layout.addView(view)
    }


    fun printMetrics() {
        PrintDocument.OperatorTotals(Resources(), _operatorMetricsData)
    }


    fun clearMetrics() {
        val dialog = PromptDialog(R.string._Reset, R.string._ResetOperatorMetricsPrompt)

        // PromptDialog runs this before it dismisses itself, so the reset command is sent and the
        // refresh is started first.
        dialog.onOK {
            TcpViewClient.command("Metrics.ResetOperator", "")
            addMetrics()
        }

        Show(dialog)
    }
}
