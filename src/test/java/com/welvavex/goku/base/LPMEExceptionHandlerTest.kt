/*
 * Checks that the default uncaught-exception handler writes a crash report into the Diagnostics
 * folder and prunes older reports there. The test seeds 70 old .crashreport files with rising
 * modification times and one unrelated text file. It then crashes a background thread and expects
 * exactly 64 reports to remain, one of them holding the new exception.
 */
package com.welvavex.goku.base

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LPMEExceptionHandlerTest {

    @Test
    fun aCrashIsReportedInTheDiagnosticsFolderKeepingTheNewest64() {
        // LoadriteApplication (made for this test) has set the handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is LPMEExceptionHandler)
        val folder = File("data/data/com.welvavex.goku/Diagnostics")
        // Each old file is one second newer than the one before, so old0 is the oldest and old69
        // the newest, and any pruning by modification time removes the low indices first.
        val old = (0 until 70).map { i ->
            File(folder, "old$i.crashreport").apply { writeText("old"); setLastModified(1000000L + i * 1000L) }
        }
        val other = File(folder, "other.txt").apply { writeText("kept") }

        // join returns only after the thread has died, and the default handler runs on that thread
        // before it ends, so the report exists before the folder is listed.
        thread { throw IllegalStateException("crash report test") }.join()

        val reports = folder.listFiles()!!.filter { it.name.endsWith(".crashreport") }
        assertEquals(64, reports.size)
        assertTrue(reports.any { it.readText().contains("IllegalStateException: crash report test") })
        // 70 old reports plus 1 new is 71, so keeping 64 removes 7: old0 through old6, the oldest
        // of which old6 is the newest.
        assertFalse(old[6].exists())
        // A file without the .crashreport suffix is left alone by the pruning.
        assertTrue(old[69].exists() && other.exists())
        (reports + other).forEach { it.delete() }
    }
}
