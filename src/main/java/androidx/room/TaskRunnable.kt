/*
 * Runs one of several jobs chosen by kind, and reads payload and argument as the types that branch
 * expects. Kind 0 is the SerialExecutor wrapper, kind 1 shows the outcome of a diagnostic upload,
 * and kind 2 recovers interrupted delivery tasks. Kinds 4, 3 and 5 form the update download: 4
 * streams, verifies and saves the package, then posts 5 on success or 3 on failure through
 * UpdateFlow.mainHandler, and both of those reset UpdateFlow.downloading. Every other kind runs a
 * throttled automatic diagnostic upload.
 */
package androidx.room

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import config.DeviceIdHelper
import app.ui.DialogBuilder
import app.ui.listeners.DialogActionListener
import app.ui.listeners.InstallClickListener
import com.mitefen.helper.activity.ListenActivity
import com.mitefen.helper.delivery.DeliveryRepository
import com.mitefen.helper.delivery.db.DeliveryDao
import app.util.ResultSupport
import app.update2.HexByteFormatter
import app.update2.ProgressUpdateTask
import app.update2.UpdateFlow
import app.diagnostics.DiagnosticsUploader
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import app.util.AppContext
import app.util.ToastHelper
import okhttp3.Request
import org.json.JSONObject

/**
 * payload and argument are untyped, so a kind paired with the wrong objects throws
 * ClassCastException at that branch's casts.
 */
