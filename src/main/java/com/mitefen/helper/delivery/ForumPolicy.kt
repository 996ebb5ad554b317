/*
 * Carries a command's forum-post settings, defaulting to a plain post, and the retry wait by
 * attempt number.
 */
package com.mitefen.helper.delivery

/** A command's deliveryPolicy; the default is not a forum post. */
data class ForumPolicy(
    val isForum: Boolean = false,
    val aid: Int = 0,
    val robotId: String? = null,
    val generation: Long = 0L,
    val intervalSeconds: Long = 0L
) {
    /**
     * Attempt 0 or less still waits 10 s; from attempt 6 the shift stops at 5, giving 320 s, so
     * the 5-minute cap applies.
     */
    companion object {
        /** Wait before a retryable failure runs again: 10 s, 20 s, 40 s ... capped at 5 minutes. */
        fun retryDelay(attempt: Int): Long = (10_000L shl (attempt - 1).coerceIn(0, 5)).coerceAtMost(300_000L)
    }
}
