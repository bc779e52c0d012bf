/*
 * Specialises the shared calibration measurement screen for boom geometry. The configuration names
 * the "Geometry" calibration, the query for initial values, and three length measurements, each
 * with a label, a variable name and a third string value. onCreate adds the geometry guide image.
 * Failure results from the base class get an error sound, plus a banner for the known codes.
 */
package com.welvavex.goku.calibration

import android.os.Bundle
import com.welvavex.goku.R
import com.welvavex.goku.util.Sound
import com.welvavex.goku.widgets.PopupBanner

class CalibrateGeometryActivity : CalibrationMeasurementsActivity(Configuration
                            (BeginCalibrationParameter = "Geometry",
                            QueryInitialMeasurements = "LM520Geometry.InitialValues",
                            VariableMeasurementIndex = VariableMeasurementIndex,
                            MeasurementInfoList = listOf(
                                    MeasurementInfo(R.string._BoomToRodLength, "LM520Cal.GeoBoomToRod", "1980"),
                                    MeasurementInfo(R.string._BoomToCylinderLength, "LM520Cal.GeoBoomToCyl", "633"),
                                    MeasurementInfo(R.string._CylinderToRodLength, "LM520Cal.GeoCylToRod", "1680")))) {

    companion object {
        /**
         * Zero-based index into MeasurementInfoList, so 2 picks the cylinder-to-rod entry.
         */
        const val VariableMeasurementIndex = 2
        /**
         * Result codes with their own banner; any other code gets only the base handling and the
         * error sound.
         */
        const val TooLow = 3
        const val TooHigh = 4
        const val NeedTriggerCal = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setGuideImage(R.drawable.geometry_cal)
    }

    override fun onCalibrationFailed(item: String, result: Int)   {
                super.onCalibrationFailed(item, result)

                Sound.play(Sound.Feedback.Error)

                when (result) {
                    TooLow -> {
                        // The failing item's name leads the message, followed by a space and the
                        // too-low text.
                        PopupBanner.makeText(this, "$item ${resources.getString(R.string._TrigTooLow)}")
                    }
                    TooHigh -> {
                        PopupBanner.makeText(this, "$item ${resources.getString(R.string._TrigTooHigh)}")
                    }
                    NeedTriggerCal -> {
                        PopupBanner.makeText(this, resources.getString(R.string._NeedsTrigger))
                    }
                }
            }
}
