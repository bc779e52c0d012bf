/*
 * Binds each enabled data list to a row showing its label and current selection, and reports a
 * tapped row's position to the callback set with onSelect. Each bind stores the position in the
 * row's tag, and the one shared click listener reads it back.
 */
package com.welvavex.goku.widgets.OverlayDialogs

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvavex.goku.R

open class DataListViewAdapter : RecyclerView.Adapter<DataListViewAdapter.ViewHolder>() {
    /**
     * Must be assigned before counting or binding, since an unset lateinit property throws.
     * DataListDialog sets it in refreshDisplayedValues.
     */
    lateinit var values : List<DataListDialog.EnabledDataList>

    protected var _onSelectBack : ((Int)->Unit)? = null


    private val _onClickListener = View.OnClickListener {
        val itemPosition = it.tag as Int
        // With no callback registered, the tap is ignored.
        _onSelectBack?.invoke(itemPosition)
    }


    fun onSelect(callback: ((Int)->Unit)?) {
        _onSelectBack = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.data_list_item, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        holder.dataList.text = item.label
        holder.currentSelection.text = item.currentSelection

        with(holder.view) {
            // The tag is reset on every bind so a recycled row reports its new position.
            tag = position
            setOnClickListener(_onClickListener)
        }
    }

    override fun getItemCount() = values.size

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val dataList: TextView = view.findViewById(R.id.data_list)
        val currentSelection: TextView = view.findViewById(R.id.current_selection)
    }
}
