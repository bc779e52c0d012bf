/*
 * Observes the weight-unit and display-precision topics and updates the global WeightUnit
 * settings. It then signals listeners with an empty DisplayData that marks only that a change
 * happened.
 */
package com.welvavex.goku.operation.OperationPresenter

import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import com.welvavex.goku.util.WeightUnit

class WeightUnitPresenter : Presenter(), Observer by TcpObserver() {
    class DisplayData : Presenter.DisplayData()

    fun init(): WeightUnitPresenter {
        observe("Operation.GetWeightUnit") {
            WeightUnit.LoadriteUnit.valueOf(it.toInt())?.let { unit ->
                WeightUnit.updateCurrentUnit(unit)
                _dataUpdateCallback?.invoke(DisplayData())
            }
        }

        observe("Operation.GetWeightDisplayPrecision") {
            // Precision text that is not numeric is ignored, and listeners are not notified.
            it.toIntOrNull()?.let { decimalPlaces ->
                WeightUnit.updateCurrentDecimalPlaces(decimalPlaces)
                _dataUpdateCallback?.invoke(DisplayData())
            }
        }

        return this
    }
}
