/*
 * Keeps a database-backed queue of delivery work. Each inbound envelope is split into per-title
 * tasks, stored together with a receive ack in the outbox, then handed out one task at a time. A
 * task moves through RUNNING and ends as SUCCEEDED, FAILED or UNKNOWN, or waits in RETRY_WAIT or
 * SERVER_WAIT. Each finish updates the envelope's progress and reports a command result through
 * DeliveryCoordinator unless the message has a cancellation row. Forum tasks also maintain a group
 * gate per robot and target, holding the interval, the last success, unconfirmed sends, elapsed
 * realtime and boot count. init must run off the main thread, and isReady reports whether it has
 * completed.
 */
package com.mitefen.helper.delivery

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.room.TaskRunnable
import com.mitefen.helper.delivery.db.DeliveryDao
import com.mitefen.helper.delivery.db.DeliveryDatabase
import com.mitefen.helper.delivery.db.DeliveryTaskEntity
import com.mitefen.helper.delivery.db.GroupGateEntity
import com.mitefen.helper.delivery.db.InboundEnvelopeEntity
import com.mitefen.helper.delivery.db.OutboxEntity
import com.mitefen.helper.model.WeworkMessageBean
import com.mitefen.helper.model.WeworkMessageListBean
import config.DeviceIdHelper
import app.diagnostics.RunLogger
import json.JsonParser
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.Future

