/*
 * Immutable data record of one outgoing item: payload, state, attempts against a maximum, next
 * attempt time and last error.
 */
package com.mitefen.helper.delivery.db

data class OutboxEntity(
    val id: String,
    val kind: String,
    val correlationId: String,
    val payloadJson: String,
    val state: String,
    val attempt: Int,
    val maxAttempts: Int,
    val nextAttemptAt: Long,
    val createdAt: Long,
    val sentAt: Long?,
    val lastError: String?
)
