/*
 * Declares one callback that receives untyped data updates, which may be null.
 */
package com.welvavex.goku.operation.OperationPresenter

interface PresenterListener {
    fun onDataUpdate(data: Any?)
}
