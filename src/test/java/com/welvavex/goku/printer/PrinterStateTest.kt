/*
 * Follows the printer through three states in order: Bluetooth off, paired but without a service
 * UUID, then connected. After each one it checks that the drawer's suspend and reprint items and
 * the metrics dialog's Print button have caught up. Once the printer is connected, a reprint
 * request reaches the model and the Operator Metrics dialog prints the operator totals. Those
 * totals are compared byte for byte with the same lines sent through BluetoothPrinter directly.
 */
package com.welvavex.goku.printer

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.startToOperation
import com.welvavex.goku.text
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The printer's state in OperationActivity's drawers and MetricsDialog, and the operator totals
 * printed from MetricsDialog. One scenario: the app and its print thread live as long as the JVM.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is drawn into the lines the printer receives
class PrinterStateTest {

    @Test
    fun printerStateReachesTheDrawerAndMetricsPrintOperatorTotals() {
        val model = AppHost.startModel()
        // The reprint item can show only once the model marks a reprint as available.
        model.set("Jobs.ReprintAvailable", "1")
        val host = AppHost()
        val printer = StandInPrinter(host)
        val activity = host.startToOperation(30000)
        assertTrue(host.waitFor { host.text(R.id.toolbar_unit_display) == "t" })
        val suspend = activity.findViewById<View>(R.id.suspendPrinterMenuItem)
        val reprint = activity.findViewById<View>(R.id.reprintTicketMenuItem)
        // The metrics entry has no id of its own, so it is found among the right drawer's
        // touchable views by its menu text.
        val metricsItem = activity.findViewById<View>(R.id.right_drawer_layout).touchables
                .first { it.findViewById<TextView>(R.id.tv_menu_text)?.text == "Operator Metrics" }
        // Each call must return a newly shown dialog rather than the one left from an earlier
        // opening, hence the check against the dialog that was latest before the click.
        fun openMetrics(): Dialog {
            val before = ShadowDialog.getLatestDialog()
            metricsItem.performClick()
            assertTrue(host.waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } })
            return ShadowDialog.getLatestDialog()
        }

        // Bluetooth off: no printer items, and the metrics can't be printed
        assertEquals(View.GONE, suspend.visibility)
        assertEquals(View.GONE, reprint.visibility)
        val offline = openMetrics()
        assertFalse(offline.findViewById<View>(R.id.operator_metrics_print_button).isEnabled)
        offline.findViewById<View>(R.id.infodlg_dismiss_button).performClick()
        assertTrue(host.waitFor { !offline.isShowing })

        // a paired printer that reports no service UUID yet: no printer items, and the print thread tries again
        printer.switchOn(uuids = false)
        // Running 1.5 seconds gives the print thread time to try the device and fail, so the
        // suspend item stays hidden.
        host.step(1500)
        assertEquals(View.GONE, suspend.visibility)

        // the print thread connects to the paired printer and its state reaches the drawer
        printer.switchOn()
        assertTrue(host.waitFor { suspend.visibility == View.VISIBLE && reprint.visibility == View.VISIBLE })
        reprint.findViewById<View>(R.id.ll_menu_layout).performClick()
        // The reprint click writes Jobs.ReprintLast to the model, so the value turns non-null once
        // the request arrives.
        assertTrue(host.waitFor { model.get("Jobs.ReprintLast") != null })
        // The link has only just connected, so settle clears it before the totals are captured.
        printer.settle()

        val totals = printer.printed {
            with(BluetoothPrinter) {
                text("Operator Totals"); separator()
                labelAndValue("Total", "96.50 t")
                labelAndValue("Average weight per hour", "24.13 t")
                labelAndValue("Load count", "4")
                blankLine(); formFeed()
            }
        }
        val metrics = openMetrics()
        val print = metrics.findViewById<View>(R.id.operator_metrics_print_button)
        assertTrue(print.isEnabled)
        // The three data rows must be in place before Print is clicked, so that the printout
        // carries the loaded totals.
        assertTrue(host.waitFor { metrics.findViewById<ViewGroup>(R.id.ll_data).childCount == 3 })
        assertArrayEquals(totals, printer.printed { print.performClick() })
        model.close()
    }
}
