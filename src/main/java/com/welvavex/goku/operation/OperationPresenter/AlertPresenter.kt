/*
 * Turns several TCP-observed values into a single alert message, or none, and passes it to one
 * callback. init() registers the observers; onChange sets the callback. Each incoming value
 * updates one field and reruns updateAlert. That method checks the LM520, EC520 licence and LPM
 * licence flags in that order before it looks at the operation alert code. showAlert and
 * clearAlert store the result in _alertMessage, and signal then pushes it out.
 */
package com.welvavex.goku.operation.OperationPresenter

import com.welvavex.goku.R
import com.welvavex.goku.base.LoadriteApplication
import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver

class AlertPresenter : Observer by TcpObserver() {
    companion object {
        /**
         * updateAlert compares these codes for exact equality, so a combined value such as 24 (8
         * plus 16) matches no branch.
         */
        const val NoAlert = 0
        const val CheckEC520 = 8
        const val CheckTransducer = 16
        const val LowDataRate = 4096
        const val UnknownAttachment = 16384
        const val WorkToolsSyncRequired = 8192
        const val NeedCalibration = 32768
        const val WarmupLifts = 65536
        const val CheckZero = 131072
    }

    /**
     * These three flags start false, so a check message is shown ahead of any operation alert
     * until each matching key reports "1".
     */
    private var _ec520Licensed: Boolean = false
    private var _lpmLicensed: Boolean = false
    private var _lm520Detected: Boolean = false

    private var _currentAlert: Int = NoAlert
    /**
     * This stays null until the first warm-up count arrives. While it is null, a WarmupLifts code
     * sends nothing.
     */
    private var _warmupLiftCount: Int? = null

    private var _alertMessage: String? = null
    private var _dataUpdateCallback: ((String?) -> Unit)? = null

    fun init() : AlertPresenter {
        initObservables()
        return this
    }

    /**
     * This replaces any earlier callback. Passing null stops notifications, but incoming values
     * still update the stored state.
     */
    public fun onChange(updateCallback: ((String?) -> Unit)?){
        _dataUpdateCallback = updateCallback
    }

    private fun initObservables(){
        observe("Operation.Alert", ::onOperationAlert)
        observe("FELScale.WarmUpLiftsRemaining", ::onWarmupLiftCountChanged)
        observe("Scale.EC520Licensed", ::onEC520Licensed)
        observe("Scale.LPMLicensed", ::onLPMLicensed)
        observe("Scale.LM520Connected") {
            // Any value other than "1" counts as not connected.
            _lm520Detected = it == "1"
            updateAlert()
        }
    }

    private fun onOperationAlert(data: String) {
        // toInt throws on a payload that is not a whole number.
        _currentAlert = data.toInt()
        updateAlert()
    }

    private fun onWarmupLiftCountChanged(data: String) {
        _warmupLiftCount = data.toInt()
        updateAlert()
    }

    private fun onEC520Licensed(data: String) {
        _ec520Licensed = data == "1"
        updateAlert()
    }

    private fun onLPMLicensed(data: String) {
        _lpmLicensed = data == "1"
        updateAlert()
    }

    // LM520 connection => EC520 License => LPM License => Operation alert
    private fun updateAlert() {
        val app = LoadriteApplication.GetContext()
        // A code outside the listed ones reaches no branch, so the previous message stays and no
        // callback fires.
        when {
            !_lm520Detected -> showAlert(app.getString(R.string._CheckLM520))
            !_ec520Licensed -> showAlert(app.getString(R.string._CheckEC520License))
            !_lpmLicensed -> showAlert(app.getString(R.string._CheckLPMLicense))
            else -> when(_currentAlert) {
                NoAlert -> clearAlert()
                CheckEC520 -> showAlert(app.getString(R.string._CheckEC520))
                CheckTransducer -> showAlert(app.getString(R.string._CheckTransducer))
                LowDataRate -> showAlert(app.getString(R.string._LowDataRate))
                WorkToolsSyncRequired -> showAlert(app.getString(R.string._WorkToolsSyncAlert))

                UnknownAttachment -> showAlert(app.getString(R.string._UnknownAttachment))
                NeedCalibration -> showAlert(app.getString(R.string._CalibrationRequired))
                WarmupLifts -> showWarmupAlert(_warmupLiftCount)

                CheckZero -> showAlert(app.getString(R.string._CheckZeroMsg))
            }
        }
    }

    private fun showAlert(message: String) {
        _alertMessage = message
        signal()
    }

    private fun clearAlert() {
        _alertMessage = null
        signal()
    }

    private fun showWarmupAlert(liftCount: Int?) {
        val app = LoadriteApplication.GetContext()
        if (liftCount == null)
            return
        // A count of 1 uses a fixed last-lift message. Any other count, such as 3, is substituted
        // into the warm-up format string.
        when(liftCount) {
            1 -> showAlert(app.getString(R.string._LastWarmUpLift))
            else -> {
                var message = app.getString(R.string._WarmUpMsg)
                message = String.format(message, liftCount)
                showAlert(message)
            }
        }
    }

    private fun signal(){
        // After clearAlert this passes null, which tells the callback that no alert is active.
        _dataUpdateCallback?.invoke(_alertMessage)
    }
}
