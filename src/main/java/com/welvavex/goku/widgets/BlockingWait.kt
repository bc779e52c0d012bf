/*
 * Shows a modal progress dialog as soon as an instance is constructed, so subclass init blocks run
 * with it already visible. Subclasses fill in the instructions, an optional warning and the
 * circular progress. They then call complete(), which shows the done state, dismisses the dialog
 * and calls the onComplete hook.
 */
package com.welvavex.goku.widgets

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.TextView
import com.welvavex.goku.R

open class BlockingWait constructor(private val _context: Context) {
    private var _dialog: Dialog? = null

    init {
        _dialog = Dialog(_context)
        _dialog?.let{
            it.setContentView(R.layout.blocking_wait_dialog)
            it.setCanceledOnTouchOutside(false)
            it.show()
        }
    }

    protected fun setInstructions(instructions: String) {
        _dialog?.let { dialog ->
            val instructionsTextView = dialog.findViewById<TextView>(R.id.instructions)
            // If the layout has no such view, the text is skipped without notice.
            instructionsTextView?.text = instructions
        }
    }

    protected fun setWarning(warning: String) {
        _dialog?.let { dialog ->
            val warningTextView = dialog.findViewById<TextView>(R.id.warning)
            warningTextView?.let {
                it.text = warning
                // An empty warning uses GONE, so the row takes no space.
                it.visibility = if(warning.isEmpty()) View.GONE else View.VISIBLE;
            }
        }
    }

    protected fun onProgressChange(progress: Float, sDisplayValue: String? = null) {
        _dialog?.let {  dialog ->
            val progressView = dialog.findViewById<CircularProgressView>(R.id.progress)
            progressView?.let {
                // The fraction is scaled by 100 before it reaches the view, so 0.5 becomes 50.
                it.setProgress(progress * 100)
                it.setDisplayValue(sDisplayValue)
            }
        }
    }

    /**
     * The default does nothing, and subclasses override it to act once the wait ends.
     */
    protected open fun onComplete() {}

    /**
     * Shows a full circle with the done text at a larger size. After 100 ms it dismisses the dialog
     * and then calls onComplete. Handler() binds to the calling thread's looper, so this must be
     * called from a looper thread.
     */
    protected fun complete() {
        _dialog?.let{ dialog ->
            dialog.findViewById<CircularProgressView>(R.id.progress).setTextSize(_context.resources.getDimension(R.dimen.progress_circle_text_size_done))
        }
        // 1.0 becomes 100 in onProgressChange, which fills the circle.
        onProgressChange(1.0f, _context.getString(R.string._Done))
        val handler = Handler()
        handler.postDelayed({
            _dialog?.let {
                it.dismiss()
            }
            onComplete()
        }, 100)
    }
}
