/*
 * Job wraps a JSON object and reads its type, ticket number, metadata and attachment once, when it
 * is built. The companion's deserialise chooses the concrete class from "Type".
 */
package com.welvavex.goku.operation

import org.json.JSONObject

open class Job(json: String)
    : JSONObject(json) {

    companion object {

        fun deserialise(json: String): Job? {
            val j = Job(json)
            // Any type other than "Loadout" gives null, so callers must handle a null job.
            return when (j.type) {
                "Loadout" -> LoadoutJob(json)
                else -> null
            }
        }
    }

    val type = optString("Type")

    val ticketNumber = optString("Ticket Number")

    fun TicketNumber() = ticketNumber

    val metaData = optJSONArray("Current MetaData")?.let { arr ->
        (0 until arr.length()).map { arr.optJSONObject(it) }.map { MetaDataPair(it.toString()) }
    }

    fun MetaData() = metaData

    val attachment = optString("Attachment")

    fun Attachment() = attachment
}
