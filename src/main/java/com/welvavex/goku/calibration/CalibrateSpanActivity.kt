/*
 * Runs a span calibration by sending TcpViewClient commands and swapping fragments in
 * R.id.fragment_container. The flow goes from the intro, to the safety screen, to a dialog that
 * picks 3 or 5 lifts, to the begin command and a test weight dialog, then through a prompt and a
 * lift screen for each lift, and ends on an accept screen that calls onApplyCalibration. Fragments
 * drive the flow by calling back through the ILiftCalibration overrides. Each command reply is
 * parsed as an integer, where zero means success and any other value is shown through
 * calibrationError. The fields _liftCount, _calibrationStarted and _calibrationAccepted hold the
 * shared state, and onStop reads the two flags to decide whether to abort.
 */
package com.welvavex.goku.calibration

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentTransaction
import android.text.InputType
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.controller.TcpViewClient.QueryException
import com.welvavex.goku.util.Sound
import com.welvavex.goku.util.WeightUnit
import com.welvavex.goku.widgets.CustomAlertDialogBuilder
import com.welvavex.goku.widgets.CustomAlertDialogFragment
import com.welvavex.goku.widgets.PopupBanner

import java.util.concurrent.TimeoutException

class CalibrateSpanActivity : FragmentActivity(),
    ILiftCalibration {
    /**
     * Set from the lift dialog to 3 or 5. It is sent with the begin command, passed to every
     * LiftPromptFragment, and compared with the next lift index to detect the last lift.
     */
    private var _liftCount: Int = 0
    /**
     * Set only after a zero reply to the begin command, so onStop never aborts a calibration the
     * device did not start.
     */
    private var _calibrationStarted = false
    /**
     * Set just before the finish() that follows a successful completion, so that onStop skips the
     * abort.
     */
    private var _calibrationAccepted = false
    private val _TAG = CalibrateSpanActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lift_calibration)
    }

    override fun onStart() {
        super.onStart()
        // State is reset on every start, so a restarted activity goes back to the intro with no
        // abort pending.
        _liftCount = 0
        _calibrationStarted = false
        _calibrationAccepted = false
        val transaction = supportFragmentManager.beginTransaction()
        val intro = CalibrationIntroFragment()

        intro.setContentSpanCal()
        transaction.replace(R.id.fragment_container, intro)
        transaction.commit()
    }

    override fun onStop() {
        super.onStop()
        // An abort is sent only when the device began calibrating and completion was never
        // acknowledged. Leaving through cancel, an error or the back stack all reach this path.
        if (_calibrationStarted && !_calibrationAccepted) {
            TcpViewClient.command("LM520Cal.AbortCalibration", "")
        }
    }

    override fun onIntroComplete() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.replace(R.id.fragment_container, CalibrationSafetyFragment())
        transaction.commit()
    }

    override fun onSafetyAcknowledge() {
        // Dialog rows map by position, so row 0 gives 3 lifts and row 1 gives 5. The adapter rows
        // must be added in this same order.
        val liftCounts = arrayOf(3, 5)
        val dialogFrag = CustomAlertDialogFragment()
        val arrayAdapter = ArrayAdapter<String>(this, R.layout.singlechoice_dialog)
        arrayAdapter.add(getString(R.string._SpanCal3Lift))
        arrayAdapter.add(getString(R.string._SpanCal5Lift))
        val dialog: Dialog = CustomAlertDialogBuilder(this)
            .setTitle(R.string._SpanLifts)
            .setAdapter(arrayAdapter) { _, which ->
                _liftCount = liftCounts[which]
                onLiftsSelected()
            }
            .setNegativeButton(R.string._Cancel) { _, _ -> finish() }
            .create()
        dialogFrag.setDialog(dialog)
        dialogFrag.show(fragmentManager, "lift confirmation dialog")
    }

    private fun sendBeginCalibration() {
        // For example, choosing five lifts sends "Span,5".
        val parameters = "Span," + _liftCount.toString()

        try {
            // Send the 'begin calibration' command
            val response = TcpViewClient.checkedCommand(
                "LM520Cal.BeginCalibration",
                parameters,
                "Calibration.Result"
            )
            val responseCode = Integer.parseInt(response)
            if (0 != responseCode) {
                calibrationError(responseCode, "begin")
                finish()
                return
            }
            // From here on, leaving the activity without completing triggers the abort in onStop.
            _calibrationStarted = true
        } catch (e: QueryException) {
            PopupBanner.makeText(this, getString(R.string._FailureCheckConnections))
            finish()
        }
    }

    private fun testWeightPrompt() {
        val dialogFrag = CustomAlertDialogFragment()
        val testWeightContentView =
            layoutInflater.inflate(R.layout.preference_dialog_number_entry_with_suffix, null)
        val weightEntry = testWeightContentView.findViewById<EditText>(R.id.number_entry)
        // Allows a decimal weight such as 1250.5. The text is passed through
        // WeightUnit.toModelWeight before it is sent.
        weightEntry.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        weightEntry.setOnEditorActionListener { view, actionId, keyEvent ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    try {
                        val response = TcpViewClient.checkedCommand(
                            "LM520Cal.SpanSetTestWeight",
                            WeightUnit.toModelWeight(weightEntry.text.toString()),
                            "Calibration.Result"
                        )
                        val responseCode = Integer.parseInt(response)
                        // A non-zero reply shows the error, but the dialog is still dismissed and
                        // the first lift prompt stays shown.
                        if (0 != responseCode) {
                            calibrationError(responseCode, "set test weight")
                        }
                    } catch (e: QueryException) {
                        PopupBanner.makeText(this, getString(R.string._FailureCheckConnections))
                        finish()
                    }
                    // Runs after success, after a non-zero reply and after a QueryException alike.
                    dialogFrag.dismiss()
                    // Returning true consumes the Done action, and other IME actions return false
                    // so they keep their default handling.
                    true
                }
                else -> false
            }
        }
        val units_suffix = testWeightContentView.findViewById<TextView>(R.id.number_suffix)
        units_suffix.setText(WeightUnit.currentWeightAbbreviation())
        val dialog = CustomAlertDialogBuilder(this)
            .setTitle(R.string._PromptTestWeight)
            .setView(testWeightContentView)
            .setNegativeButton(R.string._Cancel) { _, _ -> finish() }
            .create()
        dialogFrag.setDialog(dialog)
        dialogFrag.show(fragmentManager, "test weight dialog")
    }

    private fun onLiftsSelected() {
        // Calibration is begun before the first prompt is shown. A failed begin calls finish(),
        // and then no prompt or dialog is shown.
        sendBeginCalibration()
        // sendBeginCalibration calls finish() on any failure, and this check stops the prompt and
        // test weight dialog from showing on a closing activity.
        if (isFinishing)
            return
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        val liftPrompt = LiftPromptFragment()
        // Index 0 is the first of _liftCount lifts.
        liftPrompt.setLift(_liftCount, 0)

        // Show the prompt for the first lift; the test weight dialog is shown on top of it.
        transaction.replace(R.id.fragment_container, liftPrompt)
        transaction.commit()
        testWeightPrompt()
    }

    /**
     * Sends the lift index to the device. Only a zero reply moves on to the lift screen; otherwise
     * the current screen stays and an error banner is shown.
     */
    override fun onLiftStart(liftIndex: Int) {
        try {
            val response = TcpViewClient.checkedCommand("LM520Cal.SpanStartLift",
                       liftIndex.toString(),
                       "Calibration.Result")
            val responseCode = Integer.parseInt(response)
            if (0 != responseCode) {
                calibrationError(responseCode, "start lift")
            } else {
                val transaction = supportFragmentManager.beginTransaction()
                val liftScreen = LiftScreenFragment()
                liftScreen.setPromptOnFirstLift(true)
                liftScreen.setLiftIndex(liftIndex)
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                transaction.replace(R.id.fragment_container, liftScreen)
                transaction.commit()
            }
        } catch (e: QueryException) {
            PopupBanner.makeText(this, getString(R.string._FailureCheckConnections))
            finish()
        }
    }

    /**
     * Asks the user to confirm the lift that just finished. OK accepts that index, and Retry shows
     * the prompt for the same index again without sending any command.
     */
    override fun onLiftCompleted(liftIndex: Int) {
        val dialogFrag = CustomAlertDialogFragment()
        val dialog: Dialog = CustomAlertDialogBuilder(this)
            .setMessage(R.string._LiftOKQuestion)
            .setTitle(R.string._Calibration)
            .setPositiveButton(R.string._Ok) { _, _ -> onAcceptLift(liftIndex) }
            .setNegativeButton(R.string._Retry) { _, _ -> retryWithPrompt(liftIndex) }
            .create()
        dialogFrag.setDialog(dialog)
        dialogFrag.show(fragmentManager, "lift confirmation dialog")
    }

    /**
     * On a zero reply, moves on to the next lift's prompt or, after the last lift, to the accept
     * screen. A non-zero reply goes through liftError back to the same lift's prompt.
     */
    override fun onAcceptLift(liftIndex: Int) {
        try {
            val response = TcpViewClient.checkedCommand("LM520Cal.SpanAcceptLift",
                                      liftIndex.toString(), "Calibration.Result")

            val responseCode = Integer.parseInt(response)
            if (0 != responseCode) {
                liftError(liftIndex, responseCode, "accept lift")
            } else {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)

                // We will either transition to a new lift prompt, or if this completed the final
                // required lift for span calibration, show the accept screen.
                val nextLift = liftIndex + 1
                // With 3 lifts, accepting index 1 gives nextLift 2, which shows the third prompt;
                // accepting index 2 gives nextLift 3, which is at least 3 and so shows the accept
                // screen.
                val completed = nextLift >= _liftCount
                if (!completed) {
                    val liftPrompt = LiftPromptFragment()
                    liftPrompt.setLift(_liftCount, nextLift)
                    transaction.replace(R.id.fragment_container, liftPrompt)
                } else {
                    val acceptScreen = CalibrationAcceptFragment()
                    acceptScreen.setQualityQuery("LM520Cal.SpanQuality")
                    acceptScreen.setDisplaySystemWeight(true)
                    // The test weight estimate is shown only for the 3-lift option.
                    acceptScreen.setDisplayTestWeightEstimate(_liftCount == 3)
                    transaction.replace(R.id.fragment_container, acceptScreen)
                }
                transaction.commit()
            }
        } catch (e: QueryException) {
            PopupBanner.makeText(this, getString(R.string._FailureCheckConnections))
            finish()
        }
    }

    /**
     * Called from the accept screen. A zero reply marks the calibration accepted before finishing,
     * and any other outcome finishes with _calibrationAccepted still false, so onStop aborts.
     */
    override fun onApplyCalibration() {
        try {
            val response = TcpViewClient.checkedCommand("LM520Cal.SpanComplete",
                               "", "Calibration.Result")
            val responseCode = Integer.parseInt(response)
            if (0 != responseCode) {
                calibrationError(responseCode, "completion")
                finish()
            } else {
                onCalibrationAccepted()
            }
        } catch (e: QueryException) {
            PopupBanner.makeText(this, getString(R.string._FailureCheckConnections))
            finish()
        }
    }

    private fun onCalibrationAccepted() {
        // This must happen before finish(), because onStop reads the flag.
        _calibrationAccepted = true
        PopupBanner.makeText(this, resources.getString(R.string._CalibrationUpdated))
        finish()
    }

    /**
     * Reports the error without closing anything, so each caller decides whether to finish or
     * retry.
     */
    private fun calibrationError(responseCode: Int, cmdName: String) {
        val errorStr = translateErrorMessage(responseCode)
        Sound.play(Sound.Feedback.Error)
        PopupBanner.makeText(this, errorStr)
        Log.e(_TAG, "Span calibration " + cmdName + " failed, response " + responseCode + ", " + errorStr)
    }

    /**
     * Codes 1 through 8 each map to a fixed message, 0 maps to an empty string, and any other
     * value maps to the generic calibration error.
     */
    private fun translateErrorMessage(responseCode: Int): String {
        return when (responseCode) {
            0 -> ""
            1 -> getString(R.string._LM520Missing)
            2 -> getString(R.string._InvalidParameters)
            3 -> getString(R.string._NeedsGeometry)
            4 -> getString(R.string._NeedsTrigger)
            5 -> getString(R.string._NeedsZero)
            6 -> getString(R.string._BoomTooHigh)
            7 -> getString(R.string._CheckBucketSensor)
            8 -> getString(R.string._TooClose)
            else -> getString(R.string._UnknownCalError)
        }
    }

    /**
     * A TimeoutException shows the connection banner and finishes the activity, and any other
     * Throwable is rethrown to the caller.
     */
    private fun handleCommunicationError(ex: Throwable) {
        when (ex) {
            is TimeoutException -> {
                PopupBanner.makeText(this, getString(R.string._FailureCheckConnections))
                finish()
            } else -> {
                throw ex
            }
        }
    }

    /**
     * Shows the error, then returns to the prompt for the same lift so that lift can be repeated.
     */
    private fun liftError(liftIndex : Int, responseCode: Int, cmdName: String) {
        calibrationError(responseCode, cmdName)
        retryWithPrompt(liftIndex)
    }

    /**
     * Replaces the current screen with the prompt for liftIndex out of _liftCount. No device
     * command is sent here.
     */
    private fun retryWithPrompt(liftIndex: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        val liftPrompt = LiftPromptFragment()
        liftPrompt.setLift(_liftCount, liftIndex)
        transaction.replace(R.id.fragment_container, liftPrompt)
        transaction.commit()
    }
}
