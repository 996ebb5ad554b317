/*
 * Robolectric tests for run logging and diagnostic uploads: RunLogger's stamped file lines, the
 * recent lines shown on ListenActivity, and DiagnosticsUploader's uploads from the screen, through
 * startUpload and automatically. Before each test a new StandInServer is started on a directory
 * under filesDir, and server_url is pointed at it; uploads reads back the texts that directory
 * holds. Results reach the screen through the main looper, so checks of buttons, dialogs and
 * toasts idle it first.
 */
package app.diagnostics

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.mitefen.helper.DeliveryTest
import com.mitefen.helper.R
import com.mitefen.helper.activity.ListenActivity
import com.mitefen.helper.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest : DeliveryTest() {
    private lateinit var standIn: StandInServer
    /**
     * A getter, so every read lists the directory again; a missing directory gives an empty list.
     */
    private val uploads get() = File(app.filesDir, "stand-in").listFiles().orEmpty().map { it.readText() }

    @Before
    fun startServer() {
        standIn = StandInServer(File(app.filesDir, "stand-in"), null, 0)
        standIn.server.start()
        settings("server_url" to standIn.server.url("/").toString().removeSuffix("/"))
    }

    @After
    fun stopServer() = standIn.server.shutdown()

    /**
     * Writes into the same robot_config preferences that DeviceIdHelper reads on every call.
     */
    private fun settings(vararg values: Pair<String, String>) {
        val editor = app.getSharedPreferences("robot_config", Context.MODE_PRIVATE).edit()
        values.forEach { (key, value) -> editor.putString(key, value) }
        editor.commit()
    }

    /** Clicks the upload button and waits until the screen has the answer. */
    private fun upload(activity: ListenActivity) {
        val button = activity.findViewById<Button>(R.id.upload_button)!!
        button.performClick()
        // The button stays disabled from the click until the result is shown; waitFor idles the
        // main looper on each poll until the button is enabled again with its original label.
        assertFalse(button.isEnabled)
        waitFor { shadowOf(Looper.getMainLooper()).idle(); button.isEnabled }
        assertEquals("上传诊断日志", button.text.toString())
    }

    @Test
    fun runLogWritesStampedLinesAndKeepsTheLastFiveKeyLinesForTheScreen() {
        val activity = Robolectric.buildActivity(ListenActivity::class.java).setup().get()
        RunLogger.log("start of something else")
        (1..5).forEach { RunLogger.log("sendMessage to group$it") }
        RunLogger.log("sendMessage result ok")
        RunLogger.log("intoRoom token=abc ${"x".repeat(400)}")
        val kept = ChatListNavigator.recentLogs.get()!!.toList()
        // The screen keeps at most five lines. group1 is pushed out by group2 to group5 and the
        // intoRoom line, while the opening line and the result line are not kept at all.
        assertEquals(listOf("sendMessage to group2", "sendMessage to group3", "sendMessage to group4", "sendMessage to group5"), kept.take(4))
        // The token value is replaced by [redacted], and the long line is cut to 350 characters.
        assertEquals(350, kept[4].length)
        assertTrue(kept[4].startsWith("intoRoom token=[redacted] xxx"))
        activity.refreshDiagnosticResult()
        assertEquals(kept.joinToString("\n"), activity.findViewById<TextView>(R.id.diagnostic_result)!!.text.toString())
        val lines = RunLogger.logFile!!.readLines()
        // The file's first line is the app_start record, and every line begins with an
        // hour:minute:second.millisecond stamp.
        assertTrue(lines.first().matches(Regex("\\d{2}:\\d{2}:\\d{2}\\.\\d{3} start reason=app_start .*")))
        assertTrue(lines.any { it.contains(" sendMessage result ok appVersion=2.8.31 date=") })
    }

    @Test
    fun uploadFromTheScreenShowsTheIdWhoseButtonCopiesIt() {
        val activity = Robolectric.buildActivity(ListenActivity::class.java).setup().get()
        RunLogger.log("sendMessage hello password: hunter2 https://host/path")
        upload(activity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog's message holds the id: D followed by 16 lowercase hex digits.
        val id = Regex("诊断编号：(D[0-9a-f]{16})").find(shadowOf(dialog).message)!!.groupValues[1]
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(id, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        val log = uploads.single()
        // In the uploaded text, "password: value" becomes password=[redacted] and the URL becomes
        // [url].
        assertTrue(log.contains("sendMessage hello password=[redacted] [url]"))
        // The app_start record from the log file is left out of the upload.
        assertFalse(log.contains("start reason"))
    }

    @Test
    fun uploadFailuresShowAsToasts() {
        val activity = Robolectric.buildActivity(ListenActivity::class.java).setup().get()
        // A robot id of only a space counts as not configured.
        settings("robot_id" to " ")
        upload(activity)
        assertEquals("请先配置机器人编号", ShadowToast.getTextOfLatestToast())
        settings("robot_id" to "robot-1")
        upload(activity)
        // The robot id is configured, but no key line has been logged yet, so there is nothing to
        // upload.
        assertEquals("最近24小时暂无可上传的诊断日志，请运行机器人后重试", ShadowToast.getTextOfLatestToast())
        RunLogger.log("sendMessage hello")
        upload(activity)
        // A second upload right after the first is refused as too frequent.
        upload(activity)
        assertEquals("上传过于频繁，请一分钟后重试", ShadowToast.getTextOfLatestToast())
        // A base URL under an unknown path makes the upload answer 404, and the toast carries that
        // status.
        settings("server_url" to standIn.server.url("/elsewhere").toString())
        upload(activity)
        assertEquals("上传失败（HTTP 404），请稍后重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun uploadTakesKeyLinesOfTheSixNewestRecentFilesWithinTheBudget() {
        val dir = RunLogger.logFile!!.parentFile!!
        val now = System.currentTimeMillis()
        (1..8).forEach { i ->
            File(dir, "old$i.log").apply {
                // Each old file holds one sendMessage line, one non-key line and four groupDetails
                // lines of 1,426 characters, so the eight files together far exceed the
                // 24,000-byte budget.
                writeText("12:00:00.000 sendMessage file$i\nnot a key line\n" + "12:00:00.000 groupDetails ${"y".repeat(1_400)}\n".repeat(4))
                // old1 is one minute old and the newest; old8 is eight minutes old.
                setLastModified(now - i * 60_000L)
            }
        }
        // At 25 hours old, this file falls outside the recent window.
        File(dir, "stale.log").apply { writeText("12:00:00.000 sendMessage stale\n"); setLastModified(now - 25 * 3_600_000L) }
        File(dir, "notes.txt").writeText("12:00:00.000 sendMessage notes\n")
        DiagnosticsUploader.uploadDiagnostics("manual", "req-1")
        val log = uploads.single()
        val files = Regex("FILE (\\S+)").findAll(log).map { it.groupValues[1] }.toList()
        assertEquals(listOf("old1.log", "old2.log", "old3.log", "old4.log"), files.take(4))
        // The upload names at most six files, never one with run_ in its name, and takes nothing
        // from the stale or .txt file.
        assertTrue(files.size <= 6 && "run_" !in files.joinToString() && "stale" !in log && "notes" !in log)
        assertFalse(log.contains("not a key line"))
        // The budget counts only content lines, each with its newline byte; FILE header lines are
        // left out of the sum.
        assertTrue(log.lines().filter { !it.startsWith("FILE ") }.sumOf { it.toByteArray().size + 1 } <= 24_000)
    }

    @Test
    fun startUploadRunsOneUploadAtATime() {
        RunLogger.log("sendMessage hello")
        DiagnosticsUploader.startUpload("button", "req-1")
        // This call comes while the first is still running, so it is dropped rather than queued,
        // and the server sees one request.
        DiagnosticsUploader.startUpload("button", "req-2")
        waitFor { !DiagnosticsUploader.uploading.get() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, standIn.server.requestCount)
        assertEquals("诊断日志已上传", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun automaticUploadRunsAtMostOnceInFiveMinutesPerRobot() {
        val prefs = app.getSharedPreferences("diagnostic_auto", Context.MODE_PRIVATE)
        // A failed upload still counts, and the flag is cleared after it.
        DiagnosticsUploader.startAutomaticUpload("delivery_failed", "t1")
        waitFor { !DiagnosticsUploader.uploading.get() }
        // The automatic upload time is kept per robot, under last_ followed by the robot id.
        val first = prefs.getLong("last_robot-1", 0)
        assertTrue(first > 0)
        RunLogger.log("sendMessage hello")
        DiagnosticsUploader.startAutomaticUpload("delivery_failed", "t2")
        waitFor { !DiagnosticsUploader.uploading.get() }
        // Within five minutes of the first attempt nothing is sent, even though a key line now
        // exists.
        assertEquals(0, standIn.server.requestCount)
        // Moving the stored time back 300,000 ms, five minutes, makes the next automatic upload
        // due.
        prefs.edit().putLong("last_robot-1", first - 300_000).commit()
        DiagnosticsUploader.startAutomaticUpload("delivery_unknown", "t3")
        waitFor { !DiagnosticsUploader.uploading.get() }
        assertEquals(1, standIn.server.requestCount)
        // The request body is JSON that names the trigger.
        assertTrue(standIn.server.takeRequest().body.readUtf8().contains("\"trigger\":\"delivery_unknown\""))
    }
}
