package com.welvavex.goku.base

import android.widget.TextView
import com.welvavex.goku.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun launcherOpensSplashWithItsLayout() {
        assertTrue(RuntimeEnvironment.getApplication() is LoadriteApplication)
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<TextView>(R.id.information_message))
    }
}
