/*
 * Custom LinearLayout that inflates the soft key bar layout into itself. It wires click handlers
 * onto two settings buttons, looked up by id, and onto three action keys addressed by position.
 * The icon drawables are loaded per instance as property initializers, which run after the
 * LinearLayout superclass constructor and before initialize. Each constructor then inflates the
 * layout. The action-key methods depend on that layout's child order, since they reach a key by
 * child index.
 */
package com.welvavex.goku.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.welvavex.goku.R

/**
 * Bar of soft keys. The action buttons are addressed by index 1 to 3,
 * which maps to the child views 2 to 4 of the bar.
 */
class SoftKeyBar : LinearLayout {
    val ICON_DISCARD = context.getDrawable(R.drawable.ic_btn_cancel)
    val ICON_SUBTRACT = context.getDrawable(R.drawable.ic_btn_minus)
    val ICON_ADD = context.getDrawable(R.drawable.ic_btn_plus)
    val ICON_ZERO = context.getDrawable(R.drawable.ic_btn_zero)
    val ICON_CLEAR = context.getDrawable(R.drawable.ic_btn_clear)
    val ICON_UNDO = context.getDrawable(R.drawable.ic_btn_back)
    val ICON_PLACEHOLDER = context.getDrawable(R.drawable.ic_btn_placeholder)

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        // Passing this as the root attaches the layout's views directly as children of the bar,
        // which is what makes getChildAt index them.
        LinearLayout.inflate(context, R.layout.softkey_bar, this)
        setBackgroundColor(context.getColor(R.color.softKeyBarBg));
    }

    fun setOnDeviceSettingsClick(handler: (View) -> Unit) {
        this.findViewById<ImageView>(R.id.bt_device_settings).setOnClickListener(handler);
    }

    fun setOnJobSettingsClick(handler: (View) -> Unit) {
        this.findViewById<ImageView>(R.id.bt_job_settings).setOnClickListener(handler);
    }

    fun clearButtonAction(index: Int) {
        // Kotlin assert only checks the range 1..3 when JVM assertions are enabled. Otherwise an
        // out-of-range index goes straight to getChildAt.
        assert(index > 0);
        assert(index < 4);
        // Index 1 maps to child 2 and index 3 to child 4. The cast throws if that child is not an
        // ImageView.
        var softKey = getChildAt(index + 1) as ImageView
        softKey.setImageDrawable(ICON_PLACEHOLDER)
        // Shows the placeholder icon and removes the key's click listener.
        softKey.setOnClickListener(null)
    }

    fun setButtonAction(index: Int, icon: Drawable?, listener: (View) -> Unit) {
        assert(index > 0);
        assert(index < 4);
        var softKey = getChildAt(index + 1) as ImageView
        // A null icon leaves the key without an image while still installing the listener.
        softKey.setImageDrawable(icon)
        softKey.setOnClickListener(listener)
    }
}
