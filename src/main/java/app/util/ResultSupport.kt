package app.util

object ResultSupport {
    /** The failure when [value] is one, else null. */
    fun exceptionOrNull(value: Any?): Throwable? = value as? Throwable
}
