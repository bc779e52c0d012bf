/*
 * Shows a frameless dialog with an icon-prefixed title, a multi-line body and a dismiss button.
 * onCreate reads these from the arguments Bundle before onCreateView builds the view. onStart
 * clears the window background so only the inflated layout's own drawing shows.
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
import android.widget.TextView

import com.welvavex.goku.R

class CommonDialogFragment: AppCompatDialogFragment() {
    private var _title: Int = R.string._Title
    private var _body: ArrayList<String> = ArrayList<String>()
    private var _icon: Int = R.drawable.ic_btn_info

    interface OnDialogDismissedListener{
        fun onDialogDismissed()
    }
    var dismissedListener: OnDialogDismissedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments must be set before the fragment is created and must hold a "title" string
        // resource id and a "body" string list; only "icon" may be left out.
        _title = arguments!!.getInt("title")
        _body = arguments!!.getStringArrayList("body")
        if (arguments!!.containsKey("icon")) {
            _icon = arguments!!.getInt("icon")
        }
        setStyle(AppCompatDialogFragment.STYLE_NO_FRAME, 0)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.info_dialog, container)
        if (view != null) {
            view.findViewById<TextView>(R.id.tv_infodlg_title).setText(_title)
            val drawable = context!!.getDrawable(_icon)
            // setCompoundDrawables draws a drawable at its bounds, so the bounds are set to its
            // minimum size first.
            drawable!!.setBounds(0,0,drawable.minimumWidth, drawable.minimumHeight)
            drawable!!.setTint(context!!.getColor(R.color.black))
            view.findViewById<TextView>(R.id.tv_infodlg_title).setCompoundDrawables(drawable, null, null, null)

            var body:String=""
            // Each line gets "\r\n" after it, so ["a", "b"] becomes "a\r\nb\r\n", and an empty
            // list leaves the body blank.
            for(s:String in _body){
                body = body + s + "\r\n"
            }
            view.findViewById<TextView>(R.id.tv_infodlg_body).setText(body)

            view.findViewById<Button>(R.id.infodlg_dismiss_button).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // In this class only this button notifies the listener, and it does so before
                    // the dialog closes.
                    dismissedListener?.onDialogDismissed()
                    dismiss()
                }
            })
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
