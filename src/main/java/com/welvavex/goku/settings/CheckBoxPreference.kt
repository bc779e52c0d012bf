/*
 * A checkbox preference whose state is kept behind TcpViewClient through
 * ChameleonPropertyPersistence and encoded as "1" or "0". The getPersistedBoolean and
 * persistBoolean overrides route the framework's reads and writes to that store. onBindViewHolder
 * reloads the state on every bind, so the box follows the remote value.
 */
package com.welvavex.goku.settings

import android.content.Context
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet

open class CheckBoxPreference : android.support.v7.preference.CheckBoxPreference {

    private fun initialise(context: Context, attrs: AttributeSet) {
        _store = ChameleonPropertyPersistence(context, attrs)
    }

    private lateinit var _store: ChameleonPropertyPersistence

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // Assigning the field rather than calling setChecked keeps the value just read from being
        // written back through persistBoolean before super draws it.
        mChecked = getPersistedBoolean(false)
        super.onBindViewHolder(holder)
    }

    override fun getPersistedBoolean(defaultReturnValue: Boolean): Boolean {
        val value = _store.Get()

        if (value.isEmpty()) {
            return defaultReturnValue
        }
        // Only an exact "1" counts as checked. "0", "true" or any other non-empty reply reads as
        // unchecked.
        return value == "1"
    }


    override fun persistBoolean(value: Boolean): Boolean {
        val valueToPersist = if (value) "1" else "0"
        _store.Set(valueToPersist)
        // Always reports success, because Set returns nothing to check.
        return true
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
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
