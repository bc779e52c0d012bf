/*
 * Mirrors two TCP flags, auto-add enabled and toggle allowed, into one mutable DisplayData. After
 * each change it hands that same object to the inherited update callback. init() must run to
 * register the observers; until then both flags keep their false defaults.
 */
package com.welvavex.goku.operation.OperationPresenter

import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver

class AutoAddPresenter: Presenter(), Observer by TcpObserver() {

    data class DisplayData(val id: String = "Auto Add", var enabled: Boolean = false, var canToggle: Boolean = false): Presenter.DisplayData()

    var displayData = DisplayData()

    private fun initObservables(){
        observe("Operation.GetAutoAddEnabled"){
            // Only "1" sets the flag true; any other value clears it.
            displayData.enabled = (it == "1")
            _dataUpdateCallback?.invoke(displayData)
        }
        observe("Operation.GetAutoAddToggleEnabled"){
            displayData.canToggle = (it == "1")
            _dataUpdateCallback?.invoke(displayData)
        }
    }

    fun init(): AutoAddPresenter {
        initObservables()
        return this
    }

}
