/*
 * Turns live weight messages into display strings in the current weight unit, plays a sound on
 * each new reading, and drives a repeating timeout beep from discard warning messages. Each parsed
 * reading overwrites one shared DisplayData before it is passed to the update callback. The beep
 * is a self-reposting Runnable on a Handler, started by "1" and stopped by "0".
 */
package com.welvavex.goku.operation.OperationPresenter

import android.os.Handler
import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import com.welvavex.goku.operation.LiveWeightContext
import com.welvavex.goku.util.Sound
import com.welvavex.goku.util.WeightUnit

class LiveWeightPresenter : Presenter(), Observer by TcpObserver() {

    data class DisplayData(
        val id: String = "LiveWeight",
        var bucketWeight: String = "",
        var shortTotal: String = "",
        var previewTotal: String = "",
        var addable: Boolean = false,
        var subtractable: Boolean = false,
        var zeroable: Boolean = false,
        var unit: String = ""
    ): Presenter.DisplayData()

    var displayData = DisplayData()

    /**
     * Handler() with no Looper binds to the creating thread's Looper, so the beeps run on that
     * thread.
     */
    private var _discardWarningHandler = Handler()
    private var _discardWarningRunnable: Runnable? = null
    /**
     * Gap between timeout beeps once the first beep has played immediately.
     */
    private val WeightTimeoutRepeatRateMs: Long = 1000

    fun init(): LiveWeightPresenter {

        initObservables()

        return this
    }

    private fun initObservables() {
        observe("Operation.LiveWeight") { onLiveWeightTriggered(it) }
        observe("LiveWeight.DiscardWarning") { onDiscardWarning(it) }
    }

    private fun onLiveWeightTriggered(data: String) {

        // When parse yields null the message is dropped with no sound or callback.
        val liveWeight = LiveWeightContext.parse(data) ?: return

        Sound.play(Sound.Feedback.NewWeight)

        displayData.addable = liveWeight.addable
        displayData.subtractable = liveWeight.subtractable
        displayData.zeroable = liveWeight.zeroable
        displayData.bucketWeight = WeightUnit.toUserString(liveWeight.liveWeightKg, false)
        displayData.shortTotal = WeightUnit.toUserString(liveWeight.currentShortTotalKg, false)
        displayData.previewTotal = WeightUnit.toUserString(liveWeight.weightPreviewKg, false)
        displayData.unit = WeightUnit.currentWeightAbbreviation()

        _dataUpdateCallback?.invoke(displayData)
    }

    /*
    Tells the app when to sound the "weight accept" timeout beeper
     */
    private fun onDiscardWarning(data: String) {
        when (data) {
            // the value of 0 indicates to STOP the time-out alarm
            "0" -> _discardWarningRunnable?.let { _discardWarningHandler.removeCallbacks(_discardWarningRunnable) }

            // the value of 1 indicates to START the time-out alarm; it repeats until stopped. A
            // runnable from an earlier start is removed first, so one "0" stops them all.
            "1" -> {
                _discardWarningRunnable?.let { _discardWarningHandler.removeCallbacks(it) }
                _discardWarningRunnable = Runnable {
                    Sound.play(Sound.Feedback.WeightTimeout)
                    // Reposts itself each second, so beeping continues until removeCallbacks is
                    // called with this same Runnable.
                    _discardWarningHandler.postDelayed(_discardWarningRunnable, WeightTimeoutRepeatRateMs)
                }
                // The first beep plays ahead of other queued messages rather than waiting a
                // second.
                _discardWarningHandler.postAtFrontOfQueue(_discardWarningRunnable)
            }
        }
    }
}
