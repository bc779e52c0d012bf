/*
 * Shows live boom, stick and bucket angles, a torque gauge and the boom reading for one lift of a
 * calibration sequence, and reports lift events to the hosting activity, which must implement
 * ILiftCalibration. onStart resets the readings and wires the buttons, onResume subscribes to
 * named controller values and onPause drops them. The lift index and first-lift prompt flag decide
 * whether the gauge tracks the boom reading or stays full, whether the lift-complete signal is
 * subscribed and whether the lift instructions appear. They take effect only if set before onStart
 * and onResume read them.
 */
package com.welvavex.goku.calibration

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.welvavex.goku.R
import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import com.welvavex.goku.widgets.CircularProgressView

/**
 * observe and unObserveAll come from the TcpObserver instance that each fragment creates for
 * itself.
 */
class LiftScreenFragment: Fragment(), Observer by TcpObserver() {

    private var _liftIndex = 0
    private var _promptOnFirstLift = false

    /**
     * Throws when the fragment has no view, which is before onCreateView returns one or after the
     * view is destroyed.
     */
    private fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lift_screen, container, false)
    }

    private fun initialiseObservables() {
        // The gauge is hidden in onStart and made visible on the first boom reading. The raw value
        // is scaled to a percentage, so 0.42 becomes 42. On an unprompted lift at index 0 the
        // gauge is held at 100.
        observe("LM520Scale.RawBoom") {
            if (requireView().findViewById<CircularProgressView>(R.id.torqueProgress).visibility != View.VISIBLE)
                requireView().findViewById<CircularProgressView>(R.id.torqueProgress).visibility = View.VISIBLE
            if(_liftIndex > 0 || _promptOnFirstLift)
                requireView().findViewById<CircularProgressView>(R.id.torqueProgress).setProgress((it.toFloat() * 100f))
            else
                requireView().findViewById<CircularProgressView>(R.id.torqueProgress).setProgress(100f)}

        observe("LM520Scale.Angles") {
            // Empty fields become 0, so "12.5,,3" gives [12.5, 0, 3]. Any count other than three
            // shows all angles as zero.
            val angles = it.split(',').map { if (!it.isNullOrEmpty()) it.toFloat() else 0F }
            if(angles.size == 3){
                requireView().findViewById<TextView>(R.id.tv_boom_angle_value).text = String.format(getString(R.string._AngleReading), angles[0])
                requireView().findViewById<TextView>(R.id.tv_stick_angle_value).text = String.format(getString(R.string._AngleReading), angles[1])
                requireView().findViewById<TextView>(R.id.tv_bucket_angle_value).text = String.format(getString(R.string._AngleReading), angles[2])
            }
            else{
                requireView().findViewById<TextView>(R.id.tv_boom_angle_value).text = String.format(getString(R.string._AngleReading), 0F)
                requireView().findViewById<TextView>(R.id.tv_stick_angle_value).text = String.format(getString(R.string._AngleReading), 0F)
                requireView().findViewById<TextView>(R.id.tv_bucket_angle_value).text = String.format(getString(R.string._AngleReading), 0F)
            }
        }
        // The torque value is rounded to a whole number for display, so "12.6" shows as "13".
        observe("LM520Scale.Torque") {requireView().findViewById<CircularProgressView>(R.id.torqueProgress).setDisplayValue(String.format("%.0f", it.toFloat()))}
        // only listen for the lift completed signal after the first lift, or when prompting on the first lift
        if(_liftIndex > 0 || _promptOnFirstLift)
            // Reports the index held when the signal arrives.
            observe("LM520Scale.CalLiftComplete") { (activity as ILiftCalibration).onLiftCompleted(_liftIndex) }
    }

    fun setPromptOnFirstLift(value: Boolean){
        _promptOnFirstLift = value
    }

    private fun initialiseCallbacks() {
        val cbTarget = (activity as ILiftCalibration)
        // The activity is looked up when the buttons are wired, and the lift index is read when
        // Next is pressed.
        requireView().findViewById<Button>(R.id.next_bt).setOnClickListener {cbTarget.onAcceptLift(_liftIndex)}
        requireView().findViewById<Button>(R.id.cancel_bt).setOnClickListener { requireActivity().finish() }
    }

    private fun initialiseContent() {
        // Only an unprompted lift at index 0 shows the Next button and the lift instruction.
        // Otherwise the layout's own values stay.
        if (_liftIndex == 0 && !_promptOnFirstLift){
            requireView().findViewById<Button>(R.id.next_bt).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.instructions).text = getString(R.string._ZeroCalInstruct_Lift)
        }
    }

    override fun onStart() {
        super.onStart()
        val default_angle =  0F

        requireView().findViewById<TextView>(R.id.tv_boom_angle_value).text = String.format(getString(R.string._AngleReading), default_angle)
        requireView().findViewById<TextView>(R.id.tv_stick_angle_value).text = String.format(getString(R.string._AngleReading), default_angle)
        requireView().findViewById<TextView>(R.id.tv_bucket_angle_value).text = String.format(getString(R.string._AngleReading), default_angle)


        // Resets the gauge and hides it until a boom reading arrives.
        requireView().findViewById<CircularProgressView>(R.id.torqueProgress).setProgress(0f)
        requireView().findViewById<CircularProgressView>(R.id.torqueProgress).visibility = View.INVISIBLE
        initialiseCallbacks()
        initialiseContent()
    }


    override fun onResume() {
        super.onResume()
        // Subscriptions are made on every resume and released in onPause, and the index and prompt
        // flag are read again each time.
        initialiseObservables()
    }

    override fun onPause() {
        super.onPause()
        unObserveAll()
    }


    /**
     * Only stores the index. Readers pick it up at the next onStart or onResume, and the click and
     * completion handlers read it when they run.
     */
    fun setLiftIndex(liftIndex:Int) = let {_liftIndex = liftIndex}


}
