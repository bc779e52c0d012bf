/*
 * Holds target weight figures and an over-target status read from a split text record.
 */
package com.welvavex.goku.operation

class TargetInfo {
    var targetWeight = 0f
    var weightToTarget = 0f
    var weightToTargetPreview = 0f
    var overTargetStatus : OverTargetStatus = OverTargetStatus.Ok

    /**
     * Reads four consecutive fields from position and returns the index past them; status is an
     * ordinal (0 Ok, 1 Warning, 2 Error).
     */
    fun deserialize(fields:List<String>, position:Int):Int {
        var i = position
        targetWeight = fields[i++].trim().toFloat()
        weightToTarget = fields[i++].trim().toFloat()
        weightToTargetPreview = fields[i++].trim().toFloat()
        overTargetStatus = OverTargetStatus.values()[Integer.parseInt(fields[i++].trim())]
        return i
    }

    enum class OverTargetStatus {
        Ok,
        Warning,
        Error
    }
}
