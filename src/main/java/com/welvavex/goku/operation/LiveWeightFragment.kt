/*
 * Hosts the live weight screen: three of its four buttons call actions on the host activity, and
 * the zero button calls the presenter directly. Update caches the latest display data and writes
 * it to the views only while the fragment is resumed. onResume then re-applies the cached data, so
 * updates that arrive while paused or before the view exists are shown later.
 */
package com.welvavex.goku.operation

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.welvavex.goku.R
import com.welvavex.goku.operation.OperationPresenter.LiveWeightPresenter
import com.welvavex.goku.operation.OperationPresenter.OperationPresenter

class LiveWeightFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.fragment_live_weight, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initActions()
    }

    override fun onResume() {
        super.onResume()

        _displayData?.let { data ->
            Update(data)
        }
    }

    private fun initActions() {
        // Each click casts the host to OperationActivity, so any other host activity throws on
        // click.
        view!!.findViewById<Button>(R.id.bt_live_weight_discard).setOnClickListener {
            (activity as OperationActivity).actionDiscard()
        }
        view!!.findViewById<Button>(R.id.bt_live_weight_subtract).setOnClickListener {
            (activity as OperationActivity).actionSubtract()
        }
        view!!.findViewById<Button>(R.id.bt_live_weight_add).setOnClickListener {
            (activity as OperationActivity).actionAdd()
        }
        view!!.findViewById<Button>(R.id.bt_live_weight_zero).setOnClickListener {
            OperationPresenter.Zero()
        }
    }

    /**
     * Holds the last data passed to Update, so that onResume can re-apply it.
     */
    var _displayData: LiveWeightPresenter.DisplayData? = null
    fun Update(data: LiveWeightPresenter.DisplayData) {
        _displayData = data

        // When not resumed, only the cache changes, which keeps view!! from running before the
        // view exists.
        if (!isResumed) return

        // INVISIBLE keeps the button's layout space, so hiding one button does not shift the
        // others.
        view!!.findViewById<Button>(R.id.bt_live_weight_add).visibility = if (data.addable) View.VISIBLE else View.INVISIBLE
        view!!.findViewById<Button>(R.id.bt_live_weight_subtract).visibility = if (data.subtractable) View.VISIBLE else View.INVISIBLE
        view!!.findViewById<Button>(R.id.bt_live_weight_zero).visibility = if (data.zeroable) View.VISIBLE else View.INVISIBLE
        view!!.findViewById<TextView>(R.id.tv_bucket_value).text = data.bucketWeight
        view!!.findViewById<TextView>(R.id.tv_total_value).text = data.shortTotal
        view!!.findViewById<TextView>(R.id.tv_new_total_value).text = data.previewTotal
    }
}
