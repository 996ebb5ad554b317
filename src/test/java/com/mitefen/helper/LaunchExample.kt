/*
 * Prints the application class, the screen title and the visible view tree. Only when a server URL
 * property is given does it go on to configure robot-1, accept one envelope, wait for its task to
 * succeed and click the upload button. The envelope goes through acceptEnvelope into the database
 * and DeliveryCoordinator.schedule starts the run. The sent log and the final dialog or toast then
 * show the outcome.
 */
package com.mitefen.helper

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.mitefen.helper.activity.ListenActivity
import com.mitefen.helper.delivery.DeliveryCoordinator
import com.mitefen.helper.delivery.DeliveryRepository
import com.mitefen.helper.model.WeworkMessageBean
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in Robolectric as the manifest declares it and prints what the screen shows.
 * Not part of the test run; the README's start command runs it. With -Dserver.url (the stand-in
 * server) it also delivers one pushed command and uploads the diagnostics from the screen.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        val activity = Robolectric.buildActivity(ListenActivity::class.java).setup().get()
        println("screen: ${activity.javaClass.simpleName} \"${activity.title}\"")
        print(activity.window.decorView.findViewById<View>(android.R.id.content)!!, "  ")
        // Without the property the run ends after the first printout of the screen.
        val server = System.getProperty("server.url") ?: return
        app.getSharedPreferences("robot_config", Context.MODE_PRIVATE).edit().putString("server_url", server).putString("robot_id", "robot-1").commit()
        // The title must be listed in the groups file, or the send finds no group.
        File(app.filesDir, "wework_groups.txt").writeText("demo group")
        val command = WeworkMessageBean().apply { type = 203; titleList = mutableListOf("demo group") }
        waitFor { DeliveryRepository.isReady() }
        onWorker { DeliveryRepository.acceptEnvelope(app, "{\"taskId\":\"demo-1\"}", "demo-1", "demo-1", null, null, null, listOf(command)) }
        DeliveryCoordinator.schedule()
        // single() also fails if the message produced more than one task.
        waitFor { onWorker { DeliveryRepository.tasksForMessage(app, "demo-1") }.single().state == "SUCCEEDED" }
        println("delivered: ${File(app.filesDir, "wework_sent.log").readText().trim()}")
        val button = activity.findViewById<Button>(R.id.upload_button)!!
        button.performClick()
        // Idling the main looper on each poll lets work posted to the UI thread run. The wait ends
        // once the button is enabled, or fails after 30 s.
        waitFor(30_000) { shadowOf(Looper.getMainLooper()).idle(); button.isEnabled }
        // A dialog, if one was shown, is printed with its title and message; otherwise the latest
        // toast's text is printed.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        println(dialog?.let { "dialog: ${shadowOf(it).title} / ${shadowOf(it).message}" } ?: "toast: ${ShadowToast.getTextOfLatestToast()}")
        print(activity.window.decorView.findViewById<View>(android.R.id.content)!!, "  ")
    }

    /**
     * Walks the tree depth first, adding two spaces of indent per level. Hidden views are skipped
     * but still walked, and their children print nothing because isShown is false under a hidden
     * parent. A shown TextView reading OK prints as TextView "OK".
     */
    private fun print(view: View, indent: String) {
        val text = (view as? TextView)?.text?.let { " \"$it\"" }.orEmpty()
        if (view.isShown) println("$indent${view.javaClass.simpleName}$text")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }
}
