/*
 * Reads the robot's settings from the robot_config SharedPreferences on every call, so a changed
 * value applies at once. Without socket_url, the socket address is the server address with its
 * first http turned into ws, so https becomes wss, followed by /robot/socket.
 */
package config

import android.content.Context
import app.util.AppContext

/** The robot's settings, kept in the app's SharedPreferences "robot_config". */
object DeviceIdHelper {
    private fun prefs() = AppContext.getContext().getSharedPreferences("robot_config", Context.MODE_PRIVATE)

    // Empty until the robot is configured.
    fun getRobotId(): String = prefs().getString("robot_id", null).orEmpty()

    fun getServerUrl(): String = prefs().getString("server_url", null) ?: "https://service.example"

    // Without its own setting the socket lives on the server's host.
    fun getSocketUrl(): String = prefs().getString("socket_url", null) ?: getServerUrl().replaceFirst("http", "ws") + "/robot/socket"
}
