/*
 * Shows a list of strings as rows, gives the row whose text equals selectedValue a distinct
 * background, and reports taps by position. Every bind stores the row's position in its view tag.
 * One shared click listener reads that tag back and passes it to the callback set through
 * onSelect.
 */
package com.welvavex.goku.widgets.OverlayDialogs

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvavex.goku.R

open class DataItemViewAdapter : RecyclerView.Adapter<DataItemViewAdapter.ViewHolder>() {
    var itemBackground = R.drawable.data_list_item
    var itemSelectedBackground = R.drawable.data_list_item_selected
    /**
     * Must be set before any row is bound, since reading an unset lateinit property throws. Rows
     * are matched by value, so duplicate strings are all highlighted.
     */
    lateinit var selectedValue : String
    /**
     * Must be set before the RecyclerView asks for the item count or binds a row.
     */
    lateinit var values : List<String>
    protected var _onSelectBack : ((Int)->Unit)? = null

    private val _onClickListener = View.OnClickListener {
        val itemPosition = it.tag as Int
        // With no callback set, a tap does nothing.
        _onSelectBack?.invoke(itemPosition)
    }


    fun onSelect(callback: ((Int)->Unit)?) {
        _onSelectBack = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.data_item_item, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val value = values[position]
        holder.listItem.text = value

        with(holder.view) {
            // The tag is rewritten on every bind because recycled views move to other positions,
            // and the listener casts it to Int.
            tag = position
            setOnClickListener(_onClickListener)
        }

        // Highlight the entry that matches the current selection
        holder.view.findViewById<TextView>(R.id.list_item)?.let {
            val backgroundId = if (value == selectedValue) itemSelectedBackground else itemBackground
            it.setBackgroundResource(backgroundId)
        }
    }

    override fun getItemCount() = values.size

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val listItem: TextView = view.findViewById(R.id.list_item)

        override fun toString(): String {
            return listItem.text.toString()
        }
    }
}
