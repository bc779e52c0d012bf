/*
 * Queues receipt content and sends it in the background to a bonded Bluetooth printer. Callers add
 * elements through the companion functions: text and label/value pairs are drawn into bitmaps as
 * wide as the paper, while plain strings and form feeds are queued as they are. provideService
 * constructs the instance, whose print thread loops: it opens a connection, clears the queue, then
 * drains the queue in order, writing each element as ESC/POS bytes. A separate monitor thread
 * blocks on the socket's input and sets Closed when the read fails, which sends the print thread
 * back to reconnect. Each state change is broadcast locally with a "print_available" flag.
 */
package com.welvavex.goku.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.welvavex.goku.base.LoadriteApplication
import java.io.IOException
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Collections
import kotlin.concurrent.thread

/**
 * The instance holds only the threads and the sending code; the queue, socket and state live in
 * the companion object, so any print thread reads the same queue.
 */
class BluetoothPrinter {

    companion object {

        /**
         * Action of the local broadcast sent by setState; the boolean extra "print_available" is
         * true only for Open.
         */
        val stateBroadcastFilter = "BluetoothPrinter_state_broadcast_intent_filter"

        private val _TAG = BluetoothPrinter::class.java.simpleName
        private var _service: BluetoothPrinter? = null

        /**
         * Caller threads add to the tail while the print thread reads and removes the head; the
         * synchronized wrapper makes each single add, get, remove or clear atomic.
         */
        private val _printQueue = Collections.synchronizedList(ArrayList<PrintElement>())

        private var _bluetoothAdapter: BluetoothAdapter? = null
        private var _bluetoothDevice: BluetoothDevice? = null

        private var _socket: BluetoothSocket? = null

        internal enum class States {
            Closed,
            BluetoothDisabled,
            Open,
            NoDevice
        }

        internal var _state: States = States.Closed
        private var _oldState: States = States.Closed
        /**
         * Only a real change sends a broadcast. For example, a successful open() moves NoDevice to
         * Open and broadcasts true, and a later monitor failure moves Open to Closed and
         * broadcasts false.
         */
        internal fun setState(newState: States) {
            if (newState == _state) return;
            _state = newState
            if (_oldState == _state) return

            val ctx = LoadriteApplication.GetContext()
            val intent = Intent(stateBroadcastFilter)
            intent.putExtra("print_available", _state == States.Open)
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent)

            _oldState = _state
        }

        internal enum class PrintElementType {
            Bitmap,
            ASCII,
            FormFeed
        }

        /**
         * data is a Bitmap for Bitmap, a String for ASCII and null for FormFeed; printNextElement
         * casts it according to type.
         */
        internal data class PrintElement(val type: PrintElementType, val data: Any? = null)

        /**
         * x is the left edge in pixels; a null text is skipped when drawing.
         */
        private data class TextForImage(val text: String?, val x: Int)

        /**
         * This changes only when the monitor thread sees a read failure, not at the moment the
         * printer goes away.
         */
        fun printAvailable(): Boolean {
            return _state == States.Open
        }

        /**
         * _printWidth is the fixed width of every bitmap in dots, and printBitmap sends it as the
         * column count.
         */
        private var _textSize = 22f
        private var _printWidth = 336

        private fun printASCII(printString: String) {
            val element = PrintElement(PrintElementType.ASCII, printString)
            _printQueue.add(element)
        }

        fun blankLine() {
            printASCII("")
        }

        fun separator() {
            printASCII("-----------------------")
        }

        private fun textToOneLineBitmap(textItems: ArrayList<TextForImage>, paint: Paint): Bitmap {
            // The text is drawn on its baseline, which lies one ascent below the top of the image
            val ascent = -paint.ascent()

            val descent = paint.descent()
            // Ascent plus descent, rounded to the nearest pixel; an ascent of 20.4 with a descent
            // of 5.4 gives (25.8 + 0.5).toInt() = 26 rows. Text reaching past the 336-pixel width
            // is cut off at the bitmap edge.
            val height = (descent + ascent + 0.5f).toInt()
            val image = Bitmap.createBitmap(_printWidth, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)
            for (item in textItems) {
                if (item.text != null)
                    canvas.drawText(item.text, item.x.toFloat(), ascent, paint)
            }
            return image
        }

