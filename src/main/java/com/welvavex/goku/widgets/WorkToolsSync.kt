/*
 * Blocking wait screen that asks the scale to sync work tools and shows the progress it reports.
 * On construction it subscribes to two scale values through a private TcpObserver and then sends
 * the sync command. It completes once the reported in-progress flag changes from true back to
 * false.
 */
package com.welvavex.goku.widgets

import android.content.Context

import com.welvavex.goku.R
import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.util.toBoolean

class WorkToolsSync(private val _context: Context) : BlockingWait(_context), Observer {

    private var _syncInProgress = false
    private val observer = TcpObserver()

    init {
        setInstructions(_context.getString(R.string._WorkToolsSyncInProgress))

        observe("Scale.WorkToolsSyncInProgress") {
            // The flag arrives as an integer string. Integer.parseInt throws on anything
            // non-numeric.
            val syncInProgress = Integer.parseInt(it).toBoolean()
            onWorkToolsSync(syncInProgress)
        }

        observe("Scale.WorkToolsSyncProgress") {
            val value = it.toFloat()
            // Scales the 0..1 fraction to a rounded percentage, for example 0.456 becomes 45.6,
            // rounds to 46 and displays "46%".
            val percent = Math.rint((100 * value).toDouble()).toFloat().toInt()
            onProgressChange(value, "$percent%")
        }

        // Both observers are registered before the command is sent.
        TcpViewClient.command("Scale.SyncWorkTools")
    }

    private fun hideSyncProgress() {
        // Subscriptions are dropped before complete is called, so no further updates reach the
        // handlers.
        unObserveAll()
        complete()
    }

    private fun onWorkToolsSync(syncInProgress: Boolean) {
        // Repeated values are ignored. Because the field starts false, an initial false report
        // does nothing.
        if (syncInProgress == _syncInProgress) {
            return
        }

        _syncInProgress = syncInProgress

        // Completion waits for a true report to be followed by a false one.
        if (_syncInProgress) {
            return
        }

        hideSyncProgress()
    }


    /**
     * The Observer methods delegate to the private TcpObserver.
     */
    override fun observe(name: String, codeToExecute: (String) -> Unit) {
        observer.observe(name, codeToExecute)
    }

    override fun unObserve(name: String) {
        observer.unObserve(name)
    }

    override fun unObserveAll() {
        observer.unObserveAll()
    }
}
