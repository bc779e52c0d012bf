/*
 * While the activity is resumed, it observes "Scale.LM520Connected" through the TcpObserver
 * delegate. When a value other than "0" arrives, it reads the LM520 software version, parses it
 * into three integers and compares it with 2.5.0. If the version cannot be parsed or is lower, it
 * shows a recreatable dialog that carries both versions in its arguments. The flag in the
 * companion object is shared by every instance and, once set, makes later resumes and
 * notifications skip the check. onPause removes the observations that onResume adds.
 */
package com.welvavex.goku.widgets

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle

import com.welvavex.goku.R
import com.welvavex.goku.controller.Observer
import com.welvavex.goku.controller.TcpObserver
import com.welvavex.goku.operation.LM520

/** Validates that the version of the LM520 is acceptable */
class LM520VersionChecker(private val _activity: Activity) : Observer by TcpObserver() {
    companion object {
        /**
         * Lives in the companion, so it holds across instances; it is set only in errorMessage.
         */
        private var _alreadyShownError = false
    }

    /**
     * Kept as text as well as parsed, so the dialog can show it verbatim.
     */
    private val MinimumSupportedVersionString = "2.5.0"
    private val MinimumSupportedVersion = Version(MinimumSupportedVersionString)


    /**
     * A fragment the system can recreate: the versions come from its arguments.
     */
    class ErrorMessageDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val lm520Version = arguments.getString("lm520Version")
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.getString(R.string._LM520UpdateRequired))
            val initialMessage = "${activity.getString(R.string._CurrentVersion)}: " + lm520Version
            val instructions = activity.getString(R.string._LM520MinVersionRequiredInstructions)
            // Gives "<current label>: 2.4.9. " followed by the instructions, with the minimum
            // version filled into their format placeholder.
            val message = "$initialMessage. ${String.format(instructions, arguments.getString("minimumVersion"))}"
            builder.setMessage(message)
            // The handler is empty, so OK only dismisses the dialog.
            builder.setPositiveButton(android.R.string.ok) { _, _ ->

            }
            return builder.create()
        }
    }

    private fun errorMessage(lm520Version: String) {
        val dialog = ErrorMessageDialog()
        dialog.arguments = Bundle().apply {
            putString("lm520Version", lm520Version)
            putString("minimumVersion", MinimumSupportedVersionString)
        }
        dialog.show(_activity.fragmentManager, "LM520 version too old dialog")
        // Setting the flag after show stops both onResume and any pending observer callback from
        // checking again.
        _alreadyShownError = true;
    }

    private fun check(versionString: String) {
        val version = Version(versionString)

        // A string such as "2.5" or "2.5.0b" leaves the fields null, and that counts as too old;
        // this test also keeps compareTo's !! from throwing.
        if (version.major == null || version.minor == null || version.build == null) {
            errorMessage(versionString)
            return;
        }

        // The comparison is numeric, not textual: 2.10.0 against 2.5.0 has equal majors, then 5 <
        // 10, so it is accepted.
        if (MinimumSupportedVersion <= version) {
            return;
        }

        errorMessage(versionString)
    }

    fun onResume() {
        if (_alreadyShownError)
            return

        observe("Scale.LM520Connected") {
            if (_alreadyShownError)
                return@observe

            // A "0" value is ignored, and any other value triggers a check.
            if (it == "0")
                return@observe

            val lm = LM520()

            check(lm.softwareVersion)
        }
    }

    fun onPause() {
        unObserveAll()
    }

    /** Version number in the form major.minor.build */
    private class Version {
        var major: Int? = null
        var minor: Int? = null
        var build: Int? = null

        constructor(version: String) {
            // matchEntire needs the whole string to match, and groups 1 to 3 are the named groups
            // in order. A group with too many digits for an Int, such as "99999999999", becomes
            // null through toIntOrNull.
            Regex("(?<major>\\d+)\\.(?<minor>\\d+)\\.(?<build>\\d+)").matchEntire(version)
                ?.let {
                    this.major = it.groups[1]?.value?.toIntOrNull()
                    this.minor = it.groups[2]?.value?.toIntOrNull()
                    this.build = it.groups[3]?.value?.toIntOrNull()
                }
        }

        override fun equals(other: Any?): Boolean {
            if (other !is Version) {
                // For any other type this falls back to identity, which gives false.
                return super.equals(other)
            }

            return this.major == other.major &&
                    this.minor == other.minor &&
                    this.build == other.build
        }

        /**
         * Compares major, then minor, then build, and stops at the first difference. Every field
         * must be non-null on both sides, or !! throws.
         */
        operator fun compareTo(reference: Version): Int {
            var result: Int
            
            result = this.major!!.compareTo(reference.major!!)
            if (result != 0)
                return result
            
            result = this.minor!!.compareTo(reference.minor!!)
            if (result != 0)
                return result

            return this.build!!.compareTo(reference.build!!)
        }
    }
}
