/*
 * Supervises the LRApp executable. Construction starts a daemon thread that launches the process,
 * copies its merged output to the log line by line, waits for it to exit, pauses RestartDelayMs
 * and launches it again, without end. The live Process is kept in a volatile field, so the
 * shutdown hook, which runs on another thread, can destroy whichever run is current.
 */
package com.welvavex.goku.service

import android.util.Log

import java.io.File
import java.io.IOException

import kotlin.concurrent.thread

/**
 * Runs the LRApp executable at path as a child process and starts it again whenever it exits.
 */
class LRAppManager(private val path: String) {
    private val _TAG = javaClass.simpleName
    private val RestartDelayMs: Long = 1000

    @Volatile
    private var _process: Process? = null

    /**
     * The process is supervised on a daemon thread, so it never holds the app open. Its output is
     * copied to the log; its input is left open for it.
     */
    init {
        // The child would outlive the JVM otherwise.
        Runtime.getRuntime().addShutdownHook(Thread { _process?.destroy() })

        thread(isDaemon = true, name = "LRAppManager") {
            while (true) {
                // A failed start returns at once, so this sleep also spaces retries to one per
                // second when the executable cannot be started.
                runOnce()
                Thread.sleep(RestartDelayMs)
            }
        }
    }

    /**
     * Starts the process and waits for it to exit. A failure to start is logged and counts as an
     * exit.
     */
    private fun runOnce() {
        // It runs in the app's own working directory.
        val process = try {
            // redirectErrorStream merges stderr into stdout, so the single reader below drains
            // both and neither pipe fills up unread.
            ProcessBuilder(File(path).absolutePath)
                    .redirectErrorStream(true)
                    .start()
        } catch (e: IOException) {
            Log.e(_TAG, "LRApp failed to start: $e")
            return
        }
        _process = process
        Log.i(_TAG, "LRApp started")

        try {
            // forEachLine returns at end of stream, when the child closes its output; waitFor then
            // collects the exit code.
            process.inputStream.bufferedReader().forEachLine { Log.d(_TAG, it) }
        } catch (e: IOException) {
            Log.e(_TAG, "LRApp output lost: $e")
        }

        val exitCode = process.waitFor()
        _process = null
        Log.w(_TAG, "LRApp exited with $exitCode, restarting")
    }
}
