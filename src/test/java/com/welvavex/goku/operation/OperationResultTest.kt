/*
 * Calls the operation presenter's Zero, SetTriggerLevel and ToggleAutoTrigger commands directly
 * and checks the popup each result code produces. The model is told in advance which result code
 * to answer with on Operation.Result or Calibration.Result. The banner is read right after each
 * command returns, so the answer is expected to have arrived by then. Closing the model last shows
 * what every command reports when the connection is gone.
 */
package com.welvavex.goku.operation

import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.banner
import com.welvavex.goku.operation.OperationPresenter.OperationPresenter
import com.welvavex.goku.startToOperation
import com.welvavex.goku.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OperationResultTest {

    @Test
    fun zeroAndTriggerCommandsPopUpEachResultAndAFailedConnection() {
        val model = AppHost.startModel()
        val host = AppHost()
        host.startToOperation(60000)
        assertTrue(host.waitFor { host.text(R.id.tv_product) == "Gravel" })
        // Seeds the result code the model will answer with, runs the command, then reads the
        // popup. The topic has to be written before the command for the answer to carry that code.
        fun result(topic: String, code: Int, command: () -> Unit): String? {
            model.set(topic, code.toString())
            command()
            return banner()
        }

        for ((code, message) in listOf(0 to "Zero updated", 5 to "Zero outside range",
                6 to "Zero failed: internal error", 1 to "Unspecified error")) {
            // Code 1 falls through to the generic "Unspecified error" text rather than a
            // zero-specific one.
            assertEquals(message, result("Operation.Result", code) { OperationPresenter.Zero() })
        }
        assertEquals("Trigger set", result("Calibration.Result", 0) { OperationPresenter.SetTriggerLevel() })
        // Result code 3 on a trigger-level set shows no popup at all, so the toast count is
        // compared instead of the banner text.
        val shown = ShadowToast.shownToastCount()
        result("Calibration.Result", 3) { OperationPresenter.SetTriggerLevel() }
        assertEquals(shown, ShadowToast.shownToastCount())

        // Toggling auto trigger sets the trigger level instead while auto trigger is off or may not be toggled.
        model.set("LM520Cal.GetAutoTriggerToggleOn", "0")
        assertEquals("Auto trigger on", result("Calibration.Result", 0) { OperationPresenter.ToggleAutoTrigger() })
        // With the toggle reported off, a successful toggle writes "1" back to the model's toggle
        // topic.
        assertTrue(host.waitFor { model.get("LM520Cal.GetAutoTriggerToggleOn") == "1" })
        model.set("LM520Cal.GetAutoTriggerAllowToggleOn", "0")
        assertEquals("Invalid parameters", result("Calibration.Result", 2) { OperationPresenter.ToggleAutoTrigger() })
        model.set("LM520Cal.GetAutoTriggerOn", "0")
        assertEquals("LM520 missing", result("Calibration.Result", 1) { OperationPresenter.ToggleAutoTrigger() })

        // Once the model is closed, each command fails to reach it and shows the
        // connection-failure text instead of a result.
        model.close()
        OperationPresenter.Zero()
        assertEquals("Failed, check connections", banner())
        // Clears Robolectric's record of shown toasts before the second failing command, so its
        // popup is checked on its own.
        ShadowToast.reset()
        OperationPresenter.SetTriggerLevel()
        assertEquals("Failed, check connections", banner())
    }
}