object DeliveryRepository {
    /**
     * Volatile so isReady, called from any thread, sees the flag written at the end of the
     * synchronized init.
     */
    @Volatile private var initialized = false
    /**
     * A single thread, so repeated initializeAsync calls queue behind each other instead of
     * racing.
     */
    private val initializationExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "delivery-init") }
    /**
     * Shared by nextRunnableTask, which asks it to choose, and markRunning, which tells it what
     * kind of task started, so its state sees both the choice and the start.
     */
    private val scheduler = FairGroupScheduler()
    /**
     * Given to every new task as maxAttempts, and it also bounds server-granted retries to
     * attempts 1 and 2.
     */
    private const val MAX_ATTEMPTS = 3
    /**
     * Attempt limit stored on every outbox row, for both acks and results.
     */
    private const val ACK_MAX_ATTEMPTS = 20
    private const val GROUP_TIMEOUT_MS = 60_000L

    fun isReady() = initialized

    @Synchronized
    fun init(context: Context) {
        // A second caller blocks on the monitor until the first init finishes, then returns here.
        if (initialized) return
        // Throws IllegalStateException on the main looper, since everything below is synchronous
        // database work.
        check(Looper.myLooper() != Looper.getMainLooper()) { "delivery_init_requires_worker" }
        val database = DeliveryDatabase.get(context)
        val dao = database.deliveryDao()
        // The TaskRunnable built from the dao and context runs inside one transaction, so its work
        // commits or rolls back as a whole before unknown tasks are re-reported.
        database.runInTransaction(TaskRunnable(dao, context, 2))
        // Each task the dao lists as unknown has its result reported again on every
        // initialization.
        dao.unknownTasks().forEach { replayResult(context, it) }
        // Set only after every step above succeeded. An exception leaves it false, so a later init
        // starts over.
        initialized = true
    }

    /** Runs [init] on the single delivery-init thread. */
    fun initializeAsync(context: Context): Future<*> {
        // Application context, so the queued job does not hold on to an Activity.
        val appContext = context.applicationContext
        return initializationExecutor.submit {
            try {
                init(appContext)
                Log.i("DeliveryStartup", "delivery_init ready")
            } catch (error: Exception) {
                Log.e("DeliveryStartup", "delivery_init failed; queue remains unavailable", error)
                // Rethrown so the returned Future's get() fails with an ExecutionException.
                throw error
            }
        }
    }

    /**
     * The result depends on serverTaskId. A different payload under an existing id stores nothing
     * and returns (false, true, stored count). The same payload, or an id with a cancellation row,
     * re-queues the ack marked duplicate and returns (true, false, …). A new id stores the
     * envelope, its tasks and the ack in one transaction and returns (false, false, task count).
     */
    fun acceptEnvelope(context: Context, rawText: String, wireMessageId: String, serverTaskId: String, requestId: String?, receivedAt: String?, signatureValid: Int?, commands: List<WeworkMessageBean>): AcceptResult {
        val database = DeliveryDatabase.get(context)
        val dao = database.deliveryDao()
        val now = System.currentTimeMillis()
        // Identity is by payload content, so the same body with a different receive time or
        // signature flag still counts as a duplicate.
        val hash = EnvelopeSplitter.payloadHash(rawText)
        dao.getEnvelope(serverTaskId)?.let { existing ->
            val same = EnvelopeSplitter.payloadHash(existing.rawPayload) == hash
            if (!same) return AcceptResult(false, true, existing.taskCount, serverTaskId)
            val json = com.google.gson.JsonParser.parseString(rawText)
            // A missing field or a non-object body gives 0, which never grants a retry because
            // granted attempts must be at least 1.
            val retryAttempt = if (json is com.google.gson.JsonObject) json.get("retryAttempt")?.asInt ?: 0 else 0
            // A server retry grant is only applied while the message is not cancelled.
            if (dao.cancellation(serverTaskId) == null) {
                database.runInTransaction { retryServerWaitTasks(dao, serverTaskId, context, retryAttempt, now) }
            }
            dao.tasksForMessage(serverTaskId).forEach {
                RunLogger.log("delivery_state duplicate messageId=$serverTaskId state=${it.state} step=${it.step} attempt=${it.attempt}")
            }
            // Only replay terminal results for a duplicate
            val terminalTasks = dao.tasksForMessage(serverTaskId).filter { it.state in setOf("SUCCEEDED", "FAILED", "UNKNOWN") }
            terminalTasks.forEach { replayResult(context, it) }
            // The ack's outbox id is built from serverTaskId alone, so a duplicate reuses the id
            // of the first ack.
            enqueueAck(dao, wireMessageId, serverTaskId, requestId, duplicate = true, now = now)
            return AcceptResult(true, false, existing.taskCount, serverTaskId)
        }
        dao.cancellation(serverTaskId)?.let {
            // A cancellation recorded for another robot throws instead of acking.
            require(it.robot == DeviceIdHelper.getRobotId()) { "cancel_robot_mismatch" }
            enqueueAck(dao, wireMessageId, serverTaskId, requestId, duplicate = true, now = now)
            return AcceptResult(true, false, 0, serverTaskId)
        }
        // Splitting happens before the transaction, so an exception here stores nothing.
        val tasks = EnvelopeSplitter.split(serverTaskId, requestId, commands)
        database.runInTransaction {
            // The envelope starts as QUEUED with 0 completed. finishTask advances it as tasks end.
            dao.insertEnvelope(InboundEnvelopeEntity(serverTaskId, hash, rawText, receivedAt, signatureValid, requestId, now, "QUEUED", tasks.size, 0))
            tasks.forEach { task ->
                val policy = policy(task.commandJson)
                if (policy.isForum) {
                    // A missing stored generation counts as 0. With a stored 5 and a policy 4 this
                    // throws, and any require failure rolls back the envelope, its tasks and the
                    // ack together.
                    require(policy.generation >= (dao.generation(policy.robotId!!, policy.aid) ?: 0L)) { "stale_forum_generation" }
                    require(policy.robotId == DeviceIdHelper.getRobotId()) { "forum_robot_mismatch" }
                    val gate = dao.groupGate(policy.robotId!!, task.userTitle) ?: GroupGateEntity(policy.robotId, task.userTitle)
                    // The gate interval only grows: a stored 30 with a policy 10 stays 30.
                    dao.saveGate(gate.copy(intervalSeconds = maxOf(gate.intervalSeconds, policy.intervalSeconds)))
                }
            }
            // Each task starts in state and step PENDING with attempt 0, and is bound to this
            // device's robot id.
            if (tasks.isNotEmpty()) dao.insertTasks(tasks.map { task ->
                DeliveryTaskEntity(task.taskId, serverTaskId, requestId, task.commandIndex, task.titleIndex, task.userTitle, task.type, task.commandJson, "PENDING", "PENDING", 0, MAX_ATTEMPTS, now, now, 0L, now, null, null, 0, DeviceIdHelper.getRobotId(), policy(task.commandJson).isForum, policy(task.commandJson).intervalSeconds)
            })
            // Queued in the same transaction, so an ack exists only if the tasks were stored.
            enqueueAck(dao, wireMessageId, serverTaskId, requestId, duplicate = false, now = now)
        }
        return AcceptResult(false, false, tasks.size, serverTaskId)
    }

