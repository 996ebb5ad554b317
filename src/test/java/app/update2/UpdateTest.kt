/*
 * Robolectric tests for the in-app update: UpdateFlow's check from ListenActivity, the download
 * run as TaskRunnable kind 4, its size, SHA-256, package, version and signature checks, and the
 * install prompt. A StandInServer serves the APK under target/update with a given version code.
 * The installed app gets the keystore's certificate as its signature, so a matching update passes.
 * Every failed check must delete update.part, close the progress dialog and clear
 * UpdateFlow.downloading.
 */
package app.update2

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.widget.Button
import androidx.room.TaskRunnable
import com.mitefen.helper.DeliveryTest
import com.mitefen.helper.R
import com.mitefen.helper.activity.ListenActivity
import com.mitefen.helper.onWorker
import com.mitefen.helper.waitFor
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.security.KeyStore
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/**
 * Robolectric can't verify an APK's v2/v3 signature block on the JVM (its verifier needs
 * java.nio.DirectByteBuffer), so for the downloaded update.part the package info that Robolectric
 * parses from the served APK is registered through ShadowPackageManager.setPackageArchiveInfo,
 * with only the signatures supplied.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : DeliveryTest() {
    private val apk = File("target/update/update.apk")
    private val part get() = File(app.cacheDir, "updates/update.part")
    /**
     * The DER-encoded certificate of the update key, used as the signature bytes for both the
     * installed app and the archive.
     */
    private val key: ByteArray = KeyStore.getInstance("PKCS12")
        .apply { FileInputStream("target/update/update.jks").use { load(it, "stand-in".toCharArray()) } }.getCertificate("update").encoded
    private lateinit var standIn: StandInServer
    private lateinit var activity: Activity

    /** The stand-in offers the update APK as [versionCode]. */
    private fun serve(versionCode: Int) {
        // A restarted server may listen on another port, so server_url is rewritten each time.
        if (::standIn.isInitialized) standIn.server.shutdown()
        standIn = StandInServer(File(app.filesDir, "stand-in"), apk, versionCode).apply { server.start() }
        app.getSharedPreferences("robot_config", Context.MODE_PRIVATE).edit().putString("server_url", standIn.server.url("/").toString().removeSuffix("/")).commit()
    }

    @Before
    fun startServer() {
        // At 2832 the check finds an update; serving 2831 makes it report none.
        serve(2832)
        // The installed app is signed with the update's key.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(key))
        archive()
        activity = Robolectric.buildActivity(ListenActivity::class.java).setup().get()
    }

    @After
    fun stopServer() {
        standIn.server.shutdown()
        // Cleared so that a flag left by one test can't block the next test's check.
        UpdateFlow.downloading = false
    }

    /** The served archive's own package and version, parsed from it, with the given signatures. */
    private fun archive(name: String? = null, signatures: Array<Signature>? = arrayOf(Signature(key))) {
        // The real APK's package info, parsed by Robolectric, with the package name and signatures
        // overridden as each case needs.
        val info = app.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)!!
        shadowOf(app.packageManager).setPackageArchiveInfo(part.absolutePath,
            info.apply { name?.let { packageName = it }; this.signatures = signatures })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A correct description of the served APK; each failure case changes one field of it.
     */
    private fun description(bytes: ByteArray = apk.readBytes()) = JSONObject().put("versionCode", 2832).put("bytes", bytes.size.toLong())
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
        .put("downloadUrl", standIn.server.url("/robot/app/update.apk"))

    /** Runs the download (kind 4) as UpdateFlow starts it, and returns the dialog it reported to. */
    private fun download(json: JSONObject): ProgressDialog {
        // Set first, since each outcome must leave it cleared.
        UpdateFlow.downloading = true
        val progress = ProgressDialog(activity).apply { max = 100; show() }
        onWorker { TaskRunnable(json, progress, 4).run() }
        // Runs the dialog and toast updates that the download posted to the main looper.
        idle()
        return progress
    }

    @Test
    fun checkUpdateDownloadsVerifiesAndOffersTheInstall() {
        activity.findViewById<Button>(R.id.check_update_button)!!.performClick()
        // Idles on every poll until the completion dialog appears, since the download reports
        // through the main looper.
        waitFor { idle(); ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "下载完成" } == true }
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().single()
        assertEquals(100, progress.progress)
        assertFalse(progress.isShowing || UpdateFlow.downloading)
        // The verified bytes end up in update.apk, with no update.part left behind.
        assertEquals(apk.readBytes().toList(), File(app.cacheDir, "updates/update.apk").readBytes().toList())
        assertFalse(part.exists())
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        // The APK is offered through a content URI, with read permission granted on it.
        assertEquals("content://com.mitefen.helper.updates/update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun checkStartsNothingForAnOlderVersionOrWhileADownloadRuns() {
        // 2831 is not newer than the installed app, so the check only toasts.
        serve(2831)
        UpdateFlow.checkForUpdate(activity)
        waitFor { idle(); ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        serve(2832)
        UpdateFlow.downloading = true
        UpdateFlow.checkForUpdate(activity)
        // The version request still reaches the server while a download is marked as running.
        waitFor { standIn.server.requestCount == 1 }
        // Gives a wrongly started download time to show its dialog before checking that none did.
        Thread.sleep(200)
        idle()
        assertTrue(ShadowDialog.getShownDialogs().none { it is ProgressDialog })
    }

    @Test
    fun withNoScreenLeftTheDownloadIsKeptForLater() {
        // With no activity to prompt, the downloaded APK is kept for a later check, and a toast
        // says so.
        UpdateFlow.activityRef = WeakReference(null)
        download(description())
        assertEquals("更新已下载，请打开 AI Helper 再次检查更新安装", ShadowToast.getTextOfLatestToast())
        assertEquals(File(app.cacheDir, "updates/update.apk"), UpdateFlow.downloadedApk)
    }

    @Test
    fun everyFailedCheckRemovesThePartAndIsShown() {
        val mismatch = "包名、版本或签名不匹配，已停止安装"
        // Each lambda prepares its case, possibly changing the parsed archive, and returns the
        // description. One byte short and one byte over give different messages, and signatures
        // missing on both sides still count as a mismatch.
        val cases = listOf<Pair<() -> JSONObject, String>>(
            { description().put("bytes", apk.length() - 1) } to "安装包大小不符",
            { description().put("bytes", apk.length() + 1) } to "文件校验失败，请重新下载",
            { description().put("sha256", "0".repeat(64)) } to "文件校验失败，请重新下载",
            { description().put("downloadUrl", standIn.server.url("/missing.apk")) } to "安装包下载失败",
            { description().put("versionCode", 2833) } to mismatch,
            { archive(name = "com.other"); description() } to mismatch,
            { archive(signatures = arrayOf(Signature(byteArrayOf(1, 2, 3)))); description() } to mismatch,
            { archive(signatures = null); shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = null; description() } to mismatch,
            { shadowOf(app.packageManager).setPackageArchiveInfo(part.absolutePath, null); description() } to "无法读取安装包",
        )
        // The message doubles as the assertion's failure text, naming which case left a part,
        // dialog or flag behind.
        cases.forEach { (prepare, message) ->
            val progress = download(prepare())
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertFalse(message, part.exists() || progress.isShowing || UpdateFlow.downloading)
        }
    }
}
