/*
 * Holds the process-wide weight unit and decimal places, written by the presenter and read from
 * any thread through volatile fields. Converts between them and the model's kilograms. Display
 * goes from kilograms to the unit by division, then through String.format. Input goes from text to
 * Float to kilograms, then to fixed-point text for the model.
 */
package com.welvavex.goku.util

import java.util.Locale

/**
 * Converts between the model's weights, always in kilograms, and the user's weight unit and
 * display precision.
 */
object WeightUnit {
    /**
     * The weight units by the model's code for them (Operation.GetWeightUnit), with the unit's
     * abbreviation and its size in kilograms.
     */
    enum class LoadriteUnit(val code: Int, val abbreviation: String, val kilograms: Double) {
        Kilograms(0, "kg", 1.0),
        Tonnes(1, "t", 1000.0),
        /**
         * Pounds and short tons use their exact international definitions in kilograms.
         */
        Pounds(2, "lb", 0.45359237),
        ShortTons(3, "ton", 907.18474);

        companion object {
            /**
             * The unit with the model's code, or null for an unknown code.
             */
            fun valueOf(code: Int): LoadriteUnit? = values().firstOrNull { it.code == code }
        }
    }

    /**
     * Set from Operation.GetWeightUnit by WeightUnitPresenter; kilograms until then.
     */
    @Volatile
    var currentUnit: LoadriteUnit = LoadriteUnit.Kilograms
        private set

    /**
     * Set from Operation.GetWeightDisplayPrecision by WeightUnitPresenter; 0 until then.
     */
    @Volatile
    var currentDecimalPlaces: Int = 0
        private set

    fun updateCurrentUnit(unit: LoadriteUnit) {
        currentUnit = unit
    }

    /**
     * Negative counts are treated as 0.
     */
    fun updateCurrentDecimalPlaces(decimalPlaces: Int) {
        // Keeps the format pattern valid, since a negative count would build "%.-1f".
        currentDecimalPlaces = decimalPlaces.coerceAtLeast(0)
    }

    fun currentWeightAbbreviation(): String = currentUnit.abbreviation

    /**
     * A model weight in kilograms as text in the current unit, rounded to the current decimal
     * places in the default locale, e.g. 12345 kg in tonnes with 1 place gives "12.3", or
     * "12.3 t" with withUnit.
     */
    fun toUserString(weightKg: Float, withUnit: Boolean): String {
        // For example, 2000 kg in pounds with one place is 2000 / 0.45359237, about 4409.245,
        // shown as "4409.2".
        val userWeight = weightKg / currentUnit.kilograms
        // Formatted in the default locale, so the separator may be a comma; userStringToFloat
        // reads that form back.
        val text = String.format("%.${currentDecimalPlaces}f", userWeight)
        return if (withUnit) "$text ${currentUnit.abbreviation}" else text
    }

    /**
     * A weight in the current unit converted to kilograms.
     */
    fun toModelWeight(userWeight: Float): Float {
        // Multiplied in Double, then narrowed to Float.
        return (userWeight * currentUnit.kilograms).toFloat()
    }

    /**
     * A weight typed in the current unit, converted to kilograms as the text sent to the model,
     * e.g. "2.5" tonnes gives "2500.000000".
     */
    fun toModelWeight(userWeight: String): String {
        // Locale.ROOT keeps a dot separator whatever the device locale, and %f always writes six
        // decimals.
        return String.format(Locale.ROOT, "%f", toModelWeight(ConversionHelpers.userStringToFloat(userWeight)))
    }
}