/**
 * Handles tasks left interrupted when the process stopped: a task that had not
 * reached SENDING is retried, a forum task is skipped as unknown, and any other
 * task is marked unknown.
 */
internal fun recoverInterruptedTasks(dao: DeliveryDao, context: Context) {
    // A RUNNING task whose step had not reached SENDING is made due immediately, keeping its
    // attempt count and step.
    dao.interrupted().forEach { task ->
        if (task.state == "RUNNING" && task.step != "SENDING") {
            dao.updateTask(task.copy(state = "RETRY_WAIT", nextAttemptAt = System.currentTimeMillis()))
            return@forEach
        }
        // A forum task uses manualOutcome, so its gate time comes from stored task times rather
        // than the clock. A non-forum task with a blank robot takes the current robot id.
        if (task.forum) skipUnknown(context, task, "process_interrupted", manualOutcome = true)
        else markUnknown(context, task.copy(robot = task.robot.ifBlank { DeviceIdHelper.getRobotId() }), "process_interrupted")
    }
}

/**
 * Both candidates are fetched with the same clock readings. The non-forum one is returned when
 * chooseImmediate is true, otherwise the forum one, which may be null.
 */
fun nextRunnableTask(context: Context): DeliveryTaskEntity? {
    val dao = DeliveryDatabase.get(context).deliveryDao()
    val now = System.currentTimeMillis()
    val nonForum = dao.nextRunnableTask(now, 1, SystemClock.elapsedRealtime(), boot(context))
    val forum = dao.nextRunnableTask(now, 0, SystemClock.elapsedRealtime(), boot(context))
    return if (scheduler.chooseImmediate(nonForum != null, forum != null)) nonForum else forum
}
fun nextTaskDueAt(context: Context): Long? = DeliveryDatabase.get(context).deliveryDao().nextTaskDueAt()
fun nextOutboxDueAt(context: Context): Long? = DeliveryDatabase.get(context).deliveryDao().nextOutboxDueAt()
fun nextWakeAt(context: Context): Long? =
    DeliveryDatabase.get(context).deliveryDao().nextWakeAt(System.currentTimeMillis(), SystemClock.elapsedRealtime(), boot(context))
fun recoveryTask(context: Context): DeliveryTaskEntity? =
    DeliveryDatabase.get(context).deliveryDao().recoveryTask()
fun tasksForMessage(context: Context, messageId: String): List<DeliveryTaskEntity> = DeliveryDatabase.get(context).deliveryDao().tasksForMessage(messageId)
fun dueOutbox(context: Context): List<OutboxEntity> = DeliveryDatabase.get(context).deliveryDao().dueOutbox(System.currentTimeMillis())

fun cancelActive(context: Context) {
    DeliveryDatabase.get(context).deliveryDao().cancelActiveTasks(System.currentTimeMillis())
}

/**
 * The attempt is counted at start: attempt 0 becomes 1. The task also gets a total deadline 20 s
 * from now.
 */
fun markRunning(context: Context, task: DeliveryTaskEntity): DeliveryTaskEntity {
    val now = System.currentTimeMillis()
    val started = task.copy(
        state = "RUNNING",
        step = "ENTERING_ROOM",
        attempt = task.attempt + 1,
        updatedAt = now,
        totalDeadlineAt = now + 20_000L,
        // A task restarted from SENDING may already have been sent once.
        possiblyDuplicated = if (task.step == "SENDING") 1 else task.possiblyDuplicated
    )
    DeliveryDatabase.get(context).deliveryDao().updateTask(started)
    // Passes true for non-forum tasks.
    scheduler.onStarted(!started.forum)
    return started
}

fun markSucceeded(context: Context, task: DeliveryTaskEntity, resultJson: String) {
    val database = DeliveryDatabase.get(context)
    database.runInTransaction {
        markSucceededTask(database, task, context, resultJson)
    }
}

