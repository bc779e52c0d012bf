package com.welvavex.goku.widgets

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.gson.Gson
import com.welvavex.goku.R
import com.welvavex.goku.controller.TcpViewClient

/**
 * Base screen that lists the names from attachmentNames(). Subclasses decide what a selection does
 * and whether the screen closes afterwards. _titleID is a string resource shown as the title.
 */
abstract class AttachmentSelectionActivity(private val _titleID: Int) : AppCompatActivity() {

    data class AttachmentNames(val AttachmentsNames : Array<String>)
    /**
     * ShouldFinish closes the screen right after a selection. FinishIsManaged leaves closing to
     * the subclass.
     */
    enum class OnAttachmentSelectAction {
        ShouldFinish,
        FinishIsManaged
    }

    private lateinit var _attachmentsViewManager : RecyclerView.LayoutManager
    private lateinit var _attachmentsAdapter : AttachmentsAdapter
    private lateinit var _currentAttachment : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ""
        supportActionBar?.hide()
        setContentView(R.layout.attachment_selection_dialog)
        val tvInfodlgTitle: TextView = findViewById(R.id.tv_infodlg_title)
        tvInfodlgTitle.text = resources.getString(_titleID)
    }

    override fun onStart() {
        super.onStart()
        val cancelButton = findViewById<Button>(R.id.cancel_bt)
        cancelButton.setOnClickListener { finish() }

        val attachmentsView = findViewById<RecyclerView>(R.id.rv_attachments)
        attachmentsView.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every resume, so the rows and the highlighted active attachment
        // follow the current scale state.
        addAttachments()
    }

    private fun addAttachments()
    {
        // Blocks the calling thread, here the UI thread, until the reply arrives. The row whose
        // name equals this value gets the selected background.
        _currentAttachment = TcpViewClient.blockingQuery("Scale.ActiveAttachmentName")

        _attachmentsViewManager = LinearLayoutManager(this)

        val attachmentNamesArray = attachmentNames()

        // The placeholder entry shown when there are no attachments is not clickable
        val NoAction : (v : View) -> Unit = {}

        // With no attachments, a single placeholder row is shown with a no-op handler. Tapping it
        // is therefore never passed to onAttachmentSelect as if it were an attachment name.
        _attachmentsAdapter = AttachmentsAdapter(
            if(attachmentNamesArray.isEmpty()) arrayOf(resources.getString(R.string._NoAttachments)) else attachmentNamesArray
            ,if(attachmentNamesArray.isEmpty()) NoAction
             else ::onAttachmentClick)

        findViewById<RecyclerView>(R.id.rv_attachments)?.run {
            setHasFixedSize(true)
            layoutManager = _attachmentsViewManager
            adapter = _attachmentsAdapter
        }
    }

    private fun onAttachmentClick(v: View){
        // The name is read back from the row text. onAttachmentSelect therefore receives exactly
        // the string shown in the list.
        val selectedAttachmentName = v.findViewById<TextView>(R.id.attachmentNameTextView)
        val action : OnAttachmentSelectAction = onAttachmentSelect(selectedAttachmentName.text.toString(), this)

        when (action) {
            OnAttachmentSelectAction.ShouldFinish -> finish()
            OnAttachmentSelectAction.FinishIsManaged -> {}
        }
    }

    abstract fun attachmentNames() : Array<String>
    protected abstract fun onAttachmentSelect(attachmentName : String, context : Context) : OnAttachmentSelectAction

    inner class AttachmentsAdapter(private val attachmentNames : Array<String>, private val onClickHandler:  (v : View) -> Unit) :
        RecyclerView.Adapter<AttachmentsAdapter.ViewHolder>() {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder.
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun setUp(attachments: Array<String>, position: Int) {
                val attachment = attachments[position]
                val nameText = itemView.findViewById<TextView>(R.id.attachmentNameTextView)
                nameText.text = attachment

                val bgResource = if(attachment == _currentAttachment) R.drawable.data_list_item_selected else R.drawable.data_list_item
                itemView.background = baseContext.getDrawable(bgResource)
            }
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentsAdapter.ViewHolder {
            // create a new view
            val listItem = LayoutInflater.from(parent.context)
                .inflate(R.layout.attachment_list_item, parent, false)
            // The handler receives the row view, not a position. onAttachmentClick finds the name
            // through that view.
            listItem.setOnClickListener { v: View -> onClickHandler(v) }

            return ViewHolder(listItem)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: AttachmentsAdapter.ViewHolder, position: Int) {
            // - get element from your data at this position
            // - replace the contents of the view with that element

            holder.setUp(attachmentNames, position)
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = attachmentNames.size
    }

    companion object {
        /**
         * Expects a JSON object with a string array, for example {"AttachmentsNames":["A","B"]}.
         */
        fun queryAttachments(query : String) : Array<String> {
            val attachments = TcpViewClient.blockingQuery(query)
            return Gson().fromJson(attachments, AttachmentNames::class.java).AttachmentsNames
        }
    }
}
