/*
 * Hosts OverlayDialog instances either inside a caller's FragmentManager or as system overlay
 * windows. All state lives in the companion: the running service instance, preferred as the
 * context for windows, and a stack of open OverlayWindow records. Every public entry point moves
 * to the main thread first, so _windows is only touched there. showInWindow pushes a window and
 * wires the dialog's dismiss and show callbacks. removeWindow pops it and hands outside-touch
 * watching to the new top, so only the top window watches outside touches.
 */
package com.welvavex.goku.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.FragmentManager
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.welvavex.goku.R
import com.welvavex.goku.base.LoadriteApplication
import com.welvavex.goku.widgets.OverlayDialogs.OverlayDialog
import com.welvavex.goku.widgets.OverlayDialogs.OverlayDialogFragmentWrapper

/**
 * Service that shows OverlayDialogs, in a fragment manager or as system overlay windows.
 */
class OverlayService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Set so that hostContext prefers the service over the application context; cleared again
        // in onDestroy.
        _service = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        // onDestroy runs on the main thread, so CloseAll removes the windows inline, before
        // _service is cleared.
        CloseAll()
        _service = null
        super.onDestroy()
    }

    /**
     * A dialog shown in its own overlay window, with the window's view and layout.
     */
    private class OverlayWindow(
            val dialog: OverlayDialog,
            val view: View,
            val layoutParams: WindowManager.LayoutParams,
            val windowManager: WindowManager)

    companion object {
        private val _TAG = OverlayService::class.java.simpleName
        private var _service: OverlayService? = null
        /**
         * Used to move calls made on other threads onto the main thread, where the overlay views
         * are added, updated and removed.
         */
        private val _mainHandler = Handler(Looper.getMainLooper())

        /**
         * Overlay windows in the order shown; the last one is on top.
         */
        private val _windows = mutableListOf<OverlayWindow>()

        fun Start(context: Context) {
            context.startService(Intent(context, OverlayService::class.java))
        }

        /**
         * With a fragment manager the dialog is shown through OverlayDialogFragmentWrapper in it;
         * without one it is shown in an overlay window above every app. Dialogs that a dialog
         * shows open the same way.
         */
        fun ShowDialog(dialog: OverlayDialog, fragmentManager: FragmentManager? = null) {
            onMainThread {
                // Resources are handed to OverlayDialog before each show, taken from the service
                // when it is running and from the application otherwise.
                OverlayDialog.SetResources(hostContext().resources)
                if (fragmentManager != null)
                    OverlayDialogFragmentWrapper.ShowDialog(dialog, fragmentManager)
                else
                    showInWindow(dialog)
            }
        }

        /**
         * Removes every overlay window. Dialogs shown in a fragment manager stay.
         */
        fun CloseAll() {
            onMainThread {
                // Iterates a reversed copy because removeWindow changes _windows. Going top down
                // means each removal finds its window on top.
                for (window in _windows.reversed())
                    removeWindow(window)
            }
        }

        private fun onMainThread(code: () -> Unit) {
            // Runs inline when already on the main thread, so callers there see the effect before
            // returning; otherwise the code is posted and runs later.
            if (Looper.myLooper() == Looper.getMainLooper())
                code()
            else
                _mainHandler.post { code() }
        }

        private fun hostContext(): Context = _service ?: LoadriteApplication.GetContext()

        private fun showInWindow(dialog: OverlayDialog) {
            val context = ContextThemeWrapper(hostContext(), R.style.Goku)
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // A dialog that builds no view is neither shown nor recorded.
            val view = dialog.View(LayoutInflater.from(context)) ?: return

            // TYPE_PHONE is deprecated from API 26, where TYPE_APPLICATION_OVERLAY is required for
            // app overlay windows.
            @Suppress("DEPRECATION")
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_PHONE

            // Touches outside pass to the windows below and are reported to the dialog, which
            // dismisses itself on them.
            val layoutParams = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT)
            layoutParams.gravity = Gravity.CENTER

            val window = OverlayWindow(dialog, view, layoutParams, windowManager)
            try {
                windowManager.addView(view, layoutParams)
            } catch (e: RuntimeException) {
                // Without the overlay permission the window is refused.
                Log.e(_TAG, "Overlay window refused: $e")
                return
            }

            // Only the top window closes on outside touches, so touching a dialog opened from
            // another does not close the one below.
            _windows.lastOrNull()?.let { setWatchOutside(it, false) }
            _windows.add(window)

            // Dismissal removes this window. removeWindow ignores a window already gone, so a
            // dismiss after CloseAll does nothing more.
            dialog.onDismiss { removeWindow(window) }
            // Dialogs opened from this dialog go through ShowDialog without a fragment manager, so
            // they too become overlay windows stacked above it.
            dialog.onShow { ShowDialog(it) }
            dialog.onResume()
        }

        private fun removeWindow(window: OverlayWindow) {
            // Checked before removal, since afterwards the last element is already the next window
            // down.
            val wasTop = _windows.lastOrNull() == window
            if (!_windows.remove(window))
                return
            // Pairs with the onResume in showInWindow and runs only for a window that was still
            // listed.
            window.dialog.onPause()
            try {
                window.windowManager.removeView(window.view)
            } catch (e: RuntimeException) {
                Log.e(_TAG, "Overlay window not removed: $e")
            }
            // Outside-touch watching moves down only when the top window went; removing a lower
            // window leaves the top's flags as they are.
            if (wasTop)
                _windows.lastOrNull()?.let { setWatchOutside(it, true) }
        }

        private fun setWatchOutside(window: OverlayWindow, watch: Boolean) {
            val flag = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            // The flags are changed on the stored params, which updateViewLayout then applies to
            // the live window.
            window.layoutParams.flags =
                    if (watch) window.layoutParams.flags or flag
                    else window.layoutParams.flags and flag.inv()
            try {
                window.windowManager.updateViewLayout(window.view, window.layoutParams)
            } catch (e: RuntimeException) {
                Log.e(_TAG, "Overlay window not updated: $e")
            }
        }
    }
}
