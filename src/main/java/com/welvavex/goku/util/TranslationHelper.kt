package com.welvavex.goku.util

import android.content.Context

import com.welvavex.goku.base.LoadriteApplication

/**
 * Looks up the app's translated strings by resource name and supplies fallbacks for empty text.
 */
object TranslationHelper {
    /**
     * The text of the string resource named name, e.g. "_Total". A name without the leading
     * underscore is also tried with it. An unknown name is returned as given, trimmed.
     */
    fun fromID(name: String): String {
        val context = LoadriteApplication.GetContext()
        val resources = context.resources
        val trimmed = name.trim()
        var id = resources.getIdentifier(trimmed, "string", context.packageName)
        if (id == 0 && !trimmed.startsWith("_"))
            id = resources.getIdentifier("_$trimmed", "string", context.packageName)
        return if (id != 0) resources.getString(id) else trimmed
    }

    /**
     * Returns text, or the string alternateId when text is null or empty.
     */
    fun SetAlternateIfEmpty(context: Context, text: String?, alternateId: Int): String {
        return if (text.isNullOrEmpty()) context.getString(alternateId) else text
    }
}
