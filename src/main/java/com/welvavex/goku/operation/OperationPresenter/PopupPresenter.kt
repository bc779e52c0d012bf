/*
 * Turns popup requests into DisplayData sent through the callback registered via onChange; if no
 * callback is registered, the request is dropped.
 */
package com.welvavex.goku.operation.OperationPresenter

class PopupPresenter : Presenter() {
    data class DisplayData(
            val id: String = "Popup",
            var type: String? = null,
            var message: String = "",
            var timeoutMs: Int = 2500
    ) : Presenter.DisplayData()
    /**
     * Delegates with an empty type, so listeners get "" rather than null.
     */
    @JvmOverloads
    fun Popup(message: String, timeoutMs: Int = 2500) {
        Popup("", message, timeoutMs)
    }

    fun Popup(type: String, message: String, timeoutMs: Int) {
        _dataUpdateCallback?.invoke(DisplayData(type = type, message = message, timeoutMs = timeoutMs))
    }
}
