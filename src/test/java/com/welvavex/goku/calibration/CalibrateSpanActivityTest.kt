/*
 * Walks the span calibration screen twice, once with three lifts and once with five, checking the
 * commands it writes to the model and what it shows. begin drives the intro, the safety page, the
 * lift-count list and the test-weight dialog. lifts plays each lift by pressing Next, faking the
 * scale's lift-complete value and accepting the "Lift OK?" dialog. A third pass recreates the
 * activity while the lift-count list is showing and expects the flow to restart at the intro with
 * no dialog left open.
 */
package com.welvavex.goku.calibration

import android.app.AlertDialog
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.welvavex.goku.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CalibrateSpanActivityTest {
    private val model = AppHost.startModel()
    private val host = AppHost()

    /** Intro, safety, the lift count and the test weight typed in the user's unit. */
    private fun begin(row: Int, weight: String) {
        assertEquals(host.app.getString(R.string._SpanCalibrationTitle), host.text(R.id.tv_intro_title))
        host.click(R.id.bt_intro_next)
        host.click(R.id.bt_safety_next)
        // Row 0 of the lift-count list chooses three lifts and row 1 chooses five, as the later
        // BeginCalibration values "Span,3" and "Span,5" show.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(row)
        // Runs pending main-thread work so that the weight dialog opened by the list choice is the
        // latest dialog.
        host.step()
        val dialog = ShadowDialog.getLatestDialog()
        // The "t" suffix shows that the weight is typed in tonnes; the screen converts it before
        // sending.
        assertEquals("t", dialog.findViewById<TextView>(R.id.number_suffix).text.toString())
        // The Done action submits the entry as the keyboard key would, and the dialog must then
        // close.
        dialog.findViewById<EditText>(R.id.number_entry).apply { setText(weight) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        host.step()
        assertFalse(dialog.isShowing)
    }

    private fun lifts(count: Int) {
        for (lift in 0 until count) {
            // The instructions count lifts from 1, while the lift names in the model take the
            // zero-based index.
            assertTrue(host.text(R.id.tv_instructions)!!.startsWith("Lift ${lift + 1} of $count"))
            host.click(R.id.next_bt)
            assertEquals("$lift", model.get("LM520Cal.SpanStartLift"))
            val before = ShadowDialog.getLatestDialog()
            // The value joins the lift count and the lift index, so the first of three lifts
            // writes "30" and the third of five writes "52". The screen answers with a new dialog,
            // and the identity check on the next line makes sure it is not the previous one.
            model.set("LM520Scale.CalLiftComplete", "$count$lift")
            assertTrue(host.waitFor { ShadowDialog.getLatestDialog() !== before })
            host.press(AlertDialog.BUTTON_POSITIVE)
            assertEquals("$lift", model.get("LM520Cal.SpanAcceptLift"))
        }
    }

    @Test
    fun threeLiftsShowTheEstimateFiveDontARefusedLiftStaysLeavingAborts() {
        model.set("Calibration.Result", "0")
        model.set("LM520Cal.SpanQuality", "1.2")
        model.set("LM520Cal.SpanSystemWeight", "12340")
        model.set("LM520Cal.TestWeightEstimate", "2480")
        host.startToOperation()
        val activity = host.openScreen(CalibrateSpanActivity::class.java)
        begin(0, "2.5")
        assertEquals("Span,3", model.get("LM520Cal.BeginCalibration"))
        // 2.5 t is sent as 2500 kg, formatted with six decimals.
        assertEquals("2500.000000", model.get("LM520Cal.SpanSetTestWeight")) // tonnes sent in kg
        lifts(3)
        // The shown figures fit 100 minus the quality's magnitude: 1.2 gives 98.8%, and the zero
        // test's -2.5 gives 97.5%.
        assertEquals("98.8%", host.text(R.id.lift_quality_value))
        // A system weight of 12340 kg is shown in tonnes as 12.34 t.
        assertEquals("12.34 t", host.text(R.id.system_weight_value))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.system_weight_value).visibility)
        assertEquals("2.48 t", host.text(R.id.weight_estimate_value))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.weight_estimate_value).visibility)
        host.click(R.id.apply_bt)
        // Apply writes SpanComplete as an empty value; this test reads a written command as "".
        assertEquals("", model.get("LM520Cal.SpanComplete"))
        assertEquals(host.app.getString(R.string._CalibrationUpdated), banner())
        host.backToOperation()

        host.openScreen(CalibrateSpanActivity::class.java)
        begin(1, "10")
        assertEquals("Span,5", model.get("LM520Cal.BeginCalibration"))
        assertEquals("10000.000000", model.get("LM520Cal.SpanSetTestWeight"))
        // A result of 6, set before Next, refuses the lift start and shows the boom-too-high
        // banner. The result is then put back to 0 so that lifts(5) still begins at lift 1.
        model.set("Calibration.Result", "6")
        host.click(R.id.next_bt)
        assertEquals(host.app.getString(R.string._BoomTooHigh), banner())
        model.set("Calibration.Result", "0")
        lifts(5)
        assertEquals(View.VISIBLE, host.activity!!.findViewById<View>(R.id.system_weight_value).visibility)
        // With five lifts the system weight is still shown, but the test-weight estimate is
        // hidden.
        assertEquals(View.GONE, host.activity!!.findViewById<View>(R.id.weight_estimate_value).visibility)
        // "not sent" is a marker: cancelling before apply must overwrite it with the empty abort
        // command.
        model.set("LM520Cal.AbortCalibration", "not sent")
        host.click(R.id.cancel_bt) // leaving before apply aborts
        host.backToOperation()
        assertEquals("", model.get("LM520Cal.AbortCalibration"))

        // recreated, as on rotation, while the lift count is asked: no empty dialog, the intro again
        host.openScreen(CalibrateSpanActivity::class.java)
        host.click(R.id.bt_intro_next)
        host.click(R.id.bt_safety_next)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Recreating the activity stands for a configuration change such as a rotation.
        host.recreate()
        host.step()
        // No dialog from before the recreation may still be showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertEquals(host.app.getString(R.string._SpanCalibrationTitle), host.text(R.id.tv_intro_title))
        model.close()
    }
}
