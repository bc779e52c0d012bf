/*
 * Shows a blocking dialog that counts down 8 seconds and then hands control to a callback. A Timer
 * thread fires every 20 ms and posts each tick to the main looper. There the tick count gives the
 * elapsed time, the dialog's progress and seconds-left text are updated, and the final tick
 * cancels the timer and calls complete().
 */
package com.welvavex.goku.widgets

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.welvavex.goku.R
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class AttachmentSelectionWait(private val _context: Context, private val _onComplete: () -> Unit) : BlockingWait(_context) {
    private val WaitDurationSec : Long = 8
    private val WaitDurationMs : Long = TimeUnit.SECONDS.toMillis(WaitDurationSec)
    private val RefreshRateMs: Long = 20;
    private var _performedCalls = 0;
    private var _timer = Timer();

    init {
        setWarning(_context.getString(R.string._ChangingAttachmentInstructions))
        setInstructions(_context.getString(R.string._ChangingAttachment))

        _timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post {
                    _performedCalls++;
                    // Tick 400 reaches 8000 ms and completes. Tick 401 gives 8020 ms, and 8020 -
                    // 20 = 8000 trips the guard below.
                    val currentTimeMsPassed = _performedCalls * RefreshRateMs;
                    // Ticks still queued when the timer was cancelled do nothing, so completion
                    // runs once.
                    if (WaitDurationMs <= currentTimeMsPassed - RefreshRateMs)
                        return@post
                    if (WaitDurationMs <= currentTimeMsPassed){
                        _timer.cancel();
                        complete()
                        return@post
                    }
                    val progressValue = currentTimeMsPassed.toFloat() / WaitDurationMs;
                    // toSeconds truncates, so one is added: 7980 ms left shows 8, and 20 ms left
                    // shows 1.
                    val timeLeftText = TimeUnit.MILLISECONDS.toSeconds(WaitDurationMs - currentTimeMsPassed).plus(1);
                    onProgressChange(progressValue, timeLeftText.toString())
                }
            }

        }, 0, RefreshRateMs);
    }

    override fun onComplete() {
        _onComplete()
    }
}
