package com.welvavex.goku.calibration

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentTransaction
import android.util.Log
import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.controller.TcpViewClient.QueryException
import com.welvavex.goku.util.Sound
import com.welvavex.goku.widgets.CustomAlertDialogBuilder
import com.welvavex.goku.widgets.CustomAlertDialogFragment
import com.welvavex.goku.widgets.PopupBanner
import java.util.concurrent.TimeoutException

class CalibrateZeroActivity : FragmentActivity(), ILiftCalibration {

    companion object {
        private const val LIFT_COUNT = 5
    }

    private val _TAG = javaClass.simpleName

    private var _calibrationAccepted = false

    //region Activity functions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lift_calibration)
    }

    override fun onStart() {
        super.onStart()

        try {
            // Reset this flag
            _calibrationAccepted = false
            // First we must begin calibration
            val msg = "Zero"
            val result = TcpViewClient.checkedCommand("LM520Cal.BeginCalibration", msg,
                "Calibration.Result")
            val errorCode = result.toInt()
            if (errorCode != 0) {
                // Something went wrong...report it and close the activity
                calibrationError(errorCode, "begin")
                finish()
                return
            }
            // Show the intro screen
            supportFragmentManager.beginTransaction().apply {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                replace(R.id.fragment_container, CalibrationIntroFragment())
                commit()
            }
        } catch(ex: QueryException) {
            val msg = getString(R.string._FailureCheckConnections)
            PopupBanner.makeText(this, msg)
            finish()
        }
    }

    override fun onStop() {
        super.onStop()
        // Abort calibration if we are navigating away from here.
        if (!_calibrationAccepted)
            TcpViewClient.command("LM520Cal.AbortCalibration", "")
    }
    //endregion

    //region ILiftCalibration events
    override fun onIntroComplete() {
        supportFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            replace(R.id.fragment_container, CalibrationSafetyFragment())
            commit()
        }
    }

    override fun onSafetyAcknowledge() {
        // Start the lift prompt
        supportFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            replace(R.id.fragment_container, LiftPromptFragment())
            commit()
        }
    }

    override fun onLiftStart(liftIndex: Int) {
        try {
            // Start the lift
            val msg = liftIndex.toString()
            val result = TcpViewClient.checkedCommand("LM520Cal.ZeroStartLift", msg,
                "Calibration.Result")
            val errorCode = result.toInt()
            if (errorCode != 0) {
                // Something went wrong...report the error
                calibrationError(errorCode, "start lift")
            } else {
                // Show the lift screen
                supportFragmentManager.beginTransaction().apply {
                    val fragment = LiftScreenFragment().apply { setLiftIndex(liftIndex) }
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    replace(R.id.fragment_container, fragment)
                    commit()
                }
            }
        } catch(ex: QueryException) {
            val msg = getString(R.string._FailureCheckConnections)
            PopupBanner.makeText(this, msg)
            finish()
        }
    }

    override fun onLiftCompleted(liftIndex: Int) {
        // Put up an OK dialog
        val dlg = CustomAlertDialogFragment()
        dlg.setDialog(CustomAlertDialogBuilder(this).apply {
            setTitle(R.string._Calibration)
            setMessage(R.string._LiftOKQuestion)
            setPositiveButton(R.string._Ok, DialogInterface.OnClickListener { _, _ ->
                onAcceptLift(liftIndex)
            })
            setNegativeButton(R.string._Retry, DialogInterface.OnClickListener { _, _ ->
                retryWithPrompt(liftIndex)
            })
        }.create())
        dlg.show(fragmentManager, "lift confirmation dialog")
    }

    override fun onAcceptLift(liftIndex: Int) {
        try {
            // Accept the lift
            val result = TcpViewClient.checkedCommand("LM520Cal.ZeroAcceptLift",
                liftIndex.toString(), "Calibration.Result")
            val errorCode = result.toInt()
            if (errorCode != 0) {
                // Recovery from errors...
                liftError(liftIndex, errorCode, "accept lift")
            } else {
                // Get the index of the next lift.
                val nextLiftIndex = liftIndex + 1
                supportFragmentManager.beginTransaction().apply {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    if (nextLiftIndex < LIFT_COUNT) {
                        // Show the next lift prompt
                        replace(R.id.fragment_container, LiftPromptFragment().apply {
                            setLift(LIFT_COUNT, nextLiftIndex)
                        })
                    } else {
                        // All done, show the finalization screen
                        replace(R.id.fragment_container, CalibrationAcceptFragment().apply {
                            // Hide the span result info since this is a zero calibration
                            setQualityQuery("LM520Cal.ZeroQuality")
                            setDisplaySystemWeight(false)
                            setDisplayTestWeightEstimate(false)
                        })
                    }
                    commit()
                }
            }
        } catch(ex: QueryException) {
            val msg = getString(R.string._FailureCheckConnections)
            PopupBanner.makeText(this, msg)
            finish()
        }
    }

    override fun onApplyCalibration() {
        try {
            val result = TcpViewClient.checkedCommand("LM520Cal.ZeroComplete", "",
                "Calibration.Result")
            val errorCode = result.toInt()
            if (errorCode != 0) {
                // Something went wrong...report it and close the activity
                calibrationError(errorCode, "completion")
                finish()
            } else {
                onCalibrationAccepted()
            }
        } catch(ex: QueryException) {
            val msg = getString(R.string._FailureCheckConnections)
            PopupBanner.makeText(this, msg)
            finish()
        }
    }
    //endregion

    //region Utility functions
    private fun onCalibrationAccepted() {
        // Ensure the canceling logic does not abort calibration from here!
        _calibrationAccepted = true
        // Show a banner before returning
        val updated = resources.getString(R.string._CalibrationUpdated)
        PopupBanner.makeText(this, updated)
        finish()
    }

    private fun calibrationError(errorCode: Int, tag: String) {
        Sound.play(Sound.Feedback.Error)
        val msg = translateErrorMessage(errorCode)
        PopupBanner.makeText(this, msg)
        Log.e(_TAG, "Zero calibration $tag failed, response $errorCode, $msg")
    }

    private fun translateErrorMessage(errorCode: Int): String {
        // Do not edit calibration error code mapping.
        return when(errorCode) {
            0 -> ""
            1 -> getString(R.string._LM520Missing)
            2 -> getString(R.string._InvalidParameters)
            3 -> getString(R.string._NeedsGeometry)
            4 -> getString(R.string._NeedsTrigger)
            5 -> getString(R.string._BoomTooHigh)
            6 -> getString(R.string._CheckBucketSensor)
            7 -> getString(R.string._TooClose)
            else -> getString(R.string._UnknownCalError)
        }
    }

    private fun handleCommunicationError(ex: Throwable) {
        if (ex is TimeoutException) {
            val msg = getString(R.string._FailureCheckConnections)
            PopupBanner.makeText(this, msg)
            finish()
        } else {
            throw ex
        }
    }

    private fun liftError(liftIndex: Int, errorCode: Int, tag: String) {
        calibrationError(errorCode, tag)
        retryWithPrompt(liftIndex)
    }

    private fun retryWithPrompt(liftIndex: Int) {
        // Prompt for the same lift again.
        supportFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            replace(R.id.fragment_container, LiftPromptFragment().apply {
                setLift(LIFT_COUNT, liftIndex)
            })
            commit()
        }
    }
    //endregion


}
