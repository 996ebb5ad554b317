package U2

/** Answer of the robot-id check. */
interface q_2 {
    fun q(ok: Boolean, error: String?, expiresAt: Long?)
}
