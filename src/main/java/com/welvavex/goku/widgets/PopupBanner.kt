/*
 * Shows text in a toast whose view is inflated from popup_banner and pinned to the top of the
 * screen, at full display width and BannerHeight tall. One Toast lives in the singleton and is
 * reused by every call until hide cancels it and clears the reference. After that, the next call
 * creates a new Toast from the context it is given.
 */
package com.welvavex.goku.widgets

import android.content.Context
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.welvavex.goku.R

/** Displays a simple toast like banner message. The banner is built from popup_banner.xml file.
 * Currently the format of the banner - height/width etc are hard coded in code.
 */
object PopupBanner {
    /**
     * Raw pixels, not density-independent units, so the banner's apparent size differs between
     * screens.
     */
    private const val BannerHeight = 180
    private var toast: Toast? = null

    fun makeText(context: Context, text: CharSequence, duration: Int = Toast.LENGTH_LONG) {
        innerMakeText(context, text, duration)
        toast!!.show()
    }

    fun hide() {
        toast?.cancel()
        toast = null
    }

    private fun innerMakeText(context: Context, text: CharSequence, duration: Int) {
        // A reused toast keeps the context it was first created with, and later contexts are used
        // only for inflation and metrics.
        if (toast == null) {
            toast = Toast(context)
        }

        val inflater: LayoutInflater = LayoutInflater.from(context)

        val metrics = DisplayMetrics()

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)

        val view = inflater.inflate(R.layout.popup_banner, null)

        // The width is the default display's full width in pixels, read from the metrics just
        // filled.
        val params = LinearLayout.LayoutParams(metrics.widthPixels, BannerHeight)
        view.findViewById<TextView>(R.id.banner_text).layoutParams = params
        view.findViewById<TextView>(R.id.banner_text).text = text

        toast!!.view = view
        toast!!.setGravity(Gravity.TOP, 0, 0)
        toast!!.duration = duration
        toast!!.show()
    }
}
