/*
 * Wraps a JSON object and exposes its "Latitude" and "Longitude" numbers.
 */
package com.welvavex.goku.operation

import org.json.JSONObject

class Coordinates(json: String)
    : JSONObject(json) {

    val lat = optDouble("Latitude")
    val lon = optDouble("Longitude")

}
