/*
 * Drives the ready screen's alert banner through the model and checks which single message it
 * shows when several conditions hold at once. The connection and licence topics outrank the
 * Operation.Alert code, each alert code maps to its own text, and the warm-up text takes its count
 * from a separate topic. Each check polls through host.waitFor rather than asserting once, because
 * model updates reach the views asynchronously.
 */
package com.welvavex.goku.operation

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.startToOperation
import com.welvavex.goku.widgets.AlertBanner
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertTest {

    @Test
    fun theReadyScreenBannerShowsTheAlertsInTheirOrderAndFlashes() {
        val model = AppHost.startModel()
        val host = AppHost()
        host.startToOperation(60000)
        val banner = host.activity!!.findViewById<AlertBanner>(R.id.alert_banner)
        // A null message means the banner is hidden. Otherwise the banner must be visible and show
        // exactly that text; any other text keeps the wait going until it times out and returns
        // false.
        fun shows(message: String?) = host.waitFor {
            if (message == null) banner.visibility != View.VISIBLE
            else banner.visibility == View.VISIBLE &&
                    banner.findViewById<TextView>(R.id.banner_text).text.toString() == message
        }

        // The stand-in is unlicensed: the banner of the ready screen says so, and flashes.
        assertTrue(shows("Check EC520 license"))
        TcpViewClient.command("Scale.EC520Licensed", "1") // a licence frame over TCP changes nothing
        host.step(500)
        assertTrue(shows("Check EC520 license"))
        val colours = mutableSetOf<Int>()
        // Each poll adds the banner's current background colour to the set. The wait ends only
        // once two distinct colours have been seen, which is what proves the banner alternates.
        assertTrue(host.waitFor { colours += (banner.background as ColorDrawable).color; colours.size == 2 })
        assertTrue(colours.contains(host.app.getColor(R.color.alertBannerBgHighlight)))

        // LM520 first, then the EC520 licence, then the LPM licence, then the operation alert.
        model.set("Operation.Alert", "16")
        model.set("Scale.LM520Connected", "0")
        assertTrue(shows("Check LM520"))
        model.set("Scale.LM520Connected", "1")
        model.set("Scale.EC520Licensed", "1")
        assertTrue(shows("Check LPM license"))
        model.set("Scale.LPMLicensed", "1")
        assertTrue(shows("Check transducer"))

        // mapOf keeps insertion order, so code 0 runs first and must hide the banner. Every other
        // code is a single bit (8 up to 131072) and is set on its own, so each text is checked
        // alone.
        val alerts = mapOf(0 to null, 8 to "Check EC520", 4096 to "Low data rate",
                8192 to "Work tools sync required", 16384 to "Unknown attachment",
                32768 to "Calibration required", 131072 to "Check zero")
        for ((code, message) in alerts) {
            model.set("Operation.Alert", code.toString())
            assertTrue("alert $code", shows(message))
        }

        // The remaining-lift count is set before alert 65536, so the first warm-up text already
        // reads 3. Dropping the count to 1 switches to the singular wording.
        model.set("FELScale.WarmUpLiftsRemaining", "3")
        model.set("Operation.Alert", "65536")
        assertTrue(shows("Warm-up: 3 lifts remaining"))
        model.set("FELScale.WarmUpLiftsRemaining", "1")
        assertTrue(shows("Last warm-up lift"))
        model.close()
    }
}
