package i2

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** OkHttp callback: a 2xx body goes to [c], anything else to [b]. */
abstract class a_2(kind: Int) : Callback {
    override fun onResponse(call: Call, response: Response) {
        val text = response.use { it.body()?.string() }
        if (response.isSuccessful) c(B1.a_2(text)) else b(B1.a_2(text))
    }

    override fun onFailure(call: Call, e: IOException) {
        b(B1.a_2(e.message))
    }

    abstract fun c(response: B1.a_2)

    open fun b(response: B1.a_2) {
        m0.j_2.c("request failed: ${response.b_3}")
    }
}
