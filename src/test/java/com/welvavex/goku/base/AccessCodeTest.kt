/*
 * End-to-end test of the access-code prompt in setup. It starts the in-JVM LRApp model and the
 * app, enters a series of codes through the drawer's Setup entry, and checks each code's effect:
 * the intent the app started, a confirmation prompt, a value the model received, or a flag read by
 * reflection. Checks on the model poll with waitFor until the value arrives.
 */
package com.welvavex.goku.base

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.banner
import com.welvavex.goku.calibration.SpanAdjustActivity
import com.welvavex.goku.operation.DrawerTest.Companion.tap
import com.welvavex.goku.operation.OperationActivity
import com.welvavex.goku.operation.WebInterface.AssetProvider
import com.welvavex.goku.settings.SettingsActivity
import com.welvavex.goku.startToOperation
import com.welvavex.goku.texts
import com.welvavex.goku.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccessCodeTest {
    private val host = AppHost()
    private lateinit var activity: OperationActivity

    private fun awaitDialog(seen: Dialog?): Dialog {
        // Accepts only a showing dialog other than seen, so a prompt still on screen is not taken
        // for the new one; fails the test on timeout.
        assertTrue(host.waitFor { ShadowDialog.getLatestDialog().let { it !== seen && it?.isShowing == true } })
        return ShadowDialog.getLatestDialog()
    }

    /** Opens setup from the drawer and enters the code; the code's action has run on return. */
    private fun enter(code: String): Dialog {
        tap(activity, "Setup")
        // The dialog showing before the tap is passed as seen, so only a newly opened prompt is
        // accepted.
        val dialog = awaitDialog(ShadowDialog.getLatestDialog())
        assertTrue(texts(dialog.window!!.decorView).contains("Enter access code"))
        val field = views(dialog.window!!.decorView).filterIsInstance<EditText>().single()
        field.setText(code)
        // IME_ACTION_DONE submits the code as the keyboard's done key would, with no button click.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        return dialog
    }

    /**
     * Takes the next started intent from the shadow's queue; !! fails when the code started
     * nothing.
     */
    private fun started() = shadowOf(host.app).nextStartedActivity!!

    /** Answers the reset prompt that the code opened, and checks its question. */
    private fun answer(question: Int, button: Int) {
        // The code prompt is itself an AlertDialog with an EditText, so it is passed as seen and
        // only a different, newly shown dialog counts as the reset prompt.
        val prompt = awaitDialog(ShadowDialog.getLatestDialog().takeIf { it is AlertDialog && views(it.window!!.decorView).any { it is EditText } })
        assertTrue(texts(prompt.window!!.decorView).contains(host.app.getString(question)))
        (prompt as AlertDialog).getButton(button).performClick()
    }

    @Test
    fun eachCodeDoesItsActionAndAnInvalidCodeShowsItsBanner() {
        val model = AppHost.startModel()
        activity = host.startToOperation(30000)

        val invalid = enter("1234")
        assertEquals("Invalid access code", banner())
        assertTrue(invalid.isShowing)
        // A rejected code keeps the prompt open with its field cleared for another try.
        assertEquals("", views(invalid.window!!.decorView).filterIsInstance<EditText>().single().text.toString())
        (invalid as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // A valid code closes the prompt.
        assertFalse(enter("6992").isShowing)
        started().let { assertEquals(SettingsActivity::class.java.name, it.component!!.className); assertFalse(it.hasExtra("Admin")) }
        enter("726992")
        started().let { assertEquals(SettingsActivity::class.java.name, it.component!!.className); assertTrue(it.getBooleanExtra("Admin", false)) }
        enter("2217")
        assertEquals(SpanAdjustActivity::class.java.name, started().component!!.className)

        enter("50103")
        answer(R.string._ResetSystemQuestion, DialogInterface.BUTTON_POSITIVE)
        assertTrue(host.waitFor { model.get("Settings.Reset") == "" })
        enter("50333")
        answer(R.string._ResetCalibrationQuestion, DialogInterface.BUTTON_NEGATIVE)
        // Cancelling leaves the calibration reset absent from the model (null); only the confirmed
        // attempt below makes it appear.
        assertNull(model.get("LM520Cal.ResetSystemCalibration"))
        enter("50333")
        answer(R.string._ResetCalibrationQuestion, DialogInterface.BUTTON_POSITIVE)
        assertTrue(host.waitFor { model.get("LM520Cal.ResetSystemCalibration") == "" })

        enter("248290")
        assertTrue(host.waitFor { model.get("Scale.BypassLicense") == "" })
        // The same code also leaves Scale.EC520Licensed at "0" in the model.
        assertEquals("0", model.get("Scale.EC520Licensed"))

        enter("9328378")
        // Reads the private static _isPrototyping by reflection; a static field takes null as its
        // receiver.
        assertTrue(AssetProvider::class.java.getDeclaredField("_isPrototyping").apply { isAccessible = true }.getBoolean(null))

        val sync = enter("7962")
        // The sync progress dialog is found as the one opened after the code prompt.
        assertTrue(texts(awaitDialog(sync).window!!.decorView).contains(host.app.getString(R.string._WorkToolsSyncInProgress)))
        assertTrue(host.waitFor { model.get("Scale.SyncWorkTools") == "" })
        // Closing the model frees its port for the next test class's startModel.
        model.close()
    }
}
