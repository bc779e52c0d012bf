/*
 * Presents the attachment names from the controller's "LM520Cal.AllAttachmentNames" query. For the
 * chosen name it sends "LM520Cal.DeleteCalibration" and shows a banner chosen by the returned
 * status. The selection screen is told to finish whatever the status.
 */
package com.welvavex.goku.calibration

import android.content.Context

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.widgets.AttachmentSelectionActivity
import com.welvavex.goku.widgets.PopupBanner

class DeleteAttachmentActivity : AttachmentSelectionActivity(R.string._DeleteAttachment) {
    override fun attachmentNames(): Array<String> {
        return queryAttachments("LM520Cal.AllAttachmentNames")
    }

    override fun onAttachmentSelect(attachmentName: String, context: Context): OnAttachmentSelectAction {
        val status = TcpViewClient.checkedCommand("LM520Cal.DeleteCalibration", attachmentName,
                "Calibration.Result").toInt()
        // For example, status 1 shows the _LM520Missing banner, while 0 or a negative value shows
        // _ScaleUncalibrated.
        if (status > 0) {
            PopupBanner.makeText(context, context.resources.getString(R.string._LM520Missing))
        } else {
            PopupBanner.makeText(context, context.resources.getString(R.string._ScaleUncalibrated))
        }
        return OnAttachmentSelectAction.ShouldFinish
    }
}
