/*
 * Tracks an absolute millisecond deadline against an injectable clock. It reports expiry and
 * remaining time, throws DeadlineExceededException once the deadline is reached, and records
 * whether a send was attempted.
 */
package com.mitefen.helper.delivery

class ExecutionDeadline(
    private val deadlineAt: Long,
    private val clock: () -> Long = System::currentTimeMillis
) {
    var sendAttempted: Boolean = false
        private set

    /**
     * The deadline counts as expired at exactly deadlineAt, not only after it.
     */
    val isExpired: Boolean
        get() = clock() >= deadlineAt

    /**
     * Never negative; returns 0 once the deadline has passed.
     */
    fun remaining(): Long = (deadlineAt - clock()).coerceAtLeast(0L)

    fun markSendAttempted() {
        sendAttempted = true
    }

    fun throwIfExpired(step: String) {
        if (isExpired) throw DeadlineExceededException(step, deadlineAt)
    }

    companion object {
        fun fromNow(durationMs: Long, clock: () -> Long = System::currentTimeMillis): ExecutionDeadline {
            // Durations below 1 ms are raised to 1, so fromNow(0) still lands one millisecond
            // ahead.
            return ExecutionDeadline(clock() + durationMs.coerceAtLeast(1L), clock)
        }
    }
}
