/*
 * Hosts an OverlayDialog inside a frameless DialogFragment. onCreateView takes its content from
 * the overlay dialog. onStart makes the window background transparent, calls the dialog's
 * onResume, wires the dialog's dismiss callback to this fragment's dismiss, and wires its show
 * callback to ShowDialog, so nested dialogs open as new wrappers on the same fragment manager.
 */
package com.welvavex.goku.widgets.OverlayDialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/*********************************************************************
 * Wrapper we use to display the overlay dialogs
 */

class OverlayDialogFragmentWrapper : AppCompatDialogFragment() {
    private var _overlayDialog : OverlayDialog? = null
    private var _view : View? = null

    fun SetDialog(overlayDialog : OverlayDialog) {
        _overlayDialog = overlayDialog
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_FRAME, 0)
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // SetDialog must be called before this, or the fragment gets no content view.
        _view = _overlayDialog?.View(inflater!!)

        dialog.setCanceledOnTouchOutside(true)

        return _view
    }

    override fun onStart() {
        super.onStart();
        val dialog = dialog
        val window = dialog.window
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        _overlayDialog?.onResume()
        // These callbacks are set on every start, so before the first onStart the dialog's
        // dismiss() and Show() have no effect.
        _overlayDialog?.onDismiss {
            dismiss()
        }
        _overlayDialog?.onShow {
            ShowDialog(it, fragmentManager)
        }

    }

    companion object {
        // show overlay dialog within
        fun ShowDialog(dialog : OverlayDialog, fm : FragmentManager) {
            // Each call makes a new wrapper, and every wrapper is shown under the same empty tag.
            val fragment = OverlayDialogFragmentWrapper()
            fragment.SetDialog(dialog)
            fragment.show(fm, "")
        }
    }
}