        /**
         * The label always starts at x 0. When label and value fit together, the value is
         * right-aligned on the same line; otherwise it goes on its own line below. A lone label
         * wider than the paper is not wrapped.
         */
        private fun textToBitmaps(label: String,
                                  value: String? = null,
                                  alignValueRightIfWrapped: Boolean = false): ArrayList<Bitmap> {
            val images = ArrayList<Bitmap>()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = _textSize
            paint.color = Color.BLACK
            paint.textAlign = Paint.Align.LEFT
            val labelX = 0
            val labelWidth = (paint.measureText(label) + 0.5f).toInt()
            val valueWidth = if ((value == null) || value.isEmpty()) {
                0
            } else {
                (paint.measureText(value) + 0.5f).toInt()
            }

            // Example: a 200-pixel label and a 150-pixel value make 350 > 336, so there are two
            // lines, with the value at 336 - 150 = 186 or at the 30-pixel indent. A 200-pixel
            // label with a 100-pixel value fits, and the value is drawn at 236.
            if ((value != null) && value.isNotEmpty() && (labelWidth + valueWidth) > _printWidth) {
                //The value won't fit on the same line as the label
                //so output one string aligned left and the other right on separate lines
                val valueX = if (alignValueRightIfWrapped) {
                    //align the value with the right edge of the printer
                    _printWidth - valueWidth
                } else {
                    val indentOffset = 30
                    indentOffset
                }

                val labelImage = textToOneLineBitmap(arrayListOf(TextForImage(label, labelX)), paint)
                val valueImage = textToOneLineBitmap(arrayListOf(TextForImage(value, valueX)), paint)

                images.add(labelImage)
                images.add(valueImage)
            } else {
                //Put it all on one line
                val valueX = _printWidth - valueWidth
                // With no value, valueWidth is 0 and valueX is 336, and the null text is not
                // drawn.
                val image = textToOneLineBitmap(arrayListOf(TextForImage(label, labelX), TextForImage(value, valueX)), paint)
                images.add(image)
            }
            return images
        }

        /**
         * When the pair wraps, this defaults to right alignment, unlike textToBitmaps' default of
         * the 30-pixel indent. Each bitmap is queued as its own element, label line first.
         */
        fun labelAndValue(label: String, value: String, alignValueRightIfWrapped: Boolean = true) {
            val images = textToBitmaps(label, value, alignValueRightIfWrapped)
            for (image in images) {
                val element = PrintElement(PrintElementType.Bitmap, image)
                _printQueue.add(element)
            }
        }

        /**
         * An empty string becomes an ASCII blank line rather than an empty bitmap.
         */
        fun text(text: String) {
            if (text.isEmpty()) {
                blankLine()
            } else {
                val images = textToBitmaps(text)
                for (image in images) {
                    val element = PrintElement(PrintElementType.Bitmap, image)
                    _printQueue.add(element)
                }
            }
        }

        fun formFeed() {
            val element = PrintElement(PrintElementType.FormFeed)
            _printQueue.add(element)
        }

