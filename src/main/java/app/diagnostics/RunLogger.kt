/*
 * Writes one timestamped log file per startRun call and mirrors key messages into a short
 * in-memory list. startRun must come first: until then logFile is null and writeLine drops every
 * message. Each line starts with an HH:mm:ss.SSS time, so LogFilter's time check accepts the
 * file's lines when they are uploaded.
 */
package app.diagnostics

import android.util.Log
import app.log.FileLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object RunLogger {
    var logFile: File? = null
        private set
    /**
     * SimpleDateFormat is not thread-safe; its uses here sit inside the synchronized startRun and
     * writeLine.
     */
    private val timestampFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val taskName = ThreadLocal<String>()

    @Synchronized
    internal fun startRun(reason: String) {
        val timestamp = timestampFormat.format(Date())
        FileLog.logName = "run_$timestamp".takeUnless(String::isBlank) ?: "util"
        val uploadDir = File(FileLog.logFilePath(Date())).parentFile
        val context = app.util.AppContext.getContext()
        // Prefers FileLog's folder, keeping both logs where the uploader searches. It falls back
        // to external runlog storage, then to internal files.
        val runDir = uploadDir ?: context.getExternalFilesDir("runlog") ?: context.filesDir
        if (!runDir.exists()) runDir.mkdirs()
        logFile = File(runDir, "run_$timestamp.log")
        writeLine("start reason=$reason")
        writeLine("path=${logFile?.absolutePath.orEmpty()}")
    }

    fun log(message: String) {
        // A dummy 00:00:00.000 prefix lets the message pass the time check, so only its text
        // prefix decides. sendMessage result lines stay out of the list but are still written.
        val page = ChatListNavigator.recentLogs.get()
        // 关键日志只保留最近 5 条
        if (page != null && LogFilter.isFilteredLine("00:00:00.000 $message") &&
            !message.startsWith("sendMessage group_result") &&
            !message.startsWith("sendMessage result")
        ) {
            page.addLast(LogFilter.redactSensitive(message).take(350))
            while (page.size > 5) {
                page.removeFirst()
            }
        }
        writeLine(message)
    }

    @Synchronized
    private fun writeLine(message: String) {
        // Write errors go only to logcat, so logging never throws back into the caller.
        val file = logFile ?: return
        val time = timeFormat.format(Date())
        val context = taskName.get()?.let { " task=$it" }.orEmpty()
        val currentDate = " appVersion=2.8.31 date=${dateFormat.format(Date())}"
        try {
            file.appendText(
                text = "$time ${message.replace('\n', ' ').replace('\r', ' ')}$context$currentDate\n",
                charset = Charsets.UTF_8,
            )
        } catch (exception: Exception) {
            Log.e("RunLog", "diagnostic_write_failed", exception)
        }
    }
}
