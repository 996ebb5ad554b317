/*
 * Declares the storage operations for a delivery pipeline: inbound envelopes, delivery tasks, an
 * outbox of timed entries, per-robot group gates and forum cancellations. It also declares
 * time-based queries for choosing the next runnable task and the next wake time. Tasks can be
 * looked up by message id, or by the same robot and key pair that identifies a gate.
 */
package com.mitefen.helper.delivery.db;

import java.util.List;

public interface DeliveryDao {
    long insertEnvelope(InboundEnvelopeEntity envelope);

    InboundEnvelopeEntity getEnvelope(String id);

    void insertTasks(List<DeliveryTaskEntity> tasks);

    long insertOutbox(OutboxEntity outbox);

    void updateOutbox(OutboxEntity outbox);

    OutboxEntity getOutbox(String outboxId);

    void updateTask(DeliveryTaskEntity task);

    DeliveryTaskEntity getTask(String taskId);

    GroupGateEntity groupGate(String robot, String key);

    void saveGate(GroupGateEntity gate);

    Long generation(String robot, int aid);

    List<DeliveryTaskEntity> unknownTasks();

    DeliveryTaskEntity recoveryTask();

    List<DeliveryTaskEntity> tasksForMessage(String messageId);

    List<DeliveryTaskEntity> tasksForGroup(String robot, String key);

    ForumCancelEntity cancellation(String messageId);

    void insertCancellation(ForumCancelEntity cancellation);

    void updateEnvelopeProgress(String id, int completed, String status);

    List<DeliveryTaskEntity> succeededWithResult();

    void markSending(String taskId);

    List<OutboxEntity> dueOutbox(long now);

    void deleteOutbox(String outboxId);

    Long nextOutboxDueAt();

    DeliveryTaskEntity verificationTask(String robot, long now);

    /**
     * Takes the same now, uptime and bootGen arguments as nextWakeAt, plus a forum flag, so both
     * queries work from one view of the clock and boot state.
     */
    DeliveryTaskEntity nextRunnableTask(long now, int forumFlag, long uptime, int bootGen);

    int runnableCount();

    Long nextWakeAt(long now, long uptime, int bootGen);

    Long verificationDueAt(String robot);

    Long nextTaskDueAt();

    int rearmExhaustedResult(String id, long due);

    int activeTaskCount(String messageId);

    void cancelActiveTasks(long now);

    List<DeliveryTaskEntity> interrupted();
}
