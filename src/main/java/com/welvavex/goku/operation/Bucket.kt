/*
 * Wraps a JSON object and exposes its "Weight (Kg)" number in kilograms.
 */
package com.welvavex.goku.operation

import org.json.JSONObject

class Bucket(json: String)
    : JSONObject(json) {

    val weightKg = optDouble("Weight (Kg)")
}
