/*
 * Reads the Label and Value strings once, when built from JSON text.
 */
package com.welvavex.goku.operation

import org.json.JSONObject

class MetaDataPair : JSONObject {
    constructor(json: String): super(json)

    val label = optString("Label")
    val value = optString("Value")
}
