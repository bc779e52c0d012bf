/*
 * Runs zero calibration through its refusal paths, a cancel mid-way and then a full five-lift
 * pass. Calibration.Result stands for the scale's answer to each command the screen writes, so
 * each value is set before the click whose command it should answer. The full pass checks live
 * angles and the torque ring, and that the first lift is accepted with Next. Later lifts are
 * accepted through the "Lift OK?" dialog, with one retry, and the pass ends by applying the
 * quality.
 */
package com.welvavex.goku.calibration

import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.view.View
import com.welvavex.goku.*
import com.welvavex.goku.widgets.CircularProgressView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CalibrateZeroActivityTest {
    private val model = AppHost.startModel()
    private val host = AppHost()

    /**
     * Writes the lift index as the completion value and waits for a new dialog. It then requires
     * exactly one distinct dialog to be showing, so completing a lift again must not stack a
     * second prompt.
     */
    private fun liftComplete(lift: Int) {
        val before = ShadowDialog.getLatestDialog()
        model.set("LM520Scale.CalLiftComplete", "$lift")
        assertTrue(host.waitFor { ShadowDialog.getLatestDialog() !== before })
        assertEquals(1, ShadowDialog.getShownDialogs().filter { it.isShowing }.distinct().size) // one "Lift OK?" a lift
    }

    /**
     * The instruction text counts lifts from 1 of a fixed 5.
     */
    private fun prompt(lift: Int) = assertTrue(host.text(R.id.tv_instructions)!!.startsWith("Lift $lift of 5"))

    @Test
    fun refusalsShowTheirMessageLeavingAbortsAndFiveLiftsApplyTheQuality() {
        // Opening the screen sends the begin command, and a result of 3 refuses it with the
        // needs-geometry banner.
        model.set("Calibration.Result", "3")
        host.startToOperation()
        host.openScreen(CalibrateZeroActivity::class.java)
        assertEquals("Zero", model.get("LM520Cal.BeginCalibration"))
        assertEquals(host.app.getString(R.string._NeedsGeometry), banner())
        host.backToOperation()

        model.set("Calibration.Result", "0")
        host.openScreen(CalibrateZeroActivity::class.java)
        host.click(R.id.bt_intro_next)
        host.click(R.id.bt_safety_next)
        model.set("Calibration.Result", "5")
        host.click(R.id.next_bt)
        assertEquals(host.app.getString(R.string._BoomTooHigh), banner())
        prompt(1)
        model.set("Calibration.Result", "0")
        // This Next starts the lift with result 0. The 7 set next then answers the accept sent by
        // the following click.
        host.click(R.id.next_bt)
        model.set("Calibration.Result", "7")
        host.click(R.id.next_bt) // a refused accept prompts the lift again
        assertEquals(host.app.getString(R.string._TooClose), banner())
        prompt(1)
        // The marker must be replaced by the empty abort command when cancel leaves before apply.
        model.set("LM520Cal.AbortCalibration", "not sent")
        host.click(R.id.cancel_bt)
        host.backToOperation()
        assertEquals("", model.get("LM520Cal.AbortCalibration"))

        model.set("Calibration.Result", "0")
        model.set("LM520Cal.ZeroQuality", "-2.5")
        model.set("LM520Cal.SpanSystemWeight", "0")
        model.set("LM520Cal.TestWeightEstimate", "0")
        // This time the marker must survive, because the calibration is applied rather than left.
        model.set("LM520Cal.AbortCalibration", "not sent")
        val activity = host.openScreen(CalibrateZeroActivity::class.java)
        host.click(R.id.bt_intro_next)
        host.click(R.id.bt_safety_next)
        for (lift in 0 until 5) {
            // Lift 0 writes "10.5,135.0,340.0", and the boom angle field must show "10.5°", so
            // each lift's prompt follows the live angle.
            model.set("LM520Scale.Angles", "1$lift.5,135.0,340.0")
            assertTrue(host.waitFor { host.text(R.id.tv_boom_angle_value) == "1$lift.5°" })
            prompt(lift + 1)
            host.click(R.id.next_bt)
            assertEquals("$lift", model.get("LM520Cal.ZeroStartLift"))
            assertTrue(host.waitFor { host.text(R.id.tv_stick_angle_value) == "135.0°" }) // the lift screen
            if (lift < 2) { // torque, and the boom position as the ring (full on the first lift)
                val ring = activity.findViewById<CircularProgressView>(R.id.torqueProgress)
                model.set("LM520Scale.RawBoom", "0.4$lift")
                // A torque of 12.6 shows as 13 and 13.6 as 14, so the ring's label rounds to a
                // whole number.
                model.set("LM520Scale.Torque", "${12 + lift}.6")
                assertTrue(host.waitFor { ring.getDisplayValue() == "${13 + lift}" && ring.visibility == View.VISIBLE })
                // With a raw boom of 0.40 the ring is full on the first lift; with 0.41 on the
                // second lift it reads 41, within 0.01.
                assertEquals(if (lift == 0) 100f else 41f, ring.getProgress(), 0.01f)
            }
            if (lift == 0) {
                host.click(R.id.next_bt) // the first lift is accepted with Next
            } else {
                liftComplete(lift)
                if (lift == 2) {
                    // Retry on the third lift prompts it again; Next restarts the lift and a
                    // second completion must bring a fresh dialog.
                    host.press(BUTTON_NEGATIVE) // Retry
                    prompt(3)
                    host.click(R.id.next_bt)
                    liftComplete(lift)
                }
                host.press(BUTTON_POSITIVE)
            }
            // Whichever way a lift was accepted, its zero-based index ends up in ZeroAcceptLift.
            assertEquals("$lift", model.get("LM520Cal.ZeroAcceptLift"))
        }
        // A ZeroQuality of -2.5 is shown as 97.5%.
        assertEquals("97.5%", host.text(R.id.lift_quality_value))
        // Zero calibration hides both weight rows, whatever the span weights hold.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.system_weight_value).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.weight_estimate_value).visibility)
        host.click(R.id.apply_bt)
        assertEquals("", model.get("LM520Cal.ZeroComplete"))
        assertEquals(host.app.getString(R.string._CalibrationUpdated), banner())
        host.backToOperation()
        assertEquals("not sent", model.get("LM520Cal.AbortCalibration"))
        model.close()
    }
}
