/*
 * Robolectric tests for network callbacks: the WebSocket probe listener's toasts, ResultCallback's
 * robot-id check and its pushed-file logging, and how NodeMatch and MatchSnapshot print. Calls go
 * through a plain OkHttpClient, either to a StandInServer started before each test or to a
 * MockWebServer. waitFor polls until the asynchronous callback has reported.
 */
package app.diagnostics

import android.content.Context
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import app.log.FileLog
import app.net.ResponseText
import app.net.TextCallback
import com.mitefen.helper.DeliveryTest
import com.mitefen.helper.waitFor
import java.io.File
import java.util.Date
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class NetworkCallbacksTest : DeliveryTest() {
    private lateinit var standIn: StandInServer
    private val client = OkHttpClient()

    @Before
    fun startServer() {
        standIn = StandInServer(File(app.filesDir, "stand-in"), null, 0)
        standIn.server.start()
    }

    @After
    fun stopServer() = standIn.server.shutdown()

    private fun toasts(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow's text field is read by reflection, so every shown toast can be listed in
        // order, not only the latest.
        val text = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }
        return shadowOf(app).shownToasts.map { text.get(shadowOf(it)).toString() }
    }

    /** Calls [url] with ResultCallback(kind 1) and returns what its listener got. */
    private fun verify(url: String): Triple<Boolean, String?, Long?>? {
        // Set by the listener; waitFor polls until it is filled.
        var answer: Triple<Boolean, String?, Long?>? = null
        val listener = object : RobotIdCheckListener {
            override fun onResult(ok: Boolean, error: String?, expiresAt: Long?) { answer = Triple(ok, error, expiresAt) }
        }
        client.newCall(Request.Builder().url(url).build()).enqueue(ResultCallback(1, listener))
        waitFor { answer != null }
        return answer
    }

    @Test
    fun socketProbeToastsEachEventAndClosesAfterTheFirstMessage() {
        // The socket URL is the server's HTTP URL with its scheme turned into ws.
        val url = standIn.server.url("/robot/socket").toString().replaceFirst("http", "ws")
        // Stored as socket_url, so the address each toast shows can be compared with it.
        app.getSharedPreferences("robot_config", Context.MODE_PRIVATE).edit().putString("socket_url", url).commit()
        client.newWebSocket(Request.Builder().url(url).build(), SocketProbeListener())
        waitFor { toasts().any { it.contains("onClosed") } }
        // Each toast's first line is the address and its second line is the event name.
        val events = toasts().map { it.lines()[1] }
        assertEquals(listOf("onOpen", "onMessage", "onClosing", "onClosed"), events)
        assertEquals("链接: $url\nonMessage\ntext:hello", toasts()[1])
        // The probe closes normally with code 1000 right after the first message.
        assertEquals("链接: $url\nonClosed\ncode:1000 reason:接口测试成功", toasts()[3])
    }

    @Test
    fun robotIdCheckPassesTheAnswerOrANetworkError() {
        assertEquals(Triple(false, "robot_not_authorized", null), verify(standIn.server.url("/robot/verify").toString()))
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("{\"ok\":true,\"error\":\" \",\"expiresAt\":1800000000000}"))
            // An expiresAt of 0 is reported as null.
            server.enqueue(MockResponse().setBody("{\"ok\":true,\"expiresAt\":0}"))
            // A body that isn't JSON is reported as network_error, the same as the failed
            // connection below.
            server.enqueue(MockResponse().setBody("not json"))
            assertEquals(Triple(true, null, 1_800_000_000_000L), verify(server.url("/").toString()))
            assertEquals(Triple(true, null, null), verify(server.url("/").toString()))
            assertEquals(Triple(false, "network_error", null), verify(server.url("/").toString()))
        }
        assertEquals(Triple(false, "network_error", null), verify("http://127.0.0.1:9/robot/verify"))
        // Across the five checks, exactly two failure toasts are shown.
        assertEquals(listOf("校验机器人ID失败", "校验机器人ID失败"), toasts())
    }

    @Test
    fun pushedFileCallbackLogsThePath() {
        val pushed = File(app.filesDir, "pushed.txt")
        var done = false
        client.newCall(Request.Builder().url(standIn.server.url("/robot/verify")).build()).enqueue(object : TextCallback() {
            // Only onSuccess of the kind-0 callback is driven, by a wrapping TextCallback that
            // also marks completion.
            val inner = ResultCallback(0, pushed)
            override fun onSuccess(response: ResponseText) { inner.onSuccess(response); done = true }
        })
        waitFor { done }
        // The success line names the file's absolute path in that day's FileLog file.
        assertTrue(File(FileLog.logFilePath(Date())).readText().contains(" 推送本地文件成功: ${pushed.absolutePath}"))
    }

    @Test
    fun matchesPrintInTheirOwnForms() {
        val node = AccessibilityNodeInfo.obtain()
        val match = NodeMatch(node, "group", "text")
        // NodeMatch prints as Match and MatchSnapshot prints as Snapshot, not under their own
        // class names.
        assertEquals("Snapshot(match=Match(node=$node, key=group, method=text), diagnostic=none, windowAvailable=true)",
            MatchSnapshot(match, "none", true).toString())
        assertEquals("Snapshot(match=null, diagnostic=d, windowAvailable=false)", MatchSnapshot(null, "d", false).toString())
    }
}
