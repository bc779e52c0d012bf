/*
 * Turns a preference's XML attributes into a pair of TcpViewClient query and command names, then
 * reads and writes one setting as a string through them. The init block reads the
 * ChameleonPreference styleable once. A well-formed property attribute sets both names, otherwise
 * the separate getter and setter attributes are used. The preference classes call Get and Set from
 * their persistence overrides in place of local storage.
 */
package com.welvavex.goku.settings

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.Log

import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient

class ChameleonPropertyPersistence(_context: Context, _attrs: AttributeSet) {

    private val _TAG = this.javaClass.simpleName
    /**
     * Query name used by Get. While it is null, Get returns an empty string.
     */
    private var _getter: String? = null
    /**
     * Command name used by Set. While it is null, Set does nothing.
     */
    private var _setter: String? = null

    /**
     * Reads the explicit getter and setter attributes. Either may stay null.
     */
    private fun extractGetterAndSetter(attributesList: TypedArray) {
        attributesList.apply {
            if (hasValue(R.styleable.ChameleonPreference_getter))
                _getter = getString(R.styleable.ChameleonPreference_getter)
            if(hasValue(R.styleable.ChameleonPreference_setter))
                _setter = getString(R.styleable.ChameleonPreference_setter)
        }
    }

    /**
     * The property attribute, in the form prefix##name, takes precedence: "Scale##Mode" gives
     * "Scale.GetMode" and "Scale.SetMode".
     */
    private fun extractProperty(attributesList: TypedArray): Boolean {
        if (attributesList.hasValue(R.styleable.ChameleonPreference_property)) {

            val property = attributesList.getString(R.styleable.ChameleonPreference_property)
            // Exactly one "##" gives two parts. "ScaleMode" gives one part and "a##b##c" gives
            // three, and both are logged and rejected.
            val nameAndPrefix = property.split("##")

            if (nameAndPrefix.size != 2) {
                Log.e(_TAG, "Malformed property «" + property + "»;  expected it to follow the format" +
                        " «prefix##name»")
                // Returning false makes init fall back to the explicit getter and setter
                // attributes.
                return false
            }

            val prefix = nameAndPrefix[0]
            val name = nameAndPrefix[1]
            _getter = "$prefix.Get$name"
            _setter = "$prefix.Set$name"
            return true
        }
        return false
    }

    init {
        _context.obtainStyledAttributes(_attrs,
                R.styleable.ChameleonPreference).apply{
            // extractProperty runs first, so a valid property overrides any getter or setter
            // attributes.
            if(!extractProperty(this))
                extractGetterAndSetter(this)
            // The array is recycled only after both readers are done with it.
            recycle()
        }
    }


    /**
     * An empty string stands for no value. The checkbox then uses its default, and the list shows
     * an empty selection.
     */
    public fun Get(): String = _getter?.let { TcpViewClient.blockingQuery(_getter!!) } ?: ""

    public fun Set(value: String) {
        // The value is sent unchanged, and no result comes back to the caller.
        _setter?.let { TcpViewClient.command(_setter!!, value) }
    }
}
