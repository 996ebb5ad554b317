package app.update2

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import android.os.Looper
import androidx.room.TaskRunnable
import app.util.AppContext
import app.util.ToastHelper
import config.DeviceIdHelper
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** In-app update: asks the server for the newest version and downloads it through TaskRunnable. */
object UpdateFlow {
    val mainHandler = Handler(Looper.getMainLooper())
    val httpClient = OkHttpClient()
    @Volatile var downloading = false
    var downloadedApk: File? = null
    var activityRef = WeakReference<Activity>(null)
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "update") }

    fun checkForUpdate(activity: Activity) {
        activityRef = WeakReference(activity)
        worker.execute {
            try {
                val request = Request.Builder().url("${DeviceIdHelper.getServerUrl()}/robot/app/update").build()
                val json = httpClient.newCall(request).execute().use { response ->
                    check(response.isSuccessful) { "检查更新失败（HTTP ${response.code()}）" }
                    JSONObject(response.body()!!.string())
                }
                val context = AppContext.getContext()
                @Suppress("DEPRECATION")
                val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                if (json.getInt("versionCode") <= installed) {
                    ToastHelper.show("已是最新版本")
                    return@execute
                }
                mainHandler.post { startDownload(json) }
            } catch (e: Exception) {
                ToastHelper.show(e.message ?: "检查更新失败")
            }
        }
    }

    private fun startDownload(json: JSONObject) {
        val activity = activityRef.get() ?: return
        // Only one download at a time.
        if (downloading || activity.isFinishing) return
        downloading = true
        @Suppress("DEPRECATION")
        val progress = ProgressDialog(activity).apply {
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setTitle("正在下载更新")
            max = 100
            setCancelable(false)
            show()
        }
        worker.execute(TaskRunnable(json, progress, 4))
    }
}
