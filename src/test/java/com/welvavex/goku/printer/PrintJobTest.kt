/*
 * Runs one loadout scenario from start to end. The app starts against the model from
 * AppHost.startModel, and StandInPrinter collects every byte the print thread writes. Each check
 * compares what a model change makes the app print with what BluetoothPrinter itself sends for the
 * same lines written out by hand. printed resets the collected output, runs its block and waits
 * for form feeds, so the checks must run in order and each must end on a feed. Settings written to
 * the model, such as copies, buckets and suspension, stay in force for the checks after them.
 */
package com.welvavex.goku.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.startToOperation
import com.welvavex.goku.text
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.text.DateFormat
import java.util.Date

/**
 * Job tickets from Jobs.JobToPrint on the stand-in printer. One scenario: the app and its print
 * thread live as long as the JVM.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is drawn into the lines the printer receives
class PrintJobTest {

    /**
     * Two vessels: the first has its own metadata and two buckets, and the second has one bucket.
     * The ticket therefore shows per-vessel totals, an overall total, and bucket numbers that run
     * on across vessels.
     */
    private val job = """{"Type":"Loadout","Ticket Number":"42","Attachment":"Bucket",
        "Current MetaData":[{"Label":"Customer","Value":"Acme"}],
        "Truck":{"Vessels":[
          {"Completion UTC":1700000000,"Meta Data":[{"Label":"Rego","Value":"ABC1"}],
           "Buckets":[{"Weight (Kg)":2500},{"Weight (Kg)":2600}]},
          {"Completion UTC":1700000100,"Buckets":[{"Weight (Kg)":3000}]}]}}"""

    /** The ticket of [job] in tonnes with 2 places (the seed), laid out by hand. */
    private fun expectedTicket(buckets: Boolean) = with(BluetoothPrinter) {
        labelAndValue("Ticket", "42")
        // The completion time is the later vessel's, in seconds turned into milliseconds,
        // formatted as the default locale's short date and time.
        labelAndValue("Completed", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(Date(1700000100L * 1000)))
        labelAndValue("Attachment", "Bucket")
        labelAndValue("Customer", "Acme")
        separator(); text("Vessel 1"); labelAndValue("Rego", "ABC1")
        // Bucket weights are in kilograms and print in tonnes: 2500 becomes 2.50 t.
        if (buckets) { labelAndValue("Bucket 1", "2.50 t"); labelAndValue("Bucket 2", "2.60 t") }
        // Each vessel's total prints even without bucket lines: 2500 + 2600 = 5100 kg, shown as
        // 5.10 t.
        labelAndValue("Total", "5.10 t")
        separator(); text("Vessel 2")
        // Buckets are numbered across the whole truck, so the second vessel's only bucket is
        // Bucket 3.
        if (buckets) labelAndValue("Bucket 3", "3.00 t")
        labelAndValue("Total", "3.00 t")
        // The closing lines count all three buckets and sum 5100 + 3000 = 8100 kg, printed as 8.10
        // t.
        separator(); labelAndValue("Buckets", "3"); labelAndValue("Total", "8.10 t")
        blankLine(); formFeed()
    }

    @Test
    fun printsEachLoadoutJobItsCopiesUnlessSuspended() {
        val model = AppHost.startModel()
        val host = AppHost()
        val printer = StandInPrinter(host)
        // Bluetooth is switched on before the app starts, so the print thread finds the paired
        // printer on its first try.
        printer.switchOn()
        val activity = host.startToOperation(30000)
        val suspend = activity.findViewById<View>(R.id.suspendPrinterMenuItem)
        assertTrue(host.waitFor { suspend.visibility == View.VISIBLE })
        // The expected tickets are in tonnes, so the unit must reach the toolbar before anything
        // is printed.
        assertTrue(host.waitFor { host.text(R.id.toolbar_unit_display) == "t" })
        printer.settle()

        // a printed line's column bytes decode to the line's pixels, as BluetoothPrinter draws its text
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 22f }
        // The bitmap is 336 dots wide and 26 tall, which leaves room below the baseline, but only
        // the top 24 rows are compared. Drawing at minus the ascent puts the top of the text on
        // row 0, and any non-transparent pixel counts as a dot.
        val line = Bitmap.createBitmap(336, 26, Bitmap.Config.ARGB_8888)
        Canvas(line).drawText("Total 8", 0f, -paint.ascent(), paint)
        assertEquals((0 until 24).map { y -> (0 until 336).joinToString("") { x -> if (line.getPixel(x, y) != 0) "#" else "." } },
                printer.dotRows(printer.printed { BluetoothPrinter.text("Total 8"); BluetoothPrinter.formFeed() }))

        // a job of another type prints nothing; the loadout job after it prints
        val ticket = printer.printed { expectedTicket(buckets = true) }
        // printed waits only for the first form feed. If the Delivery job had printed, its bytes
        // would come before the loadout ticket's and the arrays would differ.
        assertArrayEquals(ticket, printer.printed {
            model.set("Jobs.JobToPrint", """{"Type":"Delivery","Ticket Number":"41"}""")
            model.set("Jobs.JobToPrint", job)
        })

        // a loadout job whose truck has no vessel yet: no completion time, no buckets
        assertArrayEquals(printer.printed { with(BluetoothPrinter) {
            // With no vessel there is no Completed line and no vessel section, the bucket count is
            // 0 and the total is 0.00 t.
            labelAndValue("Ticket", "43"); labelAndValue("Attachment", "Bucket")
            separator(); labelAndValue("Buckets", "0"); labelAndValue("Total", "0.00 t"); blankLine(); formFeed()
        } }, printer.printed {
            model.set("Jobs.JobToPrint", """{"Type":"Loadout","Ticket Number":"43","Attachment":"Bucket","Truck":{"Vessels":[]}}""")
        })

        // two copies, without the buckets
        val short = printer.printed { expectedTicket(buckets = false) }
        model.set("Printer.GetPrintCopies", "2")
        model.set("Printer.GetPrintBuckets", "0")
        // printed(2) waits for both form feeds, and the two copies arrive back to back with
        // nothing between them.
        assertArrayEquals(short + short, printer.printed(2) { model.set("Jobs.JobToPrint", job) })

        // suspended from the drawer: the job is dropped (the attachment name sent after it shows it was handled)
        suspend.findViewById<View>(R.id.ll_menu_layout).performClick()
        val suspendText = suspend.findViewById<TextView>(R.id.tv_menu_text)
        // The menu text switching to the enable prompt shows that suspension has taken effect
        // before the job is sent.
        assertTrue(host.waitFor { suspendText.text == activity.getString(R.string._EnablePrinting) })
        model.set("Jobs.JobToPrint", job)
        model.set("Scale.ActiveAttachmentName", "Forks")
        val attachment = activity.findViewById<View>(R.id.attachmentsOperatorMenu).findViewById<TextView>(R.id.tv_menu_subtext)
        assertTrue(host.waitFor { attachment.text == "Forks" })
        val feed = printer.printed { BluetoothPrinter.formFeed() }
        // Only the feed's three bytes arrived, so nothing of the suspended job reached the
        // printer.
        assertArrayEquals(byteArrayOf(StandInPrinter.ESC, 0x4A, 0x40), feed)
        model.close()
    }
}
