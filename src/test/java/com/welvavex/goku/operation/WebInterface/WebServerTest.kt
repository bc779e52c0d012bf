package com.welvavex.goku.operation.WebInterface

import com.welvavex.goku.AppHost
import com.welvavex.goku.startToOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebServerTest {

    private fun request(path: String, method: String = "GET"): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:53628$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // A POST needs doOutput and a body, so one byte "x" is written; the server's answer is the
        // status only.
        if (method == "POST") {
            connection.doOutput = true
            connection.outputStream.use { it.write("x".toByteArray()) }
        }
        val code = connection.responseCode
        // HttpURLConnection throws on inputStream for error statuses, so codes of 400 and above
        // are read from errorStream. That stream may be null, which the call turns into an empty
        // body.
        val body = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
        return Pair(code, body ?: "")
    }

    @Test
    fun servesThePageWithItsTranslationsAndRefusesOtherRequests() {
        val model = AppHost.startModel()
        val host = AppHost()
        host.startToOperation()

        val (code, page) = request("/")
        assertEquals(200, code)
        // No TRANSLATE( marker may survive, and a known translated label must appear in its place.
        assertFalse(page.contains("TRANSLATE("))
        assertTrue(page.contains(">Operator metrics</button>"))
        assertTrue(page.contains("<title>Goku</title>"))
        assertEquals(page, request("/index.html").second)

        assertEquals(404, request("/missing.html").first)
        assertEquals(403, request("/", "POST").first)

        // a browser whose Connection header lists keep-alive too gets its web socket
        Socket("127.0.0.1", 53628).use { socket ->
            socket.getOutputStream().write(("GET /websocket HTTP/1.1\r\nHost: 127.0.0.1:53628\r\n" +
                    "Connection: keep-alive, Upgrade\r\nUpgrade: websocket\r\nSec-WebSocket-Version: 13\r\n" +
                    "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").toByteArray())
            // Only the status line is read; the socket is closed by use right after, without
            // completing a websocket exchange.
            assertEquals("HTTP/1.1 101 Switching Protocols", socket.getInputStream().bufferedReader().readLine())
        }
        model.close()
    }
}
