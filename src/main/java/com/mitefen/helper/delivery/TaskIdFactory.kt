/*
 * Hashes message id, command index, title index and title joined by NUL characters, so
 * neighbouring fields can't run together: indexes 1 and 12 differ from 11 and 2.
 */
package com.mitefen.helper.delivery

object TaskIdFactory {
    /**
     * The same input always gives the same id, so a re-split duplicate is ignored on insert; any
     * other index or title gives another id.
     */
    fun create(messageId: String, commandIndex: Int, titleIndex: Int, title: String): String =
        DeliveryProtocol.sha256("$messageId\u0000$commandIndex\u0000$titleIndex\u0000$title")
}
