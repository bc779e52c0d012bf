/*
 * Checks that the ready screen renders the model's operation context, weight unit and precision,
 * product, boom position, bucket image and floating buttons. It also checks that the soft keys and
 * buttons write the expected commands back. The context is seeded before the activity starts so
 * the first render already carries it. Later model writes change the screen only through polled
 * waits.
 */
package com.welvavex.goku.operation

import android.support.design.widget.FloatingActionButton
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.banner
import com.welvavex.goku.startToOperation
import com.welvavex.goku.text
import com.welvavex.goku.widgets.SoftKeyBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadyScreenTest {

    @Test
    fun readyScreenShowsTheModelInTheUserUnitAndSendsItsActions() {
        val model = AppHost.startModel()
        // Fields read below: the third value 2500.0 shows as the short total and the fourth, 3, as
        // the bucket count.
        model.set("Operation.Context", "1,0,2500.0,3,0.0,0.0,0.0,0,2500.0")
        val host = AppHost()
        val a = host.startToOperation(60000)
        // Reads, through Robolectric's shadow, the resource id the ImageView's current drawable
        // was created from, so images are compared by resource rather than by pixels.
        fun image(id: Int) = shadowOf(a.findViewById<ImageView>(id).drawable).createdFromResId

        // Seeded in tonnes with 2 decimal places; the short total follows a unit and precision change.
        assertTrue(host.waitFor { host.text(R.id.tv_shortTotal) == "2.50" })
        assertEquals("3", host.text(R.id.tv_bucketCount))
        assertEquals("Gravel", host.text(R.id.tv_product))
        assertEquals("t", host.text(R.id.toolbar_unit_display))
        model.set("Operation.GetWeightUnit", "2")
        model.set("Operation.GetWeightDisplayPrecision", "0")
        // Unit 2 shows as "lb" and precision 0 drops the decimals, so 2500 kg × 2.20462 = 5511.6
        // is rounded to "5512".
        assertTrue(host.waitFor { host.text(R.id.tv_shortTotal) == "5512" })
        assertEquals("lb", host.text(R.id.toolbar_unit_display))
        model.set("DataLists.CurrentMetaData", "Customer,Walk-in,product,Sand")
        assertTrue(host.waitFor { host.text(R.id.tv_product) == "Sand" })

        // Soft keys: 2 clears, 3 undoes while the context is undoable.
        val keys = a.findViewById<SoftKeyBar>(R.id.softKeyBar)
        // Child 4 sends Undo and child 3 sends Clear; undo is tried first, while the seeded
        // context still allows it.
        keys.getChildAt(4).performClick()
        assertTrue(host.waitFor { model.get("Operation.PerformAction") == "Undo" })
        keys.getChildAt(3).performClick()
        assertTrue(host.waitFor { model.get("Operation.PerformAction") == "Clear" })
        model.set("Operation.Context", "0,0,0.0,0,0.0,0.0,0.0,0,2500.0")
        assertTrue(host.waitFor { host.text(R.id.tv_bucketCount) == "0" })
        // After the context with a leading 0 arrives, child 4 has no click listener at all, so
        // tapping it would send nothing.
        assertFalse(keys.getChildAt(4).hasOnClickListeners())

        model.set("LM520Scale.RawBoom", "0.456")
        // A raw boom value of 0.456 becomes progress 46, because 45.6 percent is rounded.
        assertTrue(host.waitFor { a.findViewById<ProgressBar>(R.id.boomPosition).progress == 46 })

        // Digging shows over the bucket state, which comes back when digging stops.
        model.set("Scale.BucketState", "2")
        assertTrue(host.waitFor { image(R.id.iv_bucket) == R.drawable.bucketfull })
        model.set("Scale.DigState", "2")
        // DigState 2 replaces the full-bucket image with the digging one, and DigState 0 restores
        // whatever BucketState implies.
        assertTrue(host.waitFor { image(R.id.iv_bucket) == R.drawable.bucketdiddig })
        model.set("Scale.DigState", "0")
        assertTrue(host.waitFor { image(R.id.iv_bucket) == R.drawable.bucketfull })

        // Auto add: shown while the operator may toggle it, its image follows the setting.
        val autoAdd = a.findViewById<FloatingActionButton>(R.id.fab_toggle_auto_add)
        assertTrue(host.waitFor { autoAdd.visibility == View.VISIBLE })
        assertEquals(R.drawable.toggle_auto_add_off, image(R.id.fab_toggle_auto_add))
        autoAdd.performClick()
        // Only checks that the toggle topic was written, whatever its value; the button image
        // changes only once GetAutoAddEnabled reports 1.
        assertTrue(host.waitFor { model.get("Operation.ToggleAutoAdd") != null })
        model.set("Operation.GetAutoAddEnabled", "1")
        assertTrue(host.waitFor { image(R.id.fab_toggle_auto_add) == R.drawable.toggle_auto_add_on })
        model.set("Operation.GetAutoAddToggleEnabled", "0")
        assertTrue(host.waitFor { autoAdd.visibility == View.GONE })

        // Trigger: a tap sets the trigger level, a long press toggles auto trigger off.
        val trigger = a.findViewById<FloatingActionButton>(R.id.fab_set_trigger)
        // The trigger button starts with the auto-trigger-on image because the model begins with
        // auto trigger on.
        assertEquals(R.drawable.trigger_auto_on3, image(R.id.fab_set_trigger))
        model.set("Calibration.Result", "0")
        trigger.performClick()
        assertTrue(host.waitFor { banner() == "Trigger set" })
        assertTrue(model.get("LM520Cal.GetTriggerLevel") != null)
        trigger.performLongClick()
        assertTrue(host.waitFor { banner() == "Auto trigger off" })
        // The long press writes "0" to the toggle topic and swaps the button to the
        // auto-trigger-off image.
        assertEquals("0", model.get("LM520Cal.GetAutoTriggerToggleOn"))
        assertEquals(R.drawable.trigger_auto_off3, image(R.id.fab_set_trigger))
        model.close()
    }
}
