/*
 * Keeps an indented settings entry enabled or disabled from the operation alert code. Each
 * constructor subscribes to "Operation.Alert", sets the indented layout and applies the current
 * alert from a blocking query, so the first bind already shows the right state. Later
 * notifications pass through the same handler, and onDetached removes the subscription.
 */
package com.welvavex.goku.settings

import android.content.Context
import android.support.v7.preference.Preference
import android.util.AttributeSet

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.operation.OperationPresenter.AlertPresenter

/**
 * Indented entry that is disabled only while Operation.Alert equals exactly UnknownAttachment, the
 * code the heading shows as an unknown attachment.
 */
class AttachmentPreference : Preference {

    /**
     * Removes the single observer that each constructor adds.
     */
    override fun onDetached() {
        super.onDetached()
        TcpViewClient.unObserve(this, "Operation.Alert")
    }

    /**
     * Every other value enables it, including 0 and combinations with other bits. Non-numeric data
     * throws.
     */
    internal fun onOperationAlertChange(data: String) {
        isEnabled = when (data.toInt()) {
            AlertPresenter.UnknownAttachment -> false
            else -> true
        }
    }

    /**
     * The observer is registered before the current value is read. The constructor waits for
     * blockingQuery to return, and the reply goes through onOperationAlertChange, so a non-numeric
     * reply throws here.
     */
    constructor(context: Context)
            : super(context) {
        TcpViewClient.observe(this, "Operation.Alert", { onOperationAlertChange(it) })
        layoutResource = R.layout.preferences_layout_indented
        onOperationAlertChange(TcpViewClient.blockingQuery("Operation.Alert"))
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        TcpViewClient.observe(this, "Operation.Alert", { onOperationAlertChange(it) })
        layoutResource = R.layout.preferences_layout_indented
        onOperationAlertChange(TcpViewClient.blockingQuery("Operation.Alert"))
    }

    constructor(context: Context,
                attrs: AttributeSet,
                defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        TcpViewClient.observe(this, "Operation.Alert", { onOperationAlertChange(it) })
        layoutResource = R.layout.preferences_layout_indented
        onOperationAlertChange(TcpViewClient.blockingQuery("Operation.Alert"))
    }

    constructor(context: Context,
                attrs: AttributeSet,
                defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        TcpViewClient.observe(this, "Operation.Alert", { onOperationAlertChange(it) })
        layoutResource = R.layout.preferences_layout_indented
        onOperationAlertChange(TcpViewClient.blockingQuery("Operation.Alert"))
    }
}
