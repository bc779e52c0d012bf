/*
 * Checks that the geometry and trigger screens fill their three length fields from the model's
 * InitialValues in millimetres. Invalid input must be rejected before anything is sent. On apply
 * the screens send the begin command and then one command per field in order, stopping at the
 * first refusal and showing its message. apply installs an onCommand hook that records every
 * LM520Cal command with its value and answers each one through Calibration.Result. The last part
 * shrinks the list to one visible row, to check that recycled fields keep each row's value.
 */
package com.welvavex.goku.calibration

import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import com.welvavex.goku.*
import lrapp.PlayedLRApp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalibrationMeasurementsTest {
    private val model = AppHost.startModel { PlayedLRApp(50000, it) }
    private val host = AppHost()
    private val sent = mutableListOf<String>()

    /**
     * Reads the row-th child currently laid out, so after scrolling, row 0 is the first visible
     * measurement rather than the first one in the list.
     */
    private fun field(row: Int): TextInputLayout =
        host.activity!!.findViewById<RecyclerView>(R.id.measurementsRecyclerView).getChildAt(row)
            .findViewById(R.id.valueTextView)

    private fun values() = (0..2).map { field(it).editText!!.text.toString() }

    /** Applies and answers each command with [results] in turn (0 when they run out). */
    private fun apply(vararg results: Int) {
        sent.clear()
        // sent.size - 1 is the index of the command just recorded, so the results pair with
        // commands in send order, and any command past the end gets 0. For example, apply(0, 0, 4)
        // accepts the begin and the first length and refuses the second.
        model.onCommand = { name ->
            if (name.startsWith("LM520Cal.")) {
                sent += name + "=" + model.get(name)
                model.set("Calibration.Result", "${results.getOrElse(sent.size - 1) { 0 }}")
            }
        }
        host.click(R.id.apply_bt)
    }

    @Test
    fun measurementsFromTheModelAreSentInOrderUntilOneIsRefused() {
        model.set("LM520Geometry.InitialValues", "2.000,0.650,1.700")
        model.set("LM520Trigger.InitialValues", "4.700,2.400,6.100")
        host.startToOperation()
        host.openScreen(CalibrateGeometryActivity::class.java)
        // Initial values of 2.000, 0.650 and 1.700 are shown as 2000, 650 and 1700 mm.
        assertEquals(listOf("2000", "650", "1700"), values())
        field(1).editText!!.setText("6.5")
        field(2).editText!!.setText("1750")
        apply()
        // Only field 1 is flagged, and the empty sent list shows that validation runs before the
        // begin command.
        assertEquals(host.app.getString(R.string._CalibrationInvalidNumericInput), field(1).error?.toString())
        assertEquals(listOf<String>(), sent)
        // Reset puts back the values read from the model, dropping the edits.
        host.click(R.id.reset_bt)
        assertEquals(listOf("2000", "650", "1700"), values())

        apply(0, 0, 4) // the scale finds boom to cylinder too high
        assertEquals(listOf("LM520Cal.BeginCalibration=Geometry", "LM520Cal.GeoBoomToRod=2000",
            "LM520Cal.GeoBoomToCyl=650"), sent)
        // The refused second length stops the sequence, so GeoCylToRod is never sent.
        assertEquals("Boom to cylinder length is too high", banner())
        // A new apply sends the whole sequence again; only its last command is checked.
        apply()
        assertEquals("LM520Cal.GeoCylToRod=1700", sent.last())
        assertEquals(host.app.getString(R.string._CalibrationUpdated), banner())
        host.backToOperation()

        host.openScreen(CalibrateTriggerActivity::class.java)
        apply(1) // a refused begin
        assertEquals(listOf("LM520Cal.BeginCalibration=Trigger"), sent)
        assertEquals(host.app.getString(R.string._LM520Missing), banner())
        // The 3 refuses the second trigger length, giving the too-low banner and leaving
        // TriggerBoomToBucket unsent.
        apply(0, 0, 3)
        assertEquals(listOf("LM520Cal.BeginCalibration=Trigger", "LM520Cal.TriggerBoomToStick=4700",
            "LM520Cal.TriggerStickToBucket=2400"), sent)
        assertEquals("Stick to bucket length is too low", banner())
        apply()
        assertEquals("LM520Cal.TriggerBoomToBucket=6100", sent.last())
        host.backToOperation()

        // A list longer than its screen, scrolled a row at a time: fields are reused for later rows,
        // and each row's value stays with its row.
        host.openScreen(CalibrateGeometryActivity::class.java)
        val list = host.activity!!.findViewById<RecyclerView>(R.id.measurementsRecyclerView)
        // With no view cache, rows scrolled off screen go back to the pool and must be bound again
        // for whichever row shows next.
        list.setItemViewCacheSize(0)
        // Making the list one row tall leaves a single child, as the next check confirms.
        list.layoutParams.height = list.getChildAt(0).height // one row shows
        list.requestLayout()
        host.step()
        assertEquals(1, list.childCount)
        field(0).editText!!.setText("2100")
        // Each scroll moves by one list height, which is one row, so two scrolls show row 2 in
        // field(0).
        repeat(2) { list.scrollBy(0, list.height); host.step() }
        field(0).editText!!.setText("1750") // row 2, in a field an earlier row had
        apply()
        // Row 0 keeps 2100 even though its field was reused, row 1 keeps 650 and row 2 sends 1750.
        assertEquals(listOf("LM520Cal.BeginCalibration=Geometry", "LM520Cal.GeoBoomToRod=2100",
            "LM520Cal.GeoBoomToCyl=650", "LM520Cal.GeoCylToRod=1750"), sent)
        host.backToOperation()
        model.close()
    }
}
