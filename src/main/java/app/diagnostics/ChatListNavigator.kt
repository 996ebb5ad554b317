package app.diagnostics

import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicReference

object ChatListNavigator {
    /** The last key log lines while a screen shows them; null keeps nothing. */
    val recentLogs = AtomicReference<ConcurrentLinkedDeque<String>?>(null)
}
