/*
 * Edits a numeric setting whose value lives in a ChameleonPropertyPersistence store instead of the
 * default shared preferences. Layout attributes can set a suffix, a number of decimal places, a
 * minimum and a maximum. setText clamps the text to that range and rounds it. It then hands the
 * text to the base class, which saves it through persistString, and refreshes the widget. The
 * widget text is rebuilt from the store on every bind and every setText.
 */
package com.welvavex.goku.settings

import android.content.Context
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.widget.TextView
import com.welvavex.goku.R
import com.welvavex.goku.util.ConversionHelpers

open class EditNumberPreference : android.support.v7.preference.EditTextPreference
{
    // Null means no rounding. It is set only from the decimal_places attribute, which is read as a
    // string and parsed with toInt.
    private var _decimalPlaces : Int? = null
    private var _max : Float? = null
    private var _min : Float? = null
    private var _suffix : String? = null
    // Created only in initialise, so an instance built with the Context-only constructor has no
    // store and cannot read or write a value.
    private lateinit var _store : ChameleonPropertyPersistence
    // The last bound view holder; until the row is bound, updateWidget does nothing.
    private var _holder : PreferenceViewHolder? = null

    // Open so that subclasses can add settings after the attributes are read. Each constructor
    // that receives attrs calls it, and the typed array is recycled once all four attributes are
    // read.
    protected open fun initialise(context : Context, attrs : AttributeSet)
    {
        _store = ChameleonPropertyPersistence(context, attrs)
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.EditNumberPreference)

        if (attributes.hasValue(R.styleable.EditNumberPreference_suffix))
            setSuffix(attributes.getString(R.styleable.EditNumberPreference_suffix))

        if (attributes.hasValue(R.styleable.EditNumberPreference_decimal_places))
            _decimalPlaces = attributes.getString(R.styleable.EditNumberPreference_decimal_places).toInt()

        if (attributes.hasValue(R.styleable.EditNumberPreference_max))
            _max = attributes.getString(R.styleable.EditNumberPreference_max).toFloat()

        if (attributes.hasValue(R.styleable.EditNumberPreference_min))
            _min = attributes.getString(R.styleable.EditNumberPreference_min).toFloat()

        attributes.recycle()

        setWidgetLayoutResource(R.layout.edit_number_preference)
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

    fun setSuffix(suffix : String)
    {
        _suffix = suffix
    }

    override fun setText(text : String?)
    {
        if (text != null)
        {
            // Clamping happens before rounding: with a max of 10 and two decimal places, text that
            // parses to 12.345 becomes "10.0" and then "10.00".
            super.setText(limitDecimalPlaces(limitMinMax(text)))
            updateWidget()
        }
    }

    // Reads back from the backing store, so the edit dialog opens with the model's value
    override fun getText() : String? = getPersistedString("")

    private fun limitMinMax(text : String) : String
    {
        // The minimum is applied first, so when min exceeds max the result is always the max
        // value.
        return limitMax(limitMin(text))
    }

    private fun limitMin(text : String) : String
    {
        var result = text
        val min = _min
        if (min != null)
        {
            // A replaced value takes Float.toString form, so a min of 1.5 gives "1.5"; text at or
            // above the minimum is returned unchanged.
            if (ConversionHelpers.userStringToFloat(text) < min)
            {
                result = min.toString()
            }
        }
        return result
    }

    private fun limitMax(text : String) : String
    {
        var result = text
        val max = _max
        if (max != null)
        {
            if (ConversionHelpers.userStringToFloat(text) > max)
            {
                result = max.toString()
            }
        }
        return result
    }

    private fun limitDecimalPlaces(text : String) : String
    {
        var result = text
        if (_decimalPlaces != null)
        {
            // Builds a format such as "%.2f" from the configured number of decimal places
            val roundingFormat = String.format("%%.%df", _decimalPlaces)
            // With two places, for example, 3.14159 becomes "3.14".
            result = String.format(roundingFormat, ConversionHelpers.userStringToFloat(text))
        }

        return result
    }

    fun setSuffixString(numberSuffix : TextView)
    {
        val suffix = _suffix

        // Without a suffix the view is disabled rather than given any text.
        if (suffix == null)
            numberSuffix.isEnabled = false
        else
            numberSuffix.text = suffix
    }

    override fun onBindViewHolder(holder : PreferenceViewHolder?)
    {
        super.onBindViewHolder(holder)
        _holder = holder
        updateWidget()
    }

    private fun updateWidget()
    {
        val holder = _holder

        if (holder != null)
        {
            val valueView = holder.findViewById(R.id.selection) as TextView
            // Reads the stored value rather than the text just passed in, so the row shows what
            // persistString saved.
            var text = limitDecimalPlaces(getPersistedString(""))

            if (_suffix != null)
                text = text + " " + _suffix

            valueView.text = text
        }
    }

    override fun persistString(value : String?) : Boolean
    {
        if (value != null)
        {
            // A null value is not stored and reports false to the caller.
            _store.Set(value)
            return true
        }
        return false
    }

    override fun getPersistedString(defaultReturnValue : String?) : String
    {
        // The default argument is ignored; whatever the store returns is used.
        return _store.Get()
    }
}
