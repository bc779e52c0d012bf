/*
 * Enters two access codes through the setup drawer's dialog in the running app and checks which
 * settings headers SettingsActivity lists. It also checks that each header opens its own
 * preference screen. The first code gives eight headers and the second gives the same eight plus
 * Advanced. Between the two codes, back navigation returns to OperationActivity, because
 * accessCode starts from it.
 */
package com.welvavex.goku.settings

import android.preference.PreferenceActivity
import android.support.v14.preference.PreferenceFragment
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.welvavex.goku.AppHost
import com.welvavex.goku.backToOperation
import com.welvavex.goku.operation.OperationActivity
import com.welvavex.goku.startToOperation
import com.welvavex.goku.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsHeadersTest {
    private val host = AppHost()

    /** Enters [code] in the setup drawer's access code dialog; SettingsActivity opens. */
    private fun accessCode(code: String): SettingsActivity {
        val operation = host.activity as OperationActivity
        // The drawer's click handler is called directly, with the decor view standing as the
        // clicked view.
        operation.onSetupDrawerClick(operation.window.decorView)
        assertTrue(host.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().first().apply {
            setText(code)
            // Done on the keyboard submits the code; no button is clicked.
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        assertTrue(host.waitFor { host.activity is SettingsActivity })
        return host.activity as SettingsActivity
    }

    /** Clicks each header: its screen, with its preferences, shows beside the headers (a tablet's two panes). */
    private fun openEachHeader(settings: SettingsActivity): List<String> {
        val list = settings.listView
        return (0 until list.count).map { i ->
            val header = list.getItemAtPosition(i) as PreferenceActivity.Header
            // Clicks the row view at the same position as the header, which assumes every header
            // row is laid out.
            list.performItemClick(list.getChildAt(i), i, i.toLong())
            // Exactly one fragment must be attached and its class must be the one the header
            // names, so the pane shows this header's screen and not the previous one.
            assertTrue(host.waitFor { settings.fragmentManager.fragments.singleOrNull()?.javaClass?.name == header.fragment })
            assertTrue((settings.fragmentManager.fragments.single() as PreferenceFragment).preferenceScreen.preferenceCount > 0)
            header.title.toString()
        }
    }

    @Test
    fun accessCodesOpenTheHeadersAndEachHeaderItsScreen() {
        host.startToOperation(60000)
        val headers = listOf("Calibration", "Operation", "Printer", "Data", "Weighing", "Machine", "Diagnostics", "Communications")
        val distributor = accessCode("6992")
        assertEquals(headers, openEachHeader(distributor))
        // Back leaves SettingsActivity, and backToOperation waits for OperationActivity before the
        // second code is entered.
        distributor.onBackPressed()
        host.backToOperation()
        assertEquals(headers + "Advanced", openEachHeader(accessCode("726992")))
    }
}
