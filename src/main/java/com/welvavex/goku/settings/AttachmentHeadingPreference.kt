/*
 * Shows a read-only settings row with the active attachment name in a text widget and a summary
 * chosen from the operation alert code. Each constructor subscribes to
 * "Scale.ActiveAttachmentName" and "Operation.Alert" through TcpViewClient, and onDetached removes
 * both subscriptions. A name update is stored and triggers a rebind, and onBindViewHolder then
 * writes it into the widget. An alert update sets the summary directly. The persistence overrides
 * store nothing, so the row only mirrors values pushed from TcpViewClient.
 */
package com.welvavex.goku.settings

import android.content.Context
import android.support.v7.preference.DialogPreference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.widget.TextView

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.operation.OperationPresenter.AlertPresenter
import com.welvavex.goku.util.TranslationHelper

class AttachmentHeadingPreference : DialogPreference {

    /**
     * Holds the last name received from the "Scale.ActiveAttachmentName" callback. It stays null
     * until the first callback, and onBindViewHolder passes it on as it is.
     */
    private var _activeAttachmentName: String? = null

    /**
     * Returns an empty string whatever default is asked for, so the framework never gets a stored
     * value for this row.
     */
    override fun getPersistedString(defaultReturnValue: String?): String {

        /* Not storing anything */
        return ""

    }

    /**
     * Reports success without writing anything, which pairs with getPersistedString above.
     */
    override fun persistString(value: String?): Boolean {
        return true
    }


    /**
     * Removes the two observers that every constructor registers, using the same keys.
     */
    override fun onDetached() {
        super.onDetached()
        TcpViewClient.unObserve(this, "Scale.ActiveAttachmentName")
        TcpViewClient.unObserve(this, "Operation.Alert")
    }

    internal fun onAttachmentNameChange(data: String) {
        _activeAttachmentName = data
        // notifyChanged asks the framework to rebind the row, which runs onBindViewHolder with the
        // new name.
        notifyChanged()
    }

    /**
     * Only exact matches count. NeedCalibration selects the calibration text and UnknownAttachment
     * the unknown-attachment text. Any other value clears the summary, including both bits
     * together. A non-numeric payload throws from toInt.
     */
    internal fun onOperationAlertChange(data: String) {

        val operationalAlertCode = data.toInt()
        when (operationalAlertCode) {
            AlertPresenter.NeedCalibration -> summary = context.resources.getString(R.string._CalibrationRequired)
            AlertPresenter.UnknownAttachment -> summary = context.resources.getString(R.string._UnknownAttachment)
            else -> summary = ""
        }
    }

    /**
     * Every constructor registers the same two observers and selects preference_text_widget, the
     * layout that supplies the R.id.selection view written in onBindViewHolder.
     */
    constructor(context: Context) : super(context) {
        TcpViewClient.observe(this, "Scale.ActiveAttachmentName", { onAttachmentNameChange(it) })
        TcpViewClient.observe(this, "Operation.Alert", { onOperationAlertChange(it) })
        widgetLayoutResource = R.layout.preference_text_widget

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        TcpViewClient.observe(this, "Scale.ActiveAttachmentName", { onAttachmentNameChange(it) })
        TcpViewClient.observe(this, "Operation.Alert", { onOperationAlertChange(it) })
        widgetLayoutResource = R.layout.preference_text_widget
    }

    constructor(context: Context,
                attrs: AttributeSet,
                defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        TcpViewClient.observe(this, "Scale.ActiveAttachmentName", { onAttachmentNameChange(it) })
        TcpViewClient.observe(this, "Operation.Alert", { onOperationAlertChange(it) })
        widgetLayoutResource = R.layout.preference_text_widget
    }

    constructor(context: Context,
                attrs: AttributeSet,
                defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        TcpViewClient.observe(this, "Scale.ActiveAttachmentName", { onAttachmentNameChange(it) })
        TcpViewClient.observe(this, "Operation.Alert", { onOperationAlertChange(it) })
        widgetLayoutResource = R.layout.preference_text_widget
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        // The base class binds the row first, and only then is the widget text set from the stored
        // name, with R.string._UnknownAttachment passed to TranslationHelper as the alternate.
        super.onBindViewHolder(holder)

        (holder?.findViewById(R.id.selection) as TextView).text =
                TranslationHelper.SetAlternateIfEmpty(context,
                        _activeAttachmentName,
                        R.string._UnknownAttachment)
    }

    override fun onClick() {
        /* Don't click, display, etc. */
    }
}
