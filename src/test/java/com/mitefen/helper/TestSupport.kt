/*
 * Shared scaffolding for the delivery singletons: a named worker thread for database calls,
 * helpers that poll and drain queues, a reflective reset between tests, and the DeliveryTest base
 * with builders for commands, envelopes and forum policies. A test configures robot-1, settles
 * start-up, works through helpers that all go through onWorker, and is torn down by resetDelivery.
 * That reset cancels wake-ups until none rearms and only then closes the database.
 */
package com.mitefen.helper

import android.app.Application
import android.content.Context
import com.mitefen.helper.delivery.DeliveryCoordinator
import com.mitefen.helper.delivery.DeliveryRepository
import com.mitefen.helper.delivery.FairGroupScheduler
import com.mitefen.helper.delivery.OutboxDispatcher
import com.mitefen.helper.delivery.db.DeliveryDao
import com.mitefen.helper.delivery.db.DeliveryDatabase
import com.mitefen.helper.delivery.db.DeliveryTaskEntity
import com.mitefen.helper.model.WeworkMessageBean
import com.mitefen.helper.service.MyLooper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import json.JsonParser
import okhttp3.WebSocket
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/**
 * One thread, so a nested onWorker call made from it would wait on itself. onWorker checks this
 * thread name to run such calls inline instead.
 */
private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "test-worker") }

/** Room and DeliveryRepository.init refuse the main thread, which runs the tests. */
fun <T> onWorker(block: () -> T): T = if (Thread.currentThread().name == "test-worker") block() else try {
    worker.submit(block).get()
} catch (e: ExecutionException) {
    // Unwrapping the cause lets assertThrows in callers see the original exception, such as the
    // IllegalArgumentException from acceptEnvelope.
    throw e.cause!!
}

fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    // Polls every 20 ms. The final check at the assert lets a condition that turned true during
    // the last sleep still pass.
    while (!condition() && System.currentTimeMillis() < until) Thread.sleep(20)
    assertTrue("condition not met in $timeoutMs ms", condition())
}

/**
 * Finds the field on the owner's own runtime class and makes it accessible; getDeclaredField does
 * not see inherited fields.
 */
private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

/** Waits until the executor has run everything submitted before this call. */
private fun drain(executor: Executor) {
    val latch = CountDownLatch(1)
    // Relies on the executor running tasks in submission order: the latch opens only after
    // everything queued earlier has run, and 30 s without that fails.
    executor.execute { latch.countDown() }
    assertTrue(latch.await(30, TimeUnit.SECONDS))
}

/** Each test gets a new app: the database, the ready flag and the wake-ups start over. */
fun resetDelivery() {
    // A wake-up that fires while settling runs after it and may arm another one: repeated until
    // none is left, so none can reopen this test's database once it is closed.
    do {
        cancelWakes()
        settle()
    } while (wakes().any { !it.isDone })
    (field(OutboxDispatcher, "socket").get(OutboxDispatcher) as WebSocket?)?.cancel()
    // The open socket is cancelled and the field cleared, so the next flush starts from no socket.
    field(OutboxDispatcher, "socket").set(OutboxDispatcher, null)
    val instance = DeliveryDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (instance.get(null) as DeliveryDatabase?)?.close()
    // The database is closed before its static instance is cleared, so no handle to the file stays
    // open.
    instance.set(null, null)
    field(DeliveryRepository, "initialized").setBoolean(DeliveryRepository, false)
    val scheduler = field(DeliveryRepository, "scheduler").get(DeliveryRepository) as FairGroupScheduler
    // The fair scheduler's streak starts at zero again, so the send order in one test does not
    // depend on sends in earlier tests.
    field(scheduler, "immediateStreak").setInt(scheduler, 0)
}

private fun wakes() = listOf(DeliveryCoordinator, OutboxDispatcher).mapNotNull { field(it, "wake").get(it) as ScheduledFuture<*>? }

/**
 * cancel(false) lets a wake-up that is already running finish; the loop in resetDelivery then
 * settles it.
 */
private fun cancelWakes() = wakes().forEach { it.cancel(false) }

/** Lets the start's work (init, first flush and run) and any run it started finish. */
fun settle() {
    // The UI control queue is reached by posting the latch runnable through
    // MyLooper.postUiControl. The two singletons' worker executors are then drained in turn.
    drain { MyLooper.postUiControl { it.run() } }
    drain(field(DeliveryCoordinator, "worker").get(DeliveryCoordinator) as Executor)
    drain(field(OutboxDispatcher, "worker").get(OutboxDispatcher) as Executor)
}

/** A started app with robot robot-1, whose server is a closed local port. */
abstract class DeliveryTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, because resetDelivery replaces the database between
     * tests.
     */
    protected val dao: DeliveryDao get() = DeliveryDatabase.get(app).deliveryDao()

    @Before
    fun configure() {
        app.getSharedPreferences("robot_config", Context.MODE_PRIVATE).edit().putString("robot_id", "robot-1")
            .putString("server_url", "http://127.0.0.1:9").commit()
        settle()
    }

    @After
    fun tearDown() = resetDelivery()

    /**
     * Titles are passed as given, blank or null entries included, so tests can check how
     * acceptance trims and drops them.
     */
    protected fun command(type: Int, vararg titles: String?, policy: String? = null) = WeworkMessageBean().apply {
        this.type = type
        titleList = titles.toMutableList()
        deliveryPolicy = policy
    }

    protected fun forumPolicy(robot: String = "robot-1", generation: Long = 1, interval: Long = 0) =
        """{"isForum":true,"aid":7,"robotId":"$robot","generation":$generation,"intervalSeconds":$interval}"""

    /**
     * Keys in extra are added to the raw JSON and override taskId or list on a clash. The message
     * id is w-<id> and the request id req-<id>.
     */
    protected fun accept(id: String, vararg commands: WeworkMessageBean, extra: Map<String, Any> = emptyMap()) = onWorker {
        val raw = JsonParser.toJson(mapOf("taskId" to id, "list" to commands.toList()) + extra)
        DeliveryRepository.acceptEnvelope(app, raw, "w-$id", id, "req-$id", null, null, commands.toList())
    }

    protected fun tasks(id: String): List<DeliveryTaskEntity> = onWorker { dao.tasksForMessage(id) }

    protected fun groups(vararg lines: String) = File(app.filesDir, "wework_groups.txt").writeText(lines.joinToString("\n"))

    /**
     * Each sent-log line is tab separated. The second field is the group title and the first is a
     * time that CoordinatorTest reads in milliseconds.
     */
    protected fun sent(): List<String> = File(app.filesDir, "wework_sent.log").takeIf { it.exists() }?.readLines().orEmpty()
        .map { it.split('\t')[1] }

    /** A new start of the app: the queue is opened and recovered again. */
    protected fun restart() {
        field(DeliveryRepository, "initialized").setBoolean(DeliveryRepository, false)
        // Blocks until the queue has been opened and recovered, then settles whatever that start
        // queued.
        DeliveryRepository.initializeAsync(app).get()
        settle()
    }

    protected fun update(task: DeliveryTaskEntity) = onWorker { dao.updateTask(task) }

    /**
     * Null when no result row exists for the message; otherwise its payload parsed with Gson.
     */
    protected fun result(id: String) = onWorker { dao.getOutbox("result:$id") }
        ?.let { com.google.gson.JsonParser.parseString(it.payloadJson).asJsonObject }
}
