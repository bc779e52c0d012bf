/*
 * Works the data-list dialogs reached from the drawer's Product item. It covers the list of lists
 * with each current item, picking an entry, the case-insensitive search that also gates Add and
 * strips characters, adding, and swipe-to-delete behind a confirmation prompt. Dialogs stack as
 * OverlayDialogFragmentWrapper fragments, and the dialog(count) helper waits until exactly that
 * many are open before returning the newest. Helpers read rows from the RecyclerView only after it
 * has laid out children.
 */
package com.welvavex.goku.operation

import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.operation.DrawerTest.Companion.awaitDialogs
import com.welvavex.goku.operation.DrawerTest.Companion.dialogs
import com.welvavex.goku.operation.DrawerTest.Companion.tap
import com.welvavex.goku.startToOperation
import com.welvavex.goku.views
import com.welvavex.goku.widgets.OverlayDialogs.DataItemViewAdapter
import com.welvavex.goku.widgets.OverlayDialogs.OverlayDialogFragmentWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductDialogTest {
    private val host = AppHost()
    /**
     * Assigned by the test after startToOperation, so the helpers can only be used after that
     * point.
     */
    private lateinit var activity: OperationActivity

    /**
     * count is the expected stack depth: 1 for the list of lists, 2 for one list, 3 for a prompt
     * above it.
     */
    private fun dialog(count: Int) = awaitDialogs<OverlayDialogFragmentWrapper>(host, activity, count).last().view!!

    private fun list(dialog: View) = dialog.findViewById<RecyclerView>(R.id.data_selection_list)

    private fun row(dialog: View, text: String): View {
        assertTrue(host.waitFor { list(dialog).childCount > 0 })
        // findContainingItemView climbs from the matching TextView to the row that is a direct
        // child of the RecyclerView; the !! fails if that text is not inside a row.
        return list(dialog).findContainingItemView(views(list(dialog)).first { it is TextView && it.text == text })!!
    }

    private fun current(lists: View, label: String) = row(lists, label).findViewById<TextView>(R.id.current_selection).text

    /**
     * Reads the adapter's current values, so the result reflects the search filter rather than
     * which rows happen to be laid out.
     */
    private fun shown(dialog: View) = (list(dialog).adapter as DataItemViewAdapter).values

    /** Drags the row with this text to the left across the list, as a finger does. */
    private fun swipe(dialog: View, text: String) {
        val recycler = list(dialog)
        val item = row(dialog, text)
        // The swipe runs along the row's vertical centre, so every event lands on that row.
        val y = item.top + item.height / 2f
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, t: Long) {
            // All events share the down time start and carry eventTime start + t, which gives the
            // gesture a consistent 10 ms pace.
            val event = MotionEvent.obtain(start, start + t, action, x, y, 0)
            recycler.dispatchTouchEvent(event)
            event.recycle()
        }
        val width = recycler.width.toFloat()
        send(MotionEvent.ACTION_DOWN, width - 10, 0)
        // Ten moves of width/12 each, then the up at x = 10 at 110 ms. On a 1200-pixel list the
        // finger goes 1190, 1090 … 190, then 10, dragging nearly the whole width leftward.
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, width - 10 - i * width / 12, i * 10L)
        send(MotionEvent.ACTION_UP, 10f, 110)
    }

    @Test
    fun selectSearchAddAndDeleteInTheDataLists() {
        val model = AppHost.startModel()
        activity = host.startToOperation(30000)
        tap(activity, "Product")
        // two lists are enabled: the list of lists shows each with its current item
        val lists = dialog(1)
        assertEquals("Smith Haulage", current(lists, "Customer"))
        row(lists, "Customer").performClick()
        val customers = dialog(2)
        assertEquals(listOf("Acme Quarries", "Smith Haulage", "Walk-in"), shown(customers))
        assertEquals(View.GONE, customers.findViewById<View>(R.id.add_button).visibility)
        // The customer list has no Add button, and a full swipe on it opens no prompt; the next
        // row tap still works with the dialog count at 2.
        swipe(customers, "Acme Quarries")   // the list is not editable: no prompt
        row(customers, "Walk-in").performClick()
        // Picking an entry writes it to the list's GetCurrent topic and closes back to the list of
        // lists, which then shows the new current item.
        assertEquals("Walk-in", model.get("Operation.DataList2.GetCurrent"))
        assertTrue(host.waitFor { dialogs<OverlayDialogFragmentWrapper>(activity).size == 1 })
        assertTrue(host.waitFor { current(lists, "Customer") == "Walk-in" })

        row(lists, "Product").performClick()
        val products = dialog(2)
        val search = products.findViewById<EditText>(R.id.search_bar)
        val add = products.findViewById<View>(R.id.add_button)
        // "r" keeps only the entries containing it, here "Crushed Rock" and "Gravel".
        search.setText("r")
        assertEquals(listOf("Crushed Rock", "Gravel"), shown(products))
        // The duplicate check ignores case, so "gRAVEL" matches "Gravel" and Add is disabled.
        search.setText("gRAVEL")           // already in the list
        assertFalse(add.isEnabled)
        // The comma and slash are removed from the field itself, not just from what is sent.
        search.setText("Cl,a/y")           // characters the list can't hold are dropped
        assertEquals("Clay", search.text.toString())
        assertTrue(add.isEnabled)
        add.performClick()
        assertEquals("Clay", model.get("Operation.DataList1.Add"))
        assertEquals("", search.text.toString())
        // After the add, the search field is cleared and the unfiltered list includes "Clay", for
        // four entries.
        assertEquals(4, shown(products).size)

        // a swiped item is deleted only when the prompt is confirmed
        swipe(products, "Sand")
        // The swipe opens a third dialog, the prompt; cancelling it writes nothing to the Delete
        // topic.
        dialog(3).findViewById<View>(R.id.cancel_button).performClick()
        assertTrue(host.waitFor { dialogs<OverlayDialogFragmentWrapper>(activity).size == 2 })
        assertNull(model.get("Operation.DataList1.Delete"))
        swipe(products, "Sand")
        val prompt = dialog(3)
        assertEquals(host.app.getString(R.string._DeleteDatalistItem),
                prompt.findViewById<TextView>(R.id.tv_infodlg_question).text)
        prompt.findViewById<View>(R.id.ok_button).performClick()
        assertEquals("Sand", model.get("Operation.DataList1.Delete"))
        // Tapping the title of the products dialog closes it and leaves the list of lists open.
        products.findViewById<View>(R.id.tv_infodlg_title).performClick()
        assertTrue(host.waitFor { dialogs<OverlayDialogFragmentWrapper>(activity).size == 1 })
        dialogs<OverlayDialogFragmentWrapper>(activity)[0].dialog.cancel()    // a touch outside
        assertTrue(host.waitFor { dialogs<OverlayDialogFragmentWrapper>(activity).isEmpty() })

        // with one list enabled, its items open at once
        model.set("Operation.DataList2.GetEnabled", "0")
        tap(activity, "Product")
        assertEquals("Product", dialog(1).findViewById<TextView>(R.id.tv_infodlg_title).text)
        model.close()
    }
}
