/*
 * Keeps the current ExecutionDeadline for each thread, so nested code can find it without passing
 * it along. runWith installs a deadline for the length of a block, and sleep waits while honouring
 * it.
 */
package com.mitefen.helper.delivery

object ExecutionDeadlineHolder {
    private val local = ThreadLocal<ExecutionDeadline?>()

    fun <T> runWith(deadline: ExecutionDeadline, block: () -> T): T {
        val previous = local.get()
        local.set(deadline)
        try {
            return block()
        } finally {
            // Restores an outer deadline for nested calls, or removes the entry so the thread
            // keeps no stale deadline.
            if (previous == null) local.remove() else local.set(previous)
        }
    }

    fun current(): ExecutionDeadline? = local.get()

    fun sleep(durationMs: Long) {
        val deadline = current()
        deadline?.throwIfExpired("wait")
        val effectiveDuration = durationMs.coerceAtLeast(0L)
        // The sleep is capped by the time left: asking for 5000 ms with 200 ms remaining sleeps
        // 200 ms, and the second check then throws. With no deadline, the full duration is used.
        val sleepFor = deadline?.let { minOf(effectiveDuration, it.remaining()) } ?: effectiveDuration
        Thread.sleep(sleepFor)
        deadline?.throwIfExpired("wait")
    }
}
