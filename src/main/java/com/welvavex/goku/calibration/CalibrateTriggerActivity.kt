/*
 * Configures the shared measurement calibration flow for the trigger through
 * CalibrationMeasurementsActivity.Configuration. The configuration names "Trigger", gives the
 * initial values query, lists three length measurements each with its command and default text,
 * and passes VariableMeasurementIndex. This subclass adds only a guide image and trigger-specific
 * failure feedback on top of the base class.
 */
package com.welvavex.goku.calibration

import android.os.Bundle

import com.welvavex.goku.R
import com.welvavex.goku.util.Sound
import com.welvavex.goku.widgets.PopupBanner

class CalibrateTriggerActivity : CalibrationMeasurementsActivity(
    CalibrationMeasurementsActivity.Configuration(
        "Trigger",
        "LM520Trigger.InitialValues",
        listOf(
            CalibrationMeasurementsActivity.MeasurementInfo(R.string._BoomToStickLength, "LM520Cal.TriggerBoomToStick", "4600"),
            CalibrationMeasurementsActivity.MeasurementInfo(R.string._StickToBucketLength, "LM520Cal.TriggerStickToBucket", "2500"),
            CalibrationMeasurementsActivity.MeasurementInfo(R.string._BoomToBucketLength, "LM520Cal.TriggerBoomToBucket", "6000")
        ),
        VariableMeasurementIndex
    )
) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called after super.onCreate so that the base class has set up its views first.
        setGuideImage(R.drawable.trigger_cal)
    }

    /**
     * Base handling runs first, then the error sound plays for every result. Only results 3 and 4
     * also get a banner, prefixed with the item name, such as the item followed by the too-low
     * text.
     */
    override fun onCalibrationFailed(item: String, result: Int) {
        super.onCalibrationFailed(item, result)
        Sound.play(Sound.Feedback.Error)
        when (result) {
            TooLow -> {
                val err = item + " " + resources.getString(R.string._TrigTooLow)
                PopupBanner.makeText(this, err)
            }
            TooHigh -> {
                val err = item + " " + resources.getString(R.string._TrigTooHigh)
                PopupBanner.makeText(this, err)
            }
        }
    }

    /**
     * TooLow and TooHigh are the result codes matched in onCalibrationFailed.
     * VariableMeasurementIndex is passed to the base configuration.
     */
    companion object {
        const val VariableMeasurementIndex = 2
        const val TooLow = 3
        const val TooHigh = 4
    }
}
