/*
 * Pairs a found accessibility node with its key and method strings, printed as Match(...).
 */
package app.diagnostics

import android.view.accessibility.AccessibilityNodeInfo

data class NodeMatch(val node: AccessibilityNodeInfo, val key: String, val method: String) {
    override fun toString(): String = "Match(node=$node, key=$key, method=$method)"
}
