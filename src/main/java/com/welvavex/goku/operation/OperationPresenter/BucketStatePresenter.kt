/*
 * Stores each "Scale.BucketState" message as an integer in one reused DisplayData and passes it to
 * the update callback; nothing arrives before init.
 */
package com.welvavex.goku.operation.OperationPresenter

import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver

class BucketStatePresenter : Presenter(), Observer by TcpObserver() {

    data class DisplayData(
        val id: String = "BucketState",
        var bucketState: Int = 0
    ): Presenter.DisplayData()

    var displayData = DisplayData()

    private fun initObservables() {
        observe("Scale.BucketState") { onBucketStateChanged(it) }
    }

    fun init(): BucketStatePresenter {
        initObservables()
        return this
    }

    private fun onBucketStateChanged(data: String) {
        // A non-integer payload makes toInt throw, skipping the callback.
        displayData.bucketState = data.toInt()

        _dataUpdateCallback?.invoke(displayData)
    }
}
