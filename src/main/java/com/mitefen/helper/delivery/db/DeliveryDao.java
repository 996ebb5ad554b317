package com.mitefen.helper.delivery.db;

import java.util.List;

/**
 * Persistence operations for inbound envelopes, delivery tasks, outbox entries, group gates and
 * forum cancellations.
 */
public interface DeliveryDao {
    long insertEnvelope(InboundEnvelopeEntity envelope);

    InboundEnvelopeEntity getEnvelope(String id);

    void insertTasks(List<DeliveryTaskEntity> tasks);

    long insertOutbox(OutboxEntity outbox);

    void updateOutbox(OutboxEntity outbox);

    OutboxEntity getOutbox(String outboxId);

    void updateTask(DeliveryTaskEntity task);

    DeliveryTaskEntity getTask(String taskId);

    GroupGateEntity groupGate(String groupId, String recipientDid);

    void saveGate(GroupGateEntity gate);

    /**
     * Generation, nextOutboxDueAt, nextWakeAt, verificationDueAt and nextTaskDueAt return a boxed
     * Long. Auto-unboxing a null result into a long throws NullPointerException, so callers should
     * check for null before using the value.
     */
    Long generation(String groupId, int chunkIndex);

    List<DeliveryTaskEntity> unknownTasks();

    DeliveryTaskEntity recoveryTask();

    List<DeliveryTaskEntity> tasksForMessage(String messageId);

    List<DeliveryTaskEntity> tasksForGroup(String groupId, String recipientDid);

    ForumCancelEntity cancellation(String messageId);

    void insertCancellation(ForumCancelEntity cancellation);

    void updateEnvelopeProgress(String envelopeId, int state, String verification);

    List<DeliveryTaskEntity> succeededWithResult();

    void markSending(String outboxId);

    List<OutboxEntity> dueOutbox(long now);

    void deleteOutbox(String outboxId);

    Long nextOutboxDueAt();

    DeliveryTaskEntity verificationTask(String messageId, long now);

    DeliveryTaskEntity nextRunnableTask(long now, int maxAttempts, long leaseBefore, int limit);

    int runnableCount();

    Long nextWakeAt(long now, long stride, int maxAttempts);

    Long verificationDueAt(String taskId);

    Long nextTaskDueAt();

    int rearmExhaustedResult(String taskId, long now);

    int activeTaskCount(String messageId);

    void cancelActiveTasks(long now);

    List<DeliveryTaskEntity> interrupted();
}
