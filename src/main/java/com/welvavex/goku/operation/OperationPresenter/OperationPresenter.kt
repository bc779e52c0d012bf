/*
 * Runs the operation screen as a single observer object. It wires up several sub-presenters,
 * passes their display data on to registered listeners, and sends operator actions (zero, trigger
 * level, auto-trigger toggle) to the TCP view client, turning each numeric result into a popup.
 * init must run first, because it registers the observed values and each sub-presenter's change
 * callback. The live-weight flag, set by observation, decides whether ready data or live-weight
 * data is sent. Adding or removing a listener updates which operations the remote side allows.
 */
package com.welvavex.goku.operation.OperationPresenter

import android.content.Context
import android.util.Log

import com.welvavex.goku.R
import com.welvavex.goku.base.LoadriteApplication
import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.controller.TcpViewClient.QueryException
import com.welvavex.goku.operation.LiveWeightContext
import com.welvavex.goku.util.Sound
import com.welvavex.goku.util.toBoolean

object OperationPresenter : Observer {
    /**
     * Results are matched by ordinal against integers read back from "Operation.Result", so entry
     * order fixes the numbering: Accepted is 0, OperatorZero_OutsideRange is 5 and
     * OperatorZero_InternalError is 6. Inserting or reordering entries changes how every code is
     * read.
     */
    enum class OperationResults{
        Accepted,
        BucketNotEmptied,
        CheckZeroRequired,
        ClearCheckZero,
        Failed,
        OperatorZero_OutsideRange,
        OperatorZero_InternalError,
        PromptSetNewTarget,
        UndoDiscardAccepted,
        WeightBelowMinimum
    }
    private val _TAG = OperationPresenter::class.java.simpleName

    internal val _readyPresenter = ReadyPresenter()
    private val _liveWeightPresenter = LiveWeightPresenter()
    private val _weightUnitPresenter = WeightUnitPresenter()
    private val _autoAddPresenter = AutoAddPresenter()
    private val _popupPresenter = PopupPresenter()
    private val _boomPositionPresenter = BoomPositionPresenter()
    private val _bucketStatePresenter = BucketStatePresenter()
    private val _digStatePresenter = DigStatePresenter()

    /**
     * Only the "LiveWeight.Active" observation sets this flag. It is parsed as an integer and then
     * converted to a boolean.
     */
    private var _liveWeightActive = false
    private val _listeners:MutableSet<PresenterListener> = mutableSetOf()
    private val observerDelegate = TcpObserver()

    fun init() {
        initObservables()

        // A ready-data change is sent on only while live weight is inactive, because
        // signalReadyData returns early otherwise.
        _readyPresenter.init().onChange{
            signalReadyData()
        }
        _liveWeightPresenter.init().onChange{
            signalLiveWeightData()
        }
        // The new unit data is broadcast first, then the ready presenter is told so it can refresh
        // its own display data.
        _weightUnitPresenter.init().onChange{
            signalData(it)
            _readyPresenter.onWeightUnitChange()
        }
        _autoAddPresenter.init().onChange{ signalData(it) }
        _popupPresenter.onChange{ signalData(it) }
        _boomPositionPresenter.init().onChange{ signalData(it) }
        _bucketStatePresenter.init().onChange{ signalData(it) }
        _digStatePresenter.init().onChange{ signalData(it) }
    }


    private fun initObservables(){
        observe("LiveWeight.Active"){ _liveWeightActive = it.toInt().toBoolean() }
        observe("Operation.LiftError"){ onLiftError(it) }
    }

    internal fun onLiftError(data: String){
        Sound.play(Sound.Feedback.Error)

        // data must be a decimal index within the LiftError values. A non-numeric string or an
        // out-of-range index throws before any popup is shown.
        val whichError = LiveWeightContext.LiftError.values()[data.toInt()]
        val appContext = LoadriteApplication.GetContext()
        // Any lift error without its own message falls back to the unspecified-error text.
        val popupText = appContext.getString(when (whichError){
            LiveWeightContext.LiftError.PoorLiftNotSmooth -> R.string._LiftNotSmooth
            LiveWeightContext.LiftError.PoorLiftSpeedChanged -> R.string._LiftSpeedChanged
            LiveWeightContext.LiftError.FullScaleOverload -> R.string._OverloadCannotAdd
            else -> R.string._UnspecifiedError
        })

        _popupPresenter.Popup(popupText)
    }

    // New weights and clearing are only allowed while at least one listener is attached
    private fun setAllowableOperations() {
        // For example, attaching the first listener sends "1" to both commands, and removing the
        // last one sends "0".
        val allowOp = if (_listeners.count() > 0) "1" else "0"

        TcpViewClient.command("LiveWeight.SetAllowNewWeights", allowOp)
        TcpViewClient.command("Operation.SetAllowClear", allowOp)
    }

    fun addListener(listener: PresenterListener) {
        _listeners.add(listener)

        // A new listener gets a snapshot straight away: the screen that is active (live weight or
        // ready), plus auto-add and boom position. It does not have to wait for the next change.
        listener.onDataUpdate(
                if(_liveWeightActive) _liveWeightPresenter.displayData
                else _readyPresenter.displayData
        )
        listener.onDataUpdate(_autoAddPresenter.displayData)
        listener.onDataUpdate(_boomPositionPresenter.displayData)

        // This runs after the add, so the count already includes the new listener.
        setAllowableOperations()
    }