/**
 * Retries the task after the policy delay while attempts remain and the error
 * is retryable; otherwise finishes it as FAILED.
 */
fun markFailed(context: Context, task: DeliveryTaskEntity, error: String, retryable: Boolean) {
    val now = System.currentTimeMillis()
    val dao = DeliveryDatabase.get(context).deliveryDao()
    // With maxAttempts 3, failures on attempts 1 and 2 retry, and attempt 3 fails for good. The
    // delay comes from ForumPolicy.retryDelay for non-forum tasks too.
    if (retryable && task.attempt < task.maxAttempts) {
        // A retry is written outside a transaction and changes no envelope progress and reports
        // nothing.
        dao.updateTask(task.copy(
            state = "RETRY_WAIT",
            step = "RETRY_WAIT",
            updatedAt = now,
            nextAttemptAt = ForumPolicy.retryDelay(task.attempt) + now,
            lastError = error
        ))
        return
    }
    DeliveryDatabase.get(context).runInTransaction {
        markFailedTask(context, task, error)
    }
}

/**
 * Parks the task in SERVER_WAIT so the server decides on a retry, and reports
 * that state right away.
 */
fun deferRecipientToServer(context: Context, task: DeliveryTaskEntity, error: String) {
    DeliveryDatabase.get(context).runInTransaction {
        val now = System.currentTimeMillis()
        // nextAttemptAt is Long.MAX_VALUE, so the task has no due time. retryServerWaitTasks
        // reopens it.
        val deferred = task.copy(
            state = "SERVER_WAIT",
            step = "SERVER_RETRY",
            updatedAt = now,
            nextAttemptAt = Long.MAX_VALUE,
            lastError = "recipient_retry_server:attempt=${task.attempt}:stage=$error"
        )
        DeliveryDatabase.get(context).deliveryDao().updateTask(deferred)
        // Reported right away, with code 202004 for SERVER_WAIT.
        replayResult(context, deferred)
    }
}

/**
 * Reopens a SERVER_WAIT forum task when the server grants the retry for exactly
 * its current attempt; every other waiting task has its result replayed.
 */
private fun retryServerWaitTasks(dao: DeliveryDao, messageId: String, context: Context, retryAttempt: Int, now: Long) {
    dao.tasksForMessage(messageId)
        .filter { it.forum && it.state == "SERVER_WAIT" }
        .forEach { task ->
            if (serverManagesRetry(context, task) && retryAttempt == task.attempt && task.attempt in 1 until MAX_ATTEMPTS) {
                // The attempt stays unchanged here, because markRunning increments it when the
                // task restarts.
                dao.updateTask(task.copy(
                    state = "PENDING",
                    step = "SERVER_RETRY_GRANTED",
                    updatedAt = now,
                    nextAttemptAt = now
                ))
            } else replayResult(context, task)
        }
}

/** Waits for device recovery without counting the current attempt. */
fun deferNavigation(context: Context, task: DeliveryTaskEntity, retryAt: Long, error: String) {
    val now = System.currentTimeMillis()
    // The attempt is lowered by one, floored at 0, to undo markRunning's increment. retryAt is a
    // delay added to now, not an absolute time.
    DeliveryDatabase.get(context).deliveryDao().updateTask(task.copy(
        state = "RETRY_WAIT",
        step = "DEVICE_RECOVERY",
        attempt = (task.attempt - 1).coerceAtLeast(0),
        updatedAt = now,
        nextAttemptAt = now + retryAt,
        lastError = error
    ))
}

fun enqueueResult(
    context: Context,
    serverTaskId: String,
    taskId: String?,
    payloadJson: String,
    outboxId: String = DeliveryProtocol.resultId(serverTaskId)
) {
    val dao = DeliveryDatabase.get(context).deliveryDao()
    val now = System.currentTimeMillis()
    // The row targets taskId when given, otherwise the server task id.
    dao.insertOutbox(OutboxEntity(outboxId, "COMMAND_RESULT", taskId ?: serverTaskId, payloadJson, "PENDING", 0, ACK_MAX_ATTEMPTS, now, now, null, null))
    // Re-arm an existing exhausted row for the same result.
    dao.rearmExhaustedResult(outboxId, now)
}

