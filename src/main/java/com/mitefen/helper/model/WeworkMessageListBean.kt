/*
 * messageId and type are fixed at construction; the version, task and request ids, ack kind and
 * duplicate flag are set afterward.
 */
package com.mitefen.helper.model

/** The durable receive ack sent back for an envelope. */
class WeworkMessageListBean(val messageId: String, val type: Int) {
    var protocolVersion: Int = 0
    var taskId: String? = null
    var requestId: String? = null
    var ackType: String? = null
    var isDuplicate: Boolean = false
}
