/*
 * Plays the printer end of the Bluetooth link for the print tests. switchOn sets up Robolectric's
 * adapter and a bonded device, and a daemon thread copies everything written to the device's
 * socket into out. feeds and dotRows read that buffer by walking the ESC commands the app sends,
 * skipping each bitmap line's column bytes so they aren't taken for commands. printed resets the
 * buffer first, so one capture's bytes never mix into the next, and settle empties whatever the
 * link's first connection leaves behind.
 */
package com.welvavex.goku.printer

import android.bluetooth.BluetoothAdapter
import android.os.ParcelUuid
import com.welvavex.goku.AppHost
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream

/**
 * The Bluetooth printer's stand-in: Robolectric's Bluetooth shadows with an enabled adapter, one
 * bonded device named like the printer, and the socket's output drained into [out].
 */
class StandInPrinter(private val host: AppHost) {
    /**
     * The drain thread writes this buffer while the test thread reads and resets it;
     * ByteArrayOutputStream synchronizes these calls.
     */
    val out = ByteArrayOutputStream()

    /**
     * Switches Bluetooth on with the paired printer; the print thread connects on its next try.
     * Without [uuids], the printer reports no service UUID yet.
     */
    fun switchOn(uuids: Boolean = true) {
        @Suppress("DEPRECATION") val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        val uuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")
        shadowOf(device).setName("LOADRITE P1")
        // With null UUIDs the device offers no service, so the print thread cannot connect to it
        // yet.
        shadowOf(device).setUuids(if (uuids) arrayOf(uuid) else null)
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(adapter).setEnabled(true)
        if (!uuids) return
        // Robolectric gives every device the same socket
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(uuid.uuid)).outputStreamSink
        Thread {
            val buffer = ByteArray(4096)
            // read blocks until bytes arrive, and a result of zero or less ends the loop. The
            // daemon flag keeps this thread from holding the JVM open.
            while (true) out.write(buffer, 0, sink.read(buffer).takeIf { it > 0 } ?: break)
        }.apply { isDaemon = true }.start()
    }

    /** Form feeds (ESC J) sent so far, found by walking the commands past each bitmap's column bytes. */
    fun feeds(): Int {
        val b = out.toByteArray()
        var i = 0
        var feeds = 0
        while (i < b.size - 1) i += when {
            b[i] != ESC -> 1
            // A bitmap line is a five-byte header plus three bytes per column, so 336 columns span
            // 5 + 3 × 336 = 1013 bytes. The whole line is skipped so that a column byte equal to
            // ESC is not read as a command.
            b[i + 1] == 0x2A.toByte() -> 5 + 3 * width(b, i)
            b[i + 1] == 0x4A.toByte() -> { feeds++; 3 }
            else -> 3
        }
        return feeds
    }

    /** The width of the bitmap command (ESC * 0x20 nL nH) at [at]. */
    private fun width(b: ByteArray, at: Int) = (b.getOrElse(at + 3) { 0 }.toInt() and 0xFF) or (b.getOrElse(at + 4) { 0 }.toInt() and 0xFF shl 8)

    /** The 24 dot rows of the first bitmap line in [b]: three bytes a column, the top dot in the high bit. */
    fun dotRows(b: ByteArray): List<String> {
        // Finds the first bitmap command in the bytes; an array without one throws.
        val at = (0 until b.size - 1).first { b[it] == ESC && b[it + 1] == 0x2A.toByte() }
        // Row y is bit 7 − y % 8 of the column's byte y / 8, so row 10 is bit 5 of the column's
        // second byte.
        return (0 until 24).map { y ->
            (0 until width(b, at)).joinToString("") { x -> if (b[at + 5 + 3 * x + y / 8].toInt() shr (7 - y % 8) and 1 == 1) "#" else "." }
        }
    }

    /** What the printer receives while [block] runs and until [feeds] form feeds have come. */
    fun printed(feeds: Int = 1, block: () -> Unit): ByteArray {
        out.reset()
        block()
        // The count covers everything since the reset, so bytes the print thread sends after the
        // block returns are also captured.
        assertTrue(host.waitFor { feeds() >= feeds })
        return out.toByteArray()
    }

    /**
     * The print thread drops what is queued in its first second on the link: sends blank lines until
     * one comes out, then a form feed behind them, and starts afresh.
     */
    fun settle() {
        // Each blank line gets three seconds to appear. If a line is dropped during the link's
        // first second, the buffer stays empty and another line is sent.
        do BluetoothPrinter.blankLine() while (!host.waitFor(3000) { out.size() > 0 })
        printed { BluetoothPrinter.formFeed() }
        // The blank lines and the feed are discarded, leaving an empty buffer for the next
        // capture.
        out.reset()
    }

    companion object {
        const val ESC = 0x1B.toByte()
    }
}
