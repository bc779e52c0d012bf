/*
 * Keeps the latest "Scale.DigState" value as an integer in one shared DisplayData and hands that
 * object to the update callback after each message; init registers the subscription.
 */
package com.welvavex.goku.operation.OperationPresenter

import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver

class DigStatePresenter : Presenter(), Observer by TcpObserver() {

    data class DisplayData(
        val id: String = "DigState",
        var digState: Int = 0
    ): Presenter.DisplayData()

    var displayData = DisplayData()

    private fun initObservables() {
        observe("Scale.DigState") { onDigStateChanged(it) }
    }

    /**
     * Returns this so creation and subscription can be chained.
     */
    fun init(): DigStatePresenter {
        initObservables()
        return this
    }

    private fun onDigStateChanged(data: String) {
        displayData.digState = data.toInt()

        _dataUpdateCallback?.invoke(displayData)
    }
}
