package com.mitefen.helper.activity

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.room.TaskRunnable
import app.diagnostics.ChatListNavigator
import app.diagnostics.DiagnosticsUploader
import app.update2.UpdateFlow
import com.mitefen.helper.R
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.concurrent.thread

/** The launcher screen: recent key log lines, diagnostics upload and the update check. */
class ListenActivity : Activity() {
    lateinit var binding: ActivityListenBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityListenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.uploadButton.setOnClickListener { upload() }
        binding.checkUpdateButton.setOnClickListener { UpdateFlow.checkForUpdate(this) }
    }

    override fun onResume() {
        super.onResume()
        // Key lines are kept only while this screen shows them.
        ChatListNavigator.recentLogs.compareAndSet(null, ConcurrentLinkedDeque())
        refreshDiagnosticResult()
    }

    override fun onPause() {
        ChatListNavigator.recentLogs.set(null)
        super.onPause()
    }

    fun refreshDiagnosticResult() {
        binding.diagnosticResult.text = ChatListNavigator.recentLogs.get()?.joinToString("\n").orEmpty()
    }

    private fun upload() {
        binding.uploadButton.isEnabled = false
        binding.uploadButton.text = "上传中…"
        val requestId = UUID.randomUUID().toString()
        thread(name = "diagnostic-upload") {
            val idOrFailure: Any = try {
                DiagnosticsUploader.uploadDiagnostics("manual", requestId)
            } catch (e: Exception) {
                e
            }
            runOnUiThread(TaskRunnable(this, idOrFailure, 1))
        }
    }
}

/** Hand-written view binding of activity_listen.xml. */
class ActivityListenBinding(val root: View, val uploadButton: Button, val checkUpdateButton: View, val diagnosticResult: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityListenBinding {
            val root = inflater.inflate(R.layout.activity_listen, null)
            return ActivityListenBinding(root, root.findViewById<Button>(R.id.upload_button)!!, root.findViewById<View>(R.id.check_update_button)!!, root.findViewById<TextView>(R.id.diagnostic_result)!!)
        }
    }
}
