package app.log

import android.util.Log
import app.util.AppContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's file log: one file per day and log name, each line stamped "HH:mm:ss.SSS ". */
object FileLog {
    // The current log name; RunLogger sets it for each run.
    @Volatile var logName: String = "util"

    fun info(msg: String) {
        Log.i("AppLog", msg)
        write(msg)
    }

    fun error(msg: String) {
        Log.e("AppLog", msg)
        write(msg)
    }

    fun error(throwable: Throwable) {
        error(Log.getStackTraceString(throwable))
    }

    fun error(msg: String, throwable: Throwable) {
        error("$msg ${Log.getStackTraceString(throwable)}")
    }

    /** Path of that day's log file under files/logs. */
    fun logFilePath(date: Date): String {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
        return File(File(AppContext.getContext().filesDir, "logs"), "${day}_$logName.log").absolutePath
    }

    @Synchronized
    private fun write(msg: String) {
        val now = Date()
        try {
            val file = File(logFilePath(now))
            file.parentFile?.mkdirs()
            file.appendText("${SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now)} $msg\n")
        } catch (exception: Exception) {
            Log.e("AppLog", "log_write_failed", exception)
        }
    }
}
