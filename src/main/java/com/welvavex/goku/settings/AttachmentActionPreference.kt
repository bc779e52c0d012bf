/*
 * An indented action preference that enables or disables itself from Operation.Alert updates
 * delivered by TcpViewClient. Each constructor registers the observer and sets the indented
 * layout. onDetached removes the registration.
 */
package com.welvavex.goku.settings

import android.content.Context
import android.util.AttributeSet

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.operation.OperationPresenter.AlertPresenter

class AttachmentActionPreference : ActionPreference {
    constructor(context: Context) : super(context) {
        // This preference is the observer key, matching the unObserve call in onDetached.
        TcpViewClient.observe(this, "Operation.Alert") { data -> onOperationAlertChange(data) };
        layoutResource = R.layout.preferences_layout_indented;
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        TcpViewClient.observe(this, "Operation.Alert") { data -> onOperationAlertChange(data) };
        layoutResource = R.layout.preferences_layout_indented;
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        TcpViewClient.observe(this, "Operation.Alert") { data -> onOperationAlertChange(data) };
        layoutResource = R.layout.preferences_layout_indented;
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        TcpViewClient.observe(this, "Operation.Alert") { data -> onOperationAlertChange(data) };
        layoutResource = R.layout.preferences_layout_indented;
    }

    override fun onDetached() {
        super.onDetached()
        // Unregistering here stops alerts that arrive after the preference leaves the screen from
        // reaching it.
        TcpViewClient.unObserve(this, "Operation.Alert");
    }

    internal fun onOperationAlertChange(data: String) {
        // The data must be a decimal integer or parseInt throws; the preference is disabled only
        // while the value equals UnknownAttachment.
        val op = Integer.parseInt(data)
        // Any other alert code re-enables it, so it follows only the latest alert.
        isEnabled = op != AlertPresenter.UnknownAttachment
    }
}
