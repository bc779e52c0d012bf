/*
 * Turns decimal text entered by the user into a Float, accepting either decimal separator.
 */
package com.welvavex.goku.util

import java.text.DecimalFormatSymbols

/**
 * Converts numbers typed by the user into values.
 */
object ConversionHelpers {
    /**
     * Parses a number as typed by the user or as formatted for display in the default locale:
     * surrounding blanks are ignored, and the locale's decimal separator and ',' are both read as
     * the decimal point, so "2,5" and "2.5" both give 2.5. Text that is not a number gives 0.
     */
    fun userStringToFloat(text: String): Float {
        // Read on every call, so the result follows the current default locale.
        val localSeparator = DecimalFormatSymbols.getInstance().decimalSeparator
        val normalised = text.trim()
                .replace(localSeparator, '.')
                .replace(',', '.')
        // Blank input, or text left unparseable after the replacements, gives 0 rather than
        // throwing.
        return normalised.toFloatOrNull() ?: 0F
    }
}
