/*
 * Opens SettingsActivity directly with the intent AccessCodeEntry builds, picks a header, and
 * works its preference rows through their list views and dialogs. Each check reads the model
 * before and after a change. One model serves the whole class, while each test gets a fresh
 * AppHost whose Application must connect before it queries, which connect waits for. The dynamic
 * list test closes the model to reach the failure path and then starts it again for the tests
 * after it.
 */
package com.welvavex.goku.settings

import android.app.AlertDialog
import android.content.Intent
import android.preference.PreferenceActivity
import android.support.v14.preference.PreferenceFragment
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.welvavex.goku.AppHost
import com.welvavex.goku.R
import com.welvavex.goku.banner
import com.welvavex.goku.controller.TcpViewClient
import com.welvavex.goku.operation.OperationPresenter.WeightUnitPresenter
import com.welvavex.goku.views
import lrapp.LRApp
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/**
 * Each preference class on its settings screen against the stand-in: the value it shows comes from
 * the model, and what is entered in the app's own dialog goes back to the model.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsPreferencesTest {
    private val host = AppHost()
    /**
     * settings and screen are set by open and read by the row helpers, so every test must call
     * open before using them.
     */
    private lateinit var settings: SettingsActivity
    private lateinit var screen: PreferenceFragment

    companion object {
        // One stand-in for the class, listening before each test's Application connects.
        lateinit var model: LRApp

        @BeforeClass @JvmStatic
        fun startModel() {
            model = AppHost.startModel()
            // Each test's Application observes the job to print again, and so queries it.
            model.set("Jobs.JobToPrint", "{}")
        }

        @AfterClass @JvmStatic
        fun closeModel() = model.close()
    }

    /** Waits for this test's Application to connect before the looper runs its queries. */
    @Before
    fun connect() {
        // Tries the query up to five times; any success passes, and runCatching swallows the
        // failures.
        assertTrue((1..5).any { runCatching { TcpViewClient.blockingQuery("LRApp.AppState") }.isSuccess })
    }

    /** Opens SettingsActivity as AccessCodeEntry does and clicks the header [title]. */
    private fun open(title: String, admin: Boolean = false) {
        // uploadConfigurationShowsItsResult passes true here to reach the Advanced header.
        val intent = Intent(host.app, SettingsActivity::class.java).putExtra("Admin", admin)
        // setup takes the activity through create, start and resume, so its header list is filled
        // before it is searched.
        settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val list = settings.listView
        // Throws if no header has that title.
        val i = (0 until list.count).first { (list.getItemAtPosition(it) as PreferenceActivity.Header).title == title }
        list.performItemClick(list.getChildAt(i), i, i.toLong())
        val fragment = (list.getItemAtPosition(i) as PreferenceActivity.Header).fragment
        // The screen counts as ready once the only attached fragment is the header's class and its
        // list has rows. screen is assigned inside the wait as a side effect.
        assertTrue(host.waitFor {
            (settings.fragmentManager.fragments.singleOrNull() as? PreferenceFragment)
                    ?.takeIf { it.javaClass.name == fragment && it.listView.childCount > 0 }?.also { screen = it } != null
        })
    }

    /**
     * Only laid-out rows are searched, so a preference outside the visible list is not found and
     * first throws.
     */
    private fun row(title: String): View = screen.listView.let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(android.R.id.title)?.text == title }
    }

    /**
     * Reads the value shown in the row's selection text, not its summary.
     */
    private fun shown(title: String) = row(title).findViewById<TextView>(R.id.selection).text.toString()

    private fun click(title: String): AlertDialog? {
        row(title).performClick()
        // A tenth of a second of running lets the click's dialog show. The latest dialog is
        // returned, or null if none has ever been shown.
        host.step(100)
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun entry(dialog: AlertDialog?) = views(dialog!!.window!!.decorView).filterIsInstance<EditText>().first()

    /** Types [text] into the dialog's entry and presses the keyboard's Done. */
    private fun enter(dialog: AlertDialog?, text: String) {
        entry(dialog).apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        host.step(100)
    }

    /** Opens the edit dialog of [title], which shows the model's current value, and enters [text]. */
    private fun edit(title: String, current: String, text: String) {
        val dialog = click(title)
        // The entry must open holding the model's current value.
        assertEquals(current, entry(dialog).text.toString())
        enter(dialog, text)
    }

    @Test
    fun checkBoxReadsAndWritesItsProperty() {
        open("Operation")
        // Auto add starts unchecked and Auto trigger checked. Each click flips its own model
        // property: Auto add to 1 and Auto trigger to 0.
        assertFalse(row("Auto add").findViewById<CheckBox>(android.R.id.checkbox).isChecked)
        assertTrue(row("Auto trigger").findViewById<CheckBox>(android.R.id.checkbox).isChecked)
        row("Auto add").performClick()
        assertTrue(host.waitFor { model.get("Operation.GetAutoAddEnabled") == "1" })
        row("Auto trigger").performClick()
        assertTrue(host.waitFor { model.get("LM520Cal.GetAutoTriggerOn") == "0" })
    }

    @Test
    fun editNumberStoresTheEntryOnDoneWithinItsLimits() {
        open("Printer")
        assertEquals("1", shown("Print copies"))
        enter(click("Print copies"), "25")
        // 25 is above the limit, so 10 is stored, and the row then shows 10.
        assertTrue(host.waitFor { model.get("Printer.GetPrintCopies") == "10" })
        assertEquals("10", shown("Print copies"))
        model.set("Printer.GetPrintCopies", "3")
        // Setting the model to 3 first shows that the dialog reads the model rather than the value
        // last entered.
        edit("Print copies", "3", "0.4")
        // 0.4 is below the lower limit and is stored as 1.
        assertTrue(host.waitFor { model.get("Printer.GetPrintCopies") == "1" })
    }

    @Test
    fun editWeightShowsTheUserUnitAndStoresTheModelUnit() {
        model.set("Operation.GetWeightUnit", "1") // tonnes, with 2 decimal places
        WeightUnitPresenter().init() // as OperationPresenter does at start
        open("Weighing")
        // The model's increment is shown converted to tonnes with two places.
        assertTrue(host.waitFor { shown("Weight increment") == "0.01 t" })
        val dialog = click("Weight increment")
        assertEquals("t", dialog!!.findViewById<TextView>(R.id.number_suffix).text.toString())
        enter(dialog, "0.5")
        // The model keeps kilograms with six places, so 0.5 t is stored as 500.000000.
        assertTrue(host.waitFor { model.get("Operation.GetWeightIncrement") == "500.000000" })
        assertEquals("0.50 t", shown("Weight increment"))

        // with a decimal comma, the model still gets a point and the value reads back
        val locale = Locale.getDefault()
        // The German locale writes decimals with a comma.
        Locale.setDefault(Locale.GERMANY)
        try {
            enter(click("Weight increment"), "0,25")
            // 0,25 is read as 0.25 t and stored as 250.000000.
            assertTrue(host.waitFor { model.get("Operation.GetWeightIncrement") == "250.000000" })
            assertEquals("0,25 t", shown("Weight increment"))
        } finally {
            // The default locale is put back even if an assertion fails, so later tests parse and
            // format as before.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun listShowsTheLabelOfTheStoredValueAndStoresTheChosenValue() {
        open("Weighing")
        assertEquals("t", shown("Weight unit"))
        val dialog = click("Weight unit")!!
        assertEquals(listOf("kg", "t", "lb", "ton"), shadowOf(dialog).items.map { it.toString() })
        // The checked item is position 1, which is t, the label the row shows.
        assertEquals(1, dialog.listView.checkedItemPosition)
        shadowOf(dialog).clickOnItem(2)
        // The stored value is the chosen item's position: item 2 stores 2, and the row shows lb.
        assertTrue(host.waitFor { model.get("Operation.GetWeightUnit") == "2" && shown("Weight unit") == "lb" })
    }

    @Test
    fun editTextWritesThroughItsSetterAndShowsItsGetter() {
        open("Machine")
        assertEquals("100001", shown("Serial number"))
        edit("Serial number", "100001", "200002")
        // The row shows the value read back through the getter after the write.
        assertTrue(host.waitFor { shown("Serial number") == "200002" })
        open("Data")
        assertEquals("Product", shown("Data list 1 label"))
        edit("Data list 1 label", "Product", "Material")
        // The entered label goes to the model under the data list's label property.
        assertTrue(host.waitFor { model.get("Operation.DataList1.GetLabel") == "Material" })
        assertEquals("Material", shown("Data list 1 label"))
    }

    @Test
    fun dynamicListQueriesItsEntriesAndStoresTheChosenOne() {
        open("Data")
        assertEquals("Gravel", shown("Data list 1 current entry"))
        val dialog = click("Data list 1 current entry")!!
        // The entries are queried from the model when the dialog opens and are listed in the
        // model's order.
        assertEquals(listOf("Gravel", "Sand", "Crushed Rock", "Topsoil"), shadowOf(dialog).items.map { it.toString() })
        shadowOf(dialog).clickOnItem(1)
        // The entry's text is stored, not its position.
        assertTrue(host.waitFor { model.get("Operation.DataList1.GetCurrent") == "Sand" })
        assertTrue(host.waitFor { shown("Data list 1 current entry") == "Sand" })

        // With the model closed, opening the list fails: the connection failure banner shows and
        // SettingsActivity finishes.
        model.close()
        click("Data list 1 current entry")
        assertEquals(host.app.getString(R.string._FailureCheckConnections), banner())
        assertTrue(settings.isFinishing)
        // Starts a new model for the tests that run after this one, since the whole class shares
        // one.
        startModel()
    }

    @Test
    fun attachmentPreferencesFollowTheOperationAlert() {
        open("Calibration")
        val entries = listOf("Zero calibration", "Span calibration", "Uncalibrate")
        fun summary() = row("Attachment").findViewById<TextView>(android.R.id.summary).text.toString()
        assertTrue(host.waitFor { shown("Attachment") == "Bucket" && entries.all { row(it).isEnabled } })
        // With this alert value the calibration entries are disabled and the Attachment summary
        // reports an unknown attachment.
        model.set("Operation.Alert", "16384")
        val unknown = host.app.getString(R.string._UnknownAttachment)
        assertTrue(host.waitFor { entries.none { row(it).isEnabled } && summary() == unknown })
        // With this alert value the entries are enabled again and the summary asks for
        // calibration, while the row shows the new attachment name.
        model.set("Operation.Alert", "32768")
        model.set("Scale.ActiveAttachmentName", "Forks")
        val calibrate = host.app.getString(R.string._CalibrationRequired)
        assertTrue(host.waitFor { entries.all { row(it).isEnabled } && shown("Attachment") == "Forks" && summary() == calibrate })
    }

    @Test
    fun entriesStartTheirActivities() {
        for ((header, entries) in mapOf(
                "Calibration" to mapOf("Zero calibration" to "calibration.CalibrateZeroActivity",
                        "Span calibration" to "calibration.CalibrateSpanActivity", "Geometry" to "calibration.CalibrateGeometryActivity",
                        "Trigger" to "calibration.CalibrateTriggerActivity", "Delete attachment" to "calibration.DeleteAttachmentActivity"),
                "Diagnostics" to mapOf("Bus information" to "diagnostics.DiagnoseBusActivity",
                        "Pressures" to "diagnostics.DiagnosePressureActivity", "Angles" to "diagnostics.DiagnoseAnglesActivity"),
                "Communications" to mapOf("Get certificates" to "communication.GetCommsCertificatesActivity"))) {
            open(header)
            for ((title, activity) in entries) {
                row(title).performClick()
                // nextStartedActivity takes the intent off Robolectric's queue, so each entry's
                // own intent is the one checked.
                val intent = shadowOf(host.app).nextStartedActivity
                assertEquals("com.welvavex.goku.$activity", intent.component!!.className)
                // The activity must also be declared in the manifest, or resolveActivity returns
                // null.
                assertNotNull(host.app.packageManager.resolveActivity(intent, 0))
            }
        }
    }

    @Test
    fun calibrationActionsRunAfterTheirConfirmation() {
        open("Calibration")
        for ((title, command, done) in listOf(
                Triple("Uncalibrate", "Scale.Uncalibrate", R.string._ScaleUncalibrated),
                Triple("Backup calibration", "Scale.Backup", R.string._BackupCompleted),
                Triple("Restore calibration", "Scale.Restore", R.string._RestoreCompleted))) {
            // Cancelling sends nothing, so the command stays absent from the model.
            click(title)!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            host.step(100)
            assertEquals(null, model.get(command))
            click(title)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Confirming sends the command, which the model then holds with an empty value, and
            // the done message shows as a banner.
            assertTrue(host.waitFor { model.get(command) == "" })
            assertEquals(host.app.getString(done), banner())
        }
    }

    @Test
    fun uploadConfigurationShowsItsResult() {
        // The Advanced header is listed when the Admin extra is true.
        open("Advanced", admin = true)
        // The result set before the click decides the outcome: 1 gives a success toast.
        model.set("Config.OperationResult", "1")
        click("Upload configuration")
        assertTrue(host.waitFor { model.get("Config.Upload") == "" })
        assertEquals(host.app.getString(R.string._Success), ShadowToast.getTextOfLatestToast())
        model.set("Config.OperationResult", "0")
        // With the result at 0, the upload ends in a failure banner instead.
        click("Upload configuration")
        assertEquals(host.app.getString(R.string._Failed), banner())
    }
}
