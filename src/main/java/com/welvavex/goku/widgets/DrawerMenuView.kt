/*
 * Builds a drawer menu entry by inflating drawer_menu_view into this LinearLayout, with an icon, a
 * main text, an optional subtext row and a click handler named in XML. Every constructor runs
 * initialize, so the child views exist before any setter is called. The setters look up children
 * by id and do nothing when one is missing.
 */
package com.welvavex.goku.widgets

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.welvavex.goku.R

class DrawerMenuView: LinearLayout {

    /**
     * Height of the subtext row, read from a dimension in initialize; setSubText uses it to
     * restore the row after an empty subtext has collapsed it.
     */
    private var _subTextHeight:Int=0

    constructor(context: Context): super(context) {
        initialize(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet?): super(context, attributeSet) {
        initialize(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int): super(context, attributeSet, defStyleAttr) {
        initialize(context, attributeSet)
    }

    fun setText(textID:Int){
        setText(resources.getString(textID))
    }

    fun setText(textStr:String){
        var tv_menu_text:TextView? = findViewById(R.id.tv_menu_text)
        if(tv_menu_text!=null){
            tv_menu_text.text = textStr
        }
    }

    fun setSubText(subText:String){
        // Collapse the subtext row when there is no subtext
        val height = if(subText.isEmpty()) 0 else _subTextHeight
        var sv_menu_text:TextView? = findViewById(R.id.tv_menu_subtext)
        if(sv_menu_text!=null) {
            sv_menu_text.text = subText
            // Reassigning layoutParams makes the view request a new layout, which changing the
            // height field alone would not do.
            val layoutParams = sv_menu_text.layoutParams
            layoutParams.height = height
            sv_menu_text.layoutParams = layoutParams
        }
    }

    /**
     * Applies the same drawable resource to the icon's background and to the whole row.
     */
    fun setBackground(resId:Int){
        var iv_menu_icon:ImageView? = findViewById(R.id.iv_menu_icon)
        if(iv_menu_icon!=null){
            iv_menu_icon.setBackgroundResource(resId)
        }
        var ll_menu_layout:LinearLayout? = findViewById(R.id.ll_menu_layout)
        if(ll_menu_layout!=null){
            ll_menu_layout.setBackgroundResource(resId)
        }
    }

    private fun initialize(context: Context, attributeSet: AttributeSet?){
        inflate(context, R.layout.drawer_menu_view, this)

        _subTextHeight = context.resources.getDimension(R.dimen.menu_height_subtext).toInt()

        if(attributeSet!=null){
            var typedArray:TypedArray = context.obtainStyledAttributes(attributeSet, R.styleable.drawer_menu_view)

            var iv_menu_icon:ImageView? = findViewById(R.id.iv_menu_icon)
            if(iv_menu_icon!=null){
                // A missing menuIcon attribute yields resource id 0.
                iv_menu_icon.setImageResource(typedArray.getResourceId(R.styleable.drawer_menu_view_menuIcon,0))
            }
            // Name of a method on the context that handles clicks, invoked by reflection
            val handler = typedArray.getString(R.styleable.drawer_menu_view_menuOnClick)
            if(handler!=null){
                var ll_menu_layout:LinearLayout? = findViewById(R.id.ll_menu_layout)
                if(ll_menu_layout!=null){
                    ll_menu_layout.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(view: View?) {
                            // getDeclaredMethod searches only the context's own class for a method
                            // that takes one View. The lookup runs on every click, so a wrong name
                            // throws at click time, not when the layout is inflated.
                            context.javaClass.getDeclaredMethod(handler, View::class.java).invoke(context, view)
                        }
                    })
                }
            }

            findViewById<TextView>(R.id.tv_menu_text).setText(typedArray.getString(R.styleable.drawer_menu_view_menuText))

            typedArray.recycle()
        }
    }
}
