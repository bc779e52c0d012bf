/*
 * LM520 fetches the "Hydra.DeviceList" XML while it is being constructed, waiting for the reply,
 * and fills its public fields from the first Device element whose Type is 5. extractData copies
 * that device's attributes, and also those of its EC520 element if it has one. The check methods
 * read only these fields, so their answers reflect what the constructor found. Parse and query
 * failures are logged, and any field not yet reached keeps its default.
 */
package com.welvavex.goku.operation

import android.util.Log

import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.controller.TcpViewClient.QueryException

import java.io.ByteArrayInputStream
import java.io.IOException

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import org.w3c.dom.Element
import org.xml.sax.SAXException

class LM520 {

    private val _TAG = javaClass.simpleName

    /**
     * This is set before any EC520 attribute is parsed, so it can be true while the EC520 fields
     * still hold their defaults.
     */
    var lm520Present = false

    var serialNumber: String = ""

    var hardwareVersion: String = ""

    var softwareVersion: String = ""

    var ec520Flags: Int = 0

    var ec520PositionSystemStatus: Int = 0xFF;

    var ec520GuidanceSystemStatus: Int = 9;

    var ec520LeftReceiverSatelliteCount: Int = 0xFF

    var ec520RightReceiverSatelliteCount: Int = 0xFF

    init {

        try {
            val xml = TcpViewClient.blockingQuery("Hydra.DeviceList")

            val factory = DocumentBuilderFactory.newInstance()
            // Keep the parser from resolving external entities where it supports these features
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            }
            catch (e: ParserConfigurationException) {
                // The parser doesn't offer these features
            }
            val builder = factory.newDocumentBuilder()
            val document = builder.parse(ByteArrayInputStream(xml.toByteArray()))

            val devices = document.documentElement.getElementsByTagName("Device")

            for (i in 0 until devices.length) {

                val n = devices.item(i) as Element

                // A Type that is not an integer throws NumberFormatException, which is an
                // IllegalArgumentException. That stops the scan, and the exception is logged
                // below.
                val type = n.getAttribute("Type").toInt()

                // Only the first device of type 5 is read
                if (type == 5) {
                    extractData(n)
                    break
                }
            }
        }
        catch (e: IllegalArgumentException) {
            Log.e(_TAG, e.toString())
        }
        catch (e: QueryException) {
            Log.e(_TAG, e.toString())
        }
        catch (e: SAXException) {
            Log.e(_TAG, e.toString())
        }
        catch (e: IOException) {
            Log.e(_TAG, e.toString())
        }

    }

    fun extractData(device: Element)
    {
        lm520Present = true

        serialNumber = device.getAttribute("SerialNumber")

        hardwareVersion = device.getAttribute("HardwareVersion")

        softwareVersion = device.getAttribute("SoftwareVersion")

        // This searches all descendants, not only direct children, and the first match in document
        // order is used.
        val ec520Nodes = device.getElementsByTagName("EC520")

        if(ec520Nodes.length == 0)
            return

        val ec520Node = (ec520Nodes.item(0) as Element)

        // A non-numeric attribute throws here or below. Fields already assigned keep their new
        // values.
        ec520Flags = ec520Node.getAttribute("Flags").toInt()

        ec520PositionSystemStatus = ec520Node.getAttribute("PositionSystemStatus").toInt()

        ec520GuidanceSystemStatus = ec520Node.getAttribute("GuidanceSystemStatus").toInt()

        ec520LeftReceiverSatelliteCount = ec520Node.getAttribute("LeftReceiverSatelliteCount").toInt()

        ec520RightReceiverSatelliteCount = ec520Node.getAttribute("RightReceiverSatelliteCount").toInt()

    }

    fun ec520Present(): Boolean {
        // Bit 0 means present. For example, flags 5 gives 5 and 1 = 1, so this returns true.
        return ((ec520Flags and EC520PresentFlag) != 0)
    }

    fun ec520PositionStatusValid (): Boolean {
        return ((ec520Flags and PositionStatusErrorFlag) == 0)
    }

    fun ec520GuidanceStatusValid (): Boolean {
        // Bit 2 marks a guidance error. Flags 5 gives 5 and 4 = 4, so this returns false.
        return ((ec520Flags and GuidanceStatusErrorFlag) == 0)
    }

    fun ec520DualGNSS (): Boolean {
        return (ec520PositionSystemStatus == 1)
    }

    /**
     * Kotlin runs initialisers in declaration order, so these are set only after the init block.
     * init and extractData must not read them.
     */
    val EC520PresentFlag = 1 shl 0
    val PositionStatusErrorFlag = 1 shl 1
    val GuidanceStatusErrorFlag = 1 shl 2

}
