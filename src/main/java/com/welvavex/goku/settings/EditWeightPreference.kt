package com.welvavex.goku.settings

import android.content.Context
import android.util.AttributeSet
import com.welvavex.goku.util.ConversionHelpers
import com.welvavex.goku.util.WeightUnit
import java.util.Locale

/**
 * Number preference whose suffix is the current weight unit abbreviation.
 */
class EditWeightPreference : EditNumberPreference
{
    override fun initialise(context : Context, attrs : AttributeSet)
    {
        super.initialise(context, attrs)

        // Runs after super.initialise, so it replaces any suffix set from attributes.
        setSuffix(WeightUnit.currentWeightAbbreviation())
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

    // The value is stored in model units and shown in the user's weight unit
    override fun persistString(value : String?) : Boolean
    {
        // A null value is stored as 0.
        val modelWeight = (if (value != null) WeightUnit.toModelWeight(ConversionHelpers.userStringToFloat(value)) else 0F)
        // "%f" writes six decimal places with a point in any locale, e.g. 2.5 becomes "2.500000",
        // as getPersistedString reads it back.
        return super.persistString(String.format(Locale.ROOT, "%f", modelWeight))
    }

    override fun getPersistedString(defaultReturnValue : String?) : String
    {
        // The stored model value is parsed and converted back to the user's unit for display and
        // editing.
        val modelWeight = super.getPersistedString(defaultReturnValue ?: "0.0").toFloat()
        return WeightUnit.toUserString(modelWeight, false)
    }
}
