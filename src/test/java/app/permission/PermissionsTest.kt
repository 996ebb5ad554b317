/*
 * Robolectric tests for PermissionUtils: overlay permission, opening the app's settings, and the
 * storage and audio request that GetScreenShotActivity makes before asking for screen capture.
 * Names not yet granted go to UtilsTransActivity. A refusal or an undeclared name finishes the
 * screen with the denial toast, while a full grant leads on to the system's capture intent. The
 * last test calls requestPermissions directly, with names and groups in threadPool and the screen
 * as pendingCallback's connection.
 */
package app.permission

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_NUMBERS
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import app.net.HttpRequest
import com.blankj.utilcode.util.UtilsTransActivity
import com.mitefen.helper.DeliveryTest
import com.mitefen.helper.activity.GetScreenShotActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionsTest : DeliveryTest() {
    private val denialToast = "请允许申请的权限，否则无法录屏"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun screenShot() = Robolectric.buildActivity(GetScreenShotActivity::class.java).setup().get()

    /** Whether the screen went on to ask for screen capture. */
    private fun askedForCapture(activity: GetScreenShotActivity): Boolean {
        val capture = app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()
        // Drains every intent started for a result and compares each one with the capture intent
        // by filterEquals, which ignores extras.
        return generateSequence { shadowOf(activity).nextStartedActivityForResult }.any { capture.filterEquals(it.intent) }
    }

    @Test
    fun overlayPermissionAndAppSettingsFollowTheSystem() {
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(PermissionUtils.hasOverlayPermission())
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(PermissionUtils.hasOverlayPermission())
        // The settings screen is addressed by this app's package URI.
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.mitefen.helper"))
        PermissionUtils.openAppSettings()
        // Nothing resolves the intent yet, so openAppSettings starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo())
        PermissionUtils.openAppSettings()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(details.action to details.data, started.action to started.data)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun grantedPermissionsLetTheScreenAskForCapture() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO)
        val activity = screenShot()
        // All three names are requested and kept in request order.
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO), (PermissionUtils.instance.requestedPermissions as Set<*>).toList())
        assertTrue(askedForCapture(activity))
        // With nothing left to ask, no callback stays pending.
        assertNull(PermissionUtils.instance.pendingCallback)
    }

    @Test
    fun deniedPermissionsAreRequestedThroughTheTransActivity() {
        // Only read storage is granted, so write storage and audio go to the trans activity.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        val activity = screenShot()
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(UtilsTransActivity::class.java.name, launch.component!!.className)
        val trans = Robolectric.buildActivity(UtilsTransActivity::class.java, launch).setup().get()
        val asked = shadowOf(trans).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO), asked.requestedPermissions.toList())
        // Both are granted (0 is PERMISSION_GRANTED), so the trans activity finishes and capture
        // is asked for.
        trans.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        assertTrue(trans.isFinishing)
        assertTrue(askedForCapture(activity))
    }

    @Test
    fun refusedPermissionsEndTheScreenWithAToast() {
        // Nothing was granted, so all three names go to the trans activity, where the second is
        // refused.
        val activity = screenShot()
        val trans = Robolectric.buildActivity(UtilsTransActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val asked = shadowOf(trans).lastRequestedPermission
        trans.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, PackageManager.PERMISSION_DENIED, 0))
        idle()
        assertEquals(denialToast, ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing && trans.isFinishing)
        assertFalse(askedForCapture(activity))
    }

    @Test
    fun requestMapsGroupsKeepsEachNameOnceAndRefusesUndeclaredNames() {
        // The package declares exactly these three names, so CAMERA below is undeclared.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_NUMBERS)
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_NUMBERS)
        val activity = screenShot()
        val utils = PermissionUtils().apply {
            // STORAGE and PHONE are groups, and they add only declared names; write storage,
            // listed first, is kept once and stays first.
            threadPool = arrayOf(WRITE_EXTERNAL_STORAGE, "STORAGE", "PHONE")
            pendingCallback = HttpRequest(0).apply { connection = activity }
        }
        utils.requestPermissions()
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_NUMBERS), (utils.requestedPermissions as Set<*>).toList())
        // All were already granted, so granted equals requested and capture is asked for at once.
        assertEquals((utils.requestedPermissions as Set<*>).toList(), utils.grantedPermissions)
        assertTrue(askedForCapture(activity))
        utils.threadPool = arrayOf("STORAGE", "CAMERA")
        utils.pendingCallback = HttpRequest(0).apply { connection = activity }
        utils.requestPermissions()
        // CAMERA is not declared, so it is listed apart; the denial toast shows and the screen
        // finishes, even though STORAGE was granted.
        assertEquals(listOf("CAMERA"), utils.undeclaredPermissions)
        idle()
        assertEquals(denialToast, ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // Denied names allowed in the trans activity don't make up for an undeclared one.
        shadowOf(app).denyPermissions(READ_PHONE_NUMBERS)
        // Built without setup, so it makes no request of its own.
        val waiting = Robolectric.buildActivity(GetScreenShotActivity::class.java).get()
        PermissionUtils.instance = utils.apply { threadPool = arrayOf("PHONE", "CAMERA"); pendingCallback = HttpRequest(0).apply { connection = waiting } }
        utils.requestPermissions()
        val trans = Robolectric.buildActivity(UtilsTransActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val asked = shadowOf(trans).lastRequestedPermission
        // Only the denied, declared name is asked for; CAMERA is not.
        assertEquals(listOf(READ_PHONE_NUMBERS), asked.requestedPermissions.toList())
        // Cleared so that the toast checked below comes from this result.
        ShadowToast.reset()
        trans.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        idle()
        assertEquals(denialToast, ShadowToast.getTextOfLatestToast())
        assertTrue(waiting.isFinishing && trans.isFinishing)
        assertFalse(askedForCapture(waiting))
        val empty = PermissionUtils().apply { threadPool = arrayOf<String>() }
        empty.requestPermissions()
        // An empty list requests nothing and leaves requestedPermissions null.
        assertNull(empty.requestedPermissions)
    }
}
