/*
 * Resolves string resources by name at runtime and substitutes a given string resource for missing
 * text.
 */
package com.welvavex.goku.util

import android.content.Context

import com.welvavex.goku.base.LoadriteApplication

/**
 * Looks up the app's translated strings by resource name and supplies fallbacks for empty text.
 */
object TranslationHelper {
    /**
     * The text of the string resource named name, e.g. "_Total"; an unknown name is returned as
     * given.
     */
    fun fromID(name: String): String {
        val context = LoadriteApplication.GetContext()
        // getIdentifier returns 0 when the app's package has no string of that name, which selects
        // the fallback below.
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id != 0) context.getString(id) else name
    }

    /**
     * Returns text, or the string alternateId when text is null or empty.
     */
    fun SetAlternateIfEmpty(context: Context, text: String?, alternateId: Int): String {
        return if (text.isNullOrEmpty()) context.getString(alternateId) else text
    }
}
