/*
 * Base for overlay dialogs. A host calls View(inflater) to get the dialog's view, which the
 * subclass's CreateView builds once, and it installs the dismiss and show callbacks that dismiss()
 * and Show() simply forward to. Resources come from a shared static that is set once through
 * SetResources.
 */
package com.welvavex.goku.widgets.OverlayDialogs

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View

/*********************************************************************
 * Base class dialog
 */
open class OverlayDialog {
    protected var _view : View? = null
    protected var _layoutInflater : LayoutInflater? = null

    fun View(layoutInflater: LayoutInflater): View? {
        _layoutInflater = layoutInflater

        // Later calls reuse the existing view. CreateView must assign _view, or the !! below
        // throws.
        if (_view == null) {
            CreateView()
        }
        _view!!.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                // Touches reported as ACTION_OUTSIDE dismiss the dialog through the callback.
                // Every other touch is left unhandled.
                if (motionEvent.action == MotionEvent.ACTION_OUTSIDE) {
                    dismiss()
                    return true
                }
                return false
            }
        })
        return View()
    }


    open fun CreateView() {

    }

    fun View() : View? {
        return _view
    }

    open fun onResume() {

    }

    open fun onPause() {

    }

    /**
     * Does nothing until a host has set a callback with onDismiss.
     */
    fun dismiss() {
        _dismissCallback?.invoke()
    }

    var _dismissCallback : (() -> Unit)? = null
    fun onDismiss(dismissCallback: () -> Unit) {
        _dismissCallback = dismissCallback
    }

    var _onShowCallback : ((OverlayDialog) -> Unit)? = null
    fun onShow(showCallback: (OverlayDialog) -> Unit) {
        _onShowCallback = showCallback
    }

    fun Show(overlayDialog: OverlayDialog) {
        _onShowCallback?.invoke(overlayDialog)
    }



    companion object {
        var _resources : android.content.res.Resources? = null
        fun SetResources(resources : android.content.res.Resources) {
            _resources = resources
        }

        /**
         * Throws if SetResources has not yet been called.
         */
        fun Resources() : android.content.res.Resources {
            return _resources!!
        }
    }
}