class TaskRunnable(
    val payload: Any?,
    val argument: Any?,
    val kind: Int
) : Runnable {
    override fun run() {
        when (this.kind) {
            0 -> {
                val command = payload as Runnable
                val executor = argument as SerialExecutor
                try {
                    command.run()
                } finally {
                    // Running this in finally advances the queue even if command throws; otherwise
                    // active would stay set and later tasks would never run.
                    executor.scheduleNext()
                }
            }
            1 -> {
                val activity = payload as ListenActivity
                // The activity may have closed while the upload ran, so all view and dialog work
                // is skipped.
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                activity.refreshDiagnosticResult()
                activity.binding.uploadButton.isEnabled = true
                activity.binding.uploadButton.text = "上传诊断日志"
                // argument carries either the diagnostic id or a failure
                val failure = ResultSupport.exceptionOrNull(argument)
                if (failure == null) {
                    val resultId = argument as String
                    val builder = DialogBuilder(activity)
                    val params = builder.params
                    params.title = "上传成功"
                    params.message = "诊断编号：$resultId\n请将编号发给技术支持。"
                    params.positiveButtonText = "复制编号"
                    params.positiveButtonListener = InstallClickListener(0, resultId)
                    params.negativeButtonText = "关闭"
                    params.negativeButtonListener = null
                    builder.create().show()
                } else {
                    // Falls back to a generic message when the failure has none.
                    ToastHelper.show(failure.message ?: "上传失败，请稍后重试")
                }
            }
            2 -> {
                val dao = payload as DeliveryDao
                val context = argument as Context
                DeliveryRepository.recoverInterruptedTasks(dao, context)
            }
            3 -> {
                val progressDialog = payload as ProgressDialog
                val exception = argument as Exception
                progressDialog.dismiss()
                // Resets the same shared flag that kind 5 resets, so it is cleared whichever way
                // the download ends.
                UpdateFlow.downloading = false
                ToastHelper.show(exception.message ?: "下载失败，请重试")
            }
            4 -> {
                val handler = UpdateFlow.mainHandler
                val data = payload as JSONObject
                val progress = argument as ProgressDialog
                // Bytes go to update.part, and the file is renamed to update.apk only after every
                // check passes, so a file reaching update.apk has been fully verified.
                val updateDir = File(AppContext.getContext().cacheDir, "updates")
                updateDir.mkdirs()
                val apkFile = File(updateDir, "update.apk")
                val partFile = File(updateDir, "update.part")
                try {
                    val digest = MessageDigest.getInstance("SHA-256")
                    val expectedBytes = data.getLong("bytes")
                    // execute is synchronous, so this branch blocks its thread for the whole
                    // download.
                    val response = UpdateFlow.httpClient.newCall(Request.Builder().url(data.getString("downloadUrl")).build()).execute()
                    val downloadedBytes = response.use {
                        if (!response.isSuccessful) {
                            // error throws IllegalStateException, which the catch below turns into
                            // a deleted part file and a kind 3 post.
                            error("安装包下载失败")
                        }
                        val body = response.body()!!
                        body.byteStream().use { input ->
                            FileOutputStream(partFile).use { output ->
                                val buffer = ByteArray(65536)
                                var lastPercent = -1
                                var total = 0L
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) {
                                        break
                                    }
                                    total += read
                                    // This stops as soon as the stream exceeds the advertised size
                                    // instead of writing an oversized file.
                                    check(total <= expectedBytes) { "安装包大小不符" }
                                    digest.update(buffer, 0, read)
                                    output.write(buffer, 0, read)
                                    // 100 * total is computed as a Long before dividing; for
                                    // example, with expectedBytes 2,000,000 and total 65,536 this
                                    // gives 6,553,600 / 2,000,000 = 3.
                                    val percent = (100 * total / expectedBytes).toInt()
                                    // Because total is capped at expectedBytes, percent stays
                                    // within 0..100, so there are at most 101 progress posts
                                    // however many chunks arrive.
                                    if (percent != lastPercent) {
                                        handler.post(ProgressUpdateTask(progress, percent))
                                        lastPercent = percent
                                    }
                                }
                                // This count becomes the value of both use blocks and ends up in
                                // downloadedBytes.
                                total
                            }
                        }
                    }
                    // This catches a stream that ended early, since the loop only guards against
                    // too many bytes.
                    check(downloadedBytes == expectedBytes) { "文件校验失败，请重新下载" }
                    // The hex form of the SHA-256 over exactly the written bytes must equal the
                    // JSON sha256 field.
                    check(digest.digest().joinToString("", transform = HexByteFormatter.INSTANCE) == data.getString("sha256")) { "文件校验失败，请重新下载" }
                    val packageManager = AppContext.getContext().packageManager
                    // Package metadata and signatures are read from the part file before it is
                    // renamed.
                    val archiveInfo = packageManager.getPackageArchiveInfo(partFile.absolutePath, PackageManager.GET_SIGNATURES)
                        ?: error("无法读取安装包")
                    val installedInfo = packageManager.getPackageInfo("com.mitefen.helper", PackageManager.GET_SIGNATURES)
                    // Signatures are compared as sets of strings, so order and duplicates do not
                    // matter.
                    val archiveSignatures = archiveInfo.signatures?.let { signatures ->
                        signatures.map { it.toCharsString() }.toSet()
                    }
                    val installedSignatures = installedInfo.signatures?.let { signatures ->
                        signatures.map { it.toCharsString() }.toSet()
                    }
                    val sameSignatures = archiveSignatures == installedSignatures
                    val versionCode = archiveInfo.versionCode
                    // Three things must match: the app's own package id, the versionCode from the
                    // JSON, and the installed app's signer set.
                    check(archiveInfo.packageName == "com.mitefen.helper" && versionCode == data.getInt("versionCode") && sameSignatures) { "包名、版本或签名不匹配，已停止安装" }
                    // This requires at least one archive signature, since two null lists would
                    // otherwise compare equal as null sets.
                    check(archiveInfo.signatures?.isNotEmpty() == true) { "包名、版本或签名不匹配，已停止安装" }
                    check(partFile.renameTo(apkFile)) { "无法保存安装包" }
                    // On success, the dialog and the saved file go to kind 5 on the main handler.
                    handler.post(TaskRunnable(progress, apkFile, 5))
                } catch (e: Exception) {
                    // Any failure, including every check above, removes the partial file and
                    // reports through kind 3.
                    partFile.delete()
                    handler.post(TaskRunnable(progress, e, 3))
                }
            }
            5 -> {
                val progress = payload as ProgressDialog
                val file = argument as File
                progress.dismiss()
                UpdateFlow.downloading = false
                // The verified file is recorded here even when no activity is left to show the
                // install prompt.
                UpdateFlow.downloadedApk = file
                // The reference may already be cleared, so the cast allows null.
                val activity = UpdateFlow.activityRef.get() as Activity?
                if (activity != null && !activity.isFinishing) {
                    AlertDialog.Builder(activity)
                        .setTitle("下载完成")
                        .setMessage("安装时暂时停止机器人操作，原配置和任务记录会保留。")
                        .setPositiveButton("安装", DialogActionListener(activity, file, 1))
                        .setNegativeButton("稍后", null).show()
                } else {
                    // Without a live activity, only a toast tells the user to check for updates
                    // again.
                    ToastHelper.show("更新已下载，请打开 AI Helper 再次检查更新安装")
                }
            }
            else -> {
                // Every kind other than 0 to 5 lands here, so payload must be the trigger string
                // and argument the request id.
                val trigger = payload as String
                val requestId = argument as String
                try {
                    val prefs = AppContext.getContext().getSharedPreferences("diagnostic_auto", Context.MODE_PRIVATE)
                    // Timestamps are keyed per robot id, so throttling is tracked separately for
                    // each id.
                    val key = "last_${DeviceIdHelper.getRobotId()}"
                    val now = System.currentTimeMillis()
                    val lastUpload = prefs.getLong(key, 0L)
                    // at most one automatic upload every five minutes
                    if (now < lastUpload || now - lastUpload >= 300000L) {
                        // The timestamp is committed before uploading, so a failed upload still
                        // starts a new waiting window.
                        prefs.edit().putLong(key, now).commit()
                        // requestId is shortened to its first 128 characters before the upload.
                        Log.i("DiagnosticUpload", "automatic diagnostic uploaded: ${DiagnosticsUploader.uploadDiagnostics(trigger, requestId.take(128))}")
                    }
                } catch (e: Exception) {
                    Log.w("DiagnosticUpload", "automatic diagnostic upload failed", e)
                } finally {
                    // Clearing this in finally resets the flag after an upload, a throttled skip
                    // or an exception.
                    DiagnosticsUploader.uploading.set(false)
                }
            }
        }
    }
}
