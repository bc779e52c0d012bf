/*
 * Extends AlertDialog.Builder so that the title and the message appear in its own centred
 * TextViews, with bundled fonts at 30sp, instead of the builder's default views.
 */
package com.welvavex.goku.widgets

import android.app.AlertDialog
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.widget.TextView

import com.welvavex.goku.R

class CustomAlertDialogBuilder(con:Context):  AlertDialog.Builder(con){

    private var _title: TextView
    private var _message:TextView
    private var con:Context

    init{
        this.con = con
        _title = TextView(con)
        _title.gravity = Gravity.CENTER
        _title.typeface = ResourcesCompat.getFont(con,R.font.opensans_bold)
        _title.textSize=30.0f

        _message = TextView(con)
        _message.gravity = Gravity.CENTER
        _message.typeface = ResourcesCompat.getFont(con,R.font.opensans_regular)
        _message.textSize=30.0f

        // The custom title is installed once here, so the setTitle overrides only change its text.
        setCustomTitle(_title)
    }

    override fun setTitle(textResId: Int): CustomAlertDialogBuilder {
        _title.setText(textResId)
        return this
    }

    override fun setTitle(title: CharSequence?): AlertDialog.Builder {
        _title.text = title
        return this
    }

    override fun setMessage(messageId: Int): CustomAlertDialogBuilder{
        _message.setText(messageId)
        // The message is set as the dialog's content view, so a later setView call replaces it.
        setView(_message)
        return this
    }
}
