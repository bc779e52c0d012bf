package com.welvavex.goku.operation

class LoadoutJob: Job {
    constructor(json: String) : super(json) {
        truck = Truck(optJSONObject("Truck").toString())
    }

    val truck: Truck

    fun CompletedTime(): Long? {
        // A null vessel list gives null; otherwise the job's completion time is that of the last
        // vessel.
        val lastVessel = truck.vessels?.last() ?: return null
        return lastVessel.completedTime
    }
}
