/*
 * Drives the splash screen through the model's app states. With LRApp.AppState at 1 it shows the
 * initializing message, and at 2 it shows the waiting-for-LM520 message. With no LM520 connected,
 * the splash still moves on to the operation screen once its timer runs out. The model is started
 * before launch so the splash reads these values from its first query.
 */
package com.welvavex.goku.base

import android.widget.TextView
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.operation.OperationActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun waitsForTheModelThenForTheLM520ThenTimesOut() {
        val model = AppHost.startModel()
        model.set("LRApp.AppState", "1")
        // With the LM520 reported as disconnected, the only way off the splash is the timeout,
        // which is what the end of the test waits for.
        model.set("Scale.LM520Connected", "0")
        val host = AppHost()
        val message = host.launch().findViewById<TextView>(R.id.information_message)
        val initializing = host.app.getString(R.string._SplashMessageInitializing)
        assertTrue(host.waitFor { message.text == initializing })

        model.set("LRApp.AppState", "2")
        val waiting = host.app.getString(R.string._SplashMessageWaitingForLM520)
        assertTrue(host.waitFor { message.text == waiting })
        // The splash must still be showing at this point; the following wait of 20000 ms leaves
        // room for the 10 s timer to fire.
        assertTrue(host.activity is SplashActivity)
        // without an LM520 the 10 s timer opens the operation screen all the same
        assertTrue(host.waitFor(20000) { host.activity is OperationActivity })
        model.close()
    }
}
