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
    val out = ByteArrayOutputStream()

    /** Switches Bluetooth on with the paired printer; the print thread connects on its next try. */
    fun switchOn() {
        @Suppress("DEPRECATION") val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        val uuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")
        shadowOf(device).setName("LOADRITE P1")
        shadowOf(device).setUuids(arrayOf(uuid))
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(adapter).setEnabled(true)
        // Robolectric gives every device the same socket
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(uuid.uuid)).outputStreamSink
        Thread {
            val buffer = ByteArray(4096)
            while (true) out.write(buffer, 0, sink.read(buffer).takeIf { it > 0 } ?: break)
        }.apply { isDaemon = true }.start()
    }

    /** Form feeds (ESC J) sent so far; ESC appears only in commands, bitmap bytes are even. */
    fun feeds(): Int = out.toByteArray().let { b -> (1 until b.size).count { b[it - 1] == ESC && b[it] == 0x4A.toByte() } }

    /** What the printer receives while [block] runs and until [feeds] form feeds have come. */
    fun printed(feeds: Int = 1, block: () -> Unit): ByteArray {
        out.reset()
        block()
        assertTrue(host.waitFor { feeds() >= feeds })
        return out.toByteArray()
    }

    /**
     * The print thread drops what is queued in its first second on the link: sends blank lines until
     * one comes out, then a form feed behind them, and starts afresh.
     */
    fun settle() {
        do BluetoothPrinter.blankLine() while (!host.waitFor(3000) { out.size() > 0 })
        printed { BluetoothPrinter.formFeed() }
        out.reset()
    }

    companion object {
        const val ESC = 0x1B.toByte()
    }
}
