/*
 * Walks a context's chain of base contexts until it reaches an Activity.
 */
package com.welvavex.goku.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Finds the Activity behind a Context by unwrapping ContextWrappers.
 */
object ContextHelper {
    /**
     * Returns the Activity that context is or wraps, or null when there is none (for example the
     * application context).
     */
    fun scanForActivity(context: Context?): Activity? {
        var current = context
        while (current != null) {
            if (current is Activity)
                return current
            // A context that is neither an Activity nor a ContextWrapper ends the walk, so the
            // loop stops at the innermost base context.
            current = if (current is ContextWrapper) current.baseContext else null
        }
        return null
    }
}
