/*
 * Starts a background service that copies an LRApp binary for the device's ABI out of the app's
 * assets into private storage, marks it executable and hands it to LRAppManager, then initialises
 * OperationPresenter and creates a WebServer. Start in the companion only asks Android to start
 * the service, and onStartCommand does the work. The shared _started flag makes only the first
 * start command in the process run that setup. The binary copy runs on its own thread, so
 * OperationPresenter and WebServer setup can finish before _lrApp is assigned.
 */
package com.welvavex.goku.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.welvavex.goku.operation.OperationPresenter.OperationPresenter
import com.welvavex.goku.operation.WebInterface.WebServer

import java.io.File
import java.io.FileOutputStream

import kotlin.concurrent.thread

class RunAfterBoot : Service() {

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        fun Start(context: Context) {
            try {
                Log.d("RunAfterBoot", "Start Run After Boot Service")
                context.startService(Intent(context, RunAfterBoot::class.java))
            }
            catch(e: InterruptedException) {
                _started = false
                Log.e("RunAfterBootCompanion", "RunAfterBoot Failed")
                throw e
            }
        }

        /**
         * Kept in the companion so it is shared by every instance and outlives a recreated service
         * within the same process.
         */
        private var _started : Boolean = false;
    }

    private var _lrApp : LRAppManager? = null;
    private val _lrAppPath = "data/data/com.welvavex.goku/LRApp"
    private var _webServer : WebServer? = null;

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated start requests, such as further Start calls, skip the setup and only fall
        // through to the default handling.
        if (_started)
            return super.onStartCommand(intent,flags,startId)
        else
            _started = true;

        startLRApp()
        OperationPresenter.init()
        _webServer = WebServer(this.resources)

        return super.onStartCommand(intent,flags,startId);
    }

    // Copies the ABI-specific LRApp binary from the assets, makes it executable and starts it
    private fun startLRApp() {
        thread {
            val assets = this.applicationContext.assets

            try {
                // Uses the device's most preferred ABI as the asset folder, e.g.
                // "arm64-v8a/LRApp"; a missing asset throws and is logged by the catch below.
                val assetIn = assets.open(Build.SUPPORTED_ABIS[0] + "/LRApp")
                val outFile = File(_lrAppPath)

                // Removing the old copy makes the write begin from an empty file.
                if (outFile.exists()) {
                    outFile.delete()
                }

                val output = FileOutputStream(_lrAppPath)

                // Both streams are closed when the copy fails, too
                try {
                    val buffer = ByteArray(1024 * 16)
                    var read: Int

                    while (true) {
                        read = assetIn.read(buffer)
                        if (read == -1)
                            break
                        output.write(buffer, 0, read)
                    }
                } finally {
                    assetIn.close()

                    output.flush()
                    output.close()
                }

                outFile.setExecutable(true, true)

                // Assigned from the worker thread, so _lrApp stays null until the copy completes.
                _lrApp = LRAppManager(_lrAppPath)
            } catch (e: Exception) {
                Log.e(_TAG, "LRApp failed to start")
                Log.e(_TAG, e.toString())
            }
        }
    }

    val _TAG = this.javaClass.simpleName
}
