/*
 * Lists the enabled data lists with their labels and current selections, and opens an item dialog
 * for the row tapped. CreateView inflates the layout under dialogStyle, attaches the adapter and
 * fills it through refreshDisplayedValues. The item dialogs get a callback into that same method,
 * so the shown selections are queried again. Subclasses change the style and the item dialog
 * through the two open members. The companion's launch counts the enabled lists and opens nothing,
 * one item dialog or this list.
 */
package com.welvavex.goku.widgets.OverlayDialogs

import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ContextThemeWrapper
import com.welvavex.goku.R
import com.welvavex.goku.base.LoadriteApplication
import com.welvavex.goku.controller.LoadriteConstants
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.dataLists.DataLists
import com.welvavex.goku.service.OverlayService

open class DataListDialog : OverlayDialog() {
    protected open fun dataItemDialog(listIndex: Int) = DataItemDialog(listIndex, {
        refreshDisplayedValues()
    })

    private val _viewAdapter = DataListViewAdapter()
    /**
     * Makes up to three blocking queries per index in 1..MaxIndex, keeping index order. A list is
     * included only when its isEnabled reply is exactly "1"; any other reply skips it.
     */
    private fun enabledDataLists() : List<EnabledDataList> {
        return ArrayList<EnabledDataList>().apply {
            for (i in 1..DataLists.MaxIndex) {
                if (TcpViewClient.blockingQuery(LoadriteConstants.Queries.DataLists.isEnabled(i)) == "1") {
                    val label = TcpViewClient.blockingQuery(LoadriteConstants.Queries.DataLists.label(i))
                    val currentSelection = TcpViewClient.blockingQuery(LoadriteConstants.Queries.DataLists.currentSelection(i))
                    add(EnabledDataList(i, label, currentSelection))
                }
            }
        }
    }

    data class EnabledDataList(val index: Int, val label: String, val currentSelection: String)

    open val dialogStyle = R.style.Goku

    fun refreshDisplayedValues() {
        enabledDataLists().let {
            _viewAdapter.apply {
                values = it
                // The handler captures this snapshot, so a tapped position maps to the list at
                // that place in the same query result. It is registered again on each refresh.
                onSelect { showIndex ->
                    Show(dataItemDialog(it[showIndex].index))
                }
                // A full change notice is needed because the whole values list is replaced.
                notifyDataSetChanged()
            }
        }
    }

    override fun CreateView() {
        // If there is no inflater, _view stays as it was, and when it is null the list setup below
        // is skipped.
        _layoutInflater?.let { inflater ->
            _view = inflater.cloneInContext(ContextThemeWrapper(LoadriteApplication.GetContext(), dialogStyle)).inflate(R.layout.data_list_dialog, null)
        }

        _view?.let {
            val list = it.findViewById<RecyclerView>(R.id.data_selection_list)
            list.layoutManager = LinearLayoutManager(list.context)
            list.adapter = _viewAdapter

            // The adapter is attached first, so the first refresh reaches the visible list.
            refreshDisplayedValues()
        }
    }

    companion object {
        enum class DataListsActivation {
            None,
            Single,
            Many
        }

        data class EnabledDataLists(val activation: DataListsActivation, val singleDataListIndex: Int?)

        // Stops querying as soon as a second enabled data list is found
        private fun enabledDataListsCount() : EnabledDataLists {
            /**
             * -1 means no enabled list found yet. Indices start at 1, so it never clashes with a
             * real one.
             */
            var dataListIndex = -1
            for (i in 1..DataLists.MaxIndex) {
                if (TcpViewClient.blockingQuery(LoadriteConstants.Queries.DataLists.isEnabled(i)) == "1") {
                    // For example, with lists 2 and 5 enabled, this returns Many at i = 5 without
                    // querying later indices. With only 3 enabled, the loop ends and Single
                    // carries 3.
                    if (dataListIndex != -1) {
                        return EnabledDataLists(DataListsActivation.Many, null)
                    }
                    dataListIndex = i
                }
            }

            return when {
                dataListIndex != -1 -> EnabledDataLists(DataListsActivation.Single, dataListIndex)
                else -> EnabledDataLists(DataListsActivation.None, null)
            }
        }

        // Without a fragment manager the Gohan-styled dialogs are used
        fun launch(onFragment: FragmentManager? = null) {
            val enabledDataLists = enabledDataListsCount()
            var dialog: OverlayDialog? = null
            when (enabledDataLists.activation) {
                // The dialog stays null, so nothing is shown.
                DataListsActivation.None -> { }
                DataListsActivation.Single -> {
                    // This is never null here, because Single is only built with a found index.
                    val dataListIndex = enabledDataLists.singleDataListIndex!!
                    dialog = when {
                        onFragment != null -> DataItemDialog(dataListIndex)
                        else -> DataItemDialogGohan(dataListIndex)
                    }
                }
                DataListsActivation.Many -> {
                    dialog = when {
                        onFragment != null -> DataListDialog()
                        else -> DataListDialogGohan()
                    }
                }
            }

            // onFragment is passed on as given, including null.
            dialog?.let{ OverlayService.ShowDialog(it, onFragment) }
        }
    }
}
