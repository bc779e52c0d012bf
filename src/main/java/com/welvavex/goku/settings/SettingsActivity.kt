/*
 * Hosts the application's settings screen as a PreferenceActivity whose header list is built from
 * XML resources. An extra block of headers is appended when the launching intent carries a true
 * "Admin" extra. The framework calls onCreate, which reads that flag before delegating;
 * onBuildHeaders then fills the shared _headers list, and setListAdapter swaps the stock adapter
 * for CustomHeaderAdapter, which draws those same headers. Each header opens one of the nested
 * CustomPreferenceFragment subclasses, which inflates its XML and routes dialog requests through
 * PreferenceDialogFactory. Only fragment classes named in isValidFragment may be opened.
 */
package com.welvavex.goku.settings

import android.app.DialogFragment
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.support.v14.preference.MultiSelectListPreference
import android.support.v14.preference.MultiSelectListPreferenceDialogFragment
import android.support.v14.preference.PreferenceFragment
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient.QueryException
import com.welvavex.goku.widgets.LM520VersionChecker
import com.welvavex.goku.widgets.PopupBanner
import com.welvavex.goku.widgets.PreferenceDialogFactory

/**
 * A [android.preference.PreferenceActivity] that presents a set of application settings,
 * grouped under category headers. On extra-large screens the headers are shown to the
 * left of the list of settings.
 */
class SettingsActivity : PreferenceActivity() {

    /**
     * Holds the same list object the framework passes to onBuildHeaders, so the custom adapter in
     * setListAdapter shows exactly the headers loaded there; it stays null until one of those two
     * methods runs.
     */
    var _headers: MutableList<PreferenceActivity.Header>? = null
    /**
     * True only when the launching intent has an "Admin" extra set to true; onBuildHeaders reads
     * it to decide whether the admin headers are appended.
     */
    var _adminView: Boolean = false

    /**
     * Driven by the activity lifecycle: onResume and onPause forward to it, each after the
     * superclass call.
     */
    var _versionChecker: LM520VersionChecker = LM520VersionChecker(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        val extras = this.intent.extras

        // The flag must be set before super.onCreate, because PreferenceActivity builds its
        // headers from inside onCreate and onBuildHeaders reads _adminView at that point; a
        // missing extra leaves it false.
        this._adminView = false
        if (extras != null && extras.containsKey("Admin")) {
            this._adminView = extras.getBoolean("Admin");
        }

        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        _versionChecker.onResume()
    }

    override fun onPause() {
        super.onPause()

        _versionChecker.onPause()
    }

    /**
     * Intercepts the framework's header adapter and installs CustomHeaderAdapter instead. When
     * onBuildHeaders has already stored the header list, the incoming adapter's items are not
     * used; otherwise they are copied out in order, so a three-item adapter yields a three-element
     * list at positions 0, 1 and 2.
     */
    override fun setListAdapter(adapter: ListAdapter) {
        if (_headers == null) {
            _headers = ArrayList()

            val count = adapter.count
            val items = ArrayList<Header>()

            for (i in 0 until count) {
                items.add(adapter.getItem(i) as Header)
            }

           _headers = items
        }

        if (_headers != null) {
            // The custom adapter is given the _headers list itself rather than a copy, and the
            // final true makes rows for headers without an icon hide the icon view.
            super.setListAdapter(CustomHeaderAdapter(this, _headers!!, R.layout.preferences_header_layout, true))
        }
    }

