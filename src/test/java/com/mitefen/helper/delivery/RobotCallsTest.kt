/*
 * Checks the repository calls made while a task runs: deferring, handing over to the server,
 * skipping or resolving an unconfirmed send, and cancelling. Each test forces a task to RUNNING
 * with running, calls one DeliveryRepository method on the worker, then reads rows, results and
 * the group gate back.
 */
package com.mitefen.helper.delivery

import com.mitefen.helper.DeliveryTest
import com.mitefen.helper.delivery.db.GroupGateEntity
import com.mitefen.helper.onWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RobotCallsTest : DeliveryTest() {
    /**
     * Saves and returns the first task of the message as RUNNING at attempt 2, so each test can
     * see whether a call keeps the attempt (deferRecipient leaves 2) or lowers it (deferNavigation
     * leaves 1).
     */
    private fun running(id: String) = tasks(id)[0].copy(state = "RUNNING", step = "ENTERING_ROOM", attempt = 2).also { update(it) }

    @Test
    fun deferralsWaitWithoutOrWithCountingTheAttempt() {
        accept("m1", command(203, "a"))
        // Read before the deferral, so the later check holds whichever clock reading the
        // repository takes.
        val now = System.currentTimeMillis()
        onWorker { DeliveryRepository.deferRecipient(app, running("m1"), 30_000, "not_found") }
        tasks("m1")[0].let {
            assertEquals(Triple("RETRY_WAIT", "RECIPIENT_RETRY", 2), Triple(it.state, it.step, it.attempt))
            assertTrue(it.nextAttemptAt >= now + 30_000)
        }
        // A recipient deferral is not a recovery task: recoveryTask finds none until the
        // navigation deferral below.
        assertNull(onWorker { DeliveryRepository.recoveryTask(app) })
        onWorker { DeliveryRepository.deferNavigation(app, running("m1"), 5_000, "lost") }
        tasks("m1")[0].let { assertEquals(Triple("RETRY_WAIT", "DEVICE_RECOVERY", 1), Triple(it.state, it.step, it.attempt)) }
        assertEquals(tasks("m1")[0].taskId, onWorker { DeliveryRepository.recoveryTask(app) }!!.taskId)
    }

    @Test
    fun deferToServerWaitsForTheServerAndReportsIt() {
        accept("m1", command(203, "a"))
        onWorker { DeliveryRepository.deferRecipientToServer(app, running("m1"), "search") }
        val task = tasks("m1")[0]
        assertEquals("SERVER_WAIT" to Long.MAX_VALUE, task.state to task.nextAttemptAt)
        // The attempt 2 set by running and the stage argument both end up in lastError.
        assertEquals("recipient_retry_server:attempt=2:stage=search", task.lastError)
        assertEquals(202004, result("m1")!!["code"].asInt)
    }

    @Test
    fun skipUnknownFinishesOnlyAnUnfinishedForumTask() {
        accept("m1", command(203, "g", policy = forumPolicy(interval = 60)))
        accept("m2", command(203, "a"))
        onWorker {
            DeliveryRepository.skipUnknown(app, running("m1"), "timeout")
            // m2 has no forum policy, so the same call leaves it RUNNING, as checked below.
            DeliveryRepository.skipUnknown(app, running("m2"), "timeout")
        }
        val forum = tasks("m1")[0]
        assertEquals(Triple("UNKNOWN", "SKIPPED_UNKNOWN", "send_unconfirmed_skipped:timeout"), Triple(forum.state, forum.step, forum.lastError))
        assertEquals(202003, result("m1")!!["code"].asInt)
        val gate = onWorker { dao.groupGate("robot-1", "g") }!!
        // The interval of 60 given in the policy is copied onto the group's gate by the skip.
        assertEquals(60L, gate.intervalSeconds)
        assertTrue(gate.lastUnconfirmed > 0)
        assertEquals("RUNNING", tasks("m2")[0].state)
    }

    @Test
    fun resolveUnknownSucceedsAndClearsTheGateWhenNoUnknownIsLeft() {
        accept("m1", command(203, "g", policy = forumPolicy()))
        accept("m2", command(203, "g", policy = forumPolicy()))
        onWorker {
            dao.saveGate(GroupGateEntity("robot-1", "g", uncertain = true))
            listOf("m1", "m2").forEach { dao.updateTask(tasks(it)[0].copy(state = "UNKNOWN", step = "VERIFYING")) }
        }
        onWorker { DeliveryRepository.resolveUnknown(app, tasks("m1")[0], "seen_in_chat") }
        assertEquals("SUCCEEDED", tasks("m1")[0].state)
        assertEquals("{\"verification\":\"seen_in_chat\"}", tasks("m1")[0].resultJson)
        // m2 is still UNKNOWN, so the gate stays uncertain; it clears only once the last unknown
        // task of the group resolves.
        assertTrue(onWorker { dao.groupGate("robot-1", "g") }!!.uncertain)
        onWorker { DeliveryRepository.resolveUnknown(app, tasks("m2")[0], "seen_in_chat") }
        assertFalse(onWorker { dao.groupGate("robot-1", "g") }!!.uncertain)
    }

    @Test
    fun cancelActiveCancelsEveryUnfinishedTask() {
        accept("m1", command(203, "a", "b", "c"))
        val (a, b) = tasks("m1")
        update(a.copy(state = "SUCCEEDED"))
        update(b.copy(state = "RUNNING"))
        onWorker { DeliveryRepository.cancelActive(app) }
        // The succeeded task keeps its state; both the running one and the untouched third are
        // cancelled.
        assertEquals(listOf("SUCCEEDED", "CANCELLED", "CANCELLED"), tasks("m1").map { it.state })
    }
}
