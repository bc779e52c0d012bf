/*
 * Checks the live-weight screen shown while the model reports an active lift. It covers how the
 * comma-separated Operation.LiveWeight values become the bucket, total and preview figures and
 * button visibility, and which action names the buttons and Back write to Operation.PerformAction.
 * The test also covers the repeating timeout beep and the lift-error banners. The visible screen
 * is whichever fragment sits in operation_content, so every view lookup goes through current() and
 * follows the swap between ReadyFragment and LiveWeightFragment.
 */
package com.welvavex.goku.operation

import android.media.ToneGenerator
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.banner
import com.welvavex.goku.startToOperation
import com.welvavex.goku.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveWeightTest {

    @Test
    fun liveWeightShowsTheLiftAndSendsItsActions() {
        val model = AppHost.startModel()
        val host = AppHost()
        val a = host.startToOperation(60000)
        // Looked up on every call, because the fragment in operation_content is replaced whenever
        // LiveWeight.Active changes.
        fun current() = a.supportFragmentManager.findFragmentById(R.id.operation_content)
        fun view(id: Int) = current()!!.view!!.findViewById<TextView>(id)
        // Waits until the model has received this action name as the latest
        // Operation.PerformAction value.
        fun action(name: String) = host.waitFor { model.get("Operation.PerformAction") == name }
        assertTrue(host.waitFor { host.text(R.id.tv_product) == "Gravel" })

        // addable, subtractable, zeroable, poor lift, short total, live weight, target (4), grand total, preview
        model.set("LiveWeight.Active", "1")
        // Traced against the field list above: addable 1, subtractable 0, short total 2500.0 shows
        // as "2.50", live weight 1234.0 as "1.23", and preview 3734.0 as "3.73" (kilograms shown
        // in tonnes with two decimals).
        model.set("Operation.LiveWeight", "1,0,1,0,2500.0,1234.0,0,0,0,0,2500.0,3734.0")
        assertTrue(host.waitFor { current() is LiveWeightFragment && view(R.id.tv_bucket_value)?.text.toString() == "1.23" })
        assertEquals("2.50", view(R.id.tv_total_value).text.toString())
        assertEquals("3.73", view(R.id.tv_new_total_value).text.toString())
        // Subtractable is 0 in this frame, so the subtract button is INVISIBLE; it keeps its space
        // rather than being GONE.
        assertEquals(View.INVISIBLE, view(R.id.bt_live_weight_subtract).visibility)
        // The flags flip here (addable 0, subtractable 1), so subtract shows and add becomes
        // INVISIBLE.
        model.set("Operation.LiveWeight", "0,1,0,0,2500.0,1000.0,0,0,0,0,2500.0,1500.0")
        assertTrue(host.waitFor { view(R.id.bt_live_weight_subtract).visibility == View.VISIBLE })
        assertEquals(View.INVISIBLE, view(R.id.bt_live_weight_add).visibility)
        view(R.id.bt_live_weight_subtract).performClick()
        assertTrue(action("Subtract"))
        view(R.id.bt_live_weight_discard).performClick()
        assertTrue(action("Discard"))
        // Operation.Result is seeded before Zero is pressed so the model's reply to the command
        // produces the "Zero updated" popup.
        model.set("Operation.Result", "0")
        view(R.id.bt_live_weight_zero).performClick()
        assertTrue(host.waitFor { banner() == "Zero updated" })
        assertEquals("Zero", model.get("Operation.PerformAction"))
        view(R.id.bt_live_weight_add).performClick()
        assertTrue(action("Add"))

        // The timeout beeps repeat from 1 until 0, also after a second 1.
        fun beeps() = ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_PROP_BEEP2 }
        // One warning of 1 has to yield at least two beeps, which shows the beep repeats on its
        // own rather than firing once per update.
        model.set("LiveWeight.DiscardWarning", "1")
        assertTrue(host.waitFor { beeps() >= 2 })
        model.set("LiveWeight.DiscardWarning", "1")
        assertTrue(host.waitFor { beeps() >= 3 })
        model.set("LiveWeight.DiscardWarning", "0")
        model.set("Operation.LiftError", "1")
        assertTrue(host.waitFor { banner() == "Lift not smooth" })
        val stopped = beeps()
        // After the warning drops to 0, idling the main looper for 2.5 s must add no beeps,
        // proving the repetition has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(stopped, beeps())

        for ((code, message) in listOf(2 to "Lift speed changed", 3 to "Overload, cannot add", 7 to "Unspecified error")) {
            model.set("Operation.LiftError", code.toString())
            assertTrue(host.waitFor { banner() == message })
        }

        // The model ends the lift: the ready screen comes back with the new context.
        model.set("LiveWeight.Active", "0")
        // The new context's short total of 3734.0 must appear on the returning ready screen as
        // "3.73".
        model.set("Operation.Context", "1,0,3734.0,1,0.0,0.0,0.0,0,3734.0")
        assertTrue(host.waitFor { current() is ReadyFragment && view(R.id.tv_shortTotal)?.text.toString() == "3.73" })

        // Back leaves a new lift and discards it.
        model.set("LiveWeight.Active", "1")
        model.set("Operation.LiveWeight", "1,0,1,0,3734.0,900.0,0,0,0,0,3734.0,4634.0")
        assertTrue(host.waitFor { current() is LiveWeightFragment && view(R.id.tv_bucket_value)?.text.toString() == "0.90" })
        // Back on the live-weight screen sends Discard instead of only navigating, and the ready
        // screen returns.
        a.onBackPressed()
        assertTrue(action("Discard"))
        assertTrue(host.waitFor { current() is ReadyFragment })
        model.close()
    }
}
