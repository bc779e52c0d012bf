/*
 * A list setting whose chosen value is kept in a ChameleonPropertyPersistence store. persistString
 * writes to the store, and getPersistedString, getValue and the row label all read from it. Each
 * bind shows, beside the title, the entry label that matches the stored value.
 */
package com.welvavex.goku.settings

import android.content.Context
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.widget.TextView
import com.welvavex.goku.R

class ListPreference : android.support.v7.preference.ListPreference
{
    // Created only in initialise; the Context-only constructor leaves it unset.
    private lateinit var _store : ChameleonPropertyPersistence

    private fun initialise(context : Context, attrs : AttributeSet)
    {
        _store = ChameleonPropertyPersistence(context, attrs)
        // Supplies the widget layout that holds the selection view filled in onBindViewHolder.
        setWidgetLayoutResource(R.layout.preference_text_widget)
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

    // Reads back from the backing store, so the dialog preselects the model's value
    override fun getValue() : String? = getPersistedString("")

    override fun onBindViewHolder(holder : PreferenceViewHolder?)
    {
        super.onBindViewHolder(holder)
        // The label is recomputed on every bind from the stored value.
        val valueView : TextView = holder?.findViewById(R.id.selection) as TextView
        valueView.text = getDisplayString()
    }

    // Shows the entry label matching the stored value, or the raw value if none matches
    private fun getDisplayString() : String
    {
        var displayString = getPersistedString("")

        // entries and entryValues must line up by index. For example, values ["1","2"] with
        // entries ["One","Two"] and a stored "2" give "Two". The first match wins.
        for ((index, value) in entryValues.withIndex())
        {
            if (value == displayString)
            {
                displayString = entries[index].toString()
                break
            }
        }
        return displayString
    }

    override fun persistString(value : String?) : Boolean
    {
        if (value != null)
        {
            _store.Set(value)
            return true
        }
        return false
    }

    override fun getPersistedString(defaultReturnValue : String?) : String
    {
        // The default argument is ignored; the store's value is always returned.
        return _store.Get()
    }
}
