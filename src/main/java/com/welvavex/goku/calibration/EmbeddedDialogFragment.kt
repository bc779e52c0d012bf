/*
 * Wraps a Dialog built elsewhere: onCreateDialog returns the one passed to setDialog, else the
 * default dialog.
 */
package com.welvavex.goku.calibration

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle

class EmbeddedDialogFragment : DialogFragment() {

    private var _dialog : Dialog? = null

    fun setDialog(dialog: Dialog){
        _dialog = dialog
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return _dialog ?: super.onCreateDialog(savedInstanceState)
    }
}
