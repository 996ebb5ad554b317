package app.diagnostics

/** Answer of the robot-id check. */
interface RobotIdCheckListener {
    fun onResult(ok: Boolean, error: String?, expiresAt: Long?)
}
