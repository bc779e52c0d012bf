/*
 * Shows a frameless dialog that lists labelled rows. onCreate reads a title, an optional icon and
 * two parallel string lists from the arguments Bundle. onCreateView then inflates the dialog and
 * appends one key_value row per key to its inner LinearLayout. The class is open so it can be
 * extended. Only the dismiss button calls dismissedListener, and onStart makes the window
 * background transparent.
 */
package com.welvavex.goku.widgets

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.welvavex.goku.R

open class KeyValueDialogFragment: AppCompatDialogFragment() {

    private var _title: Int = R.string._Title
    private var _keys: ArrayList<String> = ArrayList<String>()
    private var _values: ArrayList<String> = ArrayList<String>()
    private var _icon: Int = R.drawable.ic_btn_info

    interface OnDialogDismissedListener{
        fun onDialogDismissed()
    }
    var dismissedListener: OnDialogDismissedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _title = arguments!!.getInt("title")
        if (arguments!!.containsKey("icon")) {
            _icon = arguments!!.getInt("icon")
        }
        // Both lists must be present, because a null from the Bundle fails when it is assigned to
        // these non-null fields.
        _keys = arguments!!.getStringArrayList("keys")
        _values = arguments!!.getStringArrayList("values")
        setStyle(AppCompatDialogFragment.STYLE_NO_FRAME, 0)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.key_value_dialog, container)
        if (view != null) {
            view.findViewById<TextView>(R.id.tv_infodlg_title).setText(_title)
            val drawable = context!!.getDrawable(_icon)
            // Bounds are set because setCompoundDrawables draws at them, and the icon is tinted
            // black to match the title.
            drawable!!.setBounds(0,0,drawable.minimumWidth, drawable.minimumHeight)
            drawable!!.setTint(context!!.getColor(R.color.black))
            view.findViewById<TextView>(R.id.tv_infodlg_title).setCompoundDrawables(drawable, null, null, null)

            val llayout: LinearLayout = view.findViewById(R.id.ll_infodlg)
            // For three keys the range is 0..2; with no keys it is 0..-1, which is empty, so no
            // rows are added. Each key is paired with the value at the same index, so values needs
            // at least as many entries as keys.
            for(i: Int in 0..(_keys.size-1)){
                val key:String = _keys.get(i)
                val value:String = _values.get(i)
                addKeyValuePair(inflater, container, llayout, key, value)
            }

            view.findViewById<Button>(R.id.infodlg_dismiss_button).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    dismissedListener?.onDialogDismissed()
                    dismiss()
                }
            })
        }
        return view
    }

    /**
     * Fills one key_value row and appends it to linearLayout, so rows appear in call order; a null
     * inflater adds nothing.
     */
    fun addKeyValuePair(inflater: LayoutInflater?, container: ViewGroup?, linearLayout: LinearLayout, key:String, value: String){
        val view = inflater?.inflate(R.layout.key_value, container)
        if(view==null) return

        val textView_key = view.findViewById<TextView>(R.id.infodlg_keys)
        val textView_value = view.findViewById<TextView>(R.id.infodlg_values)
        textView_key.setText(key)
        textView_value.setText(value)

        linearLayout.addView(view)
    }

    override fun onStart() {
        super.onStart()
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
