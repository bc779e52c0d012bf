/*
 * Builds the about dialog by letting the parent key/value fragment create its view, then adding
 * one extra centered text view, styled with the bundled font, to the layout's ll_infodlg
 * container.
 */
package com.welvavex.goku.widgets

import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.welvavex.goku.R

/**
 * The about dialog. Adds the copyright notice below the key/value entries.
 */

class AboutDialogFragment : KeyValueDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // When the parent returns no view, nothing is added and null is passed on.
        view?.let {
            val llInfodlg = view.findViewById<LinearLayout>(R.id.ll_infodlg)
            val copyrightTextView = TextView(context)
            copyrightTextView.typeface = ResourcesCompat.getFont(context!!, R.font.open_sans)
            // This float setter takes the size in scaled pixels (sp).
            copyrightTextView.textSize = 18f
            copyrightTextView.gravity = Gravity.CENTER_HORIZONTAL
            copyrightTextView.text = getString(R.string._Copyright)
            llInfodlg.addView(copyrightTextView)
        }
        return view
    }
}
