/*
 * Drives the bus, pressure and angles diagnostics screens from model values. The bus screen is
 * built from the Hydra.DeviceList XML: the LM520 lines come from the Device attributes, and an
 * EC520 section turns its flags, statuses and satellite counts into lines. Before any EC520 values
 * are written, that section ends with "Check EC520". The pressure and angles screens write "1" to
 * their enable names while open and "0" when closed with apply.
 */
package com.welvavex.goku.diagnostics

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvavex.goku.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val model = AppHost.startModel()
    private val host = AppHost()
    /**
     * These are the device lines every bus check begins with, ending with a blank line and the
     * EC520 heading.
     */
    private val lm520Lines = listOf("LM520", "Serial number: 520001", "Hardware revision: 3", "Software version: 2.6.0", "", "EC520")

    /**
     * Writes a one-device list whose EC520 element carries the given flags, statuses and left and
     * right satellite counts.
     */
    private fun ec520(flags: Int, position: Int, guidance: Int, left: Int, right: Int) = model.set("Hydra.DeviceList",
        "<DeviceList><Device Type='5' SerialNumber='520001' HardwareVersion='3' SoftwareVersion='2.6.0'><EC520 Flags='$flags' " +
        "PositionSystemStatus='$position' GuidanceSystemStatus='$guidance' LeftReceiverSatelliteCount='$left' " +
        "RightReceiverSatelliteCount='$right'/></Device></DeviceList>")

    private fun close() {
        host.click(R.id.apply_bt)
        host.backToOperation()
    }

    /** The bus screen's lines, a key and value as "key: value". */
    private fun busLines(): List<String> {
        val list = host.activity!!.findViewById<ViewGroup>(R.id.ll_infodlg)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            if (it is TextView) it.text.toString()
            else "${textIn(it, R.id.infodlg_keys)}: ${textIn(it, R.id.infodlg_values)}"
        }
    }

    private fun textIn(view: View, id: Int) = view.findViewById<TextView>(id).text

    @Test
    fun busInformationPressuresAndAnglesFromTheModel() {
        host.startToOperation()
        host.openScreen(DiagnoseBusActivity::class.java)
        assertEquals(lm520Lines + "Check EC520", busLines())
        host.openScreen(DiagnoseAnglesActivity::class.java) // a screen over it closes: the list shows once
        host.click(R.id.apply_bt)
        assertTrue(host.waitFor { host.activity is DiagnoseBusActivity })
        assertEquals(lm520Lines + "Check EC520", busLines())
        close()
        ec520(1, 1, 3, 9, 254)
        host.openScreen(DiagnoseBusActivity::class.java)
        // Flags 1, position 1 and guidance 3 give these status texts. A count of 9 shows as a
        // number, while 254 shows as a disconnected receiver; the section ends with a blank line.
        assertEquals(lm520Lines + listOf("Positioning: Dual GNSS", "Guidance: No tool selected",
            "Left GNSS sensor: 9", "Right GNSS sensor: Receiver disconnected", ""), busLines())
        close()
        ec520(7, 0, 0, 0, 0) // the error bits
        host.openScreen(DiagnoseBusActivity::class.java)
        // With flags 7, the two error lines replace the status and satellite lines.
        assertEquals(lm520Lines + listOf("Positioning system error", "Guidance system error", ""), busLines())
        close()
        model.set("Hydra.DeviceList", "<DeviceList><Device Type='5' SerialNumber='520001'") // cut short
        host.openScreen(DiagnoseBusActivity::class.java)
        // A list cut short still builds every line, with empty values, and the EC520 section falls
        // back to "Check EC520".
        assertEquals(listOf("LM520", "Serial number: ", "Hardware revision: ", "Software version: ", "", "EC520", "Check EC520"), busLines())
        close()

        host.openScreen(DiagnosePressureActivity::class.java)
        assertEquals("1", model.get("LM520.EnablePressure"))
        assertTrue(host.waitFor { host.text(R.id.liftPressure_value) == "25.00%" }) // 4..20 mA as 0..100 %
        assertTrue(host.waitFor { host.text(R.id.returnPressure_value) == "1.25%" })
        // The first click switches the lift reading to raw, so 40000 shows as is. After the click
        // on the return pressure, 40001 shows as 66.32% again.
        host.click(R.id.liftPressure_value)
        model.set("Scale.LiftPressure", "40000")
        assertTrue(host.waitFor { host.text(R.id.liftPressure_value) == "40000" })
        host.click(R.id.returnPressure_value)
        model.set("Scale.LiftPressure", "40001")
        assertTrue(host.waitFor { host.text(R.id.liftPressure_value) == "66.32%" })
        close()
        // Closing the pressure screen turns its stream off again.
        assertEquals("0", model.get("LM520.EnablePressure"))

        host.openScreen(DiagnoseAnglesActivity::class.java)
        assertEquals("1", model.get("LM520.EnableAngles"))
        assertTrue(host.waitFor { host.text(R.id.boomAngle_value) == "-12.0°" })
        // The three values go boom, stick, bucket, as the stick and bucket checks below show.
        model.set("LM520Scale.Angles", "7.8,138.5,339.3")
        assertTrue(host.waitFor { host.text(R.id.bucketAngle_value) == "339.3°" })
        assertEquals("138.5°", host.text(R.id.stickAngle_value))
        close()
        // Closing the angles screen writes "0" to stop the angle stream.
        assertEquals("0", model.get("LM520.EnableAngles"))
        model.close()
    }
}
