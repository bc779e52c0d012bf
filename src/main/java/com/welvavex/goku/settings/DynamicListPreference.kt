/*
 * A list preference whose options and value come from TcpViewClient queries rather than static XML
 * arrays. initialise builds the store and reads entryListQuery and indexValue from the
 * DynamicListPreference styleable. setData then loads the entries from the comma-separated reply,
 * optionally replaces the values with positions and loads the current value. Value reads and
 * writes go to ChameleonPropertyPersistence, and onBindViewHolder shows the matching label in the
 * selection widget.
 */
package com.welvavex.goku.settings

import android.content.Context
import android.support.v7.preference.ListPreference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.widget.TextView

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient

class DynamicListPreference : ListPreference {

    /**
     * The order matters. Entries come first because setIndexedValues counts them, and the value is
     * set last so it matches the final value list.
     */
    fun setData() {
        setEntryList()
        setEntryValuesList()
        setDefaultValue(_store.Get())
        setValue(_store.Get())
    }

    private fun setEntryList() {
        _entryListQuery?.let {
            // A reply of "Low,Medium,High" gives three entries whose values are the same texts. An
            // empty reply gives a single empty entry.
            val entryNames: List<String> = TcpViewClient.blockingQuery(_entryListQuery!!).split(',')
            entries = entryNames.toTypedArray()
            // entryValues shares the entries array until setIndexedValues replaces it.
            entryValues = entries
        }
    }

    private fun setEntryValuesList() {
        // A null flag, as with the one-argument constructor, counts as false.
        if (_indexValue == true) {
            setIndexedValues()
        }
    }


    private fun setIndexedValues() {
        val indexedValuesList: MutableList<String> = mutableListOf()
        // For three entries this produces the values "0", "1" and "2".
        for (eachIndex in 0 until entries.size) {
            indexedValuesList.add(eachIndex.toString())
        }
        entryValues = indexedValuesList.toTypedArray()
    }

    private fun initialise(context: Context, attrs: AttributeSet) {
        _store = ChameleonPropertyPersistence(context, attrs)

        // The index flag defaults to false.
        with(context.obtainStyledAttributes(attrs, R.styleable.DynamicListPreference)) {
            _entryListQuery = getString(R.styleable.DynamicListPreference_entryListQuery)
            _currentEntryQuery = getString(R.styleable.DynamicListPreference_currentEntryQuery)
            _indexValue= getBoolean(R.styleable.DynamicListPreference_indexValue,false)
            recycle()
        }

        // This layout supplies the R.id.selection view that onBindViewHolder fills.
        widgetLayoutResource = R.layout.preference_text_widget
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {

        val value: String
        val selectionView = holder?.findViewById(R.id.selection) as TextView

        value = getPersistedString("")
        // With indexed values the stored text is an index, so it is mapped back to its label. An
        // empty value, as without a getter, has no label and shows empty.
        selectionView.text = if (_indexValue == true && value.isNotEmpty()) lookupDisplayValue(value) else value

        super.onBindViewHolder(holder)
    }

    private lateinit var _store: ChameleonPropertyPersistence
    private var _entryListQuery: String? = null
    private var _currentEntryQuery: String? = null
    private var _indexValue:Boolean? = null

    /**
     * Ignores the default. Without a getter it returns an empty string.
     */
    override fun getPersistedString(defaultReturnValue: String?): String {
        return _store.Get()
    }

    override fun persistString(value: String?): Boolean {
        // A null value leaves the store untouched and returns false.
        value?.let {
            _store.Set(value)
            return true
        }

        return false
    }

    private fun lookupDisplayValue(current:String) : String {
        // With a query, the labels are fetched again, so the shown label follows the current reply
        // rather than the entries cached by setData.
        return  if (_entryListQuery != null ) {
            lookupQueriedEntry(current)
        }
        else {
            entries[current.toInt()].toString()
        }
    }

    /**
     * With the stored value "1" and the reply "Low,Medium,High", this gives "Medium".
     */
    private fun lookupQueriedEntry(current: String) = _entryListQuery?.let { TcpViewClient.blockingQuery(_entryListQuery!!).split(',')[current.toInt()] } ?: ""

    constructor(context: Context,
                attrs: AttributeSet,
                defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialise(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialise(context, attrs)
    }


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialise(context, attrs)
    }

    constructor(context: Context) : super(context)
}
