/*
 * LiveWeightContext holds one snapshot of the live lift state, read from a comma-separated record.
 * The record holds four flags, two weights, a TargetInfo block and two totals. parse builds a
 * fresh context and returns null instead of throwing on bad input.
 */
package com.welvavex.goku.operation

import android.util.Log

import com.welvavex.goku.util.toBoolean

class LiveWeightContext {


    var addable = false

    var subtractable = false

    var zeroable = false

    var poorLift = false

    var currentShortTotalKg: Float = 0f

    var liveWeightKg: Float = 0f

    var targetInfo = TargetInfo()

    var grandTotalKg: Float = 0f

    var weightPreviewKg: Float = 0f


    /**
     * Parts are read in a fixed order using a running index. Too few parts throws
     * IndexOutOfBoundsException, and a non-numeric part throws NumberFormatException after earlier
     * fields are already updated. Extra parts are ignored.
     */
    fun deserialize(content:String)
    {
        val parts = content.split(",")

        var partNumber = 0

        addable = parts[partNumber++].trim().toInt().toBoolean()

        subtractable = parts[partNumber++].trim().toInt().toBoolean()

        zeroable = parts[partNumber++].trim().toInt().toBoolean()

        poorLift = parts[partNumber++].trim().toInt().toBoolean()

        currentShortTotalKg = parts[partNumber++].trim().toFloat()

        liveWeightKg = parts[partNumber++].trim().toFloat()

        // The index that TargetInfo returns becomes the position of the grand total.
        partNumber = targetInfo.deserialize(parts, partNumber)

        grandTotalKg = parts[partNumber++].trim().toFloat()

        weightPreviewKg = parts[partNumber++].trim().toFloat()
    }
    
    companion object {

        private val _tag = LiveWeightContext::class.java.simpleName

        /**
         * Parses the comma-separated value of a live weight context, or returns null if it is malformed
         */
        fun parse(content:String): LiveWeightContext? {
            return try {
                val ctx = LiveWeightContext()
                ctx.deserialize(content)
                ctx
            }
            catch (e:Exception) {
                Log.e(_tag, "Error while deserializing live weight context:\n\t$e")
                null
            }
        }
    }

    /**
     * Each constant's ordinal equals the number in its comment, so inserting or reordering
     * constants changes those numbers.
     */
    enum class LiftError {
        /* 0 */ NoError,
        /* 1 */ PoorLiftNotSmooth,
        /* 2 */ PoorLiftSpeedChanged,
        /* 3 */ FullScaleOverload,
        /* 4 */ BadLiftNotSmooth,
        /* 5 */ BadLiftSlopeExceeded,
        /* 6 */ BucketNotBack,
        /* 7 */ BucketNotEmptied
    }
}
