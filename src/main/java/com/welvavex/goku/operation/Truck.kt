/*
 * Parses a truck JSON object, turning its Vessels array into Vessel objects whose weights and
 * bucket counts it sums.
 */
package com.welvavex.goku.operation

import org.json.JSONArray
import org.json.JSONObject

class Truck(json: String) : JSONObject(json) {
    val vessels: List<Vessel>?

    init {
        val vessels: JSONArray? = optJSONArray("Vessels")
        // Without a Vessels array the list stays null, and both totals then return 0.
        this.vessels = vessels?.let { array ->
            (0 until array.length())
                    .map { i -> array.optJSONObject(i) }
                    .map { jsonObject -> Vessel(jsonObject.toString()) }
        }
    }

    fun TotalWeightKg() : Float {
        var result = 0f
        vessels?.let { for (vessel in it) result += vessel.TotalWeightKg() }
        return result
    }

    fun BucketCount() : Long {
        var result = 0L
        // A vessel whose bucket list is null adds nothing to the count.
        vessels?.let { for (vessel in it)  { vessel.buckets?.let { result += (it.size).toLong() } } }
        return result
    }
}
