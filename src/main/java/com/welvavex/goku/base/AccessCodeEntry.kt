/*
 * Maps numeric access codes typed by the user to service actions: opening settings screens,
 * confirming resets over the controller connection, sending a license command, enabling web
 * prototyping and syncing work tools. doAccessCodeEntry shows a dialog with a numeric password
 * field. When the keyboard's Done action fires, the typed text is looked up in accessCodeFunctors.
 * If it is found, the dialog closes and the matching action runs with the same context; otherwise
 * a banner appears and the field is cleared. Several actions cast the context to Activity to show
 * dialogs, so callers must pass an Activity.
 */
package com.welvavex.goku.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.welvavex.goku.R
import com.welvavex.goku.calibration.SpanAdjustActivity
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.operation.WebInterface.AssetProvider
import com.welvavex.goku.settings.SettingsActivity
import com.welvavex.goku.widgets.CustomAlertDialogBuilder
import com.welvavex.goku.widgets.CustomAlertDialogFragment
import com.welvavex.goku.widgets.PopupBanner
import com.welvavex.goku.widgets.WorkToolsSync
import kotlin.reflect.KFunction

object AccessCodeEntry
{
    // Every entry must reference a function taking exactly one Context and returning Unit, because
    // executeAccessCode casts each KFunction to (Context) -> Unit before calling it; a different
    // signature would fail at run time.
    private val accessCodeFunctors: Map<String, KFunction<Unit>> = mapOf(
        "6992" to this::startDistributorSettings,
        "726992" to this::startAdminSettings,
        "50103" to this::resetSettings,
        "2217" to this::spanAdjust,
        "50333" to this::uncalibrateSystem,
        "248290" to this::bypassLicense,
        "9328378" to this::enableWebServerPrototyping,
        "7962" to this::syncWorkTools
    )

    private fun startAdminSettings(context: Context)
    {
        val intent = Intent(context, SettingsActivity::class.java)
        // The Admin extra set to true is the only difference from startDistributorSettings, which
        // opens the same activity with no extras.
        val extras = Bundle().apply { putBoolean("Admin", true) }
        intent.putExtras(extras)
        ContextCompat.startActivity(context, intent, null)
    }

    private fun startDistributorSettings(context: Context)
    {
        ContextCompat.startActivity(
            context,
            Intent(context, SettingsActivity::class.java),
            null
        )
    }

    private fun spanAdjust(context: Context)
    {
        ContextCompat.startActivity(
            context,
            Intent(context, SpanAdjustActivity::class.java),
            null
        )
    }

    private fun resetSettings(context: Context)
    {
        val fragment = CustomAlertDialogFragment()
        // The reset command is sent only when OK is pressed; Cancel's empty listener just lets the
        // dialog close.
        fragment.setDialog(
            CustomAlertDialogBuilder(context)
                .setMessage(R.string._ResetSystemQuestion)
                .setTitle(R.string._Reset)
                .setPositiveButton(R.string._Ok) { _, _ -> TcpViewClient.command("Settings.Reset", "") }
                .setNegativeButton(R.string._Cancel) { _, _ -> }
                .create()
        )

        // The cast throws ClassCastException if context is not an Activity, since the fragment
        // needs that activity's fragment manager.
        fragment.show((context as Activity).fragmentManager, "settings reset dialog")
    }

    private fun uncalibrateSystem(context: Context)
    {
        val fragment = CustomAlertDialogFragment()
        // Same confirm-then-send pattern as resetSettings, with the calibration reset command sent
        // only on OK.
        fragment.setDialog(
            CustomAlertDialogBuilder(context)
                .setMessage(R.string._ResetCalibrationQuestion)
                .setTitle(R.string._Reset)
                .setPositiveButton(R.string._Ok) { _, _ -> TcpViewClient.command("LM520Cal.ResetSystemCalibration", "") }
                .setNegativeButton(R.string._Cancel) { _, _ -> }
                .create()
        )

        fragment.show((context as Activity).fragmentManager, "reset system calibration dialog")
    }

    // The context parameter is unused here but keeps the (Context) -> Unit shape that
    // accessCodeFunctors requires.
    private fun bypassLicense(context: Context)
    {
        TcpViewClient.command("Scale.BypassLicense", "")
    }

    internal fun validateAccessCode(accessCode: String): Boolean
    {
        // Keys are matched as whole strings, so "2217" returns true while "22170" or "221" return
        // false.
        return accessCodeFunctors.containsKey(accessCode)
    }

    internal fun executeAccessCode(context: Context, accessCode: String)
    {
        // An unknown code does nothing, because the lookup yields null and let is skipped.
        @Suppress("UNCHECKED_CAST")
        accessCodeFunctors[accessCode]?.let { (it as (Context) -> Unit)(context) }
    }

    fun doAccessCodeEntry(context: Context)
    {
        val fragment = CustomAlertDialogFragment()
        val accessCode = EditText(context)

        accessCode.let {
            // The number-password class gives a digit keyboard with masked input; the decimal flag
            // permits a separator, but no key contains one, so such input is rejected.
            it.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD or InputType.TYPE_NUMBER_FLAG_DECIMAL
            it.gravity = Gravity.CENTER
            it.typeface = ResourcesCompat.getFont(context, R.font.opensans_regular)
            it.textSize = 30f
            it.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean
                {
                    // Done is consumed in both outcomes by returning true; other actions return
                    // false and get their default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        if (validateAccessCode(accessCode.text.toString()))
                        {
                            // Dismissing first closes the entry dialog before the action opens its
                            // own screen or dialog.
                            fragment.dismiss()
                            executeAccessCode(context, accessCode.text.toString())
                            return true
                        }

                        PopupBanner.makeText(
                            context,
                            context.getString(R.string._InvalidAccessCode)
                        )
                        // The dialog stays open, and clearing lets the user retype without
                        // deleting the wrong code.
                        accessCode.text.clear()

                        return true
                    }

                    return false
                }
            })
        }

        // With no positive button, a code can only be submitted through the keyboard's Done
        // action.
        fragment.setDialog(
            CustomAlertDialogBuilder(context)
                .setTitle(R.string._EntAccessCode)
                .setView(accessCode)
                .setNegativeButton(R.string._Cancel) { _, _ -> }
                .create()
        )

        fragment.show((context as Activity).fragmentManager, "lift confirmation dialog")
    }

    private fun enableWebServerPrototyping(context: Context)
    {
        AssetProvider.EnablePrototyping()
    }

    // Constructing WorkToolsSync is the whole action, and nothing is kept from it.
    private  fun syncWorkTools(context: Context)
    {
        WorkToolsSync(context)
    }
}