    /**
     * Uses the two-pane layout, with headers beside the settings, only on extra-large screens; on
     * smaller screens headers and settings are shown one at a time.
     */
    override fun onIsMultiPane(): Boolean {
        return isXLargeTablet(this)
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    protected override fun isValidFragment(fragmentName: String): Boolean {
        // PreferenceActivity asks this before instantiating a fragment named in an intent, so a
        // new settings fragment class must be added to this list or opening its header will be
        // refused.
        return (PreferenceFragment::class.java.name == fragmentName
                || CalibrationPreferenceFragment::class.java.name == fragmentName
                || OperationPreferenceFragment::class.java.name == fragmentName
                || PrinterPreferenceFragment::class.java.name == fragmentName
                || DataPreferenceFragment::class.java.name == fragmentName
                || WeighingPreferenceFragment::class.java.name == fragmentName
                || MachinePreferenceFragment::class.java.name == fragmentName
                || DiagnosticsPreferenceFragment::class.java.name == fragmentName
                || CommunicationsPreferenceFragment::class.java.name == fragmentName
                || AdvancedPreferenceFragment::class.java.name == fragmentName)
    }

    override fun onBuildHeaders(target: MutableList<PreferenceActivity.Header>) {
        // Keeping the framework's target list lets setListAdapter build its adapter over the very
        // headers loaded here.
        this._headers = target;

        loadHeadersFromResource(R.xml.pref_headers, target)

        // Admin headers are loaded into a separate list and then appended, so they always appear
        // after every regular header, in their resource order.
        if (this._adminView) {
            val list = ArrayList<PreferenceActivity.Header>()
            loadHeadersFromResource(R.xml.pref_admin_headers, list)
            target.addAll(list)
        }
    }


    /**
     * Draws each header row from a custom layout that must contain views with the ids icon, title
     * and summary. It caches those views in a HeaderViewHolder tag so that recycled rows skip the
     * lookups.
     */
    private class CustomHeaderAdapter : ArrayAdapter<Header> {
        private val mInflater: LayoutInflater
        private val mLayoutResId: Int
        private val mRemoveIconIfEmpty: Boolean


        constructor( context: Context, objects: List<Header>, layoutResId: Int, removeIconBehavior: Boolean) : super(context, 0, objects) {
            mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            this.mLayoutResId = layoutResId
            this.mRemoveIconIfEmpty = removeIconBehavior

        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: HeaderViewHolder
            var view: View
            // A null convertView means a fresh row is inflated and its holder attached as the tag;
            // a recycled row already carries the holder that was set here.
            if (convertView == null) {
                view = mInflater.inflate(this.mLayoutResId, parent, false)
                holder = HeaderViewHolder()
                holder.icon = view.findViewById(R.id.icon) as ImageView
                holder.title = view.findViewById(R.id.title) as TextView?
                holder.summary = view.findViewById(R.id.summary) as TextView?
                view.setTag(holder)
            } else {
                view = convertView
                holder = convertView.tag as HeaderViewHolder
            }

            val header = getItem(position)

            // Visibility is set in both branches because a recycled row may still be hidden from
            // an earlier header. An iconRes of 0 means the header declares no icon, so with the
            // flag set the icon view is removed from the layout.
            if (this.mRemoveIconIfEmpty) {
                if (header!!.iconRes == 0) {
                    holder.icon!!.visibility = View.GONE
                } else {
                    holder.icon!!.visibility = View.VISIBLE
                    holder.icon!!.setImageResource(header.iconRes)
                }
            } else {
                holder.icon!!.setImageResource(header!!.iconRes)
            }

            holder.title!!.text = header.getTitle(context.resources)
            val summary = header.getSummary(context.resources)

            // An empty or null summary collapses the summary view so no blank line follows the
            // title, and the VISIBLE branch restores rows recycled from a header that had no
            // summary.
            if (!TextUtils.isEmpty(summary)) {
                holder.summary!!.visibility = View.VISIBLE
                holder.summary!!.text = summary
            } else {
                holder.summary!!.visibility = View.GONE
            }

            return view
        }

        /**
         * Plain cache of the three child views of one row; the fields are filled once at inflation
         * and read on every later bind.
         */
        private class HeaderViewHolder {
            internal var icon: ImageView? = null
            internal var title: TextView? = null
            internal var summary: TextView? = null
        }
    }

    /**
     * Base for every settings fragment here: it replaces the support library's dialog selection so
     * the app's own preference types get dialogs built by PreferenceDialogFactory.
     */
    abstract class CustomPreferenceFragment : PreferenceFragment() {

        override fun onDisplayPreferenceDialog(preference: Preference) {
            // Let the hosting activity handle the dialog first
            var handled = false
            // The hosting activity gets the first chance to show the dialog; if it reports the
            // preference as handled, nothing more is done.
            if (activity is PreferenceFragment.OnPreferenceDisplayDialogCallback) {
                val callback = activity as PreferenceFragment.OnPreferenceDisplayDialogCallback
                handled = callback.onPreferenceDisplayDialog(this, preference)
            }

            if (handled) {
                return
            }

            // Check if dialog is already showing
            val fragmentManager = fragmentManager
            // This is the same tag the dialog is shown under below, so a second tap while a dialog
            // is open does not stack another one.
            if (fragmentManager.findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG") != null) {
                return
            }

            val f: DialogFragment
            // The first matching type wins, so a preference that matches several branches gets the
            // earliest one. Weight and number preferences share the number dialog, and any type
            // not listed throws.
            if (preference is EditWeightPreference) {
                f = PreferenceDialogFactory.editNumberPreferenceDialog(context, preference)
            } else if (preference is EditNumberPreference) {
                f = PreferenceDialogFactory.editNumberPreferenceDialog(context, preference)
            } else if (preference is EditTextPreference) {
                f = PreferenceDialogFactory.editTextPreferenceDialog(context, preference)
            } else if (preference is DynamicListPreference) {
                f = PreferenceDialogFactory.dynamicListPreferenceDialog(context, preference)
            } else if (preference is android.support.v7.preference.ListPreference) {
                f = PreferenceDialogFactory.listPreferenceDialog(context, preference)
            } else if (preference is MultiSelectListPreference) {
                f = MultiSelectListPreferenceDialogFragment.newInstance(preference.getKey())
            } else {
                throw IllegalArgumentException("Tried to display dialog for unknown "
                        + "preference type. Did you forget to override onDisplayPreferenceDialog()?")
            }

            // The dialog finds its preference through its target fragment, so the target must be
            // set before show.
            f.setTargetFragment(this, 0)
            //noinspection deprecation
            f.show(fragmentManager, "android.support.v14.preference.PreferenceFragment.DIALOG")
        }
    }

    /**
     * Each category fragment inflates one preference XML. If that inflation throws QueryException,
     * the user sees a connection-failure banner and the whole settings activity closes.
     */
    class CalibrationPreferenceFragment : CustomPreferenceFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
                setPreferencesFromResource(R.xml.pref_calibration, rootKey)
            } catch (e: QueryException) {
                PopupBanner.makeText(activity, getString(R.string._FailureCheckConnections))
                activity.finish()
            }
        }
    }

    class OperationPreferenceFragment : CustomPreferenceFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
                setPreferencesFromResource(R.xml.pref_operation, rootKey)
            } catch (e: QueryException) {
                PopupBanner.makeText(activity, getString(R.string._FailureCheckConnections))
                activity.finish()
            }
        }
    }

    class PrinterPreferenceFragment : CustomPreferenceFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
                setPreferencesFromResource(R.xml.pref_printer, rootKey)
            } catch (e: QueryException) {
                PopupBanner.makeText(activity, getString(R.string._FailureCheckConnections))
                activity.finish()
            }
        }
    }

    class DataPreferenceFragment : CustomPreferenceFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
                setPreferencesFromResource(R.xml.pref_data, rootKey)
            } catch (e: QueryException) {
                PopupBanner.makeText(activity, getString(R.string._FailureCheckConnections))
                activity.finish()
            }
        }
    }

    /**
     * Same failure handling as the other categories: a QueryException closes the entire activity,
     * not just this pane.
     */
    class WeighingPreferenceFragment : CustomPreferenceFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
                setPreferencesFromResource(R.xml.pref_weighing, rootKey)
            } catch (e: QueryException) {
                PopupBanner.makeText(activity, getString(R.string._FailureCheckConnections))
                activity.finish()
            }
        }
    }

    class MachinePreferenceFragment : CustomPreferenceFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
                setPreferencesFromResource(R.xml.pref_machine, rootKey)
            } catch (e: QueryException) {
                PopupBanner.makeText(activity, getString(R.string._FailureCheckConnections))
                activity.finish()
            }
        }
    }

    class DiagnosticsPreferenceFragment : CustomPreferenceFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
                setPreferencesFromResource(R.xml.pref_diagnostics, rootKey)
            } catch (e: QueryException) {
                PopupBanner.makeText(activity, getString(R.string._FailureCheckConnections))
                activity.finish()
            }
        }
    }

    /**
     * Like every category, this fragment can only be opened because isValidFragment lists its
     * class name.
     */
    class CommunicationsPreferenceFragment : CustomPreferenceFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
                setPreferencesFromResource(R.xml.pref_communications, rootKey)
            } catch (e: QueryException) {
                PopupBanner.makeText(activity, getString(R.string._FailureCheckConnections))
                activity.finish()
            }
        }
    }
    /**
     * A failure while loading the advanced preferences also ends the whole activity after the
     * banner.
     */
    class AdvancedPreferenceFragment : CustomPreferenceFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
                setPreferencesFromResource(R.xml.pref_advanced, rootKey)
            } catch (e: QueryException) {
                PopupBanner.makeText(activity, getString(R.string._FailureCheckConnections))
                activity.finish()
            }
        }
    }

    /**
     * bindPreferenceSummaryToValue attaches the shared listener and then fires it once with the
     * stored string, read with an empty default, so the summary is filled in before any change.
     */
    companion object {

        /**
         * Whether the device has an extra-large screen.
         */
        private fun isXLargeTablet(context: Context): Boolean {
            // Kotlin's infix and binds tighter than >=, so the screenLayout size bits are masked
            // out first and other layout flags cannot affect the result; only sizes at or above
            // xlarge qualify.
            return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_XLARGE
        }

        /**
         * A preference value change listener that updates the preference's summary
         * to reflect its new value.
         */
        private val sBindPreferenceSummaryToValueListener = Preference.OnPreferenceChangeListener { preference, value ->
            val stringValue = value.toString()

            // For list-type preferences, the summary shows the entry label matching the stored
            // value rather than the raw value; a value not among the entries gives index -1 and
            // clears the summary.
            if (preference is ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                val index = preference.findIndexOfValue(stringValue)

                // Set the summary to reflect the new value.
                preference.setSummary(
                        if (index >= 0)
                            preference.entries[index]
                        else
                            null)

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.summary = stringValue
            }
            // Returning true accepts the change so the new value is kept; this listener only
            // updates the summary and never vetoes a change.
            true
        }

        /**
         * Binds a preference's summary to its value. More specifically, when the preference's value is changed, its summary (line of text below the preference title) is updated to reflect the value. The summary is also immediately updated upon calling this method. The exact display format is dependent on the type of preference.

         * @see .sBindPreferenceSummaryToValueListener
         */
        private fun bindPreferenceSummaryToValue(preference: Preference) {
            // Set the listener to watch for value changes.
            preference.onPreferenceChangeListener = sBindPreferenceSummaryToValueListener

            // Trigger the listener immediately with the preference's
            // current value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.context).getString(preference.key, ""))
        }
    }
}
