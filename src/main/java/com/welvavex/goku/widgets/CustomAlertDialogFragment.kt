package com.welvavex.goku.widgets

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.Context
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.widget.Button

import com.welvavex.goku.R

class CustomAlertDialogFragment:  DialogFragment(){

    private var _dialog:AlertDialog? = null

    init{
        // With cancelable off, back press and outside touches never close the dialog.
        setCancelable(false)
    }

    fun setDialog(dialog:Dialog){
        // Anything other than an AlertDialog throws here.
        _dialog = dialog as AlertDialog
    }

    fun adjustButton(context: Context, whichButton:Int){
        // AlertDialog buttons exist only once the dialog is created, so a null button is skipped.
        var button:Button? = _dialog?.getButton(whichButton)
        if(button!=null){
            button.typeface = ResourcesCompat.getFont(context,R.font.opensans_bold)
            button.textSize=30.0f
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        adjustButton(context!!,AlertDialog.BUTTON_NEGATIVE)
        adjustButton(context!!,AlertDialog.BUTTON_NEUTRAL)
        adjustButton(context!!,AlertDialog.BUTTON_POSITIVE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system, the fragment has lost the dialog handed to setDialog, so it
        // closes instead of showing an empty dialog.
        if (_dialog == null) {
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog passed to setDialog is shown as is. A fragment without one closes in onCreate.
        return if(_dialog!=null) _dialog as AlertDialog else super.onCreateDialog(savedInstanceState)
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        super.show(manager, tag)
        // The held dialog is also shown directly after the fragment transaction.
        if(_dialog!=null) _dialog?.show()
    }
}
