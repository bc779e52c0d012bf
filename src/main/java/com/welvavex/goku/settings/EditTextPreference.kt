/*
 * Edits a free-text setting whose value is read from and written to a ChameleonPropertyPersistence
 * store instead of the default shared preferences. When the showValue attribute is true, the row
 * gets a widget that shows the stored text. That widget is refreshed on every bind and every
 * setText.
 */
package com.welvavex.goku.settings

import android.content.Context
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.widget.TextView
import com.welvavex.goku.R

open class EditTextPreference : android.support.v7.preference.EditTextPreference
{
    // Read once from the showValue attribute, with false as the default. When it is false, no
    // widget layout is set and updateWidget returns at once.
    private var _showValue = false
    // Created only in initialise, so the Context-only constructor leaves it unset and any read or
    // write through it would throw.
    private lateinit var _store : ChameleonPropertyPersistence
    private var _holder : PreferenceViewHolder? = null

    private fun initialise(context : Context, attrs : AttributeSet)
    {
        _store = ChameleonPropertyPersistence(context, attrs)
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.EditTextPreference)
        _showValue = attributes.getBoolean(R.styleable.EditTextPreference_showValue, false)
        attributes.recycle()

        if (_showValue)
            setWidgetLayoutResource(R.layout.edit_text_preference)
    }

    constructor(context : Context, attrs : AttributeSet, defStyleAttr : Int, defStyleRes : Int) : super(context, attrs, defStyleAttr, defStyleRes)
    {
        initialise(context, attrs)
    }

    constructor(context : Context, attrs : AttributeSet, defStyleAttr : Int) : super(context, attrs, defStyleAttr)
    {
        initialise(context, attrs)
    }

    constructor(context : Context, attrs : AttributeSet) : super(context, attrs)
    {
        initialise(context, attrs)
    }

    constructor(context : Context) : super(context)
    {
    }

    // Writes to the backing store instead of the default shared preferences
    override fun setText(text : String?)
    {
        if (text != null)
        {
            // Null is ignored. super.setText keeps the text and persists it through persistString.
            super.setText(text)
            updateWidget()
        }
    }

    // Called by the base setText. A non-null value goes to the store and returns true; null
    // returns false without storing anything.
    override fun persistString(value : String?) : Boolean
    {
        if (value != null)
        {
            _store.Set(value)
            return true
        }
        return false
    }

    // Reads back from the backing store, so the edit dialog opens with the model's value
    override fun getText() : String? = _store.Get()

    override fun onBindViewHolder(holder : PreferenceViewHolder?)
    {
        super.onBindViewHolder(holder)
        // Kept so that later setText calls can refresh the bound row.
        _holder = holder
        updateWidget()
    }

    private fun updateWidget()
    {
        if (!_showValue)
            return

        val holder = _holder

        if (holder != null)
        {
            val valueView = holder.findViewById(R.id.selection) as TextView
            // Shows the stored value itself, not the text passed to setText.
            val text = _store.Get()
            valueView.text = text
        }
    }
}
