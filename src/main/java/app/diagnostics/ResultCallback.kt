/*
 * Handles text responses for request kinds chosen by number. Kind 0 only logs that a local file
 * was pushed. Other kinds parse an ok/error/expiresAt JSON reply and hand it to a
 * RobotIdCheckListener. A reply that fails to parse or cast is routed to onError. There, kind 1
 * reports a network_error result, and other kinds fall back to the base handler.
 */
package app.diagnostics

import app.log.FileLog
import app.net.ResponseText
import app.net.TextCallback
import java.io.File
import org.json.JSONObject

/**
 * Kind 0 expects target to be a File. Any other kind treats it as RobotIdCheckListener on success,
 * and only kind 1 has its own failure path.
 */
internal class ResultCallback(
    private val kind: Int,
    private val target: Any,
) : TextCallback() {
    override fun onSuccess(response: ResponseText) {
        if (kind == 0) {
            FileLog.info("\u63a8\u9001\u672c\u5730\u6587\u4ef6\u6210\u529f: ${(target as File).absolutePath}")
            return
        }
        try {
            val body = JSONObject(response.text as String)
            // ok defaults to false when absent. A blank error and a non-positive expiresAt are
            // passed on as null.
            val ok = body.optBoolean("ok", false)
            val error = body.optString("error", "")
            val expiresAt = body.optLong("expiresAt", 0)
            (target as RobotIdCheckListener).onResult(
                ok,
                error.takeUnless { it.isBlank() },
                expiresAt.takeIf { it > 0 },
            )
        } catch (e: Exception) {
            FileLog.error(e)
            onError(response)
        }
    }

    override fun onError(response: ResponseText) {
        if (kind == 1) {
            app.util.ToastHelper.show("\u6821\u9a8c\u673a\u5668\u4ebaID\u5931\u8d25")
            FileLog.error("\u6821\u9a8c\u673a\u5668\u4ebaID\u5931\u8d25: ${response.text}")
            (target as RobotIdCheckListener).onResult(false, "network_error", null)
            return
        }
        super.onError(response)
    }
}
