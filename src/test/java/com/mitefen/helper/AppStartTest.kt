/*
 * Boots the application class the manifest names under Robolectric, brings the listen screen up
 * and checks that the upload button is shown with its expected label, then waits for the delivery
 * queue to report ready. The shared teardown resets the delivery singletons afterwards, so later
 * tests open a fresh queue.
 */
package com.mitefen.helper

import android.widget.Button
import com.mitefen.helper.activity.ListenActivity
import com.mitefen.helper.delivery.DeliveryRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After fun tearDown() = resetDelivery()

    @Test
    fun startOpensTheQueueAndShowsTheUploadButton() {
        assertTrue(RuntimeEnvironment.getApplication() is HelperApplication)
        val activity = Robolectric.buildActivity(ListenActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.upload_button)!!
        assertTrue(button.isShown)
        assertEquals("上传诊断日志", button.text.toString())
        waitFor { DeliveryRepository.isReady() }
    }
}
