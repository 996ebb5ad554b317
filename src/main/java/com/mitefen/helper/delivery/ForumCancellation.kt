/*
 * Accepts a forum cancellation control and validates its manifest before posting the work through
 * MyLooper.postUiControl. The posted block runs one database transaction that cancels pending
 * delivery tasks for each listed message, records a cancellation row per message, updates
 * per-group send gates and enqueues a result keyed "cancel:<controlId>". If the same controlId
 * arrives again with an identical manifest hash, the stored result is re-queued instead of being
 * reapplied. Errors in the posted block are logged, not thrown.
 */
package com.mitefen.helper.delivery

import android.os.SystemClock
import android.provider.Settings

import com.mitefen.helper.delivery.db.DeliveryDatabase
import com.mitefen.helper.delivery.db.ForumCancelEntity
import com.mitefen.helper.delivery.db.GroupGateEntity
import com.mitefen.helper.model.WeworkMessageBean
import com.mitefen.helper.service.MyLooper

import app.log.FileLog
import app.util.AppContext
import config.DeviceIdHelper
import json.JsonParser

import kotlin.math.max

object ForumCancellation {
    /**
     * A missing "control" member throws from the !!, and a failed require throws
     * IllegalArgumentException; both reach the caller because they happen before posting.
     */
    fun accept(raw: String) {
        val m = JsonParser.fromJson(com.google.gson.JsonParser.parseString(raw).asJsonObject["control"]!!.toString(),
            Manifest::class.java)
        // Example: taskIds ["a","b","a"] gives a set of size 2 against a list of size 3, so the
        // manifest is rejected.
        require(m.robotId == DeviceIdHelper.getRobotId() && m.aid > 0 && m.generation > 0 &&
                m.source == "auto_forum" && m.controlId.matches("[a-zA-Z0-9-]{1,64}".toRegex()) &&
                m.taskIds.size in 1..5000 && m.taskIds.toSet().size ==
                m.taskIds.size &&
                m.taskIds.all { it.matches("[a-zA-Z0-9-]{1,64}".toRegex()) })
        MyLooper.postUiControl {
            try {
                val app = AppContext.getContext(); DeliveryRepository.init(app)
                val db = DeliveryDatabase.get(app); val dao = db.deliveryDao()
                // The hash covers the re-serialized manifest, so a replay under the same controlId
                // must match it exactly.
                val hash = DeliveryProtocol.canonicalPayloadHash(JsonParser.toJson(m))
                // Already accepted with the same manifest: re-queue the stored result
                dao.getOutbox("cancel:${m.controlId}")?.let {
                    require(com.google.gson.JsonParser.parseString(it.payloadJson).asJsonObject["manifestHash"]!!.asString == hash)
                    // Resetting attempt to 0 and nextAttemptAt to now makes the entry due at once
                    // for the flush that follows.
                    dao.updateOutbox(it.copy(state = "PENDING", attempt = 0,
                        nextAttemptAt = System.currentTimeMillis()))
                    OutboxDispatcher.flush(); return@postUiControl
                }
                val unknown = ArrayList<String>(); val stopped = ArrayList<String>()
                val success = ArrayList<String>(); val outcomes = linkedMapOf<String, Any>()
                // Any failed require inside this block rolls back every task update, cancellation
                // row, gate change and the result, then reaches the catch below.
                db.runInTransaction(Runnable {
                    m.taskIds.forEach { messageId ->
                        val existing = dao.cancellation(messageId)
                        // A message already cancelled under a different aid or robot aborts the
                        // whole manifest.
                        if (existing != null) require(existing.aid == m.aid &&
                                existing.robot == m.robotId)
                        val tasks = dao.tasksForMessage(messageId); tasks.forEach { task ->
                            val policy = JsonParser.fromJson(task.payloadJson,
                                WeworkMessageBean::class.java).deliveryPolicy
                            // Tasks with a null or blank deliveryPolicy skip the policy check.
                            if (!policy.isNullOrBlank()) {
                                val p = JsonParser.fromJson(policy, ForumPolicy::class.java)
                                // The stored policy must be a forum policy for the same aid and
                                // robot, with a generation older than the manifest's.
                                require(p.isForum && p.aid == m.aid && p.robotId == m.robotId &&
                                        p.generation < m.generation)
                            }
                            // RUNNING and UNKNOWN are reported as uncertain and SUCCEEDED as done.
                            // TIMED_OUT and FAILED are left unchanged, and every other state is
                            // cancelled.
                            when (task.state) {
                                "RUNNING", "UNKNOWN" -> unknown += task.taskId
                                "SUCCEEDED" -> success += task.taskId
                                "TIMED_OUT", "FAILED" -> Unit
                                else -> {
                                    dao.updateTask(task.copy(state = "CANCELLED",
                                        step = "CUTOVER_STOPPED",
                                        updatedAt = System.currentTimeMillis(),
                                        lastError = "cutover_stopped"))
                                    stopped += task.taskId
                                }
                            }
                        }
                        // The task list was read before the updates, so stopped tasks appear in
                        // neither list. Lists hold targetKey, whereas the top-level lists hold
                        // taskId.
                        outcomes[messageId] = mapOf(
                            "successList" to tasks.filter { it.state == "SUCCEEDED" }
                                .map { it.targetKey },
                            "unknownList" to tasks.filter { it.state in setOf("UNKNOWN", "RUNNING") }
                                .map { it.targetKey })
                        dao.insertCancellation(ForumCancelEntity(messageId, m.controlId,
                            m.aid, m.robotId, m.generation))
                    }
                    // Any interval outside 1..86400 aborts the transaction. A group with no gate
                    // row starts from GroupGateEntity defaults.
                    m.groupIntervals.forEach { (group, interval) ->
                        require(interval in 1..86400); val old = dao.groupGate(m.robotId,
                            group) ?: GroupGateEntity(m.robotId, group)
                        // The interval only grows: old 60 and manifest 30 keeps 60. With
                        // skipUnknown, timing fields are kept and uncertain is cleared. Otherwise
                        // lastSuccess becomes now (never earlier), elapsed time and boot count are
                        // stamped (-1 if unavailable), and uncertain is kept.
                        dao.saveGate(old.copy(
                            lastSuccess = if (m.skipUnknown) old.lastSuccess else max(
                                old.lastSuccess, System.currentTimeMillis()),
                            intervalSeconds = max(old.intervalSeconds, interval),
                            uncertain = if (m.skipUnknown) false else old.uncertain,
                            lastElapsed = if (m.skipUnknown) old.lastElapsed
                            else SystemClock.elapsedRealtime(),
                            boot = if (m.skipUnknown) old.boot
                            else Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)))
                    }
                    // The payload carries manifestHash under the same outbox key that the replay
                    // branch reads.
                    DeliveryRepository.enqueueResult(app, m.controlId, null,
                        JsonParser.toJson(mapOf("manifestHash" to hash,
                            "socketType" to 7, "controlId" to m.controlId, "aid" to m.aid,
                            "robotId" to m.robotId, "generation" to m.generation,
                            "skippedUnknown" to m.skipUnknown,
                            "outcomes" to outcomes, "taskIds" to m.taskIds,
                            "unknown" to unknown, "stopped" to stopped,
                            "success" to success)), "cancel:${m.controlId}")
                })
                // Flushing only after the transaction commits sends a result that is already
                // stored.
                OutboxDispatcher.flush(); DeliveryCoordinator.schedule()
            } catch (e: Exception) {
                // A rejected manifest leaves no trace in the database; only this log remains.
                FileLog.error("forum cancellation rejected", e)
            }
        }
    }

    /**
     * Because every parameter has a default, a control lacking aid, generation, source or taskIds
     * fails validation in accept.
     */
    @androidx.annotation.Keep
    data class Manifest(val controlId: String = "", val aid: Int = 0, val robotId: String = "",
        val generation: Long = 0, val source: String = "",
        val skipUnknown: Boolean = false,
        val groupIntervals: Map<String, Long> = emptyMap(),
        val taskIds: List<String> = emptyList())
}
