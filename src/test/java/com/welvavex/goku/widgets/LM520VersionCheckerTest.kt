package com.welvavex.goku.widgets

import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.startToOperation
import com.welvavex.goku.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LM520VersionCheckerTest {

    private fun devices(version: String) =
            "<DeviceList><Device Type=\"5\" SerialNumber=\"520001\" SoftwareVersion=\"$version\"/></DeviceList>"

    @Test
    fun anLM520OlderThan250AsksForAnUpdate() {
        val model = AppHost.startModel()
        model.set("Hydra.DeviceList", devices("2.10.0")) // newer: its parts compare as numbers
        val host = AppHost()
        host.startToOperation(60000)
        assertTrue(host.waitFor { host.text(R.id.tv_product) == "Gravel" })
        host.step()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        model.set("Hydra.DeviceList", devices("2.4.12"))
        model.set("Scale.LM520Connected", "0")
        model.set("Scale.LM520Connected", "1")
        assertTrue(host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("LM520 update required", dialog.title.toString())
        assertEquals("Current version: 2.4.12. Update the LM520 to version 2.5.0 or later.", dialog.message.toString())

        // recreated, as on rotation, the screen shows the same message
        val before = ShadowAlertDialog.getLatestAlertDialog()
        host.recreate()
        assertTrue(host.waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it !== before && it?.isShowing == true } })
        assertEquals("Current version: 2.4.12. Update the LM520 to version 2.5.0 or later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        model.close()
    }
}