    fun removeListener(listener: PresenterListener) {
        _listeners.remove(listener)

        setAllowableOperations()
    }

    fun Zero()
    {
        val context = LoadriteApplication.GetContext();

        try
        {
            // checkedCommand sends the action and reads back "Operation.Result". A failed query
            // surfaces as QueryException, which is shown as the check-connections popup.
            val result = TcpViewClient.checkedCommand("Operation.PerformAction", "Zero", "Operation.Result");
            val intResult = result.toInt();
            // Any non-zero result goes to operatorZeroError. For example, 5 produces the
            // outside-range message.
            if (intResult == OperationResults.Accepted.ordinal)
                _popupPresenter.Popup(context.getString(R.string._ZeroUpdated));
            else
                operatorZeroError(intResult)
        }
        catch (e: QueryException)
        {
            _popupPresenter.Popup(context.getString(R.string._FailureCheckConnections));
        }
    }

    private fun operatorZeroError(reason: Int){
        // The error sound plays for every non-accepted result. Codes 5 and 6 get their own text,
        // and any other code gets the unspecified-error text.
        Sound.play(Sound.Feedback.Error)
        val context = LoadriteApplication.GetContext();
        if (reason == OperationResults.OperatorZero_OutsideRange.ordinal)
            _popupPresenter.Popup(context.getString(R.string._OperatorZeroOutsideRange));
        else if (reason == OperationResults.OperatorZero_InternalError.ordinal)
            _popupPresenter.Popup(context.getString(R.string._OperatorZeroInternalError));
        else
            _popupPresenter.Popup(context.getString(R.string._UnspecifiedError))
    }


    fun SetTriggerLevel()
    {
        val context = LoadriteApplication.GetContext();
        try
        {
            val result = TcpViewClient.checkedCommand("LM520Cal.SetTriggerLevel", "", "Calibration.Result");
            // Codes from "Calibration.Result": 0 means the trigger is set, 1 means no LM520 is
            // present, 2 means invalid parameters. Any other value is only logged and shows no
            // popup.
            when (result.toInt())
            {
                0 -> _popupPresenter.Popup(context.getString(R.string._TriggerSet));
                1 -> {
                    Log.e(_TAG, "No LM520 connected for set trigger level");
                    _popupPresenter.Popup(context.getString(R.string._LM520Missing));
                }
                2 -> {
                    Log.e(_TAG, "Invalid parameters for set trigger level");
                    _popupPresenter.Popup(context.getString(R.string._InvalidParameters));
                }
                else -> {
                    Log.e(_TAG, "Unknown result for set trigger level $result");
                }
            }
        }
        catch (e: QueryException)
        {
            _popupPresenter.Popup(context.getString(R.string._FailureCheckConnections));
        }
    }

    fun ToggleAutoTrigger()
    {
        // Each query blocks until it gets a reply, and only the exact string "1" counts as true.
        val isOn = TcpViewClient.blockingQuery("LM520Cal.GetAutoTriggerOn") == "1"

        val context = LoadriteApplication.GetContext();

        // When auto trigger is off, or toggling is not allowed, the press falls back to setting
        // the trigger level.
        if (!isOn)
        {
            SetTriggerLevel();
            return
        }
        val isAllowedToToggle = TcpViewClient.blockingQuery("LM520Cal.GetAutoTriggerAllowToggleOn") == "1"
        if (!isAllowedToToggle)
        {
            SetTriggerLevel();
            return
        }
        val isToggledOn = TcpViewClient.blockingQuery("LM520Cal.GetAutoTriggerToggleOn") == "1"
        // The popup names the new state, then the opposite value is sent. For example, a current
        // "1" shows "toggled off" and sends "0".
        val toggleOnOff = if (isToggledOn)
        {
            _popupPresenter.Popup(context.getString(R.string._AutoTriggerToggledOff))
            "0"
        }
        else
        {
            _popupPresenter.Popup(context.getString(R.string._AutoTriggerToggledOn))
            "1"
        }
        TcpViewClient.command("LM520Cal.SetAutoTriggerToggleOn", toggleOnOff)
    }


    /**
     * Re-sends the active screen's data to every listener.
     */
    fun signalCurrentScreen() {
        if (_liveWeightActive)
            signalLiveWeightData()
        else
            signalReadyData()
    }

    /**
     * Ready data also carries boom position, while live-weight data sends only its own data and
     * auto-add.
     */
    internal fun signalReadyData() {
        if(_liveWeightActive) return

        signalData(_readyPresenter.displayData)
        signalData(_autoAddPresenter.displayData)
        signalData(_boomPositionPresenter.displayData)
    }
    internal fun signalLiveWeightData() {
        signalData(_liveWeightPresenter.displayData)
        signalData(_autoAddPresenter.displayData)
    }

    /**
     * Sends the same object to each listener in turn. With no listeners attached, nothing is sent.
     */
    internal fun signalData(data: Any?) {
        for (listener in _listeners) {
            listener.onDataUpdate(data)
        }
    }

    /**
     * All three Observer methods hand off to the shared TcpObserver, so the subscriptions are held
     * there.
     */
    override fun observe(name: String, codeToExecute: (String) -> Unit) = observerDelegate.observe(name, codeToExecute)
    override fun unObserve(name: String) = observerDelegate.unObserve(name)
    override fun unObserveAll() = observerDelegate.unObserveAll()
}
