/*
 * Routes all JSON conversion through one shared Gson instance, which is thread-safe, so callers
 * need no instance of their own.
 */
package json

import com.google.gson.Gson

/** One Gson instance for the whole app. */
object JsonParser {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    // A null text gives null, as Gson does.
    fun <T> fromJson(json: String?, type: Class<T>): T = gson.fromJson(json, type)
}
