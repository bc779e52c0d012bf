/*
 * Parses a JSON string into a vessel record. The init block builds Bucket and MetaDataPair lists
 * from the "Buckets" and "Meta Data" arrays, and each list is null when its key is absent.
 */
package com.welvavex.goku.operation

import org.json.JSONObject

class Vessel(json: String) : JSONObject(json) {
    val buckets: List<Bucket>?
    fun TotalWeightKg(): Float{
        // Sums each bucket's weightKg as a Float and returns 0 when buckets is null or empty.
        var total = 0.0f
        buckets?.forEach{
            total += it.weightKg.toFloat()
        }
        return total
    }
    val completedTime: Long
    val metaData: List<MetaDataPair>?

    init{
        val bucketsJSON = optJSONArray("Buckets")
        buckets = if(bucketsJSON != null) (0 until bucketsJSON.length()).map { Bucket(bucketsJSON.optJSONObject(it).toString()) } else null
        // optLong returns 0 when "Completion UTC" is missing or not numeric.
        completedTime = optLong("Completion UTC")
        val metaDataJSON = optJSONArray("Meta Data")
        metaData = if(metaDataJSON != null) (0 until metaDataJSON.length()).map {MetaDataPair(metaDataJSON.optJSONObject(it).toString()) }else null
    }
}
