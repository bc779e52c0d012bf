/*
 * Shows the ready screen, with its counts, product, bucket image, boom gauge and two floating
 * buttons, filled in by presenters that call the overloaded Update methods. Each Update first
 * caches its data in a field and only touches views while the fragment is resumed, so onResume
 * redraws every cached value once the views can be used. Buttons and soft keys send commands
 * through TcpViewClient. The auto-trigger icon is rebuilt from three blocking queries. Every
 * observer registered through the delegate is dropped in onPause.
 */
package com.welvavex.goku.operation

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.welvavex.goku.R
import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.operation.OperationPresenter.AutoAddPresenter
import com.welvavex.goku.operation.OperationPresenter.BoomPositionPresenter
import com.welvavex.goku.operation.OperationPresenter.BucketStatePresenter
import com.welvavex.goku.operation.OperationPresenter.DigStatePresenter
import com.welvavex.goku.operation.OperationPresenter.OperationPresenter
import com.welvavex.goku.operation.OperationPresenter.ReadyPresenter
import kotlinx.android.synthetic.main.fragment_ready.*

class ReadyFragment : Fragment(), Observer {

    // Observer calls are forwarded to this delegate, so registrations live in it and onPause can
    // clear them with a single call.
    private val observerDelegate = TcpObserver()
    override fun observe(name: String, codeToExecute: (response: String) -> Unit) = observerDelegate.observe(name, codeToExecute)
    override fun unObserve(name: String) = observerDelegate.unObserve(name)
    override fun unObserveAll() = observerDelegate.unObserveAll()

    // Last data received from each presenter, kept even while paused so onResume can redraw it;
    // null means nothing has arrived yet.
    var _readyData: ReadyPresenter.DisplayData? = null
    var _autoAddData: AutoAddPresenter.DisplayData? = null
    var _boomPositionData: BoomPositionPresenter.DisplayData? = null
    var _bucketStateData: BucketStatePresenter.DisplayData? = null
    var _digStateData: DigStatePresenter.DisplayData? = null
    // The bucket image last chosen from the bucket state, which the dig-state update reuses
    // whenever it is not showing the dug image.
    var _bucketimageTag: Int = R.drawable.bucket


