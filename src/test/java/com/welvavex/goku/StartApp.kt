/*
 * Loops forever, stepping the host in 50 ms slices. A new activity is announced and shot at once,
 * and the current one is shot again at most every two seconds. Each screen overwrites its own PNG,
 * named after its class.
 */
package com.welvavex.goku

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (`mvn -B test -Prun`, see README): starts the app in Robolectric as a person
 * does, with the model stand-in that RunAfterBoot brings up, prints which activity shows, writes a
 * PNG of each screen under target/screens/ and keeps running until stopped.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val host = AppHost()
        host.launch()
        var shown: Activity? = null
        var drawn = 0L
        while (true) {
            host.step(50)
            // Until an activity exists, the loop just keeps stepping.
            val current = host.activity ?: continue
            // Compared by identity, so a recreated activity of the same class counts as new.
            if (current !== shown) println("Showing ${current.javaClass.simpleName}")
            if (current !== shown || System.currentTimeMillis() - drawn > 2000) {
                host.screenshot(current, File(AppHost.projectDir, "target/screens/${current.javaClass.simpleName}.png"))
                shown = current
                drawn = System.currentTimeMillis()
            }
        }
    }
}
