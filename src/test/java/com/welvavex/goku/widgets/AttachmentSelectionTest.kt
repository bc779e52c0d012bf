/*
 * Walks an attachment change from OperationActivity's job drawer through
 * OperatorSelectAttachmentActivity against the model. Two refused results each show their own
 * error dialog, then an accepted one runs a countdown to Done and returns with a banner. After
 * that, an active alert turns the same drawer item into a work tools sync, whose dialog follows
 * the sync progress the model reports. The steps share one activity and one model, so each relies
 * on the state the step before it left.
 */
package com.welvavex.goku.widgets

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.banner
import com.welvavex.goku.operation.OperationActivity
import com.welvavex.goku.startToOperation
import com.welvavex.goku.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AttachmentSelectionTest {
    private val host = AppHost()

    /** Opens the attachment list from the job drawer and taps the attachment [name]. */
    private fun select(activity: OperationActivity, name: String) {
        // The drawer item opens the attachment list in its own activity.
        activity.findViewById<View>(R.id.attachmentsOperatorMenu).performClick()
        assertTrue(host.waitFor { host.activity is OperatorSelectAttachmentActivity })
        val list = host.activity!!.findViewById<RecyclerView>(R.id.rv_attachments)
        // Both attachments must be laid out before a row is picked by its name.
        assertTrue(host.waitFor { list.childCount == 2 })
        (0 until 2).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.attachmentNameTextView).text == name }.performClick()
    }

    @Test
    fun refusedCodesShowTheirErrorAnAcceptedOneWaitsItsCountdownAndAnAlertOffersTheWorkToolsSync() {
        val model = AppHost.startModel()
        val activity = host.startToOperation(30000)
        // Opens the job drawer, where the attachment item shows the active attachment.
        activity.findViewById<View>(R.id.bt_job_settings).performClick()
        val attachment = activity.findViewById<View>(R.id.attachmentsOperatorMenu).findViewById<TextView>(R.id.tv_menu_subtext)
        assertEquals("Bucket", attachment.text)

        for ((code, explanation) in listOf("129" to R.string._AttachmentChangeEC520ErrorInstructions, "77" to R.string._UnknownCalError)) {
            // Sets the result code the selection will get back; each code maps to its own
            // explanation in the error dialog.
            model.set("Calibration.Result", code)
            select(activity, "Forks")
            // The selection reaches the model as soon as the row is clicked, before any result
            // shows.
            assertEquals("Forks", model.get("LM520Cal.SelectAttachment"))
            assertTrue(host.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
            if (code == "129") { // recreated, as on rotation, the screen shows the same error
                val before = ShadowDialog.getLatestDialog()
                // recreate rebuilds the activity, and a new dialog instance must show rather than
                // the old one.
                host.recreate()
                assertTrue(host.waitFor { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } })
            }
            val error = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(texts(error.window!!.decorView).containsAll(listOf(
                    "Failed to change attachment to 'Forks'", host.app.getString(explanation))))
            // OK on the error closes the list and returns to the same OperationActivity instance.
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(host.waitFor { host.activity === activity })
        }

        // A result of 0 accepts the change, so a countdown dialog shows instead of an error.
        model.set("Calibration.Result", "0")
        select(activity, "Forks")
        assertTrue(host.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        val progress = ShadowDialog.getLatestDialog().findViewById<CircularProgressView>(R.id.progress)
        // The countdown shows 8, then 4, then 1, and each value is waited for in turn.
        for (shown in listOf("8", "4", "1")) assertTrue(host.waitFor { progress.getDisplayValue() == shown })
        val toasts = ShadowToast.shownToastCount()
        Thread.sleep(1500) // the main thread busy: the countdown's last ticks queue up
        assertTrue(host.waitFor { progress.getDisplayValue() == "Done" })
        assertTrue(host.waitFor { host.activity === activity })
        host.step(500)
        assertEquals("Changed attachment to 'Forks'", banner())
        assertEquals(2, ShadowToast.shownToastCount() - toasts) // one banner (PopupBanner shows its toast twice)
        // The drawer shows the new name only once the model's active attachment changes, not when
        // the banner shows.
        model.set("Scale.ActiveAttachmentName", "Forks")
        assertTrue(host.waitFor { attachment.text == "Forks" })

        // alert bit 0x2000: the item runs the work tools sync; only the sync's end closes its dialog
        model.set("Operation.ActiveAlerts", (0x2000 or 0x1).toString())
        activity.findViewById<View>(R.id.bt_job_settings).performClick()
        // With the sync alert active, the attachment item reads Sync work tools instead of the
        // attachment name.
        assertEquals("Sync work tools", attachment.text)
        activity.findViewById<View>(R.id.attachmentsOperatorMenu).performClick()
        assertTrue(host.waitFor { ShadowDialog.getLatestDialog().let { it.isShowing && it.findViewById<View>(R.id.instructions) != null } })
        val sync = ShadowDialog.getLatestDialog()
        assertEquals("Work tools sync in progress…", sync.findViewById<TextView>(R.id.instructions).text)
        // The sync command reaches the model once the dialog has opened.
        assertTrue(host.waitFor { model.get("Scale.SyncWorkTools") == "" })
        val syncProgress = sync.findViewById<CircularProgressView>(R.id.progress)
        model.set("Scale.WorkToolsSyncInProgress", "1")
        model.set("Scale.WorkToolsSyncProgress", "0.456")
        // A progress of 0.456 shows as 46 percent, rounded, while the progress value itself is
        // 45.6.
        assertTrue(host.waitFor { syncProgress.getDisplayValue() == "46%" })
        assertEquals(45.6f, syncProgress.getProgress(), 0.01f)
        model.set("Scale.WorkToolsSyncInProgress", "0")
        // Clearing the in-progress flag ends the sync: the display turns to Done and then the
        // dialog closes.
        assertTrue(host.waitFor { syncProgress.getDisplayValue() == "Done" })
        assertTrue(host.waitFor { !sync.isShowing })
        model.close()
    }
}
