package app.net

import app.log.FileLog
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** OkHttp callback: a 2xx body goes to [onSuccess], anything else to [onError]. */
abstract class TextCallback : Callback {
    override fun onResponse(call: Call, response: Response) {
        val text = response.use { it.body()?.string() }
        if (response.isSuccessful) onSuccess(ResponseText(text)) else onError(ResponseText(text))
    }

    override fun onFailure(call: Call, e: IOException) {
        onError(ResponseText(e.message))
    }

    abstract fun onSuccess(response: ResponseText)

    open fun onError(response: ResponseText) {
        FileLog.error("request failed: ${response.text}")
    }
}
