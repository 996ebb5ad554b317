package com.mitefen.helper

import android.app.Application
import app.diagnostics.RunLogger
import app.util.AppContext
import com.mitefen.helper.delivery.DeliveryCoordinator
import com.mitefen.helper.delivery.DeliveryRepository
import com.mitefen.helper.delivery.OutboxDispatcher
import com.mitefen.helper.service.MyLooper

class HelperApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext.init(this)
        RunLogger.startRun("app_start")
        val ready = DeliveryRepository.initializeAsync(this)
        MyLooper.postUiControl {
            // A failed init is logged by DeliveryRepository; the queue then stays unavailable.
            if (runCatching { ready.get() }.isSuccess) {
                OutboxDispatcher.flush()
                DeliveryCoordinator.schedule()
            }
        }
    }
}
