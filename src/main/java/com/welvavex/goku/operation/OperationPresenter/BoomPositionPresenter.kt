/*
 * Converts the LM520 raw boom fraction into a whole percentage stored in displayData and passes
 * that object to the inherited update callback. init() registers the single observer.
 */
package com.welvavex.goku.operation.OperationPresenter

import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import kotlin.math.roundToInt

class BoomPositionPresenter : Presenter(), Observer by TcpObserver() {

    data class DisplayData(val id: String = "Boom Position", var boomPercent: Int = 0): Presenter.DisplayData()

    var displayData = DisplayData()

    private fun initObservables(){
        observe("LM520Scale.RawBoom", this::onRawBoomChanged)
    }

    fun init(): BoomPositionPresenter {
        initObservables()
        return this
    }

    private fun onRawBoomChanged(percentage: String) {
        // For example, "0.456" becomes 45.6 and rounds to 46. A value that is not numeric makes
        // toFloat throw.
        displayData.boomPercent = (percentage.toFloat()*100.0f).roundToInt()
        _dataUpdateCallback?.invoke(displayData)
    }

}