fun markUnknown(context: Context, task: DeliveryTaskEntity, error: String) {
    val database = DeliveryDatabase.get(context)
    database.runInTransaction {
        markUnknownTask(database, task, context, error)
    }
}

fun resolveUnknown(context: Context, task: DeliveryTaskEntity, evidence: String) {
    val database = DeliveryDatabase.get(context)
    database.runInTransaction {
        resolveUnknownTask(database, task, context, evidence)
    }
}

/**
 * Finishes an unfinished forum task as UNKNOWN/SKIPPED_UNKNOWN, records the
 * unconfirmed send on its group gate and reports the result.
 */
fun skipUnknown(context: Context, task: DeliveryTaskEntity, error: String, manualOutcome: Boolean = false) {
    val database = DeliveryDatabase.get(context)
    database.runInTransaction {
        val dao = database.deliveryDao()
        val current = dao.getTask(task.taskId) ?: return@runInTransaction
        // Nothing happens when the task is gone, is not a forum task, is terminal or was already
        // skipped. UNKNOWN with step VERIFYING still passes.
        if (!current.forum || current.state in setOf("SUCCEEDED", "FAILED", "CANCELLED", "TIMED_OUT") || current.step == "SKIPPED_UNKNOWN") return@runInTransaction
        // A recovered outcome uses the task deadline when it is above 0, else updatedAt: a
        // deadline of 0 falls back to updatedAt.
        val completedAt = if (manualOutcome) current.totalDeadlineAt.takeIf { it > 0 } ?: current.updatedAt else System.currentTimeMillis()
        val gate = dao.groupGate(current.robot, current.targetKey) ?: GroupGateEntity(current.robot, current.targetKey)
        dao.saveGate(
            gate.copy(
                intervalSeconds = maxOf(gate.intervalSeconds, current.intervalSeconds),
                uncertain = false,
                lastElapsed = if (manualOutcome) 0L else SystemClock.elapsedRealtime(),
                boot = if (manualOutcome) -1 else boot(context),
                lastUnconfirmed = maxOf(gate.lastUnconfirmed, completedAt)
            )
        )
        // Stripping the prefix first keeps it from stacking: "x" and "send_unconfirmed_skipped:x"
        // both become "send_unconfirmed_skipped:x".
        val message = "send_unconfirmed_skipped:${error.removePrefix("send_unconfirmed_skipped:")}"
        finishTask(
            context,
            current.copy(nextAttemptAt = Long.MAX_VALUE),
            "UNKNOWN",
            "SKIPPED_UNKNOWN",
            current.resultJson,
            message
        )
        // Re-read so the report sees the state that finishTask wrote. The row was read inside this
        // same transaction.
        replayResult(context, dao.getTask(task.taskId)!!)
    }
}

/**
 * Puts a forum group into verification and finishes the task as UNKNOWN/VERIFYING.
 */
private fun markUnknownTask(database: DeliveryDatabase, task: DeliveryTaskEntity, context: Context, error: String) {
    val dao = database.deliveryDao()
    val gate = dao.groupGate(task.robot, task.targetKey) ?: GroupGateEntity(task.robot, task.targetKey)
    // A non-forum task is still finished, but its gate is not saved.
    if (task.forum) {
        dao.saveGate(gate.copy(uncertain = true))
    }
    // UNKNOWN finishes clear the stored result JSON.
    finishTask(context, task, "UNKNOWN", "VERIFYING", null, error)
    replayResult(context, task.copy(state = "UNKNOWN", lastError = error))
}

private fun markSucceededTask(database: DeliveryDatabase, task: DeliveryTaskEntity, context: Context, json: String) {
    if (task.forum) {
        val dao = database.deliveryDao()
        val gate = dao.groupGate(task.robot, task.targetKey)
            ?: GroupGateEntity(task.robot, task.targetKey)
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        val boot = boot(context)
        // lastSuccess is wall-clock time, saved together with elapsed realtime and boot count.
        dao.saveGate(
            gate.copy(
                lastSuccess = now,
                intervalSeconds = maxOf(gate.intervalSeconds, task.intervalSeconds),
                lastElapsed = elapsed,
                boot = boot
            )
        )
    }
    finishTask(context, task, "SUCCEEDED", "SUCCEEDED", json, null)
    replayResult(context, task.copy(state = "SUCCEEDED", lastError = null))
}

