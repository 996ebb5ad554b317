/*
 * Drives whole delivery runs through DeliveryCoordinator.schedule and settle, then checks task
 * states, the sent log, queued result rows and the run log. The cases cover success, retries up to
 * the third attempt, and a send that ends unknown. They also cover the per-group interval for
 * forum work and the turn forum work gets among other sends. A last case checks that Room's
 * SerialExecutor keeps submission order on a thread pool.
 */
package com.mitefen.helper.delivery

import androidx.room.SerialExecutor
import app.diagnostics.RunLogger
import com.mitefen.helper.DeliveryTest
import com.mitefen.helper.settle
import com.mitefen.helper.waitFor
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class CoordinatorTest : DeliveryTest() {
    /** Runs every due task and waits until the run is over. */
    private fun runUntil(id: String, state: String) {
        DeliveryCoordinator.schedule()
        settle()
        // distinct().single() requires every task of the message to have reached the same state
        // and fails if they differ.
        assertEquals(state, tasks(id).map { it.state }.distinct().single())
    }

    @Test
    fun dueTaskIsSentAndItsResultQueued() {
        groups("a")
        accept("m1", command(203, "a"))
        runUntil("m1", "SUCCEEDED")
        assertEquals(listOf("a"), sent())
        val result = result("m1")!!
        assertEquals(0, result["code"].asInt)
        assertEquals("a", result["successList"].asJsonArray[0].asString)
        assertTrue(File(RunLogger.logFile!!.path).readText().contains("delivery run end taskId=${tasks("m1")[0].taskId} state=SUCCEEDED"))
    }

    @Test
    fun failureWaitsItsRetryDelayAndFailsAfterTheThirdAttempt() {
        // No groups file is written, so the title cannot be found and every attempt fails.
        accept("m1", command(203, "nowhere"))
        runUntil("m1", "RETRY_WAIT")
        val waiting = tasks("m1")[0]
        assertEquals(1, waiting.attempt)
        assertEquals("group_not_found:nowhere", waiting.lastError)
        assertTrue(waiting.nextAttemptAt - waiting.updatedAt == ForumPolicy.retryDelay(1))
        // A next attempt time of 0 makes the waiting task due at once instead of after its delay.
        update(waiting.copy(nextAttemptAt = 0))
        runUntil("m1", "RETRY_WAIT")
        update(tasks("m1")[0].copy(nextAttemptAt = 0))
        runUntil("m1", "FAILED")
        assertEquals(3, tasks("m1")[0].attempt)
        assertEquals(201102, result("m1")!!["code"].asInt)
        assertEquals("nowhere", result("m1")!!["failList"].asJsonArray[0].asString)
    }

    @Test
    fun deadlinePassedAfterTheSendAttemptLeavesTheTaskUnknown() {
        groups("slow\t25000")
        accept("m1", command(203, "slow"))
        runUntil("m1", "UNKNOWN")
        assertEquals(listOf("slow"), sent())
        assertEquals(202002, result("m1")!!["code"].asInt)
    }

    @Test
    fun forumGroupWaitsItsIntervalBetweenSends() {
        groups("g")
        accept("m1", command(203, "g", policy = forumPolicy(interval = 1)))
        accept("m2", command(203, "g", policy = forumPolicy(interval = 1)))
        runUntil("m1", "SUCCEEDED")
        assertEquals("PENDING", tasks("m2")[0].state)
        // Advancing the shadow clock by the 1 s interval makes m2's task sendable. It is sent
        // without another schedule call, so the test polls for it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        waitFor { tasks("m2")[0].state == "SUCCEEDED" }
        val times = File(app.filesDir, "wework_sent.log").readLines().map { it.substringBefore('\t').toLong() }
        assertTrue(times[1] - times[0] >= 1_000)
    }

    @Test
    fun forumWorkGetsATurnAfterThreeOtherSends() {
        groups("a1", "a2", "a3", "a4", "g")
        accept("m1", command(203, "a1", "a2", "a3", "a4"))
        accept("m2", command(203, "g", policy = forumPolicy()))
        runUntil("m1", "SUCCEEDED")
        assertEquals("SUCCEEDED", tasks("m2")[0].state)
        // Three ordinary sends go first, then the forum task gets its turn before the fourth
        // ordinary one.
        assertEquals(listOf("a1", "a2", "a3", "g", "a4"), sent())
    }

    @Test
    fun serialExecutorRunsInSubmissionOrder() {
        val order = Collections.synchronizedList(mutableListOf<Int>())
        val executor = SerialExecutor(Executors.newFixedThreadPool(4))
        // Sleeps of 2, 1 and 0 ms in rotation make later tasks finish sooner if run in parallel on
        // the four threads, so any overlap would show up as a reordering.
        repeat(50) { i -> executor.execute { Thread.sleep((50 - i) % 3L); order.add(i) } }
        waitFor { order.size == 50 }
        assertEquals((0 until 50).toList(), order)
    }
}
