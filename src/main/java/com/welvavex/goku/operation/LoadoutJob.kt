package com.welvavex.goku.operation

class LoadoutJob: Job {
    constructor(json: String) : super(json) {
        truck = Truck(optJSONObject("Truck").toString())
    }

    val truck: Truck

    fun CompletedTime(): Long? {
        // A null or empty vessel list gives null; otherwise the job's completion time is that of
        // the last vessel.
        val lastVessel = truck.vessels?.lastOrNull() ?: return null
        return lastVessel.completedTime
    }
}
