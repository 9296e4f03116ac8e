package com.calvadex.commonutils.utils

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Runs logcat ("-v time", so each line starts "MM-dd HH:mm:ss.SSS", the form
 * LogUtils.saveAdbLogCat reads) from construction until destroyRealtimeProcess, handing every
 * line of its output to the listener on a reader thread. onProcessFinish comes when the output
 * ends.
 */
class RealTimeProcess(private val listener: RealtimeProcessListener) {

    interface RealtimeProcessListener {
        fun onNewStdoutListener(stdout: String?)
        fun onNewStderrListener(stderr: String?)
        fun onProcessFinish()
    }

    private var process: Process? = null

    init {
        try {
            val started = Runtime.getRuntime().exec(arrayOf("logcat", "-v", "time"))
            process = started
            Thread { readLines(started.errorStream, false) }.start()
            Thread {
                readLines(started.inputStream, true)
                listener.onProcessFinish()
            }.start()
        } catch (e: IOException) {
            listener.onNewStderrListener(e.message)
            listener.onProcessFinish()
        }
    }

    private fun readLines(stream: InputStream, isStdout: Boolean) {
        try {
            BufferedReader(InputStreamReader(stream)).use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    if (isStdout) listener.onNewStdoutListener(line) else listener.onNewStderrListener(line)
                    line = reader.readLine()
                }
            }
        } catch (e: IOException) {
            // The stream is closed when the process is destroyed.
        }
    }

    fun destroyRealtimeProcess() {
        process?.destroy()
        process = null
    }
}
