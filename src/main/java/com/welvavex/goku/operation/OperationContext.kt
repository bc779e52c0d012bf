/*
 * Turns a comma-separated status string into flags, totals, a bucket count and target info. parse
 * returns null and logs instead of throwing when any token is missing or fails to convert.
 */
package com.welvavex.goku.operation

import android.util.Log

import com.welvavex.goku.util.toBoolean

class OperationContext {
    var undoable = false
    var splittable = false
    var currentShortTotalKg = 0f
    var bucketCount = 0
    var targetInfo = TargetInfo()
    var grandTotal = 0f

    companion object {
        private val _tag = OperationContext::class.java.simpleName

        fun parse(content: String): OperationContext? {
            val result = OperationContext()
            return try {
                result.deserialize(content)
                result
            } catch (e: Exception) {
                Log.e(_tag, "Error while deserializing operation context:\n\t$e")
                null
            }
        }
    }

    // Comma-separated fields; the target info consumes a variable number of tokens and returns the next index.
    private fun deserialize(content: String) {
        // Each token is trimmed, so spaces after commas are accepted, as in "1, 0, 12.5, 3, …".
        val tokens = content.split(",")
        var tokenIdx = 0

        undoable = tokens[tokenIdx++].trim().toInt().toBoolean()
        splittable = tokens[tokenIdx++].trim().toInt().toBoolean()
        currentShortTotalKg = tokens[tokenIdx++].trim().toFloat()
        bucketCount = tokens[tokenIdx++].trim().toInt()
        tokenIdx = targetInfo.deserialize(tokens, tokenIdx)
        // Any tokens after the grand total are ignored.
        grandTotal = tokens[tokenIdx].trim().toFloat()
    }
}
