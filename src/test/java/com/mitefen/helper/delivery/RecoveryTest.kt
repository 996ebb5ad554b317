/*
 * Checks what the delivery queue does on start with tasks left unfinished, and that it refuses to
 * start on the main thread. Tests seed rows with accept and update, call restart, then read rows,
 * results and the group gate on the worker.
 */
package com.mitefen.helper.delivery

import android.os.Looper
import com.mitefen.helper.DeliveryTest
import com.mitefen.helper.onWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecoveryTest : DeliveryTest() {
    @Test
    fun startRecoversTasksTheProcessLeftRunning() {
        accept("m1", command(203, "a"))
        accept("m2", command(203, "b"))
        accept("m3", command(203, "g", policy = forumPolicy()))
        // Long.MAX_VALUE as the next attempt lets the check below prove that recovery resets the
        // wait to now or earlier instead of keeping it.
        update(tasks("m1")[0].copy(state = "RUNNING", step = "ENTERING_ROOM", attempt = 1, nextAttemptAt = Long.MAX_VALUE))
        update(tasks("m2")[0].copy(state = "RUNNING", step = "SENDING", attempt = 1))
        // m2 and m3 differ only in the forum policy and the deadline, and they end differently: m2
        // is left to verify with 202002, while m3 is skipped with 202003.
        update(tasks("m3")[0].copy(state = "RUNNING", step = "SENDING", attempt = 1, totalDeadlineAt = 5_000L))

        restart()

        val before = tasks("m1")[0]
        assertEquals("RETRY_WAIT", before.state)
        assertTrue(before.nextAttemptAt <= System.currentTimeMillis())
        assertEquals("UNKNOWN" to "VERIFYING", tasks("m2")[0].let { it.state to it.step })
        assertEquals(202002, result("m2")!!["code"].asInt)
        val forum = tasks("m3")[0]
        assertEquals("UNKNOWN" to "SKIPPED_UNKNOWN", forum.state to forum.step)
        assertEquals(202003, result("m3")!!["code"].asInt)
        // A manual outcome dates the unconfirmed send from the task's deadline.
        assertEquals(5_000L, onWorker { dao.groupGate("robot-1", "g") }!!.lastUnconfirmed)
    }

    @Test
    fun startReplaysUnknownTasksWhoseResultWasLost() {
        accept("m1", command(203, "a"))
        update(tasks("m1")[0].copy(state = "UNKNOWN", step = "VERIFYING"))
        // The row is already UNKNOWN before restart, yet restart still produces the 202002 result
        // for it.
        restart()
        assertEquals(202002, result("m1")!!["code"].asInt)
    }

    @Test
    fun initOnTheMainLooperIsRefusedAndLeavesTheQueueUnavailable() {
        // Clears the private initialized flag on the shared repository object so the init call
        // below starts fresh.
        DeliveryRepository::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(DeliveryRepository, false)
        assertEquals(Looper.getMainLooper(), Looper.myLooper())
        val error = assertThrows(IllegalStateException::class.java) { DeliveryRepository.init(app) }
        assertEquals("delivery_init_requires_worker", error.message)
        assertFalse(DeliveryRepository.isReady())
    }
}
