package app.diagnostics

import java.io.File
import org.json.JSONObject

/**
 * Kind 0 expects target to be a File. Any other kind treats it as U2.q_2 on success, and only kind
 * 1 has its own failure path.
 */
internal class ResultCallback(
    private val kind: Int,
    private val target: Any,
) : i2.a_2(0) {
    override fun c(response: B1.a_2) {
        if (kind == 0) {
            m0.j_2.a("\u63a8\u9001\u672c\u5730\u6587\u4ef6\u6210\u529f: ${(target as File).absolutePath}")
            return
        }
        try {
            val body = JSONObject(response.b_3 as String)
            val ok = body.optBoolean("ok", false)
            val error = body.optString("error", "")
            // A blank error or a non-positive expiresAt is passed on as null.
            val expiresAt = body.optLong("expiresAt", 0)
            (target as U2.q_2).q(
                ok,
                error.takeUnless { it.isBlank() },
                expiresAt.takeIf { it > 0 },
            )
        } catch (e: Exception) {
            m0.j_2.c(e)
            // Any parse or cast error goes to the failure path, which for kind 1 reports
            // network_error.
            b(response)
        }
    }

    override fun b(response: B1.a_2) {
        if (kind == 1) {
            app.util.ToastHelper.show("\u6821\u9a8c\u673a\u5668\u4ebaID\u5931\u8d25")
            m0.j_2.c("\u6821\u9a8c\u673a\u5668\u4ebaID\u5931\u8d25: ${response.b_3 as String?}")
            (target as U2.q_2).q(false, "network_error", null)
            return
        }
        super.b(response)
    }
}
