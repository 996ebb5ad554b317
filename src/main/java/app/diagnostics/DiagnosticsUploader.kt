/*
 * Collects recent key lines from the run logs and FileLog logs and posts them as one JSON report
 * to the configured server. Each start method first claims the shared uploading flag. The work
 * then runs on one background thread. uploadDiagnostics picks files and trims each to its tail. It
 * keeps the lines LogFilter accepts, with secrets masked, within a byte budget, and returns the
 * diagnosticId from the reply. In startUpload, the message of any exception becomes the toast
 * text.
 */
package app.diagnostics

import android.os.Build
import androidx.room.TaskRunnable
import app.log.FileLog
import app.util.ToastHelper
import config.DeviceIdHelper
import java.io.File
import java.io.RandomAccessFile
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

object DiagnosticsUploader {
    /**
     * Shared by every upload. The timeouts bound how long the blocking call in uploadDiagnostics
     * can hold the single worker thread.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * There is one worker thread, so submitted uploads run one after another and never in
     * parallel.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Both start methods claim this with compareAndSet, so a request made while it is true is
     * dropped rather than queued, and no toast is shown.
     */
    internal val uploading = AtomicBoolean(false)

    /**
     * Runs a manual upload on the worker and reports the outcome by toast. A null trigger is sent
     * as an empty string.
     */
    fun startUpload(trigger: String?, requestId: String) {
        if (!uploading.compareAndSet(false, true)) return
        executor.execute {
            try {
                val diagnosticId = uploadDiagnostics(trigger.orEmpty(), requestId)
                FileLog.info("diagnostic logs uploaded, diagnosticId:$diagnosticId")
                ToastHelper.show("\u8bca\u65ad\u65e5\u5fd7\u5df2\u4e0a\u4f20")
            } catch (e: Exception) {
                FileLog.error("diagnostic logs upload failed: ${e.message}")
                ToastHelper.show(e.message ?: "\u8bca\u65ad\u65e5\u5fd7\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
            } finally {
                // Cleared in finally, so a failed upload does not block later ones.
                uploading.set(false)
            }
        }
    }

    /** Uploads in the background after a delivery task ends FAILED or UNKNOWN; the task resets [uploading]. */
    fun startAutomaticUpload(trigger: String, requestId: String) {
        if (uploading.compareAndSet(false, true)) executor.execute(TaskRunnable(trigger, requestId, 6))
    }

    fun uploadDiagnostics(trigger: String, requestId: String): String {
        val robotId = DeviceIdHelper.getRobotId().trim()
        // Checked first, so a missing robot id fails before any file is read or any request is
        // sent.
        if (robotId.isEmpty()) throw IllegalArgumentException("\u8bf7\u5148\u914d\u7f6e\u673a\u5668\u4eba\u7f16\u53f7")

        // Searches the folders holding the current run log and today's FileLog file. When both
        // paths share one folder, distinct keeps it once.
        val diagnosticDirs = listOfNotNull(RunLogger.logFile?.absolutePath, FileLog.logFilePath(Date()))
            .mapNotNull { File(it).parentFile }
            .distinct()
        // Keeps .log files changed within the last 24 hours (86,400,000 ms), newest first, and at
        // most six of them.
        val logFiles = diagnosticDirs
            .flatMap { dir -> dir.listFiles()?.toList().orEmpty() }
            .filter { stat -> stat.isFile && stat.extension == "log" && stat.lastModified() >= System.currentTimeMillis() - 24L * 60L * 60L * 1000L }
            .distinctBy { stat -> stat.absolutePath }
            .sortedByDescending { stat -> stat.lastModified() }
            .take(6)
        // One byte allowance shared by all files. Files come newest first, so older files only get
        // what newer ones leave.
        var budget = 24_000
        val uploadSections = logFiles.mapNotNull { file ->
            val tail = RandomAccessFile(file, "r").use { reader ->
                val start = maxOf(0L, reader.length() - 64 * 1024L)
                reader.seek(start)
                val bytes = ByteArray((reader.length() - start).toInt())
                reader.readFully(bytes)
                val text = String(bytes, Charsets.UTF_8)
                // 从文件中间开始读时丢弃第一行不完整的内容
                if (start > 0L) text.substringAfter('\n', "") else text
            }
            // Lines are walked newest first so the budget goes to the latest entries, then
            // reversed back to file order. A line too big for the remaining budget is skipped, but
            // later shorter lines can still fit. Cost is UTF-8 bytes plus one for the joining
            // newline, so a 1,500-character ASCII line takes a fresh 24,000 down to 22,499.
            val selected = tail.lineSequence().filter(LogFilter::isFilteredLine).toList().asReversed().mapNotNull { line ->
                val safeLine = LogFilter.redactSensitive(line).take(1_500)
                val size = safeLine.toByteArray().size + 1
                if (size > budget) return@mapNotNull null
                budget -= size
                safeLine
            }.asReversed()
            // A file with no kept lines adds neither a section nor a FILE header.
            if (selected.isEmpty()) null else "FILE ${file.name}\n${selected.joinToString("\n")}"
        }
        // Raised when no file yields a kept line, including when no recent log file exists at all.
        if (uploadSections.isEmpty()) throw IllegalArgumentException("\u6700\u8fd124\u5c0f\u65f6\u6682\u65e0\u53ef\u4e0a\u4f20\u7684\u8bca\u65ad\u65e5\u5fd7\uff0c\u8bf7\u8fd0\u884c\u673a\u5668\u4eba\u540e\u91cd\u8bd5")

        val body = JSONObject()
            .put("robotId", robotId)
            .put("appVersion", "2.8.31")
            .put("device", "Android ${Build.VERSION.RELEASE} ${Build.MANUFACTURER} ${Build.MODEL}")
            .put("log", uploadSections.joinToString("\n"))
            .put("trigger", trigger)
            .put("requestId", requestId)
        val request = Request.Builder()
            .url("${DeviceIdHelper.getServerUrl()}/robot/diagnostics/upload")
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
            .build()
        // execute blocks the worker thread. use closes the response even when a later step throws.
        httpClient.newCall(request).execute().use { response ->
            val responseText = response.body()?.string().orEmpty().ifEmpty { "{}" }
            if (!response.isSuccessful) {
                throw IllegalStateException(
                    when (response.code()) {
                        // HTTP 429 gets its own message. Every other non-2xx code is reported with
                        // its number.
                        429 -> "\u4e0a\u4f20\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u4e00\u5206\u949f\u540e\u91cd\u8bd5"
                        else -> "\u4e0a\u4f20\u5931\u8d25\uff08HTTP ${response.code()}\uff09\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                    }
                )
            }
            val responseBody = JSONObject(responseText)
            return responseBody.getString("diagnosticId")
        }
    }
}
