/*
 * Drives the app inside Robolectric the way Android would. It keeps a back stack of
 * ActivityControllers and a list of created services. step advances both wall time and the paused
 * main looper's clock, then serve handles the intents the app started: it creates services, opens
 * activities, grants the overlay permission and pops finished activities. waitFor polls a
 * condition through step. The companion starts an LRApp model on a fixed port from a seed file and
 * retries while the port is still held.
 */
package com.welvavex.goku

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import lrapp.LRApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.io.FileOutputStream
import java.net.BindException
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration

/**
 * Plays the Android host's part around the app under Robolectric: it starts the launcher activity,
 * then the services and activities the app asks for, and lets the main looper's clock run with real
 * time, so that the app's timers, Rx and Netty callbacks run as on a device.
 */
class AppHost {
    val app = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableListOf<Service>()

    val activity: Activity? get() = stack.lastOrNull()?.get()

    /** Starts the launcher activity, as the home screen does. */
    fun launch(): Activity {
        // !! fails at once when the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return open(intent)
    }

    /** Lets [ms] of time pass on the main looper and in real time, then answers what the app asked. */
    fun step(ms: Long = 20) {
        Thread.sleep(ms)
        // Sleeping first gives background threads real time to post work, which idleFor then runs
        // within the same step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        serve()
    }

    /**
     * Steps until [condition] holds; false when [timeoutMs] pass first on the looper's clock (real time
     * passes at least as fast, so a slow machine gets more time, not less).
     */
    fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean): Boolean {
        // With the defaults this is 15000 / 20 = 750 steps, followed by one last check after the
        // final step.
        for (i in 0 until timeoutMs / 20) {
            if (condition()) return true
            step()
        }
        return condition()
    }

    /** Starts the services and opens the activities that the app asked for; finished activities close. */
    fun serve() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            // startId is one more than the number of services already created.
            services += Robolectric.buildService(cls, intent).create().startCommand(0, services.size + 1).get()
        }
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            // The overlay-permission screen is answered by granting the permission instead of
            // opening it; intents for other packages are dropped.
            if (intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
                ShadowSettings.setCanDrawOverlays(true) // the person grants it
            } else if (intent.component?.packageName == app.packageName) {
                open(intent)
            }
        }
        // Pops every finished activity above the root and brings the one beneath back through
        // restart and resume; the root itself is never popped.
        while (stack.size > 1 && stack.last().get().isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.last().restart().resume()
        }
    }

    /** The running service of class [cls]. */
    fun <T : Service> service(cls: Class<T>): T = services.filterIsInstance(cls).first()

    /** Recreates the activity showing, as a configuration change does. */
    fun recreate(): Activity = stack.last().recreate().get()

    private fun open(intent: Intent): Activity {
        // Ordered as on a device: the old activity pauses, the new one is set up, then the old one
        // stops.
        stack.lastOrNull()?.pause()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(cls, intent).setup()
        stack.lastOrNull()?.stop()
        stack += controller
        return controller.get()
    }

    /** Draws what the activity shows into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val view: View = activity.window.decorView
        // A decor view that has not been laid out has size 0, so 1280×800 is used instead.
        val width = view.width.takeIf { it > 0 } ?: 1280
        val height = view.height.takeIf { it > 0 } ?: 800
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        val projectDir: File = File(System.getProperty("basedir", "."))

        /** The model stand-in in this JVM, on the port the app connects to, seeded from stubs/topics.txt. */
        fun startModel(): LRApp = startModel { LRApp(50000, it) }

        fun <T : LRApp> startModel(create: (seed: Path) -> T): T {
            val seed = Paths.get(projectDir.path, "stubs", "topics.txt")
            // Up to 50 attempts 200 ms apart, about 10 s, then one last unguarded attempt that
            // lets BindException reach the test.
            repeat(50) {
                try {
                    // repeat is inline, so this return leaves startModel itself.
                    return create(seed)
                } catch (e: BindException) {
                    Thread.sleep(200) // the last test class's stand-in is still closing
                }
            }
            return create(seed)
        }
    }
}
