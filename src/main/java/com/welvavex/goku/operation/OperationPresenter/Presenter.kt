/*
 * Base for presenters: stores one optional callback that subclasses call with DisplayData;
 * onChange replaces it, and null clears it.
 */
package com.welvavex.goku.operation.OperationPresenter

open class Presenter {
    open class DisplayData {
    }

    fun onChange(dataUpdateCallback: ((DisplayData) -> Unit)?) {
        _dataUpdateCallback = dataUpdateCallback;
    }

    protected var _dataUpdateCallback: ((DisplayData) -> Unit)? = null
}