        /**
         * Constructing an instance starts its print thread at once, so each call adds another loop
         * over the same queue and socket.
         */
        fun provideService() {
            _service = BluetoothPrinter()
        }
    }

    /**
     * The read blocks until a byte arrives or the socket fails. Bytes read are discarded, and the
     * first exception sets Closed, which ends this loop and the print thread's inner loop.
     */
    internal fun monitorConnection() {
        while (_state == States.Open) {
            try {
                _socket?.inputStream?.read()
                //No exception, ignore
            } catch (ex: Exception) {
                setState(States.Closed)
            }
        }
    }

    /**
     * The state becomes Open only when a bonded device named with the "LOADRITE" prefix connects.
     * Otherwise it is left at BluetoothDisabled or NoDevice, or unchanged when there is no
     * adapter, and the print thread retries a second later.
     */
    internal fun open() {
        //Get the Bluetooth adapter
        _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        val btAdapter = _bluetoothAdapter
        if (btAdapter != null) {

            if (!btAdapter.isEnabled) {
                setState(States.BluetoothDisabled)
                return
            }

            // If there are paired devices
            val pairedDevices = btAdapter.bondedDevices
            if (pairedDevices.size == 0) {
                setState(States.NoDevice)
                return
            }

            // Loop through each device to get its name and check if it is the right device
            for (device in pairedDevices) {
                Log.d(_TAG, "Paired Device : " + device.name)
                // The first match wins and stays in the companion field; the field is never
                // cleared, so later attempts reuse it.
                if (device.name.startsWith("LOADRITE")) {
                    _bluetoothDevice = device
                    break;
                }
            }

            // This is set before connecting, so a failed connect leaves NoDevice; the print thread
            // treats every state other than Open alike.
            setState(States.NoDevice)

            val btDevice = _bluetoothDevice
            if (btDevice != null) {
                // The socket uses the first service UUID the device reports. With none reported,
                // this try ends like a failed connect and the print thread tries again.
                val uuid = btDevice.uuids?.firstOrNull() ?: return
                // The socket of an earlier try is closed, which also ends its monitor thread's read.
                try {
                    _socket?.close()
                } catch (ex: IOException) {
                }
                _socket = btDevice.createRfcommSocketToServiceRecord(uuid.uuid)

                try {
                    _socket?.connect()
                } catch (ex: IOException) {
                    //Give up if this fails, we'll try again in a bit
                    return
                } finally {
                    // Runs whether connect succeeded or threw.
                    btAdapter.cancelDiscovery()
                }

                val socket = _socket
                if (socket != null) {
                    // The one-second pause delays the return to the print thread, which clears the
                    // queue before printing.
                    setState(States.Open)
                    try {
                        Thread.sleep(1000)
                    } catch (ex: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Sends only the first 24 pixel rows as one bit-image line. Each column becomes three bytes,
     * each holding 8 vertical dots with the top row in the high bit.
     */
    private fun printBitmap(bm: Bitmap) {

        val socket = _socket
        if (socket != null) {
            val outStream = socket.outputStream
            if (outStream != null) {
                val bmArr = IntArray(bm.height * bm.width)
                bm.getPixels(bmArr, 0, bm.width, 0, 0, bm.width, bm.height)

                // ESC * with mode 0x20, then the column count with the low byte first; 336 columns
                // gives 0x50, 0x01.
                outStream.write(byteArrayOf(0x1B, 0x2A, 0x20, bm.width.toByte(), bm.width.shr(8).toByte()))
                for (n in 0..bm.width - 1) { //for each column
                    var bmpWord = 0
                    for (words in 0..2) {
                        for (b in 0..7) {
                            bmpWord = bmpWord shl 1
                            // A pixel prints as a dot when its ARGB value is not 0. A new bitmap
                            // starts fully transparent, so every drawn pixel prints, faint
                            // anti-aliased edges included.
                            bmpWord = bmpWord or if (bmArr[n + (words * 8 + b) * bm.width] != 0) 1 else 0
                        }

                        // bmpWord still holds earlier bits shifted left, but write(Int) sends only
                        // the low 8 bits, which are exactly the 8 just added.
                        outStream.write(bmpWord)
                    }
                }

                // The line feed prints the image line and advances the paper.
                outStream.write(byteArrayOf(0xA))
            }
        }
    }

    private fun printASCIIElement(printString: String) {
        val socket = _socket
        if (socket != null) {
            val outStream = socket.outputStream
            if (outStream != null) {

                // ESC a 1 centres the text that follows.
                outStream.write(byteArrayOf(0x1B, 0x61, 0x01))

                // Characters that windows-1252 cannot encode become the charset's replacement
                // byte.
                val windows1252 = Charset.forName("windows-1252")
                val bytes = printString.toByteArray(windows1252)
                outStream.write(bytes)
                outStream.write(byteArrayOf(0xA)) //LF: Linefeed
            }
        }
    }

    private fun printFormFeed() {
        // ESC J 0x40 feeds the paper forward by 64 motion units.
        val bytes = byteArrayOf(0x1B, 0x4A, 0x40)
        val socket = _socket
        if (socket != null) {
            val outStream = socket.outputStream
            if (outStream != null)
                outStream.write(bytes)
        }
    }

    /**
     * Reassigned for each connection; the previous monitor thread ends on its own once its read
     * fails.
     */
    private lateinit var _monitorThread: Thread

    /**
     * Runs from construction forever: each round reconnects, then sends queued elements once a
     * second until the state leaves Open.
     */
    private val _printThread: Thread = thread {
        //Start Socket Monitor Thread (detects disconnection)
        while (true) {
            open()
            // Anything queued while disconnected is dropped here, so only elements added after the
            // connection opens are printed.
            _printQueue.clear()
            if (_state != States.Open) {
                Thread.sleep(1000)
                continue
            }

            _monitorThread = thread { monitorConnection() }

            try {
                // The queue is drained fully before each pause. A write failure throws out of
                // printNextElement and sets Closed here, and the next open() closes the old
                // socket.
                while (_state == States.Open) {
                    while (_printQueue.size > 0) {
                        printNextElement()
                    }
                    Thread.sleep(1000)
                }
            } catch (ex: Exception) {
                setState(States.Closed)
            }
        }
    }

    internal fun printNextElement() {
        val element = _printQueue[0]

        with(element) {
            when (type) {
                PrintElementType.Bitmap -> {
                    printBitmap(element.data as Bitmap)
                }
                PrintElementType.ASCII -> {
                    printASCIIElement(element.data as String)
                }
                PrintElementType.FormFeed -> {
                    printFormFeed()
                }
            }
        }
        // The element is removed only after it is sent; if sending throws, it stays at the head
        // until the next reconnect clears the queue.
        _printQueue.removeAt(0)
    }
}
