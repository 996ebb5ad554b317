/*
 * Immutable data record of one received message: raw payload, its hash, status, and counts of
 * tasks and completed tasks.
 */
package com.mitefen.helper.delivery.db

data class InboundEnvelopeEntity(
    val messageId: String,
    val payloadHash: String,
    val rawPayload: String,
    val meta: String?,
    val apiSend: Int?,
    val requestId: String?,
    val receivedAt: Long,
    val status: String,
    val taskCount: Int,
    val completedCount: Int
)
