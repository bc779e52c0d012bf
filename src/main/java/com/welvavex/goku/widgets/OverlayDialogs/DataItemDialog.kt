/*
 * Shows one data list's values in a themed overlay and lets the user pick, search, add or
 * swipe-delete entries, all through blocking TCP queries and commands. CreateView inflates the
 * layout with DialogStyle and wires up the search bar, add button, swipe handler and selection
 * callback. It then calls setDataList, which loads the title and editability before calling
 * refreshDisplayedDatalist. A refresh re-reads the contents and the current item, clears the
 * search and scrolls to the current item. ListFilter narrows the adapter's values as text changes,
 * and selection indexes into those narrowed values.
 */
package com.welvavex.goku.widgets.OverlayDialogs

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.welvavex.goku.R
import com.welvavex.goku.base.LoadriteApplication
import com.welvavex.goku.controller.LoadriteConstants
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.dataLists.DataLists

open class DataItemDialog(
        internal val _listIndex: Int,
        private val _onSelectCallback: () -> Unit = {}) : OverlayDialog() {

    // Read only inside CreateView, after construction, so a subclass override such as the Gohan
    // style takes effect.
    open val DialogStyle: Int = R.style.Goku

    private val _viewAdapter = DataItemViewAdapter()
    // Holds the full sorted list from the last refresh; ListFilter filters it, so it must be
    // assigned before any search text change fires.
    private lateinit var _dataListValues: List<String>
    private lateinit var _currentValue: String
    private lateinit var _setElementCommand: String

    private lateinit var _searchBar: EditText
    private lateinit var _addButton: Button
    private var _buttonTextColour: Int = 0
    private var _buttonTextDisabledColour: Int = 0

    // Set from the server's editability reply; it controls the add button's visibility, its enable
    // logic and whether rows can be swiped.
    internal var _isListEditable: Boolean = false

    private fun setDisplayedList(list: List<String>) {
        _viewAdapter.values = list
        _viewAdapter.notifyDataSetChanged()
    }

    private fun resetSearch() {
        // Clearing the text fires ListFilter; an empty query matches every value and leaves the
        // add button disabled.
        _searchBar.setText("")
        if (_searchBar.requestFocus()) {
            val imm = _view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(_searchBar, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    internal fun refreshDisplayedDatalist() {
        // Splits the contents reply on the list delimiter and sorts case-insensitively, so a reply
        // holding beta then Alpha displays Alpha, beta.
        _dataListValues = TcpViewClient.blockingQuery(LoadriteConstants.Queries.DataLists.contents(_listIndex))
                .split(DataLists.ListContentsDelimiter)
                .sortedWith(String.CASE_INSENSITIVE_ORDER)
        _currentValue = TcpViewClient.blockingQuery(LoadriteConstants.Queries.DataLists.currentItem(_listIndex))
        _viewAdapter.selectedValue = _currentValue
        setDisplayedList(_dataListValues)
        resetSearch()
        val currentIdx = _dataListValues.indexOf(_currentValue)
        // indexOf gives -1 when the current item is not in the list, and then no scroll happens.
        if (currentIdx >= 0) {
            scrollToCurrentSelection(currentIdx)
        }
    }

    private fun setDataList() {
        _setElementCommand = LoadriteConstants.Commands.DataLists.setDataListCurrentElement(_listIndex)
        _view?.apply {
            val dlgTitle = this.findViewById<TextView>(R.id.tv_infodlg_title)
            dlgTitle.text = TcpViewClient.blockingQuery(LoadriteConstants.Queries.DataLists.label(_listIndex))
            // Only the exact reply 1 counts as editable.
            _isListEditable = TcpViewClient.blockingQuery(LoadriteConstants.Queries.DataLists.isEditable(_listIndex)) == "1"
            _addButton.visibility = if (_isListEditable) View.VISIBLE else View.GONE
            // Starts disabled until ListFilter sees a non-empty value not already in the list.
            _addButton.isEnabled = false
            _addButton.setOnClickListener {
                // Sends the typed text as the new element, then refreshes, which also clears the
                // search.
                TcpViewClient.command(LoadriteConstants.Commands.DataLists.addElement(_listIndex), _searchBar.text.toString())
                refreshDisplayedDatalist()
            }
        }
        refreshDisplayedDatalist()
    }

    private fun scrollToCurrentSelection(itemIndex: Int) {
        _view?.apply {
            val recyclerview = this.findViewById<RecyclerView>(R.id.data_selection_list)
            // Skips an index at or past the adapter's item count; this return leaves the whole
            // method through the inline apply.
            if (recyclerview.adapter.itemCount <= itemIndex) {
                return
            }
            recyclerview.scrollToPosition(itemIndex)
        }
    }

    override fun CreateView() {
        _layoutInflater?.let {
            // Cloning the inflater onto a themed context makes the layout resolve its attributes
            // from DialogStyle.
            val contextThemeWrapper = ContextThemeWrapper(LoadriteApplication.GetContext(), DialogStyle)
            val localInflater = it.cloneInContext(contextThemeWrapper)
            _view = localInflater.inflate(R.layout.data_item_dialog, null)

            contextThemeWrapper.obtainStyledAttributes(DialogStyle,
                    R.styleable.OverlayDialogAttributes).apply {
                _buttonTextColour = getColor(R.styleable.OverlayDialogAttributes_dialogButtonTextColor, 0)
                _buttonTextDisabledColour = getColor(R.styleable.OverlayDialogAttributes_dialogButtonTextDisabledColor, 0)
                // Colours fall back to 0 and backgrounds to the default list drawables when the
                // style lacks them; recycle releases the TypedArray.
                _viewAdapter.itemBackground = getResourceId(R.styleable.OverlayDialogAttributes_listItemBackground, R.drawable.data_list_item)
                _viewAdapter.itemSelectedBackground = getResourceId(R.styleable.OverlayDialogAttributes_listItemSelectedBackground, R.drawable.data_list_item_selected)
                recycle()
            }
        }
        _view?.apply {

            this.findViewById<TextView>(R.id.tv_infodlg_title).setOnClickListener {
                dismiss()
            }

            // Strips the characters < > , & ' / \ from typed input
            val editInputFilter = InputFilter { source, start, end, dest, dstart, dend ->
                if ("[<>,&'/\\\\]".toRegex().containsMatchIn(source))
                    "[<>,&'/\\\\]".toRegex().replace(source, "")
                else null
            }
            _searchBar = this.findViewById(R.id.search_bar)
            _searchBar.addTextChangedListener(ListFilter())
            _searchBar.filters = arrayOf(editInputFilter)
            _addButton = this.findViewById(R.id.add_button)

            val recyclerview = this.findViewById<RecyclerView>(R.id.data_selection_list)
            recyclerview.adapter = _viewAdapter

            // Allows no drag directions; a left or right swipe asks for confirmation before
            // deleting.
            ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

                override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    val prompt = PromptDialog(R.string._Delete, R.string._DeleteDatalistItem)
                    prompt.onOK {
                        TcpViewClient.command(LoadriteConstants.Commands.DataLists.deleteElement(_listIndex), (viewHolder as DataItemViewAdapter.ViewHolder).toString())
                        refreshDisplayedDatalist()
                    }
                    prompt.onCancel {
                        val position = (viewHolder as DataItemViewAdapter.ViewHolder).adapterPosition
                        // Rebinding the row brings back the item that was swiped out of view.
                        recyclerview.adapter.notifyItemChanged(position)
                    }
                    Show(prompt)
                }

                override fun isItemViewSwipeEnabled(): Boolean {
                    return _isListEditable
                }
            }).attachToRecyclerView(recyclerview)
        }

        _viewAdapter.onSelect {
            // it indexes the adapter's current, possibly filtered values rather than
            // _dataListValues.
            TcpViewClient.command(_setElementCommand, _viewAdapter.values[it])
            _onSelectCallback()
            dismiss()
        }
        // Runs last because it needs the search bar and add button found above, and it sets
        // _setElementCommand before any selection can happen.
        setDataList()
    }

    private inner class ListFilter() : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(textFragment: CharSequence?, start: Int, before: Int, count: Int) {
            textFragment?.let {
                // Filters the full list by case-insensitive substring on every change, not the
                // previously filtered list.
                setDisplayedList(_dataListValues.filter { it.contains(textFragment, true) })
                if (_isListEditable) {
                    _addButton.apply {
                        // A value is valid when it is non-empty and not already present, ignoring
                        // case: with Gravel listed, typing gravel disables the button and Sand
                        // enables it.
                        val validInput = !textFragment.isNullOrEmpty() && !_dataListValues.map { it.toLowerCase() }.contains(textFragment.toString().toLowerCase())
                        isEnabled = validInput
                        isClickable = validInput
                        setTextColor(if (validInput) _buttonTextColour else _buttonTextDisabledColour)
                    }
                }
            }
        }
    }
}
