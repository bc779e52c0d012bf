/*
 * Keeps one mutable DisplayData for the ready screen and fills it from two observed topics and
 * from alert messages. After each change it sends that same object to the registered callback.
 * init must run before updates arrive, since it starts observing and wires the alert presenter.
 * The last raw operation-context string is kept so onWeightUnitChange can redraw the total in the
 * current unit.
 */
package com.welvavex.goku.operation.OperationPresenter

import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import com.welvavex.goku.operation.OperationContext
import com.welvavex.goku.util.WeightUnit
import com.welvavex.goku.util.parsePairs

class ReadyPresenter : Presenter(), Observer by TcpObserver() {
    data class DisplayData(
            val id: String = "Ready",
            var bucketCount: String = "",
            var shortTotal: String = "",
            var productName: String = "",
            var boomPercent: Int = 0,
            var undoable: Boolean = false,
            var alertMessage:String? = null,
            var unit: String = ""
    ) : Presenter.DisplayData()

    /**
     * The same instance is changed and sent again each time, so receivers hold a live reference
     * rather than a snapshot.
     */
    var displayData = DisplayData()

    fun init(): ReadyPresenter {
        initObservables()
        _alertPresenter.init().onChange { data ->
            displayData.alertMessage = data
            _dataUpdateCallback?.invoke(displayData)
        }
        return this
    }

    private fun initObservables() {
        observe("Operation.Context", codeToExecute = ::onOperationContextUpdated)
        observe("DataLists.CurrentMetaData", codeToExecute = ::onDataListsChanged)
    }

    fun onWeightUnitChange() {
        _data?.let {
            onOperationContextUpdated(it)
        }
    }

    private fun onOperationContextUpdated(dataStr: String) {
        _data = dataStr

        // Text that cannot be parsed still replaces the stored string, but it leaves the display
        // unchanged and sends nothing.
        val context = OperationContext.parse(dataStr) ?: return
        displayData.bucketCount = context.bucketCount.toString()
        displayData.shortTotal = WeightUnit.toUserString(context.currentShortTotalKg, false)
        displayData.undoable = context.undoable
        displayData.unit = (WeightUnit.currentWeightAbbreviation())

        _dataUpdateCallback?.invoke(displayData)
    }

    private fun onDataListsChanged(dataStr: String) {
        for (pair in parsePairs(dataStr)) {
            // Only the first pair whose key is product, ignoring case, is used; without one, the
            // old name stays but an update is still sent.
            when (pair.first.toLowerCase()) {
                "product" -> {
                    displayData.productName = pair.second
                    break
                }
            }
        }

        _dataUpdateCallback?.invoke(displayData)
    }

    private var _data: String? = null
    private val _alertPresenter = AlertPresenter()
}
