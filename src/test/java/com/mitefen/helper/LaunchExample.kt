package com.mitefen.helper

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mitefen.helper.activity.ListenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app in Robolectric as the manifest declares it and prints what the screen shows.
 * Not part of the test run; the README's start command runs it. -Dserver.url points the app at
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("server.url")?.let {
            app.getSharedPreferences("robot_config", 0).edit().putString("server_url", it).putString("robot_id", "robot-1").commit()
        }
        println("application: ${app.javaClass.name}")
        val activity = Robolectric.buildActivity(ListenActivity::class.java).setup().get()
        println("screen: ${activity.javaClass.simpleName} \"${activity.title}\"")
        print(activity.window.decorView.findViewById<View>(android.R.id.content)!!, "  ")
    }

    private fun print(view: View, indent: String) {
        val text = (view as? TextView)?.text?.let { " \"$it\"" }.orEmpty()
        if (view.isShown) println("$indent${view.javaClass.simpleName}$text")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }
}
