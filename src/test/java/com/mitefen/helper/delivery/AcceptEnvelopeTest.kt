/*
 * Exercises DeliveryRepository.acceptEnvelope through the DeliveryTest helpers. Each test stores
 * an envelope, reads the tasks, envelope, ack row and result row back on the worker thread, and
 * compares them with AcceptResult values. The cases cover splitting commands into per-title tasks,
 * forum policy checks, duplicate and conflicting ids, server retry grants, and messages cancelled
 * before they arrive.
 */
package com.mitefen.helper.delivery

import com.mitefen.helper.DeliveryTest
import com.mitefen.helper.delivery.db.ForumCancelEntity
import com.mitefen.helper.model.WeworkMessageListBean
import com.mitefen.helper.onWorker
import json.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AcceptEnvelopeTest : DeliveryTest() {
    /**
     * Parses the ack:<id> outbox payload, or returns null when no such row exists.
     */
    private fun ack(id: String) = onWorker { dao.getOutbox("ack:$id") }?.let { JsonParser.fromJson(it.payloadJson, WeworkMessageListBean::class.java) }

    @Test
    fun newEnvelopeStoresOneTaskPerTitleAndItsAck() {
        // Titles are trimmed and deduplicated and blanks dropped, so the first command yields a
        // and b. The second and third commands yield no tasks, and " d " becomes d at command
        // index 3.
        val result = accept("m1", command(203, " a", "a", "", "b"), command(11, "c"), command(202), command(5, " d "))
        assertEquals(AcceptResult(false, false, 3, "m1"), result)
        val tasks = tasks("m1")
        assertEquals(listOf("a", "b", "d"), tasks.map { it.targetKey })
        assertEquals(listOf(0, 0, 3), tasks.map { it.commandIndex })
        assertTrue(tasks.all { it.state == "PENDING" && it.requestId == "req-m1" && !it.forum })
        assertEquals("w-m1", ack("m1")!!.messageId)
        assertEquals(false, ack("m1")!!.isDuplicate)
    }

    @Test
    fun forumPolicyGatesTheWholeEnvelope() {
        // A cancellation at generation 5 for another envelope makes generation 4 stale. A forum
        // policy on one command refuses the whole envelope, its plain command included.
        onWorker { dao.insertCancellation(ForumCancelEntity("old", "c1", 7, "robot-1", 5)) }
        val stale = assertThrows(IllegalArgumentException::class.java) {
            accept("m1", command(203, "a"), command(203, "g", policy = forumPolicy(generation = 4)))
        }
        assertEquals("stale_forum_generation", stale.message)
        val otherRobot = assertThrows(IllegalArgumentException::class.java) {
            accept("m1", command(203, "a"), command(203, "g", policy = forumPolicy(robot = "robot-2", generation = 5)))
        }
        assertEquals("forum_robot_mismatch", otherRobot.message)
        // A refused envelope leaves no task, envelope or ack row behind.
        assertTrue(tasks("m1").isEmpty())
        assertNull(onWorker { dao.getEnvelope("m1") })
        assertNull(ack("m1"))

        // Generation 5 equals the recorded one and is accepted, and the policy's interval is
        // stored on the gate for robot-1 and g.
        accept("m1", command(203, "g", policy = forumPolicy(generation = 5, interval = 30)))
        assertTrue(tasks("m1").single().forum)
        assertEquals(30L, onWorker { dao.groupGate("robot-1", "g") }!!.intervalSeconds)
    }

    @Test
    fun sameEnvelopeAgainIsADuplicateThatReplaysTerminalResults() {
        accept("m1", command(203, "a", "b"))
        val first = tasks("m1")[0]
        onWorker {
            dao.updateTask(first.copy(state = "FAILED", lastError = "boom"))
            // Acking deletes the ack row, so the new ack written for the duplicate can be seen
            // with its duplicate flag set.
            DeliveryRepository.ackOutbox(app, "ack:m1")
        }
        assertEquals(AcceptResult(true, false, 2, "m1"), accept("m1", command(203, "a", "b")))
        assertEquals(true, ack("m1")!!.isDuplicate)
        assertEquals(201102, result("m1")!!["code"].asInt)
        // Only the failed task's result is replayed; the pending task is left as it was.
        assertEquals("PENDING", tasks("m1")[1].state)
    }

    @Test
    fun retryGrantReopensAServerWaitForumTaskOfThatAttemptOnly() {
        val raw = mapOf("serverManagedRetry" to true)
        accept("m1", command(203, "g", policy = forumPolicy()), extra = raw)
        val task = tasks("m1").single()
        onWorker { dao.updateTask(task.copy(state = "SERVER_WAIT", step = "SERVER_RETRY", attempt = 1, nextAttemptAt = Long.MAX_VALUE)) }
        // A grant for attempt 2 does not match the task's attempt 1 and changes nothing; only the
        // matching grant reopens the task.
        assertTrue(accept("m1", command(203, "g", policy = forumPolicy()), extra = raw + ("retryAttempt" to 2)).duplicate)
        assertEquals("SERVER_WAIT", tasks("m1").single().state)
        assertTrue(accept("m1", command(203, "g", policy = forumPolicy()), extra = raw + ("retryAttempt" to 1)).duplicate)
        assertEquals("PENDING" to "SERVER_RETRY_GRANTED", tasks("m1").single().let { it.state to it.step })
    }

    @Test
    fun sameIdWithAnotherPayloadIsAConflictAndStoresNothing() {
        accept("m1", command(203, "a"))
        // The second flag marks the conflict, and the stored tasks still come from the first
        // payload.
        assertEquals(AcceptResult(false, true, 1, "m1"), accept("m1", command(203, "a", "b")))
        assertEquals(listOf("a"), tasks("m1").map { it.targetKey })
    }

    @Test
    fun messageCancelledBeforeItCameGetsADuplicateAckAndNoTasks() {
        onWorker { dao.insertCancellation(ForumCancelEntity("m1", "c1", 7, "robot-1", 1)) }
        assertEquals(AcceptResult(true, false, 0, "m1"), accept("m1", command(203, "a")))
        assertTrue(tasks("m1").isEmpty())
        assertEquals(true, ack("m1")!!.isDuplicate)
    }
}
