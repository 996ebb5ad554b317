package com.mitefen.helper

import com.mitefen.helper.delivery.DeliveryRepository
import com.mitefen.helper.delivery.db.DeliveryDatabase
import java.util.concurrent.Executors

private val worker = Executors.newSingleThreadExecutor()

/** Room and DeliveryRepository.init refuse the main thread, which runs the tests. */
fun <T> onWorker(block: () -> T): T = try {
    worker.submit(block).get()
} catch (e: java.util.concurrent.ExecutionException) {
    throw e.cause!!
}

/** Each test gets a new app: the database and the repository's ready flag start over. */
fun resetDelivery() {
    val field = DeliveryDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as DeliveryDatabase?)?.close()
    field.set(null, null)
    DeliveryRepository::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(DeliveryRepository, false)
}
