package com.mitefen.helper.delivery

import app.update2.HexByteFormatter
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest

object DeliveryProtocol {
    /**
     * SHA-256 of the JSON with object keys sorted. The top-level retryAttempt is left out, so a
     * server re-send carrying a retry grant hashes as the same payload.
     */
    fun canonicalPayloadHash(raw: String): String {
        val json = JsonParser.parseString(raw)
        if (json is JsonObject) json.remove("retryAttempt")
        return sha256(canonical(json).toString())
    }

    /** Outbox id of a message's result, beside ack:<id> and cancel:<controlId>. */
    fun resultId(serverTaskId: String): String = "result:$serverTaskId"

    internal fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("", transform = HexByteFormatter.INSTANCE)

    private fun canonical(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject().also { sorted ->
            element.keySet().sorted().forEach { sorted.add(it, canonical(element[it])) }
        }
        is JsonArray -> JsonArray().also { array -> element.forEach { array.add(canonical(it)) } }
        else -> element
    }
}
