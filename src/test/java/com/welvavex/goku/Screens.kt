/*
 * Extension helpers that tests call on AppHost to open screens, click views, read text and press
 * dialog buttons. Each helper steps the host, so the app's reactions have run before it returns.
 * View-tree walkers help search dialogs.
 */
package com.welvavex.goku

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvavex.goku.operation.OperationActivity
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Starts the app and waits for the operation screen, i.e. until the app is connected to the model. */
fun AppHost.startToOperation(timeoutMs: Long = 15000): OperationActivity {
    launch()
    // Fails the test, rather than returning null, when the operation screen does not appear in
    // time.
    assertTrue(waitFor(timeoutMs) { activity is OperationActivity })
    return activity as OperationActivity
}

/** Opens [cls] from the screen shown with the intent of its settings entry, as a click on that entry does. */
fun AppHost.openScreen(cls: Class<out Activity>): Activity {
    // Started from the current activity; serve then puts it on the stack at once, so the returned
    // activity is the new screen.
    activity!!.startActivity(Intent(app, cls))
    serve()
    return activity!!
}

fun AppHost.backToOperation() = assertTrue(waitFor { activity is OperationActivity })

fun AppHost.click(id: Int) {
    // Stepping before the click lets pending layout and posted work settle; stepping after lets
    // the click's effects run.
    step()
    activity!!.findViewById<View>(id).performClick()
    step()
}

fun AppHost.text(id: Int): String? = activity?.findViewById<TextView>(id)?.text?.toString()

/** Presses a button of the dialog shown last. */
fun AppHost.press(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    step()
}

/** [view] and all views below it, depth first. */
fun views(view: View): List<View> = listOf(view) +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/**
 * Only TextView and its subclasses count, such as buttons and edit fields.
 */
fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

/** The text of the PopupBanner shown last. */
fun banner(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.banner_text)?.text?.toString()
