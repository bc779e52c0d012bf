/*
 * Lists attachment names, taken from the "attachments" intent extra when it is present and
 * otherwise queried. A selection sends a select command through TcpViewClient, then blocks for the
 * calibration result code. A non-zero code shows a recreatable error dialog whose OK finishes the
 * activity. Code 0 starts AttachmentSelectionWait, whose callback shows a banner and then
 * finishes. Both paths return FinishIsManaged, with the finish done here by the dialog or the
 * callback.
 */
package com.welvavex.goku.widgets

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.widget.Toast

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient

class OperatorSelectAttachmentActivity : AttachmentSelectionActivity(R.string._SelectAttachment) {
    private var _attachments: Array<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the extra, _attachments stays null and attachmentNames queries the names
        // instead.
        if (this.intent.hasExtra("attachments")) {
            _attachments = intent.getStringArrayExtra("attachments")
        }
    }

    override fun onAttachmentSelect(attachmentName: String, context: Context): OnAttachmentSelectAction {
        TcpViewClient.command("LM520Cal.SelectAttachment", attachmentName)
        // Blocks the calling thread until the reply arrives. The reply text must parse as an Int,
        // or toInt throws.
        val result = TcpViewClient.blockingQuery("Calibration.Result")

        if (!SelectAttachmentResult.isAccepted(result.toInt())) {
            val dialog = ErrorMessageDialog()
            dialog.arguments = Bundle().apply {
                putString("attachmentName", attachmentName)
                putInt("result", result.toInt())
            }
            dialog.show(fragmentManager, "Select attachment error message")

            return OnAttachmentSelectAction.FinishIsManaged
        }

        // The callback runs after the wait and shows, for example, "<changed label> 'Fork'" before
        // finishing.
        AttachmentSelectionWait(context) {
            val message = "${getString(R.string._ChangedAttachmentTo)} '$attachmentName'"
            PopupBanner.makeText(this, message, Toast.LENGTH_SHORT)

            finish()
        }

        return OnAttachmentSelectAction.FinishIsManaged
    }

    /**
     * A fragment the system can recreate: the attachment and the result code come from its
     * arguments, and OK finishes the activity it is attached to.
     */
    class ErrorMessageDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val attachmentName = arguments.getString("attachmentName")
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("${getString(R.string._ChangeAttachmentFailed)} '$attachmentName'")
            // Only Accepted maps to null, and it never reaches this dialog, so !! holds. Unknown
            // codes map to _UnknownCalError.
            val message = SelectAttachmentResult.explanationID(arguments.getInt("result"))
            builder.setMessage(message!!)
                    .setPositiveButton(R.string._Ok) { _, _ -> activity.finish()}
            return builder.create()
        }
    }

    override fun attachmentNames(): Array<String> {
        return _attachments ?: queryAttachments("LM520Cal.SelectableAttachmentNames")
    }

    /**
     * value is the code returned by "Calibration.Result", and explanation is a string resource
     * shown for that code.
     */
    enum class SelectAttachmentResult(val value: Int, val explanation: Int?) {
        Accepted(0, null),
        NoLM520(1, R.string._CheckLM520),
        ReadOnly(128, R.string._AttachmentChangeReadOnlyInstructions),
        EC520Error(129, R.string._AttachmentChangeEC520ErrorInstructions),
        Timeout(130, R.string._AttachmentChangeTimeoutInstructions),
        ;

        companion object {
            infix fun isAccepted(value: Int): Boolean {
                return value == Accepted.value
            }

            fun explanationID(value: Int): Int? {
                // For example, 129 finds EC520Error and returns its instructions, while 2 matches
                // nothing and falls through to _UnknownCalError.
                val result = values().firstOrNull {
                    it.value == value
                }
                return if (result != null) result.explanation else R.string._UnknownCalError
            }
        }
    }
}
