/*
 * Gson fills these through the no-arg constructor, so a field missing from the JSON stays null, or
 * 0 for protocolVersion.
 */
package com.mitefen.helper.model

/** One command of a pushed envelope, as Gson reads and writes it. */
class WeworkMessageBean {
    var type: Int? = null
    var titleList: MutableList<String?>? = null
    // A JSON string, parsed as a ForumPolicy
    var deliveryPolicy: String? = null
    var taskId: String? = null
    var messageId: String? = null
    var requestId: String? = null
    var protocolVersion: Int = 0
}
