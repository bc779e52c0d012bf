/*
 * Acts as a browser on the web server's websocket, collecting display updates and sending JSON
 * commands. The test checks that state arrives at once and on every model change, that commands
 * reach the model, and that Metrics and ProductSelect open windows of type
 * TYPE_APPLICATION_OVERLAY. Those windows close when the browser reports itself hidden or
 * disconnects. Last, the server's WebSocketHandler is fed a frame in a Netty EmbeddedChannel to
 * check that the frame is released after it is read.
 */
package com.welvavex.goku.operation.WebInterface

import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import com.google.gson.JsonParser
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.service.RunAfterBoot
import com.welvavex.goku.startToOperation
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class WebViewerTest {

    /** The browser's side: a web socket to the server that collects the display updates as JSON objects. */
    private class Browser : WebSocket.Listener {
        /**
         * Copy-on-write, because the HttpClient's threads append updates while the test thread
         * scans them.
         */
        val updates = CopyOnWriteArrayList<com.google.gson.JsonObject>()
        private val text = StringBuilder()
        /**
         * join blocks until the handshake completes, so a constructed Browser is already
         * connected.
         */
        val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI("ws://127.0.0.1:53628/websocket"), this).join()

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                // A message may arrive in several fragments; only when last is true is the
                // buffered text parsed as one JSON object, after which the buffer is emptied.
                updates += JsonParser.parseString(text.toString()).asJsonObject
                text.setLength(0)
            }
            // The java.net.http WebSocket delivers the next message only after request is called,
            // so without this the browser would receive just one message.
            webSocket.request(1)
            // Returning null tells the WebSocket that the data has been processed at once.
            return null
        }

        fun send(json: String) = socket.sendText(json, true).join()

        /**
         * A missing field reads as null and never matches, so an update from the same id with
         * other fields does not count.
         */
        fun has(id: String, field: String, value: String) =
                updates.any { it["id"].asString == id && it[field]?.asString == value }
    }

    private fun overlays(host: AppHost): List<View> {
        val windowManager = host.app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Robolectric's window manager shadow records every added window; keeping only
        // TYPE_APPLICATION_OVERLAY counts the windows the web commands open.
        return (shadowOf(windowManager) as ShadowWindowManagerImpl).views.filter {
            (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
    }

    @Test
    fun theWebSocketSendsDisplayUpdatesTakesCommandsAndOpensOverlays() {
        val model = AppHost.startModel()
        val host = AppHost()
        host.startToOperation()
        assertTrue(Settings.canDrawOverlays(host.app)) // Splash asked for the overlay permission, granted by the host

        val browser = Browser()
        // The browser declares itself visible first; the initial state is expected only after this
        // message.
        browser.send("""{"id":"Visibility","visible":true}""")
        // The current screen, auto add and boom position come at once; then every change.
        assertTrue(host.waitFor { browser.has("Ready", "bucketCount", "0") && browser.has("Auto Add", "canToggle", "true") })
        model.set("Operation.Context", "1,0,2500.0,3,0.0,0.0,0.0,0,2500.0")
        assertTrue(host.waitFor { browser.has("Ready", "bucketCount", "3") })
        model.set("LM520Scale.RawBoom", "0.456")
        assertTrue(host.waitFor { browser.has("Boom Position", "boomPercent", "46") })

        model.set("Operation.Result", "0")
        browser.send("""{"id":"Zero"}""")
        assertTrue(host.waitFor { browser.has("Popup", "message", host.app.getString(R.string._ZeroUpdated)) })
        assertEquals("Zero", model.get("Operation.PerformAction"))

        // A generic command carries a topic name and a parameter; setting print copies is observed
        // through the model's matching Get topic.
        browser.send("""{"id":"Command","name":"Printer.SetPrintCopies","parameter":"2"}""")
        assertTrue(host.waitFor { model.get("Printer.GetPrintCopies") == "2" })

        // Metrics opens in an overlay window; its Reset opens a prompt above it, whose OK resets and closes it.
        browser.send("""{"id":"Metrics"}""")
        assertTrue(host.waitFor { overlays(host).size == 1 })
        val metrics = overlays(host)[0]
        assertTrue(host.waitFor { metrics.findViewById<LinearLayout>(R.id.ll_data).childCount == 3 })
        metrics.findViewById<View>(R.id.clear_button).performClick()
        assertTrue(host.waitFor { overlays(host).size == 2 })
        overlays(host)[1].findViewById<View>(R.id.ok_button).performClick()
        // The OK in the prompt closes only the prompt, leaving the original metrics window as the
        // sole overlay.
        assertTrue(host.waitFor { overlays(host) == listOf(metrics) })
        assertTrue(host.waitFor { model.get("Metrics.ResetOperator") == "" })

        // Two enabled data lists: the product overlay is the list of lists.
        browser.send("""{"id":"ProductSelect"}""")
        assertTrue(host.waitFor { overlays(host).size == 2 })
        assertTrue(overlays(host)[1].findViewById<View>(R.id.data_selection_list) != null)

        browser.send("""{"id":"Visibility","visible":false}""")
        assertTrue(host.waitFor { overlays(host).isEmpty() })

        // A browser that goes away closes the overlays it opened.
        browser.send("""{"id":"Visibility","visible":true}""")
        browser.send("""{"id":"Metrics"}""")
        assertTrue(host.waitFor { overlays(host).size == 1 })
        // abort drops the connection without a close handshake, and the overlays still close.
        browser.socket.abort()
        assertTrue(host.waitFor { overlays(host).isEmpty() })

        // a message's frame is released once its text is read
        val server = RunAfterBoot::class.java.getDeclaredField("_webServer")
                .apply { isAccessible = true }.get(host.service(RunAfterBoot::class.java)) as WebServer
        // An EmbeddedChannel runs the handler in memory without a socket, so the frame's reference
        // count can be inspected right after writeInbound.
        val channel = EmbeddedChannel(server.WebSocketHandler())
        val frame = TextWebSocketFrame("""{"id":"Visibility","visible":false}""")
        channel.writeInbound(frame)
        // Netty frames are reference-counted; a count of 0 shows the handler released the frame
        // after reading its text.
        assertEquals(0, frame.refCnt())
        channel.close()
        host.step()
        model.close()
    }
}
