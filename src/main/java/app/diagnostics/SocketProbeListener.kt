/*
 * Shows each WebSocket event for the configured socket URL as a toast, acting as a connection
 * probe. The first text or binary message received closes the socket with code 1000, after which
 * the close callbacks may also show toasts.
 */
package app.diagnostics

import app.util.ToastHelper
import config.DeviceIdHelper
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class SocketProbeListener : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        ToastHelper.show("\u94fe\u63a5: ${DeviceIdHelper.getSocketUrl()}\nonOpen\n${response.body()}")
    }

  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // OkHttp passes a null response when the failure happens before any HTTP reply, so the
        // toast then shows null.
        ToastHelper.show("\u94fe\u63a5: ${DeviceIdHelper.getSocketUrl()}\nonClosed\nresponse:${response?.body()} t:${t.message}")
    }


  override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        ToastHelper.show("\u94fe\u63a5: ${DeviceIdHelper.getSocketUrl()}\nonMessage\nbytes:$bytes")
        // Code 1000 is a normal closure; closing here ends the probe after the first message.
        webSocket.close(1000, "\u63a5\u53e3\u6d4b\u8bd5\u6210\u529f")
    }

  override fun onMessage(webSocket: WebSocket, text: String) {
        ToastHelper.show("\u94fe\u63a5: ${DeviceIdHelper.getSocketUrl()}\nonMessage\ntext:$text")
        webSocket.close(1000, "\u63a5\u53e3\u6d4b\u8bd5\u6210\u529f")
    }

  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        ToastHelper.show("\u94fe\u63a5: ${DeviceIdHelper.getSocketUrl()}\nonClosing\ncode:$code reason:$reason")
    }

  override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        ToastHelper.show("\u94fe\u63a5: ${DeviceIdHelper.getSocketUrl()}\nonClosed\ncode:$code reason:$reason")
    }
}
