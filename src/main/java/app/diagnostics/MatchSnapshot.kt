/*
 * Pairs an optional NodeMatch with a diagnostic text and a window-available flag, printed as
 * Snapshot(...).
 */
package app.diagnostics

data class MatchSnapshot(
    val match: NodeMatch?,
    val diagnostic: String,
    val windowAvailable: Boolean,
) {
    override fun toString(): String =
        "Snapshot(match=$match, diagnostic=$diagnostic, windowAvailable=$windowAvailable)"
}
