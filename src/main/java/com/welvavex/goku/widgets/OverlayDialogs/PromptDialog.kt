/*
 * Asks a yes/no question whose title and text are string resource ids. A button press runs the
 * registered OK or cancel callback and then dismisses through the base class.
 */
package com.welvavex.goku.widgets.OverlayDialogs

import android.widget.Button
import android.widget.TextView

import com.welvavex.goku.R

/*********************************************************************
 * PromptDialog
 * Shows yes/no question
 */
class PromptDialog(val _titleID : Int, val _questionID : Int) : OverlayDialog() {
    protected var _okCallBack: (() -> Unit)? = null
    protected var _cancelCallback: (() -> Unit)? = null

    override fun CreateView() {
        _view = _layoutInflater?.inflate(R.layout.prompt_dialog, null)
    }

    /**
     * Texts and click handlers are bound here rather than in CreateView, so they are set again
     * each time the host starts the dialog.
     */
    override fun onResume() {
        _view?.let { v ->
            v.findViewById<TextView>(R.id.tv_infodlg_title).setText(_titleID)
            v.findViewById<TextView>(R.id.tv_infodlg_question).setText(_questionID)
            v.findViewById<Button>(R.id.cancel_button).setOnClickListener {
                _cancelCallback?.invoke()
                dismiss()
            }
            v.findViewById<Button>(R.id.ok_button).setOnClickListener {
                _okCallBack?.invoke()
                dismiss()
            }
        }
    }


    /**
     * Only the last callback registered is kept, and onCancel works the same way.
     */
    fun onOK(callback : () -> Unit) {
        _okCallBack = callback
    }

    fun onCancel(callback : () -> Unit) {
        _cancelCallback = callback
    }
}
