/*
 * Sends due outbox rows from DeliveryRepository over one reused WebSocket, running every pass on a
 * single scheduled thread so passes never overlap. Each pass sends each due row and marks it sent
 * or due for retry, then arms one timer for the earliest row still due. A failed send, or a close
 * or failure callback for the current socket, clears the socket so the next send opens a new one.
 */
package com.mitefen.helper.delivery

import app.util.AppContext
import config.DeviceIdHelper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Sends due outbox rows over the robot's WebSocket, on its own worker. */
object OutboxDispatcher {
    private val worker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "delivery-outbox") }
    private val client = OkHttpClient()
    @Volatile private var socket: WebSocket? = null
    private var wake: ScheduledFuture<*>? = null

    fun flush() {
        worker.execute { sendDue() }
    }

    private fun sendDue() {
        val context = AppContext.getContext()
        DeliveryRepository.dueOutbox(context).forEach { row ->
            if (open().send(row.payloadJson)) {
                DeliveryRepository.markOutboxSent(context, row)
            } else {
                socket = null
                DeliveryRepository.markOutboxRetry(context, row, "socket_send_failed")
            }
        }
        val dueAt = DeliveryRepository.nextOutboxDueAt(context) ?: return
        wake?.cancel(false)
        // A due time that has already passed gives a negative delay, which the executor runs at
        // once.
        wake = worker.schedule({ sendDue() }, dueAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
    }

    private fun open(): WebSocket = socket ?: client.newWebSocket(
        Request.Builder().url(DeviceIdHelper.getSocketUrl()).build(),
        object : WebSocketListener() {
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)
        }
    ).also { socket = it }

    private fun dropped(webSocket: WebSocket) {
        // The identity check keeps a late callback from an older socket from clearing a newer one.
        if (socket === webSocket) socket = null
    }
}
