package m0

import android.util.Log
import app.util.AppContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's file log: one file per day and log name, each line stamped "HH:mm:ss.SSS ". */
object j_2 {
    class LogName {
        // The current log name; RunLogger sets it for each run.
        @Volatile var b: String = "util"
    }

    val c = LogName()

    fun a(msg: String) {
        Log.i("AppLog", msg)
        write(msg)
    }

    fun c(msg: String) {
        Log.e("AppLog", msg)
        write(msg)
    }

    fun c(throwable: Throwable) {
        c(Log.getStackTraceString(throwable))
    }

    fun c(msg: String, throwable: Throwable) {
        c("$msg ${Log.getStackTraceString(throwable)}")
    }

    /** Path of that day's log file under files/logs. */
    fun e(date: Date): String {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
        return File(File(AppContext.getContext().filesDir, "logs"), "${day}_${c.b}.log").absolutePath
    }

    @Synchronized
    private fun write(msg: String) {
        val now = Date()
        try {
            val file = File(e(now))
            file.parentFile?.mkdirs()
            file.appendText("${SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now)} $msg\n")
        } catch (exception: Exception) {
            Log.e("AppLog", "log_write_failed", exception)
        }
    }
}
