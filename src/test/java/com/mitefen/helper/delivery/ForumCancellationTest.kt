/*
 * Feeds forum cancellation manifests to ForumCancellation.accept and checks their effect on stored
 * tasks, cancellation records, group gates and the cancel:c-1 outbox row. Invalid manifests throw
 * on the caller's thread. The tests settle after each call before reading anything back.
 */
package com.mitefen.helper.delivery

import com.google.gson.JsonParser
import com.mitefen.helper.DeliveryTest
import com.mitefen.helper.onWorker
import com.mitefen.helper.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForumCancellationTest : DeliveryTest() {
    /**
     * Builds a manifest with control id c-1, aid 7 and generation 2, whose groupIntervals gives g1
     * the chosen interval. taskIds is spliced in raw, so callers pass quoted ids.
     */
    private fun manifest(robot: String = "robot-1", taskIds: String = "\"m1\"", interval: Long = 600) =
        """{"control":{"controlId":"c-1","aid":7,"robotId":"$robot","generation":2,"source":"auto_forum",""" +
            """"groupIntervals":{"g1":$interval},"taskIds":[$taskIds]}}"""

    private fun cancelRow() = onWorker { dao.getOutbox("cancel:c-1") }

    @Test
    fun badManifestIsRefusedOnTheCallersThread() {
        assertThrows(IllegalArgumentException::class.java) { ForumCancellation.accept(manifest(robot = "robot-2")) }
        // A task id listed twice is refused just like a manifest for another robot.
        assertThrows(IllegalArgumentException::class.java) { ForumCancellation.accept(manifest(taskIds = "\"m1\",\"m1\"")) }
        settle()
        // Settling first means any row queued later would already exist, so null shows nothing was
        // queued.
        assertNull(cancelRow())
    }

    @Test
    fun manifestStopsPendingTasksReportsTheOthersAndWidensTheGates() {
        accept("m1", command(203, "g1", "g2", "g3", "g4", policy = forumPolicy()))
        // The first three of the four tasks take running, unknown and succeeded states; the
        // fourth, g4, stays PENDING.
        val (running, unknown, succeeded) = tasks("m1")
        update(running.copy(state = "RUNNING"))
        update(unknown.copy(state = "UNKNOWN"))
        update(succeeded.copy(state = "SUCCEEDED"))
        ForumCancellation.accept(manifest())
        settle()
        val stopped = tasks("m1")[3]
        assertEquals(Triple("CANCELLED", "CUTOVER_STOPPED", "cutover_stopped"), Triple(stopped.state, stopped.step, stopped.lastError))
        // Only the pending task is stopped; the running and unknown tasks are reported, not
        // changed.
        assertEquals(listOf("RUNNING", "UNKNOWN", "SUCCEEDED"), tasks("m1").take(3).map { it.state })
        assertEquals(2L, onWorker { dao.cancellation("m1") }!!.generation)
        assertEquals(600L, onWorker { dao.groupGate("robot-1", "g1") }!!.intervalSeconds)
        val result = JsonParser.parseString(cancelRow()!!.payloadJson).asJsonObject
        assertEquals("[\"${running.taskId}\",\"${unknown.taskId}\"]", result["unknown"].toString())
        assertEquals("[\"${stopped.taskId}\"]", result["stopped"].toString())
        assertEquals("[\"${succeeded.taskId}\"]", result["success"].toString())
        // Outcomes are grouped by message: g3 succeeded, while the running g1 and the unknown g2
        // both count as unknown.
        assertEquals("{\"successList\":[\"g3\"],\"unknownList\":[\"g1\",\"g2\"]}", result["outcomes"].asJsonObject["m1"].toString())
    }

    @Test
    fun sameManifestRequeuesItsResultAndAnotherUnderTheSameIdIsRefused() {
        accept("m1", command(203, "g1", policy = forumPolicy()))
        accept("m2", command(203, "g1", policy = forumPolicy()))
        ForumCancellation.accept(manifest())
        settle()
        val first = cancelRow()!!
        onWorker { DeliveryRepository.ackOutbox(app, "cancel:c-1") }
        ForumCancellation.accept(manifest())
        settle()
        // Sending the same manifest again after its ack arms the row again with an identical
        // payload.
        assertNotEquals("ACKED", cancelRow()!!.state)
        assertEquals(first.payloadJson, cancelRow()!!.payloadJson)
        onWorker { DeliveryRepository.ackOutbox(app, "cancel:c-1") }
        ForumCancellation.accept(manifest(taskIds = "\"m2\""))
        settle()
        // A different manifest under the same control id changes nothing: the row stays acked and
        // m2 keeps its pending task.
        assertEquals("ACKED", cancelRow()!!.state)
        assertEquals("PENDING", tasks("m2")[0].state)
    }
}
