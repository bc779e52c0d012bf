package com.welvavex.goku.util

import org.json.JSONArray
import org.json.JSONException

/**
 * Reads an integer flag from the model: 0 is false, any other value is true.
 */
fun Int.toBoolean(): Boolean = this != 0

/**
 * Parses label/value pairs sent by the model, such as DataLists.CurrentMetaData. Two forms are
 * read: a JSON array of {"Label": ..., "Value": ...} objects (the form of a job's
 * "Current MetaData"), or comma-separated fields taken two at a time, "label,value,label,value".
 * Labels and values are trimmed; an unmatched last field and malformed JSON give no pair.
 */
fun parsePairs(text: String): List<Pair<String, String>> {
    val trimmed = text.trim()
    if (trimmed.isEmpty())
        return emptyList()

    if (trimmed.startsWith("[")) {
        return try {
            val array = JSONArray(trimmed)
            (0 until array.length())
                    .mapNotNull { array.optJSONObject(it) }
                    .map { Pair(it.optString("Label").trim(), it.optString("Value").trim()) }
        } catch (e: JSONException) {
            emptyList()
        }
    }

    val fields = trimmed.split(',')
    return (0 until fields.size / 2).map { Pair(fields[2 * it].trim(), fields[2 * it + 1].trim()) }
}
