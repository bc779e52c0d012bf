/*
 * Builds the dialog fragments used to edit number, text, list and dynamic-list preferences. Each
 * method builds an alert dialog with CustomAlertDialogBuilder, hands it to a new
 * CustomAlertDialogFragment through setDialog, and returns that fragment for the caller to show.
 * The number and text editors write the typed string back to the preference when the keyboard's
 * Done action fires. The list editor stores the tapped item and closes. The dynamic-list variant
 * first loads the preference's data and then reuses the list dialog.
 */
package com.welvavex.goku.widgets

import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.support.v7.preference.EditTextPreference
import android.support.v7.preference.ListPreference
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient.QueryException
import com.welvavex.goku.settings.DynamicListPreference
import com.welvavex.goku.settings.EditNumberPreference
import com.welvavex.goku.util.ContextHelper

/**
 * Creates the dialogs used to edit preferences in place of the default android
 * preference dialogs.
 */

object PreferenceDialogFactory {
    fun editNumberPreferenceDialog(c:Context, pref:EditNumberPreference): android.app.DialogFragment {
        var dialog = CustomAlertDialogFragment()

        val scrollView =
                LayoutInflater
                        .from(c)
                        .inflate(R.layout.preference_dialog_number_entry_with_suffix,null)

        // Set up our editbox
        var numberEntry = scrollView.findViewById<EditText>(R.id.number_entry)
        // Allows digits and a decimal point, so signed values cannot be typed through the
        // keyboard.
        numberEntry.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        numberEntry.setText(pref.text)
        // The listener captures `dialog`, which is assigned a few lines below through setDialog
        // before the fragment is returned.
        numberEntry.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> { // Pressing enter should ok the dialog
                        // The dialog is dismissed first, and then the typed string is committed.
                        // Returning true consumes the Done action, and any other action returns
                        // false so the default handling runs.
                        dialog.dismiss()
                        pref.text = numberEntry.text.toString()
                        return true
                    }
                }
                return false
            }
        })

        // Passes the layout's suffix view to the preference.
        pref.setSuffixString(scrollView.findViewById<TextView>(R.id.number_suffix))

        val dialogView = CustomAlertDialogBuilder(c)
                .setTitle(pref.title)
                .setView(scrollView)
                .setNegativeButton(R.string._Cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                    }
                })
                .create()

        // The fragment wraps the built dialog, and callers show the returned fragment rather than
        // the dialog itself.
        dialog.setDialog(dialogView)
        return dialog
    }

    fun editTextPreferenceDialog(c:Context, pref:EditTextPreference): android.app.DialogFragment {
        var dialog = CustomAlertDialogFragment()
        var editText = EditText(c)
        editText.setText(pref.text)
        // The text box is large and single-line, and it selects all on focus so typing replaces
        // the old value. IME_ACTION_DONE makes the keyboard offer the Done action that the
        // listener below turns into a save.
        editText.textSize = 32f
        editText.setSelectAllOnFocus(true)
        editText.maxLines = 1
        editText.inputType = InputType.TYPE_CLASS_TEXT
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> { // Pressing enter should ok the dialog
                        dialog.dismiss()
                        pref.text = editText.text.toString()
                        return true
                    }
                }
                return false
            }
        })
        val dialogView = CustomAlertDialogBuilder(c)
                .setTitle(pref.title)
                .setView(editText)
                .setNegativeButton(R.string._Cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                    }
                })
                .create()

        dialog.setDialog(dialogView)
        return dialog
    }

    /**
     * The preselected row is findIndexOfValue of the current value, which is -1 when that value is
     * not among entryValues. For example, with entryValues of "a", "b" and value "b", row 1 starts
     * checked.
     */
    fun listPreferenceDialog(c:Context, pref: ListPreference):android.app.DialogFragment {
        var dialog = CustomAlertDialogFragment()
        val dialogView = CustomAlertDialogBuilder(c)
                .setTitle(pref.title)
                .setNegativeButton(R.string._Cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                    }
                })
                .setSingleChoiceItems(pref.entries,
                        pref.findIndexOfValue(pref.value),
                        object: DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                // which indexes entries, and setValueIndex stores entryValues[which], so
                                // the two arrays must line up.
                                pref.setValueIndex(which)
                                // Dismissing right after setValueIndex means a single tap both
                                // picks and closes.
                                dialogInterface?.dismiss()
                            }
                        })
                .create()
        dialog.setDialog(dialogView)
        return dialog
    }

    fun dynamicListPreferenceDialog(context:Context, pref: DynamicListPreference):android.app.DialogFragment {
        try {
            // Loads the preference's entries before the list dialog reads them, and a query
            // failure throws QueryException.
            pref.setData()
        } catch (ex: QueryException) {
            // When no Activity can be found behind the context, the original exception is
            // rethrown.
            val activity = ContextHelper.scanForActivity(context) ?: throw ex

            // Shows the failure banner and finishes the activity. Execution still falls through
            // and builds the list dialog.
            PopupBanner.makeText(activity, activity.getText(R.string._FailureCheckConnections))
            activity.finish()
        }

        return listPreferenceDialog(context, pref)
    }
}
