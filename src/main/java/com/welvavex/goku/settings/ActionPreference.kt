/*
 * A settings entry that stores no value and instead runs one of four commands, chosen by the
 * action attribute in its XML declaration. onClick maps the action string to a handler. Three
 * handlers ask for confirmation in a dialog and, on OK, send a Scale command through TcpViewClient
 * and show a banner. The upload handler sends Config.Upload, waits on a blocking query for the
 * outcome and reports success or failure. The persistence overrides keep anything from being
 * saved.
 */
package com.welvavex.goku.settings

import android.content.Context
import android.support.v7.preference.DialogPreference
import android.util.AttributeSet
import android.widget.Toast

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.util.ContextHelper
import com.welvavex.goku.widgets.CustomAlertDialogBuilder
import com.welvavex.goku.widgets.CustomAlertDialogFragment
import com.welvavex.goku.widgets.PopupBanner

open class ActionPreference : DialogPreference {

    /**
     * Filled from XML in the attribute-taking constructors; the one-argument constructor leaves it
     * empty, and onClick then does nothing.
     */
    var _action : String = ""

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialise(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialise(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialise(context, attrs)
    }

    private fun initialise(context: Context, attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionPreference)

        _action = typedArray.getString(R.styleable.ActionPreference_action)

        // The TypedArray must be recycled once the attribute has been read.
        typedArray.recycle()
    }

    override fun onClick() {

        // Because super.onClick is not called, DialogPreference never shows its own dialog; an
        // unmatched action, including the empty default, makes the click a no-op.
        when (_action) {
            "Uncalibrate" -> onResetCalibrationAction();
            "Backup" -> onBackupCalibrationAction();
            "Restore" -> onRestoreCalibrationAction();
            "UploadConfiguration" -> onUploadConfiguration();
        }
    }

    private fun onResetCalibrationAction()
    {
        // A fragment manager is needed to show the dialog, so the action is silently dropped when
        // no Activity is found in the context chain.
        val activity = ContextHelper.scanForActivity(context) ?: return;

        val alertFragment = CustomAlertDialogFragment();
        // The command is sent only from OK, and the banner appears right after sending without
        // waiting for a reply; Cancel closes with no effect.
        alertFragment.setDialog(CustomAlertDialogBuilder(context)
                .setMessage(R.string._UnCalQuestion)
                .setTitle(R.string._Reset)
                .setPositiveButton(R.string._Ok) { dialog, which -> TcpViewClient.command("Scale.Uncalibrate", ""); PopupBanner.makeText(activity, activity.resources.getString(R.string._ScaleUncalibrated)) }
                .setNegativeButton(R.string._Cancel) { dialog, which -> }.create())
                alertFragment.show(activity.fragmentManager, "calibration reset dialog");
    }

    private fun onBackupCalibrationAction() {
        val activity = ContextHelper.scanForActivity(context) ?: return;

        val alertFragment = CustomAlertDialogFragment();
        // Same flow as the reset action, but sends Scale.Backup.
        alertFragment.setDialog(CustomAlertDialogBuilder(context)
                .setMessage(R.string._BackupCalibrationQuestion)
                .setTitle(R.string._Calibration)
                .setPositiveButton(R.string._Ok) { dialog, which -> TcpViewClient.command("Scale.Backup", ""); PopupBanner.makeText(activity, activity.resources.getString(R.string._BackupCompleted)) }
                .setNegativeButton(R.string._Cancel) { dialog, which -> }.create())
                alertFragment.show(activity.fragmentManager, "calibration backup dialog");
    }

    private fun onRestoreCalibrationAction() {
        val activity = ContextHelper.scanForActivity(context) ?: return;

        val alertFragment = CustomAlertDialogFragment();
        // Same flow as the reset action, but sends Scale.Restore.
        alertFragment.setDialog(CustomAlertDialogBuilder(context)
                .setMessage(R.string._RestoreCalibrationQuestion)
                .setTitle(R.string._Calibration)
                .setPositiveButton(R.string._Ok) { dialog, which -> TcpViewClient.command("Scale.Restore", ""); PopupBanner.makeText(activity, activity.resources.getString(R.string._RestoreCompleted)) }
                .setNegativeButton(R.string._Cancel) { dialog, which -> }.create())
                alertFragment.show(activity.fragmentManager, "calibration restore dialog");
    }

    private fun onUploadConfiguration() {

        TcpViewClient.command("Config.Upload")

        // Blocks the click handler's thread until the reply arrives; only the exact text "1"
        // counts as success, and any other reply is shown as failure.
        val res = TcpViewClient.blockingQuery("Config.OperationResult")

        if(res != "1")
        {
            // Unlike the dialog actions, this throws instead of returning when no Activity is
            // found.
            val activity = ContextHelper.scanForActivity(context)!!
            PopupBanner.makeText(context, activity.resources!!.getString(R.string._Failed))
        } else {
            Toast.makeText(context, R.string._Success, Toast.LENGTH_SHORT).show()
        }
    }


    // For actions we don't want to persist the value of.
    override fun getPersistedString(defaultReturnValue: String?): String {
        // Always reports an empty stored value, so no earlier action appears as a current setting.
        return ""
    }
    override fun persistString(value: String?): Boolean {
        // Reports success without writing anything to SharedPreferences.
        return true
    }
}