    override fun onCreateView(
            inflater: LayoutInflater?, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Requires a non-null inflater; the view is not attached here because the fragment
        // framework adds it to the container itself.
        return inflater!!.inflate(R.layout.fragment_ready, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initSoftKeyBar()
        initFloatingButtons()
    }

    override fun onResume() {
        super.onResume()
        if (_readyData != null) {
            _readyData?.let { Update(it) }
        }
        if (_autoAddData != null) {
            Update(_autoAddData as AutoAddPresenter.DisplayData)
        }
        if (_boomPositionData != null) {
            Update(_boomPositionData as BoomPositionPresenter.DisplayData)
        }
        // Bucket state is replayed before dig state so that _bucketimageTag is already current
        // when the dig-state update falls back to it.
        if (_bucketStateData != null) {
            Update(_bucketStateData as BucketStatePresenter.DisplayData)
        }
        if (_digStateData != null) {
            Update(_digStateData as DigStatePresenter.DisplayData)
        }
        alert_banner.start()
        UpdateAutoTriggerButton()
    }

    override fun onPause() {
        super.onPause()
        // Removes every registration made through the delegate, so no responses are handled while
        // paused; observers have to be registered again to receive any.
        unObserveAll()
        alert_banner.stop()
    }

    private fun initFloatingButtons() {
        fab_set_trigger.setOnClickListener { OperationPresenter.SetTriggerLevel() }
        // A long press toggles auto trigger and refreshes the icon at once; returning true
        // consumes the press so the short-click handler does not also fire.
        fab_set_trigger.setOnLongClickListener {
            OperationPresenter.ToggleAutoTrigger()
            UpdateAutoTriggerButton()
            true
        }
        fab_toggle_auto_add.setOnClickListener { TcpViewClient.command("Operation.ToggleAutoAdd", "") }
    }

    fun Update(data: ReadyPresenter.DisplayData) {
        _readyData = data
        if (!isResumed) {
            return
        }

        tv_bucketCount.setText(data.bucketCount)
        tv_shortTotal.setText(data.shortTotal)
        updateUndoButton(data.undoable)
        tv_product.setText(data.productName)
    }

    fun Update(data: BucketStatePresenter.DisplayData) {
        _bucketStateData = data
        if (!isResumed) {
            return
        }
        // 1 shows the empty bucket, 2 the full one
        val imageTag: Int = when (data.bucketState) {
            1 -> R.drawable.bucketempty
            2 -> R.drawable.bucketfull
            else -> R.drawable.bucket
        }
        _bucketimageTag = imageTag
        iv_bucket.setImageResource(imageTag)
    }

    fun Update(data: DigStatePresenter.DisplayData) {
        _digStateData = data
        if (!isResumed) {
            return
        }
        // Dig state 2 overrides the image; any other dig state restores the bucket-state image,
        // which is R.drawable.bucket until a bucket state has arrived.
        var imageTag: Int =_bucketimageTag
        if (data.digState == 2) {
            imageTag = R.drawable.bucketdiddig
        }
        iv_bucket.setImageResource(imageTag)
    }

    fun Update(data: AutoAddPresenter.DisplayData) {
        _autoAddData = data
        if (!isResumed) {
            return
        }

        // When toggling is not allowed, the button is hidden and its icon and tint are left
        // unchanged.
        if (!data.canToggle) {
            fab_toggle_auto_add.visibility = View.GONE
            return
        }

        fab_toggle_auto_add.visibility = View.VISIBLE
        fab_toggle_auto_add.setImageResource (if (data.enabled) R.drawable.toggle_auto_add_on else R.drawable.toggle_auto_add_off)
        var backgroundColour = R.color.fabBgInactive
        if (data.enabled) backgroundColour = R.color.fabBg
        // The tint follows the same flag as the icon, fabBg when enabled and fabBgInactive when
        // disabled.
        fab_toggle_auto_add.backgroundTintList = ContextCompat.getColorStateList(context, backgroundColour)
    }

    fun UpdateAutoTriggerButton() {
        if (!isResumed) {
            return
        }
        // Only the exact reply "1" counts as on; any other reply is treated as off.
        val autoTriggerOn = "1" == TcpViewClient.blockingQuery("LM520Cal.GetAutoTriggerOn")
        val autoTriggerToggleOn = "1" == TcpViewClient.blockingQuery("LM520Cal.GetAutoTriggerAllowToggleOn")
        val toggleOn = "1" == TcpViewClient.blockingQuery("LM520Cal.GetAutoTriggerToggleOn")
        fab_set_trigger.visibility = View.VISIBLE

        var resId = R.drawable.trigger_adjust
        // Example: replies 1, 1, 1 give trigger_auto_on3, and 1, 1, 0 give trigger_auto_off3; if
        // either of the first two is not 1, the adjust icon stays whatever the third says.
        if (autoTriggerOn && autoTriggerToggleOn && toggleOn) {
            resId = R.drawable.trigger_auto_on3
        } else if (autoTriggerOn && autoTriggerToggleOn && !toggleOn) {
            resId = R.drawable.trigger_auto_off3
        }

        fab_set_trigger.setImageResource(resId)
    }

    fun Update(data: BoomPositionPresenter.DisplayData) {
        _boomPositionData = data
        if (!isResumed) {
            return
        }
        boomPosition.setProgress(data.boomPercent)
    }

    private fun initSoftKeyBar() {
        // These casts require the host activity to be an OperationActivity; any other host throws
        // ClassCastException when the key is pressed.
        softKeyBar.setOnDeviceSettingsClick {
            (activity as OperationActivity).openDeviceSettingsDrawer()
        }
        softKeyBar.setOnJobSettingsClick {
            (activity as OperationActivity).openJobSettingsDrawer()
        }
        // Slot 2 always carries Clear, while slot 3 is handled by updateUndoButton.
        softKeyBar.setButtonAction(2, softKeyBar.ICON_CLEAR) { TcpViewClient.command("Operation.PerformAction", "Clear") }
    }

    fun updateUndoButton(undoEnabled : Boolean) {
        // Slot 3 holds Undo only while the presenter reports undo as possible and is emptied
        // otherwise.
        if (undoEnabled) {
            softKeyBar.setButtonAction(3, softKeyBar.ICON_UNDO) { TcpViewClient.command("Operation.PerformAction", "Undo") }
        } else {
            softKeyBar.clearButtonAction(3)
        }
    }

    companion object {
        const val NoLM520 = 1
        const val InvalidParameters = 2
    }

}