private fun markFailedTask(context: Context, task: DeliveryTaskEntity, error: String) {
    finishTask(context, task, "FAILED", "FAILED", task.resultJson, error)
    replayResult(context, task.copy(state = "FAILED", lastError = error))
}

/**
 * Marks a still-unknown, uncancelled task of this robot as succeeded with the
 * given evidence, then keeps the group verifying only while unknown tasks remain.
 */
private fun resolveUnknownTask(database: DeliveryDatabase, task: DeliveryTaskEntity, context: Context, evidence: String) {
    val dao = database.deliveryDao()
    // Re-read so that a stale copy cannot override a state that changed since it was read.
    val current = dao.getTask(task.taskId) ?: return
    if (current.state != "UNKNOWN" || dao.cancellation(current.messageId) != null) return
    if (current.robot != DeviceIdHelper.getRobotId()) return
    // The evidence is stored as the result JSON {"verification": evidence}.
    markSucceeded(context, current, JsonParser.toJson(Collections.singletonMap("verification", evidence)))
    // Checked after the success is written, so this task no longer counts.
    val hasRemainingUnknown = dao.tasksForGroup(current.robot, current.targetKey).any {
        it.state == "UNKNOWN"
    }
    // Only an existing gate is updated. None is created here.
    dao.groupGate(current.robot, current.targetKey)?.let {
        dao.saveGate(it.copy(uncertain = hasRemainingUnknown))
    }
}

/**
 * Progress is taskCount minus the tasks still active after this update. With 3 tasks and 1 active
 * it is 2 and RUNNING; with 0 active it is 3 and COMPLETED.
 */
private fun finishTask(context: Context, task: DeliveryTaskEntity, state: String, step: String, json: String?, error: String?) {
    val database = DeliveryDatabase.get(context)
    val dao = database.deliveryDao()
    val updated = task.copy(state = state, step = step, updatedAt = System.currentTimeMillis(), lastError = error, resultJson = json)
    dao.updateTask(updated)
    val active = dao.activeTaskCount(task.messageId)
    dao.getEnvelope(task.messageId)?.let {
        val completed = it.taskCount - active
        dao.updateEnvelopeProgress(task.messageId, completed, if (active == 0) "COMPLETED" else "RUNNING")
    }
}

/**
 * Unlike deferNavigation, the attempt count stays as it is. retryAt is relative to now.
 */
fun deferRecipient(context: Context, task: DeliveryTaskEntity, retryAt: Long, error: String) {
    val now = System.currentTimeMillis()
    DeliveryDatabase.get(context).deliveryDao().updateTask(task.copy(
        state = "RETRY_WAIT",
        step = "RECIPIENT_RETRY",
        nextAttemptAt = now + retryAt,
        updatedAt = now,
        lastError = error
    ))
}

/**
 * Reports the task's current state to the server as a command result, unless
 * its message was cancelled.
 */
fun replayResult(context: Context, task: DeliveryTaskEntity) {
    // The stored command is re-addressed so the report carries the message id, request id and a
    // single target title.
    val message = JsonParser.fromJson(task.payloadJson, WeworkMessageBean::class.java).apply {
        taskId = task.messageId
        messageId = task.messageId
        requestId = task.requestId
        protocolVersion = 2
        titleList = mutableListOf(task.targetKey)
    }
    if (daoCancelled(context, task)) return
    val unknownSkipped = task.state == "UNKNOWN" && task.step == "SKIPPED_UNKNOWN" && task.forum
    // The skipped check comes before the general UNKNOWN check. SUCCEEDED gives 0, SERVER_WAIT
    // 202004, a skipped forum UNKNOWN 202003, other UNKNOWN 202002, and anything else 201102. The
    // target goes into the success list only on SUCCEEDED, and into the failure list on FAILED or
    // a skip.
    DeliveryCoordinator.reportCommandResult(message, if (task.state == "SUCCEEDED") 0 else if (task.state == "SERVER_WAIT") 202004 else if (unknownSkipped) 202003 else if (task.state == "UNKNOWN") 202002 else 201102, task.lastError ?: "", 0L, if (task.state == "SUCCEEDED") listOf(task.targetKey) else emptyList(), if (task.state == "FAILED" || unknownSkipped) listOf(task.targetKey) else emptyList(), null, false)
}

