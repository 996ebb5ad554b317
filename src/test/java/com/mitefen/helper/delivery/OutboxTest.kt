/*
 * Covers the outbox side of delivery: the result codes replayResult queues for each task state,
 * and sending due rows over a WebSocket, then waiting for their ack. It also covers the retry
 * back-off, what ackOutbox keeps or deletes, and rearming a result that ran out of attempts. Rows
 * are read back through the DAO on the worker thread, and their state, attempt, due time and
 * payload compared.
 */
package com.mitefen.helper.delivery

import android.content.Context
import com.mitefen.helper.DeliveryTest
import com.mitefen.helper.delivery.db.ForumCancelEntity
import com.mitefen.helper.onWorker
import com.mitefen.helper.settle
import com.mitefen.helper.waitFor
import java.util.Collections
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxTest : DeliveryTest() {
    @Test
    fun replayReportsEachStateWithItsCode() {
        // Each case pairs a task state, step and forum flag with the result code the replay must
        // queue; only the third case uses a forum policy.
        val cases = listOf(
            Triple("SUCCEEDED", "SUCCEEDED", false) to 0,
            Triple("SERVER_WAIT", "SERVER_RETRY", false) to 202004,
            Triple("UNKNOWN", "SKIPPED_UNKNOWN", true) to 202003,
            Triple("UNKNOWN", "SKIPPED_UNKNOWN", false) to 202002,
            Triple("FAILED", "FAILED", false) to 201102,
            Triple("RETRY_WAIT", "RETRY_WAIT", false) to 201102,
        )
        cases.forEachIndexed { i, (state, code) ->
            accept("m$i", command(203, "a", policy = if (state.third) forumPolicy() else null))
            // The changed copy is only passed to replayResult, never written to the database.
            val task = tasks("m$i")[0].copy(state = state.first, step = state.second)
            onWorker { DeliveryRepository.replayResult(app, task) }
            assertEquals("$state", code, result("m$i")!!["code"].asInt)
        }
        accept("c", command(203, "a"))
        onWorker {
            dao.insertCancellation(ForumCancelEntity("c", "c1", 7, "robot-1", 1))
            DeliveryRepository.replayResult(app, tasks("c")[0].copy(state = "SUCCEEDED"))
        }
        // A cancellation recorded for the message stops the replay from queuing any result, even
        // for a succeeded task.
        assertNull(result("c"))
    }

    @Test
    fun flushSendsDueRowsOverTheSocketAndAwaitsTheirAck() {
        val received = Collections.synchronizedList(mutableListOf<String>())
        MockWebServer().use { server ->
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { received += text }
                override fun onOpen(webSocket: WebSocket, response: Response) = Unit
            }))
            // socket_url in the robot config points the dispatcher at the mock server.
            app.getSharedPreferences("robot_config", Context.MODE_PRIVATE).edit().putString("socket_url", server.url("/socket").toString()).commit()
            accept("m1", command(203, "a"))
            val start = System.currentTimeMillis()
            OutboxDispatcher.flush()
            waitFor { received.size == 1 }
            settle()
            assertTrue(received[0].contains("\"ackType\":\"durable_enqueued\""))
            val row = onWorker { dao.getOutbox("ack:m1") }!!
            assertEquals("WAITING_ACK" to 1, row.state to row.attempt)
            // After sending, the ack row waits for its ack, with its next attempt about 5 s later,
            // checked against a 5 to 6 s window from the start time.
            assertTrue(row.nextAttemptAt - start in 5_000..6_000)
        }
    }

    @Test
    fun retryBacksOffTwoSecondsAnAttemptUpToAMinute() {
        accept("m1", command(203, "a"))
        val row = onWorker { dao.getOutbox("ack:m1") }!!
        val now = System.currentTimeMillis()
        // A retry after attempt 1 records attempt 2 and a 4 to 5 s delay, two seconds per attempt.
        // Attempt 40 would give 82 s and is held at one minute.
        onWorker { DeliveryRepository.markOutboxRetry(app, row.copy(attempt = 1), "closed") }
        onWorker { dao.getOutbox("ack:m1") }!!.let {
            assertEquals(Triple("PENDING", 2, "closed"), Triple(it.state, it.attempt, it.lastError))
            assertTrue(it.nextAttemptAt - now in 4_000..5_000)
        }
        onWorker { DeliveryRepository.markOutboxRetry(app, row.copy(attempt = 40), "closed") }
        assertTrue(onWorker { dao.getOutbox("ack:m1") }!!.nextAttemptAt - now in 60_000..61_000)
    }

    @Test
    fun ackKeepsCancelRowsAndDeletesTheRest() {
        accept("m1", command(203, "a"))
        onWorker {
            DeliveryRepository.enqueueResult(app, "c1", null, "{}", "cancel:c1")
            DeliveryRepository.ackOutbox(app, "cancel:c1")
            DeliveryRepository.ackOutbox(app, "ack:m1")
        }
        assertEquals("ACKED", onWorker { dao.getOutbox("cancel:c1") }!!.state)
        assertNull(onWorker { dao.getOutbox("ack:m1") })
    }

    @Test
    fun exhaustedResultIsRearmedWhenQueuedAgain() {
        onWorker {
            DeliveryRepository.enqueueResult(app, "m1", null, "{\"code\":0}")
            // WAITING_ACK at attempt 20 counts as exhausted, so dueOutbox leaves the row out.
            dao.updateOutbox(dao.getOutbox("result:m1")!!.copy(state = "WAITING_ACK", attempt = 20))
        }
        assertTrue(onWorker { DeliveryRepository.dueOutbox(app) }.none { it.id == "result:m1" })
        onWorker { DeliveryRepository.enqueueResult(app, "m1", null, "{\"code\":1}") }
        val row = onWorker { dao.getOutbox("result:m1") }!!
        // Queuing again resets state and attempt but keeps the first payload; the new code 1 is
        // not stored.
        assertEquals(Triple("PENDING", 0, "{\"code\":0}"), Triple(row.state, row.attempt, row.payloadJson))
    }
}
