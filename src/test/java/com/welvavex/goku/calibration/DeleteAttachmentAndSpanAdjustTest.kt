/*
 * Covers deleting one attachment's calibration from a list built from the model's JSON attachment
 * names, and then span adjust reached through the access-code entry. Each delete is answered
 * through Calibration.Result, which picks the banner shown. On the span adjust screen, invalid
 * weights flag both fields and write nothing. Valid weights are written as "scale,bridge" to
 * Scale.SpanAdjust; a refusal shows an error banner, and acceptance shows a factor dialog.
 */
package com.welvavex.goku.calibration

import android.app.AlertDialog
import android.support.design.widget.TextInputLayout
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.welvavex.goku.*
import com.welvavex.goku.base.AccessCodeEntry
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeleteAttachmentAndSpanAdjustTest {
    private val model = AppHost.startModel()
    private val host = AppHost()

    /**
     * Clicking the second row must write its name, Forks, as the calibration to delete. The result
     * then picks the banner: 0 gives scale-uncalibrated and 1 gives LM520-missing.
     */
    private fun deleteForks(result: String, message: Int) {
        model.set("Calibration.Result", result)
        val rows = host.activity!!.findViewById<RecyclerView>(R.id.rv_attachments)
        assertEquals("Bucket", rows.getChildAt(0).findViewById<TextView>(R.id.attachmentNameTextView).text.toString())
        rows.getChildAt(1).performClick()
        assertEquals("Forks", model.get("LM520Cal.DeleteCalibration"))
        assertEquals(host.app.getString(message), banner())
        host.backToOperation()
    }

    private fun weights(scale: String, bridge: String) {
        fields()[0].editText!!.setText(scale)
        fields()[1].editText!!.setText(bridge)
        host.click(R.id.apply_bt)
    }

    private fun fields() = listOf(R.id.value_scaleWeight, R.id.value_bridgeWeight).map {
        host.activity!!.findViewById<TextInputLayout>(it)
    }

    @Test
    fun deletesTheChosenAttachmentsCalibrationAndTheAccessCodeOpensSpanAdjust() {
        // The rows follow the JSON array's order, so Bucket is row 0 and Forks row 1.
        model.set("LM520Cal.AllAttachmentNames", "{\"AttachmentsNames\":[\"Bucket\",\"Forks\"]}")
        host.startToOperation()
        host.openScreen(DeleteAttachmentActivity::class.java)
        assertEquals(host.app.getString(R.string._DeleteAttachment), host.text(R.id.tv_infodlg_title))
        deleteForks("0", R.string._ScaleUncalibrated)
        host.openScreen(DeleteAttachmentActivity::class.java)
        deleteForks("1", R.string._LM520Missing)

        // The code dialog opens on whatever activity is current, here the operation screen after
        // backToOperation.
        AccessCodeEntry.doAccessCodeEntry(host.activity!!)
        host.step()
        (shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).view as EditText).apply { setText("2217") }
            .onEditorAction(EditorInfo.IME_ACTION_DONE)
        host.serve()
        assertTrue(host.activity is SpanAdjustActivity)
        // Both weights start at "0" when the screen opens.
        assertEquals(listOf("0", "0"), fields().map { it.editText!!.text.toString() })
        model.set("Scale.SpanAdjust", "not sent")
        // A value with a space and an empty value are both invalid, and the marker shows that
        // nothing was written.
        weights("9 5", "")
        val invalid = host.app.getString(R.string._InvalidValue)
        assertEquals(listOf(invalid, invalid), fields().map { it.error?.toString() })
        assertEquals("not sent", model.get("Scale.SpanAdjust"))

        model.set("Calibration.Result", "1")
        weights("95", "100")
        // The weights are sent joined by a comma, scale first, even when the scale then refuses
        // them.
        assertEquals("95,100", model.get("Scale.SpanAdjust"))
        assertEquals(host.app.getString(R.string._SpanAdjustError), banner())
        model.set("Calibration.Result", "0")
        weights("95", "100")
        // The result dialog is a DialogFragment added under the tag "fragment".
        val dialog = (host.activity as AppCompatActivity).supportFragmentManager.findFragmentByTag("fragment") as DialogFragment
        // A scale weight of 95 and a bridge weight of 100 must give a factor shown with two
        // decimals as 5.00%.
        assertEquals("Factor: 5.00%", dialog.dialog!!.findViewById<TextView>(R.id.tv_infodlg_body).text.trim())
        dialog.dialog!!.findViewById<View>(R.id.infodlg_dismiss_button).performClick()
        host.backToOperation()
        model.close()
    }
}
