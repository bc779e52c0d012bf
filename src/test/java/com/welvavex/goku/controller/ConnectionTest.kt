/*
 * Exercises TcpViewClient against a model. The fourth field of Operation.Context drives the bucket
 * count on the operation screen. The test then checks concurrent blocking queries and an observer
 * that removes itself while it is being called. It finally closes the model, expecting the
 * connection-lost banner, and then expects a reconnect to the LRApp started at boot to refresh the
 * observed topics.
 */
package com.welvavex.goku.controller

import android.widget.TextView
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.banner
import com.welvavex.goku.startToOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {

    @Test
    fun lostConnectionShowsTheBannerAndTopicsAreObservedAgainOnReconnect() {
        val model = AppHost.startModel()
        // The fourth comma-separated field, 3, is the value the bucket count must show.
        model.set("Operation.Context", "1,0,2500.0,3,0.0,0.0,0.0,0,2500.0")
        val host = AppHost()
        host.startToOperation()
        val bucketCount = host.activity!!.findViewById<TextView>(R.id.tv_bucketCount)
        assertTrue(host.waitFor { bucketCount.text.toString() == "3" })

        // Queries from two threads at once each get their own topic's value.
        val threads = Executors.newFixedThreadPool(2)
        // Fifty rounds of two simultaneous queries make mixed-up replies likely to show; each
        // reply must match its own topic, "2" for the app state and "100001" for the serial
        // number.
        repeat(50) {
            val state = threads.submit(Callable { TcpViewClient.blockingQuery("LRApp.AppState") })
            val serial = threads.submit(Callable { TcpViewClient.blockingQuery("Version.SerialNumber") })
            assertEquals("2", state.get())
            assertEquals("100001", serial.get())
        }

        // An observer that unobserves its name when called leaves the next one called.
        val calls = mutableListOf<String>()
        val first = Any()
        // The first observer unobserves itself from inside its own callback.
        TcpViewClient.observe(first, "Test.Topic") { calls += "first $it"; TcpViewClient.unObserve(first, "Test.Topic") }
        TcpViewClient.observe(Any(), "Test.Topic") { calls += "second $it" }
        assertTrue(host.waitFor { calls == listOf("second ") }) // a later observer is given the current value
        model.set("Test.Topic", "1")
        // On a change both observers are called in the order they registered, the self-removal
        // must not skip the second, and the first is not called again.
        assertTrue(host.waitFor { calls == listOf("second ", "first 1", "second 1") })

        model.close()
        val lost = host.app.getString(R.string._ConnectionLost)
        // Once the model is closed, the connection-lost banner must appear.
        assertTrue(host.waitFor { banner() == lost })
        // A second observer of a topic while the model is gone: its query fails without stopping the app.
        TcpViewClient.observe(Any(), "Operation.Context") {}
        host.step()

        // The LRApp that RunAfterBoot started takes the port; observed topics bring its seeded values.
        assertTrue(host.waitFor(30000) { bucketCount.text.toString() == "0" })
    }
}
