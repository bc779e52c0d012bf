/*
 * Exercises the operation screen's navigation drawer: the printer items, reprint, the About dialog
 * and the operator-metrics dialog with its confirmed reset. A small companion toolkit is reused by
 * other tests: tap finds a drawer row by its visible label, label reads that label, and
 * dialogs/awaitDialogs list the fragments of one kind on the activity. awaitDialogs has to be
 * called before touching a new dialog's views, because it waits until the expected count is
 * reached and the newest dialog is resumed.
 */
package com.welvavex.goku.operation

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.printer.BluetoothPrinter
import com.welvavex.goku.startToOperation
import com.welvavex.goku.texts
import com.welvavex.goku.views
import com.welvavex.goku.widgets.AboutDialogFragment
import com.welvavex.goku.widgets.OverlayDialogs.OverlayDialogFragmentWrapper
import lrapp.PlayedLRApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    @Test
    fun suspendReprintAboutAndOperatorMetrics() {
        val model = AppHost.startModel { PlayedLRApp(50000, it) }
        val host = AppHost()
        val activity = host.startToOperation(30000)
        val suspend = activity.findViewById<View>(R.id.suspendPrinterMenuItem)
        val reprint = activity.findViewById<View>(R.id.reprintTicketMenuItem)
        // a printer connects and a job has printed: both items show; reprint hides while suspended
        LocalBroadcastManager.getInstance(host.app)
                .sendBroadcast(Intent(BluetoothPrinter.stateBroadcastFilter).putExtra("print_available", true))
        model.set("Jobs.ReprintAvailable", "1")
        // Both items become visible only because the printer-state local broadcast
        // (print_available true) and Jobs.ReprintAvailable = 1 have been sent. While printing is
        // suspended, the reprint item is GONE, not just hidden.
        assertTrue(host.waitFor { suspend.visibility == View.VISIBLE && reprint.visibility == View.VISIBLE })
        tap(activity, "Suspend printing")
        assertTrue(host.waitFor { label(suspend) == "Enable printing" && reprint.visibility == View.GONE })
        tap(activity, "Enable printing")
        assertTrue(host.waitFor { label(suspend) == "Suspend printing" && reprint.visibility == View.VISIBLE })

        tap(activity, "Reprint Ticket")
        // An empty string means the command was written with no value; model.get returns null for
        // a topic that was never written, which is what the reset check below relies on.
        assertTrue(host.waitFor { model.get("Jobs.ReprintLast") == "" })

        tap(activity, "About")
        val about = awaitDialogs<AboutDialogFragment>(host, activity, 1).last()
        val rows = texts(about.view!!)
        for ((key, value) in listOf("Software version" to "GK100 V1.0.0.1", "LM520" to "2.6.0",
                "LM520 serial number" to "520001", "Serial number" to "100001")) {
            // The About rows come back as one flat list in which each value follows its key. If a
            // key is missing, indexOf returns -1 and rows[0] is compared, so the assertion fails
            // rather than throwing.
            assertEquals(value, rows[rows.indexOf(key) + 1])
        }
        assertTrue(rows.containsAll(listOf("IP address", "MAC address (Ethernet)")))
        about.view!!.findViewById<View>(R.id.infodlg_dismiss_button).performClick()

        // The hook sleeps 300 ms before the model handles any LoaderMetrics topic. This holds the
        // answer back long enough to see the dialog open while still empty.
        model.beforeReceived = { _, value -> if (value.startsWith("LoaderMetrics.")) Thread.sleep(300) } // a slow model
        tap(activity, "Operator Metrics")
        val metrics = awaitDialogs<OverlayDialogFragmentWrapper>(host, activity, 1).last().view!!
        assertEquals(0, metrics.findViewById<ViewGroup>(R.id.ll_data).childCount) // shown before the model answers
        assertTrue(host.waitFor { texts(metrics.findViewById(R.id.ll_data)) ==
                listOf("Total", "96.50 t", "Average weight per hour", "24.13 t", "Load count", "4") })
        // Restoring a no-op hook keeps the delay from slowing the reset round trip below.
        model.beforeReceived = { _, _ -> }
        // readable in the drawer's dark panel theme too: the text is not the colour behind it
        assertNotEquals((metrics.background as ColorDrawable).color,
                metrics.findViewById<TextView>(R.id.infodlg_keys).currentTextColor)
        // the reset asks first: cancel sends nothing, OK resets and shows the new values
        metrics.findViewById<View>(R.id.clear_button).performClick()
        // The second OverlayDialogFragmentWrapper is the confirmation prompt stacked above the
        // metrics dialog; cancel must leave only the metrics dialog.
        awaitDialogs<OverlayDialogFragmentWrapper>(host, activity, 2).last().view!!
                .findViewById<View>(R.id.cancel_button).performClick()
        assertTrue(host.waitFor { dialogs<OverlayDialogFragmentWrapper>(activity).size == 1 })
        // Still null: the cancelled prompt never wrote the reset topic.
        assertNull(model.get("Metrics.ResetOperator"))
        metrics.findViewById<View>(R.id.clear_button).performClick()
        // The zero totals are seeded before OK, so the metrics the dialog re-reads after the reset
        // show 0.00 t and a count of 0.
        model.set("LoaderMetrics.Totals", "0")
        model.set("LoaderMetrics.WeightPerHour", "0")
        model.set("LoaderMetrics.TotalLoads", "0")
        awaitDialogs<OverlayDialogFragmentWrapper>(host, activity, 2).last().view!!
                .findViewById<View>(R.id.ok_button).performClick()
        assertTrue(host.waitFor { model.get("Metrics.ResetOperator") == "" })
        assertTrue(host.waitFor { texts(metrics.findViewById(R.id.ll_data)) ==
                listOf("Total", "0.00 t", "Average weight per hour", "0.00 t", "Load count", "0") })
        metrics.findViewById<View>(R.id.infodlg_dismiss_button).performClick()
        assertTrue(host.waitFor { dialogs<OverlayDialogFragmentWrapper>(activity).isEmpty() })
        model.close()
    }

    companion object {
        /** Taps the drawer item with this label, as a person does. */
        fun tap(activity: OperationActivity, label: String) {
            // Searches every view under the drawer layout for a menu row whose label matches
            // exactly; first throws NoSuchElementException if no row has that label.
            views(activity.findViewById(R.id.drawer_layout))
                    .first { it.id == R.id.ll_menu_layout && label(it) == label }.performClick()
        }

        fun label(item: View) = item.findViewById<TextView>(R.id.tv_menu_text).text.toString()

        inline fun <reified T : Fragment> dialogs(activity: OperationActivity) =
                activity.supportFragmentManager.fragments.filterIsInstance<T>()

        /** Waits until [count] dialogs of this kind show and the last one has started. */
        inline fun <reified T : Fragment> awaitDialogs(host: AppHost, activity: OperationActivity, count: Int): List<T> {
            // Requiring isResumed on the newest fragment ensures its view exists and is started
            // before a caller clicks inside it. The list is re-read after the wait so the caller
            // gets the current fragments.
            assertTrue(host.waitFor { dialogs<T>(activity).let { it.size == count && it.last().isResumed } })
            return dialogs(activity)
        }
    }
}
