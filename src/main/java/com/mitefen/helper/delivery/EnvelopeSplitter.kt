/*
 * Turns a message's command list into SplitCommandTask records, each holding its own JSON copy of
 * a command. Commands of type 11 or 202 are dropped. A type 203 command with non-blank titles
 * yields one task per distinct trimmed title, each built on a deep copy that holds only that
 * title. Every other command yields a single task with title index 0. Task ids come from
 * TaskIdFactory, built from the message id, command index, title index and title.
 */
package com.mitefen.helper.delivery

import com.mitefen.helper.model.WeworkMessageBean
import json.JsonParser

object EnvelopeSplitter {
    fun split(
        messageId: String,
        legacyMid: String?,
        commands: List<WeworkMessageBean>?
    ): List<SplitCommandTask> {
        if (commands.isNullOrEmpty()) return emptyList()
        val result = mutableListOf<SplitCommandTask>()

        commands.forEachIndexed { commandIndex, command ->
            val type = command.type ?: 0
            if (type == 11 || type == 202) {
                return@forEachIndexed
            }

            // LinkedHashSet keeps first-seen order and drops repeats; for example, [" a", "a", "",
            // "b"] gives [a, b], with title indices 0 and 1.
            val titles = LinkedHashSet<String>()
            command.titleList?.forEach { title ->
                val normalizedTitle = title?.trim().orEmpty()
                if (normalizedTitle.isNotEmpty()) {
                    titles.add(normalizedTitle)
                }
            }

            // Only type 203 commands with titles are split into one task per title
            if (type != 203 || titles.isEmpty()) {
                // Single tasks put title index 0 and an empty title into the id even when a title
                // exists. commandIndex is the position in the full list, counting skipped
                // commands.
                val taskId = TaskIdFactory.create(messageId, commandIndex, 0, "")
                result.add(
                    SplitCommandTask(
                        taskId = taskId,
                        envelopeId = messageId,
                        legacyMid = legacyMid,
                        commandIndex = commandIndex,
                        titleIndex = 0,
                        userTitle = titles.firstOrNull().orEmpty(),
                        type = type,
                        commandJson = JsonParser.toJson(command)
                    )
                )
                return@forEachIndexed
            }

            titles.forEachIndexed { titleIndex, title ->
                val clone = cloneCommand(command).apply {
                    titleList = mutableListOf(title)
                }
                result.add(
                    SplitCommandTask(
                        taskId = TaskIdFactory.create(messageId, commandIndex, titleIndex, title),
                        envelopeId = messageId,
                        legacyMid = legacyMid,
                        commandIndex = commandIndex,
                        titleIndex = titleIndex,
                        userTitle = title,
                        type = type,
                        commandJson = JsonParser.toJson(clone)
                    )
                )
            }
        }

        return result
    }

    private fun cloneCommand(command: WeworkMessageBean): WeworkMessageBean {
        return JsonParser.fromJson(JsonParser.toJson(command), WeworkMessageBean::class.java)
    }

    fun payloadHash(rawPayload: String): String = DeliveryProtocol.canonicalPayloadHash(rawPayload)
}
