/*
 * Holds app startup on a splash screen until the model side reports that it is running. onCreate
 * asks for the overlay permission if it is missing and starts the boot and overlay services. Each
 * onResume clears the flags and subscribes to network status; while connected, a TcpObserver
 * watches the app state and the scale connection. checkRequirements opens OperationActivity once
 * the network, the running state and an LM520 are all reported, and otherwise shows a waiting
 * message; a 10-second timer opens it without the LM520. onPause disposes the observers, the timer
 * and the network subscription, so the next onResume starts from a clean state.
 */
package com.welvavex.goku.base

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.TextView
import com.welvavex.goku.R
import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.operation.OperationActivity
import com.welvavex.goku.service.OverlayService
import com.welvavex.goku.service.RunAfterBoot
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SplashActivity : AppCompatActivity(), Observer {

    /**
     * Log tag taken from the runtime class name.
     */
    val _TAG = this.javaClass.simpleName

    private var _networkStatusObserver: Disposable? = null
    var _timeoutTimer: Disposable? = null

    /**
     * Set by the network monitor and the two observers; checkRequirements and the timeout read
     * them on each update.
     */
    var _networkConnected: Boolean = false
    var _modelRunning: Boolean = false
    private var _lm520Detected: Boolean = false

    private val observer = TcpObserver()

    enum class AppState {
        Pending, Initialising, Running, Finished
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        //Permission to show overlay screen for bootup
        if (!Settings.canDrawOverlays(ctx)) {
            // Opens the system settings page for this package's overlay permission; setup below
            // continues without waiting for the result.
            val myIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivity(myIntent)
        }
        RunAfterBoot.Start(ctx)
        OverlayService.Start(ctx)
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()

        // Reset so that a state seen before a pause cannot trigger startOperation after resuming.
        _networkConnected = false
        _modelRunning = false
        _lm520Detected = false

        // wait for network connection and subscribe to network change
        _networkStatusObserver = TcpViewClient.monitorNetwork { connected ->
            Log.i(_TAG, "network status changed " + connected)
            _networkConnected = connected

            if (connected) {

                // subscribe to observables now that we have network
                createObservables()


                // after 10 seconds start the operation if the model is running, even without an LM520
                _timeoutTimer = Observable.timer(10L, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            // Checked again when the timer fires, since the network or app state
                            // may have changed during the 10 seconds.
                            if (_networkConnected && _modelRunning) {
                                startOperation()
                            }
                        })
            } else {
                // On disconnect all observers are dropped and the flags cleared, so after a
                // reconnect fresh state reports must arrive before anything starts.
                destroyObservables()
                clearFlags()

                // Cancels a pending timeout so it cannot open the operation screen after the
                // connection was lost.
                _timeoutTimer?.dispose()
                _timeoutTimer = null
            }
        }
    }

    fun clearFlags() {
        _networkConnected = false
        _modelRunning = false
        _lm520Detected = false
    }

    fun createObservables() {
        observe("LRApp.AppState") {
            // The value is read as an AppState ordinal, e.g. "2" maps to Running; a non-number or
            // an index outside 0–3 throws.
            this._modelRunning = AppState.values()[it.toInt()] == AppState.Running
            checkRequirements()
        }

        observe("Scale.LM520Connected") {
            // Only the exact string "1" counts as connected; any other value clears the flag.
            this._lm520Detected = it == "1"
            checkRequirements()
        }
    }

    fun destroyObservables() {
        unObserveAll()
    }

    override fun onPause() {
        super.onPause()

        // Unsubscribing here stops callbacks into a paused activity; onResume sets them up again.
        destroyObservables()

        _timeoutTimer?.dispose()
        _timeoutTimer = null

        _networkStatusObserver?.dispose()
        _networkStatusObserver = null

    }

    private fun checkRequirements() {
        // if our requirements are met (model is in running state and a LM520 is connected) then jump to the operation screen
        if (_networkConnected && _modelRunning) {
            if (_lm520Detected) {
                startOperation()
            } else {
                // The network and running state are met but no LM520 is reported yet, so the user
                // is told to wait for it.
                var message = findViewById<TextView>(R.id.information_message)
                message.text = getString(R.string._SplashMessageWaitingForLM520)
            }
        } else {
            // Either the network or the running state is missing, so the generic initialising text
            // is shown.
            var message = findViewById<TextView>(R.id.information_message)
            message.text = getString(R.string._SplashMessageInitializing)
        }
    }

    fun startOperation() {
        val ctx = this

        // A missing Bluetooth permission is only logged; the operation screen is opened either
        // way.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("Test", "Bluetooth Permission not granted")
        }

        // The product name queried from the server is sent back as the InsightHQ product prefix
        // before switching screens.
        val productName = TcpViewClient.blockingQuery("Version.ProductName")
        TcpViewClient.command("InsightHQ.SetProductPrefix", productName)

        val intent = Intent(ctx, OperationActivity::class.java)
        startActivity(intent, null)
    }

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
