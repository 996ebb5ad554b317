/*
 * Holds an accept outcome: duplicate and conflict flags, a task count and the message id.
 */
package com.mitefen.helper.delivery

data class AcceptResult(
    val duplicate: Boolean,
    val conflict: Boolean,
    val taskCount: Int,
    val messageId: String
)
