/*
 * Stand-in for the robot's server, which can't be reached from here: diagnostics upload, app
 * update, robot-id check and the robot's WebSocket, served by OkHttp's MockWebServer on this
 * machine. Run it with the README's command; it prints its address, which the app's settings
 * (config.DeviceIdHelper) take.
 */
package standin

import java.io.File
import java.security.MessageDigest
import java.util.Collections
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** [dataDir] keeps the uploaded logs; [apk], when given, is served as the newest app version. */
class StandInServer(private val dataDir: File, private val apk: File?, private val versionCode: Int) : Dispatcher() {
    val server = MockWebServer().apply { dispatcher = this@StandInServer }
    /** Every message the robot's sockets sent, in order. */
    val socketMessages: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val lastUpload = mutableMapOf<String, Long>()

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
        "/robot/diagnostics/upload" -> upload(request.body.clone().readUtf8())
        "/robot/app/update" -> apk?.let {
            json(JSONObject().put("versionCode", versionCode).put("downloadUrl", server.url("/robot/app/update.apk"))
                .put("bytes", it.length()).put("sha256", sha256(it.readBytes())))
        } ?: MockResponse().setResponseCode(404)
        "/robot/app/update.apk" -> apk?.let { MockResponse().setBody(okio.Buffer().write(it.readBytes())) } ?: MockResponse().setResponseCode(404)
        // An authorization check: the stand-in never passes it.
        "/robot/verify" -> json(JSONObject().put("ok", false).put("error", "robot_not_authorized"))
        "/robot/socket" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("hello")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                socketMessages += text
            }

            // Answers a close with the same code and reason.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }
        })
        else -> MockResponse().setResponseCode(404)
    }

    @Synchronized
    private fun upload(text: String): MockResponse {
        val body = runCatching { JSONObject(text) }.getOrNull()
        val robotId = body?.optString("robotId").orEmpty()
        if (robotId.isBlank() || body!!.optString("log").isBlank()) {
            return json(JSONObject().put("error", "robotId and log are required"), 400)
        }
        val now = System.currentTimeMillis()
        if (now - (lastUpload[robotId] ?: Long.MIN_VALUE / 2) < 60_000) return json(JSONObject().put("error", "too_many_requests"), 429)
        lastUpload[robotId] = now
        val diagnosticId = "D" + sha256(text.toByteArray()).take(16)
        dataDir.mkdirs()
        File(dataDir, "$diagnosticId.log").writeText(body.getString("log"))
        return json(JSONObject().put("diagnosticId", diagnosticId))
    }

    private fun json(body: JSONObject, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body.toString())

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        /** Arguments: the folder for uploaded logs, then optionally an APK and its version code. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = StandInServer(File(args.getOrElse(0) { "target/stand-in" }), args.getOrNull(1)?.let(::File), args.getOrNull(2)?.toInt() ?: 0)
            standIn.server.start(java.net.InetAddress.getLoopbackAddress(), 0)
            println("stand-in server: ${standIn.server.url("/").toString().removeSuffix("/")}")
            while (true) Thread.sleep(60_000)
        }
    }
}