private fun daoCancelled(context: Context, task: DeliveryTaskEntity): Boolean = DeliveryDatabase.get(context).deliveryDao().cancellation(task.messageId) != null

/** True when the forum task's stored envelope sets "serverManagedRetry". */
fun serverManagesRetry(context: Context, task: DeliveryTaskEntity): Boolean {
    if (!task.forum) return false
    // A missing envelope, unparsable JSON, a non-object body or a non-boolean value all give
    // false.
    val rawPayload = DeliveryDatabase.get(context).deliveryDao().getEnvelope(task.messageId)?.rawPayload ?: return false
    return runCatching {
        val element = com.google.gson.JsonParser.parseString(rawPayload).asJsonObject.get("serverManagedRetry")
        element != null && element.asBoolean
    }.getOrDefault(false)
}

/**
 * attempt counts sends, and the row waits for an ack until the backoff expires: attempt 1 waits 5
 * s, 3 waits 20 s, and 6 or more waits 60 s.
 */
fun markOutboxSent(context: Context, entity: OutboxEntity) {
    val now = System.currentTimeMillis()
    val attempt = entity.attempt + 1
    DeliveryDatabase.get(context).deliveryDao().updateOutbox(entity.copy(state = "WAITING_ACK", attempt = attempt, nextAttemptAt = now + ackRetryDelayMs(attempt), sentAt = now, lastError = null))
}
fun markOutboxRetry(context: Context, entity: OutboxEntity, error: String) {
    // A linear delay of 2 s times the new attempt, capped at 60 s: attempt 0 becomes 2 s, and
    // attempt 29 or later gives 60 s.
    DeliveryDatabase.get(context).deliveryDao().updateOutbox(entity.copy(state = "PENDING", attempt = entity.attempt + 1, nextAttemptAt = System.currentTimeMillis() + (2_000L * (entity.attempt + 1)).coerceAtMost(60_000L), lastError = error))
}
fun ackOutbox(context: Context, outboxId: String) {
    val dao = DeliveryDatabase.get(context).deliveryDao()
    // Cancel rows are kept as ACKED; all other rows are removed.
    if (outboxId.startsWith("cancel:")) dao.getOutbox(outboxId)?.let { dao.updateOutbox(it.copy(state = "ACKED")) } else dao.deleteOutbox(outboxId)
}

/**
 * The outbox id is "ack:" plus serverTaskId. envelopeId goes only into the ack body.
 */
private fun enqueueAck(dao: DeliveryDao, envelopeId: String, serverTaskId: String, requestId: String?, duplicate: Boolean, now: Long) {
    val ack = WeworkMessageListBean(envelopeId, 1).apply {
        this.protocolVersion = 2
        taskId = serverTaskId
        this.requestId = requestId
        ackType = "durable_enqueued"
        isDuplicate = duplicate
    }
    dao.insertOutbox(OutboxEntity("ack:$serverTaskId", "RECEIVE_ACK", serverTaskId, JsonParser.toJson(ack), "PENDING", 0, ACK_MAX_ATTEMPTS, now, now, null, null))
}
/**
 * A blank deliveryPolicy yields a default ForumPolicy. An unparsable or non-forum policy throws,
 * which aborts the whole envelope inside acceptEnvelope.
 */
private fun policy(json: String): ForumPolicy {
    val message = JsonParser.fromJson(json, WeworkMessageBean::class.java)
    if (message.deliveryPolicy.isNullOrBlank()) return ForumPolicy()
    val forum = JsonParser.fromJson(message.deliveryPolicy, ForumPolicy::class.java) ?: throw IllegalArgumentException("invalid_forum_policy")
    if (!forum.isForum) throw IllegalArgumentException("invalid_forum_policy")
    return forum
}
// Exponential backoff: 5 s doubling up to four times, capped at 60 s.
private fun ackRetryDelayMs(attempt: Int): Long = (5_000L * (1L shl (attempt - 1).coerceIn(0, 4))).coerceAtMost(60_000L)
/**
 * -1 when the setting is absent.
 */
private fun boot(context: Context): Int = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
}
