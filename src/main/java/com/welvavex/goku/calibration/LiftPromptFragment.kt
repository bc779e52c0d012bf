/*
 * Shows one step of the lift calibration sequence: the instruction text and position image for the
 * lift chosen by setLift, live boom, stick and bucket angle readings, and buttons to start the
 * lift or leave. The host calls setLift before the view is created, and onViewCreated then wires
 * the buttons and picks three-lift or five-lift content. Angle readings come through a TcpObserver
 * subscription held only between onResume and onPause. Pressing next hands the lift index to the
 * activity through onLiftStart, which decides what follows.
 */
package com.welvavex.goku.calibration

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.welvavex.goku.R
import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver

class LiftPromptFragment : Fragment(), Observer {

    /**
     * Zero-based position of this lift in the sequence; selects the instruction and image shown.
     */
    private var _liftIndex = 0

    private val tcpObserver = TcpObserver()

    /**
     * Only 3 selects three-lift content; any other value gives five-lift content.
     */
    private var _liftCount = 5

    private val _TAG = javaClass.simpleName
    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not attached here; the fragment manager adds the returned view to container.
        return inflater!!.inflate(R.layout.fragment_lift_prompt, container, false)
    }

    private fun initialiseCallbacks(){
        // The hosting activity must implement ILiftCalibration, or this cast throws
        // ClassCastException when the view is created.
        val callbackTarget = activity as ILiftCalibration
        view.findViewById<Button>(R.id.next_bt).setOnClickListener {
            callbackTarget.onLiftStart(_liftIndex)
        }

        view.findViewById<Button>(R.id.cancel_bt).setOnClickListener {
            // Ends the whole activity, not just this fragment, so calibration is abandoned.
            activity.finish()
        }
    }

    /**
     * Indices outside 0..2 leave the layout's default text and image; lift 0 reuses the five-lift
     * image lift1.
     */
    private fun initialiseContent3Lift(){
        when (_liftIndex) {
            0 -> {
                view.findViewById<View>(R.id.lift_prompt_detail).findViewById<TextView>(R.id.tv_instructions).text = getString(R.string._ZeroCalInstruct1_3Lift_Prompt)
                view.findViewById<View>(R.id.lift_prompt_detail).findViewById<ImageView>(R.id.img_position_guide).setImageResource(R.drawable.lift1)
            }
            1 -> {
                view.findViewById<View>(R.id.lift_prompt_detail).findViewById<TextView>(R.id.tv_instructions).text = getString(R.string._ZeroCalInstruct2_3Lift_Prompt)
                view.findViewById<View>(R.id.lift_prompt_detail).findViewById<ImageView>(R.id.img_position_guide).setImageResource(R.drawable.lift2_3lift)
            }
            2 -> {
                view.findViewById<View>(R.id.lift_prompt_detail).findViewById<TextView>(R.id.tv_instructions).text = getString(R.string._ZeroCalInstruct3_3Lift_Prompt)
                view.findViewById<View>(R.id.lift_prompt_detail).findViewById<ImageView>(R.id.img_position_guide).setImageResource(R.drawable.lift3_3lift)
            }
        }
    }

    /**
     * Covers indices 0..4 with one string and drawable each; other indices change nothing.
     */
    private fun initialiseContent5Lift(){
        when (_liftIndex) {
            0 -> {
                view.findViewById<View>(R.id.lift_prompt_detail).findViewById<TextView>(R.id.tv_instructions)
                    .text = getString(R.string._ZeroCalInstruct1_Prompt)
                view.findViewById<View>(R.id.lift_prompt_detail)
                    .findViewById<ImageView>(R.id.img_position_guide)
                    .setImageResource(R.drawable.lift1)
            }
            1 -> {
                view.findViewById<View>(R.id.lift_prompt_detail).findViewById<TextView>(R.id.tv_instructions)
                    .text = getString(R.string._ZeroCalInstruct2_Prompt)
                view.findViewById<View>(R.id.lift_prompt_detail)
                    .findViewById<ImageView>(R.id.img_position_guide)
                    .setImageResource(R.drawable.lift2)
            }
            2 -> {
                view.findViewById<View>(R.id.lift_prompt_detail).findViewById<TextView>(R.id.tv_instructions)
                    .text = getString(R.string._ZeroCalInstruct3_Prompt)
                view.findViewById<View>(R.id.lift_prompt_detail)
                    .findViewById<ImageView>(R.id.img_position_guide)
                    .setImageResource(R.drawable.lift3)
            }
            3 -> {
                view.findViewById<View>(R.id.lift_prompt_detail).findViewById<TextView>(R.id.tv_instructions)
                    .text = getString(R.string._ZeroCalInstruct4_Prompt)
                view.findViewById<View>(R.id.lift_prompt_detail)
                    .findViewById<ImageView>(R.id.img_position_guide)
                    .setImageResource(R.drawable.lift4)
            }
            4 -> {
                view.findViewById<View>(R.id.lift_prompt_detail).findViewById<TextView>(R.id.tv_instructions)
                    .text = getString(R.string._ZeroCalInstruct5_Prompt)
                view.findViewById<View>(R.id.lift_prompt_detail)
                    .findViewById<ImageView>(R.id.img_position_guide)
                    .setImageResource(R.drawable.lift5)
            }
        }
    }

    private fun initialiseContent(){

        // A count of 4 or 0, for example, still gets five-lift content.
        if (_liftCount == 3){
            initialiseContent3Lift()
        }else {
            initialiseContent5Lift()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both helpers read the fragment's view property, which is set only after onCreateView
        // returns, so they run here.
        initialiseCallbacks()
        initialiseContent()
    }

    override fun onResume() {
        super.onResume()
        // Paired with unObserveAll in onPause, so angle updates reach the view only while the
        // fragment is resumed.
        initialiseObservables()
    }

    /**
     * Only stores the values; onViewCreated reads them once, so calling this after the view exists
     * changes nothing on screen.
     */
    fun setLift(liftCount:Int, liftIndex: Int){

        _liftIndex = liftIndex
        _liftCount = liftCount

    }

    override fun onPause() {
        super.onPause()

        unObserveAll()
    }

    private fun initialiseObservables(){
        // Empty pieces become 0, so "1.0,,2.5" gives [1.0, 0.0, 2.5]; a non-numeric piece makes
        // toFloat throw.
        observe("LM520Scale.Angles"){ it ->
            //LM520Scale.Angles	"7.8,138.5,339.3"
            val angles = it.split(',').map { if (it.isEmpty()) 0F else it.toFloat() }
            // Any other count leaves the previous readings on screen.
            if (angles.size == 3){
                // Values map in order to boom, stick and bucket.
                view.findViewById<TextView>(R.id.tv_boom_angle_value).text = String.format(getString(R.string._AngleReading), angles[0])
                view.findViewById<TextView>(R.id.tv_stick_angle_value).text = String.format(getString(R.string._AngleReading), angles[1])
                view.findViewById<TextView>(R.id.tv_bucket_angle_value).text = String.format(getString(R.string._AngleReading), angles[2])
            }
        }

    }


    /**
     * Observer members delegate to this fragment's own TcpObserver instance.
     */
    override fun observe(name: String, codeToExecute: (cmd : String)->Unit) {
        tcpObserver.observe(name, codeToExecute)
    }

    override fun unObserve(name: String) {
        tcpObserver.unObserve(name)
    }

    override fun unObserveAll() {
        tcpObserver.unObserveAll()
    }
}
