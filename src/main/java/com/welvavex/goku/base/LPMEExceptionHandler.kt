/*
 * Writes the stack trace of any uncaught exception to a timestamped report in a diagnostics folder
 * and prunes old reports. It then passes the exception to the handler that was the default when
 * this object was created, so normal crash handling still follows.
 */
package com.welvavex.goku.base

import java.io.File
import java.io.PrintWriter
import java.util.Calendar

class LPMEExceptionHandler : Thread.UncaughtExceptionHandler
{
    private val _defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val _diagnosticFolderPath = "data/data/com.welvavex.goku/Diagnostics/"
    private val _crashReportFileSuffix = ".crashreport"
    private val _maxCrashReports = 64

    override fun uncaughtException(thread: Thread, ex: Throwable)
    {
        recordException(ex)
        limitCrashReports()
        _defaultHandler.uncaughtException(thread, ex)
    }

    private fun recordException(ex: Throwable)
    {
        val now = Calendar.getInstance().time
        val crashReportFile = File(_diagnosticFolderPath + "$now" + _crashReportFileSuffix)

        PrintWriter(crashReportFile.outputStream().bufferedWriter()).use {
            ex.printStackTrace(it)
        }
    }

    private fun limitCrashReports()
    {
        val directory = File(_diagnosticFolderPath)
        val crashReports = directory.listFiles()
            .filter { it.name.endsWith(_crashReportFileSuffix) }
            .sortedBy { it.lastModified() }

        // The list is sorted oldest first, so with 70 reports max is 5 and indices 0..5 delete the
        // six oldest; with 64 or fewer, max is negative and the range is empty.
        val max = crashReports.size - _maxCrashReports - 1

        // Delete the oldest reports so that at most _maxCrashReports remain
        for (i in 0..max)
        {
            crashReports[i].delete()
        }
    }
}
