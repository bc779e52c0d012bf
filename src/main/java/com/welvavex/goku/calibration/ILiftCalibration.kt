/*
 * Callbacks the hosting activity implements; LiftPromptFragment casts its activity to this type to
 * report lift steps.
 */
package com.welvavex.goku.calibration

interface ILiftCalibration {
    fun onAcceptLift(liftIndex: Int)
    fun onIntroComplete()
    fun onLiftStart(liftIndex: Int)
    fun onLiftCompleted(liftIndex: Int)
    fun onSafetyAcknowledge()
    fun onApplyCalibration()
}
