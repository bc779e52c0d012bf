/*
 * Small helpers that decode values sent by the model: integer flags and comma-separated
 * label/value lists.
 */
package com.welvavex.goku.util

/**
 * Reads an integer flag from the model: 0 is false, any other value is true.
 */
fun Int.toBoolean(): Boolean = this != 0

/**
 * Parses the label/value pairs sent by the model, such as DataLists.CurrentMetaData:
 * comma-separated fields taken two at a time, "label,value,label,value". Labels and values are
 * trimmed; an unmatched last field gives no pair.
 */
fun parsePairs(text: String): List<Pair<String, String>> {
    if (text.isBlank())
        return emptyList()
    val fields = text.split(',')
    // For example, "a, 1 ,b" splits into three fields; 3/2 gives one pair, ("a","1"), and "b" is
    // dropped.
    return (0 until fields.size / 2).map { Pair(fields[2 * it].trim(), fields[2 * it + 1].trim()) }
}
