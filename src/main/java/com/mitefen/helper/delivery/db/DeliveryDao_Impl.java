/*
 * Stores and reads the delivery pipeline's state in SQLite through a RoomDatabase: inbound
 * envelopes, the delivery tasks made from them, outbox messages, per-group send gates and forum
 * cancellation records. Writes use insert and update adapters or shared prepared statements, all
 * built once in the constructor. Each write runs in its own begin, setTransactionSuccessful, end
 * transaction, so an exception rolls it back. Reads take a pooled RoomSQLiteQuery per call, map
 * the cursor by column name into entity constructors, and release cursor and query in a finally
 * block. nextRunnableTask and nextWakeAt join tasks with envelopes and gates, so forum tasks for
 * one robot and title are paced and sent in envelope order.
 */
package com.mitefen.helper.delivery.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All fields are final and set once in the constructor, and every adapter and statement is tied to
 * the same database; reuse of a compiled statement across calls is left to SharedSQLiteStatement's
 * acquire and release, which each write method below pairs in try/finally.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeliveryDao_Impl implements DeliveryDao {
  // Database that every adapter, shared statement and query in this class runs against; it also
  // supplies the begin, setTransactionSuccessful and end calls that each write method wraps around
  // its statement.
  private final RoomDatabase __db;

  // Inserts forum_cancel rows with OR IGNORE, so inserting a row that conflicts with a stored one
  // leaves the stored row unchanged and raises no error.
  private final EntityInsertionAdapter<ForumCancelEntity> __insertionAdapterOfForumCancelEntity;

  // Inserts inbound_envelope rows with OR IGNORE; insertEnvelope uses insertAndReturnId on it, so
  // a conflicting envelope is skipped and shows up only in the returned id, not as an exception.
  private final EntityInsertionAdapter<InboundEnvelopeEntity> __insertionAdapterOfInboundEnvelopeEntity;

  // Inserts delivery_task rows with OR IGNORE; insertTasks passes a whole list through it, and a
  // row that conflicts is skipped while the remaining rows are still inserted.
  private final EntityInsertionAdapter<DeliveryTaskEntity> __insertionAdapterOfDeliveryTaskEntity;

  // Writes group_gate rows with OR REPLACE, unlike the other insert adapters: a row that conflicts
  // with a stored gate replaces it completely, which makes saveGate an upsert.
  private final EntityInsertionAdapter<GroupGateEntity> __insertionAdapterOfGroupGateEntity;

  // Inserts outbox rows with OR IGNORE; insertOutbox returns the row id it produces.
  private final EntityInsertionAdapter<OutboxEntity> __insertionAdapterOfOutboxEntity;

  // Rewrites every column of the delivery_task row whose task_id equals the entity's own task id,
  // using OR ABORT for constraint conflicts.
  private final EntityDeletionOrUpdateAdapter<DeliveryTaskEntity> __updateAdapterOfDeliveryTaskEntity;

  // Rewrites every column of the outbox row whose id equals the entity's own id, using OR ABORT
  // for constraint conflicts.
  private final EntityDeletionOrUpdateAdapter<OutboxEntity> __updateAdapterOfOutboxEntity;

  // Sets an envelope's completed_count and status to given values; the caller passes the absolute
  // count, not an increment.
  private final SharedSQLiteStatement __preparedStmtOfUpdateEnvelopeProgress;

  // Moves a task's step to SENDING only while its state is RUNNING; used by markSending.
  private final SharedSQLiteStatement __preparedStmtOfMarkSending;

  // Cancels every task in the table that is not in a terminal state, in one statement; used by
  // cancelActiveTasks.
  private final SharedSQLiteStatement __preparedStmtOfCancelActiveTasks;

  // Resets an exhausted COMMAND_RESULT outbox row so dueOutbox offers it again; used by
  // rearmExhaustedResult.
  private final SharedSQLiteStatement __preparedStmtOfRearmExhaustedResult;

  // Deletes one outbox row by id; used by deleteOutbox.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOutbox;

  // Only builds the adapter and statement objects; no SQL runs here, and each SQL string is
  // compiled when its statement is first acquired by one of the DAO methods below.
  public DeliveryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfForumCancelEntity = new EntityInsertionAdapter<ForumCancelEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With OR IGNORE any constraint conflict, such as a repeated key, makes the statement do
        // nothing instead of failing; bind below fills the five placeholders in this column order.
        return "INSERT OR IGNORE INTO `forum_cancel` (`envelopeId`,`controlId`,`aid`,`robot`,`generation`) VALUES (?,?,?,?,?)";
      }

      // Binds by position: string fields bind NULL when the getter returns null, while aid at 3
      // and generation at 5 are primitives bound as longs with no null check.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ForumCancelEntity entity) {
        if (entity.getEnvelopeId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getEnvelopeId());
        }
        if (entity.getControlId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getControlId());
        }
        statement.bindLong(3, entity.getAid());
        if (entity.getRobot() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getRobot());
        }
        statement.bindLong(5, entity.getGeneration());
      }
    };
    this.__insertionAdapterOfInboundEnvelopeEntity = new EntityInsertionAdapter<InboundEnvelopeEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Ten columns in this order; bind below numbers its parameters 1 to 10 to match, so adding
        // or moving a column means changing both the list and every index after it.
        return "INSERT OR IGNORE INTO `inbound_envelope` (`message_id`,`payload_hash`,`raw_payload`,`meta`,`api_send`,`request_id`,`received_at`,`status`,`task_count`,`completed_count`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Strings and the nullable api_send bind NULL when missing; received_at, task_count and
      // completed_count are always bound as numbers.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InboundEnvelopeEntity entity) {
        if (entity.getMessageId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMessageId());
        }
        if (entity.getPayloadHash() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPayloadHash());
        }
        if (entity.getRawPayload() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRawPayload());
        }
        if (entity.getMeta() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMeta());
        }
        // api_send is a nullable Integer, so a missing value is stored as SQL NULL rather than 0;
        // getEnvelope reads it back into a null Integer the same way.
        if (entity.getApiSend() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getApiSend());
        }
        if (entity.getRequestId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRequestId());
        }
        // received_at is a primitive long and always bound; getEnvelope reads it back without a
        // null check.
        statement.bindLong(7, entity.getReceivedAt());
        if (entity.getStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getStatus());
        }
        // task_count and completed_count start at whatever the entity holds; later progress is
        // written by updateEnvelopeProgress rather than by re-inserting, which OR IGNORE would
        // skip.
        statement.bindLong(9, entity.getTaskCount());
        statement.bindLong(10, entity.getCompletedCount());
      }
    };
    this.__insertionAdapterOfDeliveryTaskEntity = new EntityInsertionAdapter<DeliveryTaskEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Twenty-two columns; bind below numbers its parameters 1 to 22 in this same order, and
        // the update adapter reuses that numbering with task_id added again as parameter 23.
        return "INSERT OR IGNORE INTO `delivery_task` (`task_id`,`message_id`,`request_id`,`command_index`,`target_index`,`target_key`,`command_type`,`payload_json`,`state`,`step`,`attempt`,`max_attempts`,`created_at`,`updated_at`,`total_deadline_at`,`next_attempt_at`,`last_error`,`result_json`,`possibly_duplicated`,`robot`,`forum`,`intervalSeconds`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Writes the entity's fields in the column order above; nullable strings bind NULL, and the
      // int and long fields are bound directly.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DeliveryTaskEntity entity) {
        if (entity.getTaskId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getTaskId());
        }
        if (entity.getMessageId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMessageId());
        }
        if (entity.getRequestId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRequestId());
        }
        statement.bindLong(4, entity.getCommandIndex());
        statement.bindLong(5, entity.getTargetIndex());
        if (entity.getTargetKey() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTargetKey());
        }
        // command_type is stored as an integer and read back with getInt.
        statement.bindLong(7, entity.getCommandType());
        if (entity.getPayloadJson() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPayloadJson());
        }
        if (entity.getState() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getState());
        }
        if (entity.getStep() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStep());
        }
        // attempt and max_attempts are stored as given; nothing in this class compares them for
        // tasks, unlike the outbox queries.
        statement.bindLong(11, entity.getAttempt());
        statement.bindLong(12, entity.getMaxAttempts());
        statement.bindLong(13, entity.getCreatedAt());
        statement.bindLong(14, entity.getUpdatedAt());
        // total_deadline_at and next_attempt_at are compared with now in the scheduling and
        // verification queries below; verificationTask requires total_deadline_at above 0.
        statement.bindLong(15, entity.getTotalDeadlineAt());
        statement.bindLong(16, entity.getNextAttemptAt());
        if (entity.getLastError() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getLastError());
        }
        if (entity.getResultJson() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getResultJson());
        }
        // possibly_duplicated is an int column stored as given.
        statement.bindLong(19, entity.getPossiblyDuplicated());
        if (entity.getRobot() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getRobot());
        }
        // SQLite has no boolean type, so forum is stored as 1 or 0; the queries below test forum=1
        // and forum=0, and every reader turns any nonzero value back into true.
        final int _tmp = entity.getForum() ? 1 : 0;
        statement.bindLong(21, _tmp);
        // intervalSeconds is this task's interval in seconds; nextRunnableTask and nextWakeAt take
        // the larger of it and the gate's intervalSeconds and multiply by 1000.
        statement.bindLong(22, entity.getIntervalSeconds());
      }
    };
    this.__insertionAdapterOfGroupGateEntity = new EntityInsertionAdapter<GroupGateEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE deletes any stored row that conflicts with the new one before inserting, so
        // every column is overwritten, including those the caller did not mean to change.
        return "INSERT OR REPLACE INTO `group_gate` (`robot`,`title`,`lastSuccess`,`intervalSeconds`,`uncertain`,`lastElapsed`,`boot`,`lastUnconfirmed`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // robot and title go first; they are the two columns that groupGate and the LEFT JOIN in the
      // scheduling queries match a gate on, with title compared to a task's target_key.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupGateEntity entity) {
        if (entity.getRobot() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getRobot());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getTitle());
        }
        // lastSuccess and lastUnconfirmed are the send times the scheduling queries take the
        // larger of and compare with now; intervalSeconds is multiplied by 1000 there.
        statement.bindLong(3, entity.getLastSuccess());
        statement.bindLong(4, entity.getIntervalSeconds());
        // uncertain is stored as 1 or 0; a gate with uncertain=1 keeps every forum task of its
        // group out of both nextRunnableTask and nextWakeAt.
        final int _tmp = entity.getUncertain() ? 1 : 0;
        statement.bindLong(5, _tmp);
        // lastElapsed is subtracted from the current uptime in the scheduling queries, but only
        // when the gate's boot equals the bootGen argument.
        statement.bindLong(6, entity.getLastElapsed());
        // boot is compared with bootGen; on a different boot the queries take the whole current
        // uptime as the elapsed time instead of using lastElapsed.
        statement.bindLong(7, entity.getBoot());
        statement.bindLong(8, entity.getLastUnconfirmed());
      }
    };
    this.__insertionAdapterOfOutboxEntity = new EntityInsertionAdapter<OutboxEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Eleven columns; among the numeric ones only sent_at may be NULL.
        return "INSERT OR IGNORE INTO `outbox` (`id`,`kind`,`correlation_id`,`payload_json`,`state`,`attempt`,`max_attempts`,`next_attempt_at`,`created_at`,`sent_at`,`last_error`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      // id is bound first; updateOutbox, getOutbox, rearmExhaustedResult and deleteOutbox all find
      // rows by it.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OutboxEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getKind() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getKind());
        }
        if (entity.getCorrelationId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCorrelationId());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPayloadJson());
        }
        if (entity.getState() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getState());
        }
        statement.bindLong(6, entity.getAttempt());
        statement.bindLong(7, entity.getMaxAttempts());
        statement.bindLong(8, entity.getNextAttemptAt());
        statement.bindLong(9, entity.getCreatedAt());
        // sentAt is a nullable Long, so an unsent row keeps sent_at as SQL NULL and getOutbox
        // returns null for it.
        if (entity.getSentAt() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getSentAt());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getLastError());
        }
      }
    };
    this.__updateAdapterOfDeliveryTaskEntity = new EntityDeletionOrUpdateAdapter<DeliveryTaskEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The SET list writes task_id too, bound to the same value as the WHERE key, so the key
        // itself never changes; OR ABORT makes a constraint violation throw, which rolls back
        // updateTask's transaction.
        return "UPDATE OR ABORT `delivery_task` SET `task_id` = ?,`message_id` = ?,`request_id` = ?,`command_index` = ?,`target_index` = ?,`target_key` = ?,`command_type` = ?,`payload_json` = ?,`state` = ?,`step` = ?,`attempt` = ?,`max_attempts` = ?,`created_at` = ?,`updated_at` = ?,`total_deadline_at` = ?,`next_attempt_at` = ?,`last_error` = ?,`result_json` = ?,`possibly_duplicated` = ?,`robot` = ?,`forum` = ?,`intervalSeconds` = ? WHERE `task_id` = ?";
      }

      // Uses the same positions 1 to 22 as the insert adapter, so both must change together when a
      // column is added.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DeliveryTaskEntity entity) {
        if (entity.getTaskId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getTaskId());
        }
        if (entity.getMessageId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMessageId());
        }
        if (entity.getRequestId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRequestId());
        }
        statement.bindLong(4, entity.getCommandIndex());
        statement.bindLong(5, entity.getTargetIndex());
        if (entity.getTargetKey() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTargetKey());
        }
        statement.bindLong(7, entity.getCommandType());
        if (entity.getPayloadJson() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPayloadJson());
        }
        if (entity.getState() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getState());
        }
        if (entity.getStep() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStep());
        }
        statement.bindLong(11, entity.getAttempt());
        statement.bindLong(12, entity.getMaxAttempts());
        statement.bindLong(13, entity.getCreatedAt());
        statement.bindLong(14, entity.getUpdatedAt());
        statement.bindLong(15, entity.getTotalDeadlineAt());
        statement.bindLong(16, entity.getNextAttemptAt());
        if (entity.getLastError() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getLastError());
        }
        if (entity.getResultJson() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getResultJson());
        }
        statement.bindLong(19, entity.getPossiblyDuplicated());
        if (entity.getRobot() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getRobot());
        }
        final int _tmp = entity.getForum() ? 1 : 0;
        statement.bindLong(21, _tmp);
        statement.bindLong(22, entity.getIntervalSeconds());
        // Parameter 23 feeds the WHERE clause with the task id again; if it is null the comparison
        // task_id = NULL is never true in SQL, so no row is updated.
        if (entity.getTaskId() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getTaskId());
        }
      }
    };
    this.__updateAdapterOfOutboxEntity = new EntityDeletionOrUpdateAdapter<OutboxEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same pattern as the task update: all eleven columns in the SET list, then id again as
        // parameter 12 for the WHERE clause.
        return "UPDATE OR ABORT `outbox` SET `id` = ?,`kind` = ?,`correlation_id` = ?,`payload_json` = ?,`state` = ?,`attempt` = ?,`max_attempts` = ?,`next_attempt_at` = ?,`created_at` = ?,`sent_at` = ?,`last_error` = ? WHERE `id` = ?";
      }

      // Positions 1 to 11 match the outbox insert adapter, so both change together when a column
      // is added.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OutboxEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getKind() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getKind());
        }
        if (entity.getCorrelationId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCorrelationId());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPayloadJson());
        }
        if (entity.getState() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getState());
        }
        statement.bindLong(6, entity.getAttempt());
        statement.bindLong(7, entity.getMaxAttempts());
        statement.bindLong(8, entity.getNextAttemptAt());
        statement.bindLong(9, entity.getCreatedAt());
        if (entity.getSentAt() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getSentAt());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getLastError());
        }
        // A null id leaves id = NULL in the WHERE clause, which matches no row, so updateOutbox
        // then changes nothing.
        if (entity.getId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getId());
        }
      }
    };
    this.__preparedStmtOfUpdateEnvelopeProgress = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders in order: completed count, status, message id; updateEnvelopeProgress binds
        // them in exactly that order.
        final String _query = "UPDATE inbound_envelope SET completed_count = ?, status = ? WHERE message_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkSending = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The state='RUNNING' condition makes the update a no-op for a task in any other state, so
        // a task that was cancelled or finished meanwhile keeps its step.
        final String _query = "UPDATE delivery_task SET step='SENDING' WHERE task_id=? AND state='RUNNING'";
        return _query;
      }
    };
    this.__preparedStmtOfCancelActiveTasks = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No message filter: every task outside the four terminal states, including PENDING,
        // RETRY_WAIT, RUNNING and UNKNOWN ones, becomes CANCELLED with updated_at set to the bound
        // time; step and the other columns stay as they were.
        final String _query = "UPDATE delivery_task SET state = 'CANCELLED', updated_at = ? WHERE state NOT IN ('SUCCEEDED','FAILED','TIMED_OUT','CANCELLED')";
        return _query;
      }
    };
    this.__preparedStmtOfRearmExhaustedResult = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only a COMMAND_RESULT row still PENDING or WAITING_ACK whose attempt has reached
        // max_attempts changes. Attempt 5 of max 5 is reset to attempt 0, due at the bound time,
        // with last_error cleared; attempt 4 of 5 is left alone because dueOutbox still offers it.
        final String _query = "UPDATE outbox SET state='PENDING', attempt=0, next_attempt_at=?, last_error=NULL WHERE id=? AND kind='COMMAND_RESULT' AND attempt >= max_attempts AND state IN ('PENDING','WAITING_ACK')";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOutbox = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes the row outright; a later getOutbox for the same id returns null.
        final String _query = "DELETE FROM outbox WHERE id = ?";
        return _query;
      }
    };
  }

  // The insert runs in its own transaction; because of OR IGNORE a cancellation that conflicts
  // with a stored one is dropped without error, and cancellation keeps returning the stored row.
  @Override
  public void insertCancellation(final ForumCancelEntity row) {
    // Room's check that this blocking call is not made inside a suspending transaction; every DAO
    // method below makes it before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfForumCancelEntity.insert(row);
      // Marks the transaction for commit only after the insert returned; if insert throws, this
      // line is skipped and endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertEnvelope(final InboundEnvelopeEntity row) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfInboundEnvelopeEntity.insertAndReturnId(row);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertTasks(final List<DeliveryTaskEntity> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeliveryTaskEntity.insert(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveGate(final GroupGateEntity row) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupGateEntity.insert(row);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertOutbox(final OutboxEntity row) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfOutboxEntity.insertAndReturnId(row);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateTask(final DeliveryTaskEntity task) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDeliveryTaskEntity.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateOutbox(final OutboxEntity item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOutboxEntity.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateEnvelopeProgress(final String id, final int completed, final String status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateEnvelopeProgress.acquire();
    // _argIndex follows the placeholder order of the SQL: completed at 1, status at 2, id at 3.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, completed);
    _argIndex = 2;
    // A null status stores NULL in the column; a null id matches no envelope, so nothing changes.
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    _argIndex = 3;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateEnvelopeProgress.release(_stmt);
    }
  }

  @Override
  public int rearmExhaustedResult(final String id, final long due) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRearmExhaustedResult.acquire();
    int _argIndex = 1;
    // due becomes next_attempt_at, so dueOutbox offers the row once its now argument reaches this
    // value.
    _stmt.bindLong(_argIndex, due);
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRearmExhaustedResult.release(_stmt);
    }
  }

  @Override
  public void markSending(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSending.acquire();
    int _argIndex = 1;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkSending.release(_stmt);
    }
  }

  @Override
  public void cancelActiveTasks(final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCancelActiveTasks.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, now);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfCancelActiveTasks.release(_stmt);
    }
  }

  @Override
  public void deleteOutbox(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOutbox.acquire();
    int _argIndex = 1;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOutbox.release(_stmt);
    }
  }

  @Override
  public InboundEnvelopeEntity getEnvelope(final String id) {
    final String _sql = "SELECT * FROM inbound_envelope WHERE message_id = ? LIMIT 1";
    // The query object comes from Room's pool sized for one argument and goes back to it in the
    // finally block; it is not used after release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    // Columns are looked up by name, so the order SELECT * returns them in does not matter; a
    // missing column throws instead of reading the wrong one.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfPayloadHash = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_hash");
      final int _cursorIndexOfRawPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_payload");
      final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
      final int _cursorIndexOfApiSend = CursorUtil.getColumnIndexOrThrow(_cursor, "api_send");
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "request_id");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "received_at");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTaskCount = CursorUtil.getColumnIndexOrThrow(_cursor, "task_count");
      final int _cursorIndexOfCompletedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "completed_count");
      final InboundEnvelopeEntity _result;
      // moveToFirst is false on an empty result, which is how the null return arises.
      if (_cursor.moveToFirst()) {
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final String _tmpPayloadHash;
        if (_cursor.isNull(_cursorIndexOfPayloadHash)) {
          _tmpPayloadHash = null;
        } else {
          _tmpPayloadHash = _cursor.getString(_cursorIndexOfPayloadHash);
        }
        final String _tmpRawPayload;
        if (_cursor.isNull(_cursorIndexOfRawPayload)) {
          _tmpRawPayload = null;
        } else {
          _tmpRawPayload = _cursor.getString(_cursorIndexOfRawPayload);
        }
        final String _tmpMeta;
        if (_cursor.isNull(_cursorIndexOfMeta)) {
          _tmpMeta = null;
        } else {
          _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
        }
        // api_send keeps SQL NULL as a null Integer, mirroring how the insert adapter bound it.
        final Integer _tmpApiSend;
        if (_cursor.isNull(_cursorIndexOfApiSend)) {
          _tmpApiSend = null;
        } else {
          _tmpApiSend = _cursor.getInt(_cursorIndexOfApiSend);
        }
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        // task_count and completed_count are read as primitives with no null check, since the
        // entity holds them as ints.
        final int _tmpTaskCount;
        _tmpTaskCount = _cursor.getInt(_cursorIndexOfTaskCount);
        final int _tmpCompletedCount;
        _tmpCompletedCount = _cursor.getInt(_cursorIndexOfCompletedCount);
        _result = new InboundEnvelopeEntity(_tmpMessageId,_tmpPayloadHash,_tmpRawPayload,_tmpMeta,_tmpApiSend,_tmpRequestId,_tmpReceivedAt,_tmpStatus,_tmpTaskCount,_tmpCompletedCount);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping throws, so a failed read
      // does not hold native resources.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DeliveryTaskEntity getTask(final String id) {
    final String _sql = "SELECT * FROM delivery_task WHERE task_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "request_id");
      final int _cursorIndexOfCommandIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "command_index");
      final int _cursorIndexOfTargetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "target_index");
      final int _cursorIndexOfTargetKey = CursorUtil.getColumnIndexOrThrow(_cursor, "target_key");
      final int _cursorIndexOfCommandType = CursorUtil.getColumnIndexOrThrow(_cursor, "command_type");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfStep = CursorUtil.getColumnIndexOrThrow(_cursor, "step");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfMaxAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "max_attempts");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfTotalDeadlineAt = CursorUtil.getColumnIndexOrThrow(_cursor, "total_deadline_at");
      final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfResultJson = CursorUtil.getColumnIndexOrThrow(_cursor, "result_json");
      final int _cursorIndexOfPossiblyDuplicated = CursorUtil.getColumnIndexOrThrow(_cursor, "possibly_duplicated");
      final int _cursorIndexOfRobot = CursorUtil.getColumnIndexOrThrow(_cursor, "robot");
      final int _cursorIndexOfForum = CursorUtil.getColumnIndexOrThrow(_cursor, "forum");
      final int _cursorIndexOfIntervalSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalSeconds");
      final DeliveryTaskEntity _result;
      // Each column is copied into a local, and the entity is built from all twenty-two values in
      // its constructor's order.
      if (_cursor.moveToFirst()) {
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final int _tmpCommandIndex;
        _tmpCommandIndex = _cursor.getInt(_cursorIndexOfCommandIndex);
        final int _tmpTargetIndex;
        _tmpTargetIndex = _cursor.getInt(_cursorIndexOfTargetIndex);
        final String _tmpTargetKey;
        if (_cursor.isNull(_cursorIndexOfTargetKey)) {
          _tmpTargetKey = null;
        } else {
          _tmpTargetKey = _cursor.getString(_cursorIndexOfTargetKey);
        }
        final int _tmpCommandType;
        _tmpCommandType = _cursor.getInt(_cursorIndexOfCommandType);
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpStep;
        if (_cursor.isNull(_cursorIndexOfStep)) {
          _tmpStep = null;
        } else {
          _tmpStep = _cursor.getString(_cursorIndexOfStep);
        }
        final int _tmpAttempt;
        _tmpAttempt = _cursor.getInt(_cursorIndexOfAttempt);
        final int _tmpMaxAttempts;
        _tmpMaxAttempts = _cursor.getInt(_cursorIndexOfMaxAttempts);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final long _tmpTotalDeadlineAt;
        _tmpTotalDeadlineAt = _cursor.getLong(_cursorIndexOfTotalDeadlineAt);
        final long _tmpNextAttemptAt;
        _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final String _tmpResultJson;
        if (_cursor.isNull(_cursorIndexOfResultJson)) {
          _tmpResultJson = null;
        } else {
          _tmpResultJson = _cursor.getString(_cursorIndexOfResultJson);
        }
        final int _tmpPossiblyDuplicated;
        _tmpPossiblyDuplicated = _cursor.getInt(_cursorIndexOfPossiblyDuplicated);
        final String _tmpRobot;
        if (_cursor.isNull(_cursorIndexOfRobot)) {
          _tmpRobot = null;
        } else {
          _tmpRobot = _cursor.getString(_cursorIndexOfRobot);
        }
        // forum comes back as true for any nonzero integer, matching the 1 or 0 written on insert
        // and update.
        final boolean _tmpForum;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfForum);
        _tmpForum = _tmp != 0;
        final long _tmpIntervalSeconds;
        _tmpIntervalSeconds = _cursor.getLong(_cursorIndexOfIntervalSeconds);
        _result = new DeliveryTaskEntity(_tmpTaskId,_tmpMessageId,_tmpRequestId,_tmpCommandIndex,_tmpTargetIndex,_tmpTargetKey,_tmpCommandType,_tmpPayloadJson,_tmpState,_tmpStep,_tmpAttempt,_tmpMaxAttempts,_tmpCreatedAt,_tmpUpdatedAt,_tmpTotalDeadlineAt,_tmpNextAttemptAt,_tmpLastError,_tmpResultJson,_tmpPossiblyDuplicated,_tmpRobot,_tmpForum,_tmpIntervalSeconds);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeliveryTaskEntity> tasksForMessage(final String id) {
    final String _sql = "SELECT * FROM delivery_task WHERE message_id = ? ORDER BY command_index, target_index";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "request_id");
      final int _cursorIndexOfCommandIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "command_index");
      final int _cursorIndexOfTargetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "target_index");
      final int _cursorIndexOfTargetKey = CursorUtil.getColumnIndexOrThrow(_cursor, "target_key");
      final int _cursorIndexOfCommandType = CursorUtil.getColumnIndexOrThrow(_cursor, "command_type");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfStep = CursorUtil.getColumnIndexOrThrow(_cursor, "step");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfMaxAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "max_attempts");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfTotalDeadlineAt = CursorUtil.getColumnIndexOrThrow(_cursor, "total_deadline_at");
      final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfResultJson = CursorUtil.getColumnIndexOrThrow(_cursor, "result_json");
      final int _cursorIndexOfPossiblyDuplicated = CursorUtil.getColumnIndexOrThrow(_cursor, "possibly_duplicated");
      final int _cursorIndexOfRobot = CursorUtil.getColumnIndexOrThrow(_cursor, "robot");
      final int _cursorIndexOfForum = CursorUtil.getColumnIndexOrThrow(_cursor, "forum");
      final int _cursorIndexOfIntervalSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalSeconds");
      // The list is sized from the cursor's row count, so it need not grow while filling.
      final List<DeliveryTaskEntity> _result = new ArrayList<DeliveryTaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeliveryTaskEntity _item;
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final int _tmpCommandIndex;
        _tmpCommandIndex = _cursor.getInt(_cursorIndexOfCommandIndex);
        final int _tmpTargetIndex;
        _tmpTargetIndex = _cursor.getInt(_cursorIndexOfTargetIndex);
        final String _tmpTargetKey;
        if (_cursor.isNull(_cursorIndexOfTargetKey)) {
          _tmpTargetKey = null;
        } else {
          _tmpTargetKey = _cursor.getString(_cursorIndexOfTargetKey);
        }
        final int _tmpCommandType;
        _tmpCommandType = _cursor.getInt(_cursorIndexOfCommandType);
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpStep;
        if (_cursor.isNull(_cursorIndexOfStep)) {
          _tmpStep = null;
        } else {
          _tmpStep = _cursor.getString(_cursorIndexOfStep);
        }
        final int _tmpAttempt;
        _tmpAttempt = _cursor.getInt(_cursorIndexOfAttempt);
        final int _tmpMaxAttempts;
        _tmpMaxAttempts = _cursor.getInt(_cursorIndexOfMaxAttempts);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final long _tmpTotalDeadlineAt;
        _tmpTotalDeadlineAt = _cursor.getLong(_cursorIndexOfTotalDeadlineAt);
        final long _tmpNextAttemptAt;
        _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final String _tmpResultJson;
        if (_cursor.isNull(_cursorIndexOfResultJson)) {
          _tmpResultJson = null;
        } else {
          _tmpResultJson = _cursor.getString(_cursorIndexOfResultJson);
        }
        final int _tmpPossiblyDuplicated;
        _tmpPossiblyDuplicated = _cursor.getInt(_cursorIndexOfPossiblyDuplicated);
        final String _tmpRobot;
        if (_cursor.isNull(_cursorIndexOfRobot)) {
          _tmpRobot = null;
        } else {
          _tmpRobot = _cursor.getString(_cursorIndexOfRobot);
        }
        final boolean _tmpForum;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfForum);
        _tmpForum = _tmp != 0;
        final long _tmpIntervalSeconds;
        _tmpIntervalSeconds = _cursor.getLong(_cursorIndexOfIntervalSeconds);
        _item = new DeliveryTaskEntity(_tmpTaskId,_tmpMessageId,_tmpRequestId,_tmpCommandIndex,_tmpTargetIndex,_tmpTargetKey,_tmpCommandType,_tmpPayloadJson,_tmpState,_tmpStep,_tmpAttempt,_tmpMaxAttempts,_tmpCreatedAt,_tmpUpdatedAt,_tmpTotalDeadlineAt,_tmpNextAttemptAt,_tmpLastError,_tmpResultJson,_tmpPossiblyDuplicated,_tmpRobot,_tmpForum,_tmpIntervalSeconds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeliveryTaskEntity> interrupted() {
    final String _sql = "SELECT * FROM delivery_task WHERE state IN ('RUNNING','UNKNOWN')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "request_id");
      final int _cursorIndexOfCommandIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "command_index");
      final int _cursorIndexOfTargetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "target_index");
      final int _cursorIndexOfTargetKey = CursorUtil.getColumnIndexOrThrow(_cursor, "target_key");
      final int _cursorIndexOfCommandType = CursorUtil.getColumnIndexOrThrow(_cursor, "command_type");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfStep = CursorUtil.getColumnIndexOrThrow(_cursor, "step");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfMaxAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "max_attempts");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfTotalDeadlineAt = CursorUtil.getColumnIndexOrThrow(_cursor, "total_deadline_at");
      final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfResultJson = CursorUtil.getColumnIndexOrThrow(_cursor, "result_json");
      final int _cursorIndexOfPossiblyDuplicated = CursorUtil.getColumnIndexOrThrow(_cursor, "possibly_duplicated");
      final int _cursorIndexOfRobot = CursorUtil.getColumnIndexOrThrow(_cursor, "robot");
      final int _cursorIndexOfForum = CursorUtil.getColumnIndexOrThrow(_cursor, "forum");
      final int _cursorIndexOfIntervalSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalSeconds");
      // Returns an empty list rather than null when no task matches.
      final List<DeliveryTaskEntity> _result = new ArrayList<DeliveryTaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeliveryTaskEntity _item;
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final int _tmpCommandIndex;
        _tmpCommandIndex = _cursor.getInt(_cursorIndexOfCommandIndex);
        final int _tmpTargetIndex;
        _tmpTargetIndex = _cursor.getInt(_cursorIndexOfTargetIndex);
        final String _tmpTargetKey;
        if (_cursor.isNull(_cursorIndexOfTargetKey)) {
          _tmpTargetKey = null;
        } else {
          _tmpTargetKey = _cursor.getString(_cursorIndexOfTargetKey);
        }
        final int _tmpCommandType;
        _tmpCommandType = _cursor.getInt(_cursorIndexOfCommandType);
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpStep;
        if (_cursor.isNull(_cursorIndexOfStep)) {
          _tmpStep = null;
        } else {
          _tmpStep = _cursor.getString(_cursorIndexOfStep);
        }
        final int _tmpAttempt;
        _tmpAttempt = _cursor.getInt(_cursorIndexOfAttempt);
        final int _tmpMaxAttempts;
        _tmpMaxAttempts = _cursor.getInt(_cursorIndexOfMaxAttempts);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final long _tmpTotalDeadlineAt;
        _tmpTotalDeadlineAt = _cursor.getLong(_cursorIndexOfTotalDeadlineAt);
        final long _tmpNextAttemptAt;
        _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final String _tmpResultJson;
        if (_cursor.isNull(_cursorIndexOfResultJson)) {
          _tmpResultJson = null;
        } else {
          _tmpResultJson = _cursor.getString(_cursorIndexOfResultJson);
        }
        final int _tmpPossiblyDuplicated;
        _tmpPossiblyDuplicated = _cursor.getInt(_cursorIndexOfPossiblyDuplicated);
        final String _tmpRobot;
        if (_cursor.isNull(_cursorIndexOfRobot)) {
          _tmpRobot = null;
        } else {
          _tmpRobot = _cursor.getString(_cursorIndexOfRobot);
        }
        final boolean _tmpForum;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfForum);
        _tmpForum = _tmp != 0;
        final long _tmpIntervalSeconds;
        _tmpIntervalSeconds = _cursor.getLong(_cursorIndexOfIntervalSeconds);
        _item = new DeliveryTaskEntity(_tmpTaskId,_tmpMessageId,_tmpRequestId,_tmpCommandIndex,_tmpTargetIndex,_tmpTargetKey,_tmpCommandType,_tmpPayloadJson,_tmpState,_tmpStep,_tmpAttempt,_tmpMaxAttempts,_tmpCreatedAt,_tmpUpdatedAt,_tmpTotalDeadlineAt,_tmpNextAttemptAt,_tmpLastError,_tmpResultJson,_tmpPossiblyDuplicated,_tmpRobot,_tmpForum,_tmpIntervalSeconds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeliveryTaskEntity> unknownTasks() {
    final String _sql = "SELECT * FROM delivery_task WHERE state='UNKNOWN'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "request_id");
      final int _cursorIndexOfCommandIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "command_index");
      final int _cursorIndexOfTargetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "target_index");
      final int _cursorIndexOfTargetKey = CursorUtil.getColumnIndexOrThrow(_cursor, "target_key");
      final int _cursorIndexOfCommandType = CursorUtil.getColumnIndexOrThrow(_cursor, "command_type");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfStep = CursorUtil.getColumnIndexOrThrow(_cursor, "step");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfMaxAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "max_attempts");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfTotalDeadlineAt = CursorUtil.getColumnIndexOrThrow(_cursor, "total_deadline_at");
      final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfResultJson = CursorUtil.getColumnIndexOrThrow(_cursor, "result_json");
      final int _cursorIndexOfPossiblyDuplicated = CursorUtil.getColumnIndexOrThrow(_cursor, "possibly_duplicated");
      final int _cursorIndexOfRobot = CursorUtil.getColumnIndexOrThrow(_cursor, "robot");
      final int _cursorIndexOfForum = CursorUtil.getColumnIndexOrThrow(_cursor, "forum");
      final int _cursorIndexOfIntervalSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalSeconds");
      final List<DeliveryTaskEntity> _result = new ArrayList<DeliveryTaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeliveryTaskEntity _item;
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final int _tmpCommandIndex;
        _tmpCommandIndex = _cursor.getInt(_cursorIndexOfCommandIndex);
        final int _tmpTargetIndex;
        _tmpTargetIndex = _cursor.getInt(_cursorIndexOfTargetIndex);
        final String _tmpTargetKey;
        if (_cursor.isNull(_cursorIndexOfTargetKey)) {
          _tmpTargetKey = null;
        } else {
          _tmpTargetKey = _cursor.getString(_cursorIndexOfTargetKey);
        }
        final int _tmpCommandType;
        _tmpCommandType = _cursor.getInt(_cursorIndexOfCommandType);
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpStep;
        if (_cursor.isNull(_cursorIndexOfStep)) {
          _tmpStep = null;
        } else {
          _tmpStep = _cursor.getString(_cursorIndexOfStep);
        }
        final int _tmpAttempt;
        _tmpAttempt = _cursor.getInt(_cursorIndexOfAttempt);
        final int _tmpMaxAttempts;
        _tmpMaxAttempts = _cursor.getInt(_cursorIndexOfMaxAttempts);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final long _tmpTotalDeadlineAt;
        _tmpTotalDeadlineAt = _cursor.getLong(_cursorIndexOfTotalDeadlineAt);
        final long _tmpNextAttemptAt;
        _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final String _tmpResultJson;
        if (_cursor.isNull(_cursorIndexOfResultJson)) {
          _tmpResultJson = null;
        } else {
          _tmpResultJson = _cursor.getString(_cursorIndexOfResultJson);
        }
        final int _tmpPossiblyDuplicated;
        _tmpPossiblyDuplicated = _cursor.getInt(_cursorIndexOfPossiblyDuplicated);
        final String _tmpRobot;
        if (_cursor.isNull(_cursorIndexOfRobot)) {
          _tmpRobot = null;
        } else {
          _tmpRobot = _cursor.getString(_cursorIndexOfRobot);
        }
        final boolean _tmpForum;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfForum);
        _tmpForum = _tmp != 0;
        final long _tmpIntervalSeconds;
        _tmpIntervalSeconds = _cursor.getLong(_cursorIndexOfIntervalSeconds);
        _item = new DeliveryTaskEntity(_tmpTaskId,_tmpMessageId,_tmpRequestId,_tmpCommandIndex,_tmpTargetIndex,_tmpTargetKey,_tmpCommandType,_tmpPayloadJson,_tmpState,_tmpStep,_tmpAttempt,_tmpMaxAttempts,_tmpCreatedAt,_tmpUpdatedAt,_tmpTotalDeadlineAt,_tmpNextAttemptAt,_tmpLastError,_tmpResultJson,_tmpPossiblyDuplicated,_tmpRobot,_tmpForum,_tmpIntervalSeconds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int activeTaskCount(final String envelopeId) {
    final String _sql = "SELECT COUNT(*) FROM delivery_task WHERE message_id = ? AND state NOT IN ('SUCCEEDED','FAILED','TIMED_OUT','CANCELLED') AND NOT (state='UNKNOWN' AND forum=1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (envelopeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, envelopeId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always returns one row, so the branch that yields 0 covers only an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int runnableCount() {
    final String _sql = "SELECT COUNT(*) FROM delivery_task WHERE state IN ('PENDING','RETRY_WAIT')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OutboxEntity getOutbox(final String id) {
    final String _sql = "SELECT * FROM outbox WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfCorrelationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correlation_id");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfMaxAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "max_attempts");
      final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final OutboxEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpKind;
        if (_cursor.isNull(_cursorIndexOfKind)) {
          _tmpKind = null;
        } else {
          _tmpKind = _cursor.getString(_cursorIndexOfKind);
        }
        final String _tmpCorrelationId;
        if (_cursor.isNull(_cursorIndexOfCorrelationId)) {
          _tmpCorrelationId = null;
        } else {
          _tmpCorrelationId = _cursor.getString(_cursorIndexOfCorrelationId);
        }
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final int _tmpAttempt;
        _tmpAttempt = _cursor.getInt(_cursorIndexOfAttempt);
        final int _tmpMaxAttempts;
        _tmpMaxAttempts = _cursor.getInt(_cursorIndexOfMaxAttempts);
        final long _tmpNextAttemptAt;
        _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        // sent_at keeps SQL NULL as a null Long, matching the insert adapter.
        final Long _tmpSentAt;
        if (_cursor.isNull(_cursorIndexOfSentAt)) {
          _tmpSentAt = null;
        } else {
          _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
        }
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        _result = new OutboxEntity(_tmpId,_tmpKind,_tmpCorrelationId,_tmpPayloadJson,_tmpState,_tmpAttempt,_tmpMaxAttempts,_tmpNextAttemptAt,_tmpCreatedAt,_tmpSentAt,_tmpLastError);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OutboxEntity> dueOutbox(final long now) {
    final String _sql = "SELECT * FROM outbox WHERE state IN ('PENDING','WAITING_ACK') AND attempt < max_attempts AND next_attempt_at <= ? ORDER BY CASE WHEN kind='RECEIVE_ACK' THEN 0 ELSE 1 END, created_at ASC LIMIT 20";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // now bounds next_attempt_at; rows due later wait for a later call, and nextOutboxDueAt tells
    // when the earliest will be due.
    _statement.bindLong(_argIndex, now);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfCorrelationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correlation_id");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfMaxAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "max_attempts");
      final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      // The LIMIT keeps each batch at 20 rows, so with more due rows a caller needs further calls
      // to drain them.
      final List<OutboxEntity> _result = new ArrayList<OutboxEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OutboxEntity _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpKind;
        if (_cursor.isNull(_cursorIndexOfKind)) {
          _tmpKind = null;
        } else {
          _tmpKind = _cursor.getString(_cursorIndexOfKind);
        }
        final String _tmpCorrelationId;
        if (_cursor.isNull(_cursorIndexOfCorrelationId)) {
          _tmpCorrelationId = null;
        } else {
          _tmpCorrelationId = _cursor.getString(_cursorIndexOfCorrelationId);
        }
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final int _tmpAttempt;
        _tmpAttempt = _cursor.getInt(_cursorIndexOfAttempt);
        final int _tmpMaxAttempts;
        _tmpMaxAttempts = _cursor.getInt(_cursorIndexOfMaxAttempts);
        final long _tmpNextAttemptAt;
        _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final Long _tmpSentAt;
        if (_cursor.isNull(_cursorIndexOfSentAt)) {
          _tmpSentAt = null;
        } else {
          _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
        }
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        _item = new OutboxEntity(_tmpId,_tmpKind,_tmpCorrelationId,_tmpPayloadJson,_tmpState,_tmpAttempt,_tmpMaxAttempts,_tmpNextAttemptAt,_tmpCreatedAt,_tmpSentAt,_tmpLastError);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Long nextOutboxDueAt() {
    final String _sql = "SELECT MIN(next_attempt_at) FROM outbox WHERE state IN ('PENDING','WAITING_ACK') AND attempt < max_attempts";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        // MIN over no rows still yields one row holding NULL, which is why the null check sits
        // inside the moveToFirst branch.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getLong(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DeliveryTaskEntity recoveryTask() {
    final String _sql = "SELECT * FROM delivery_task WHERE state = 'RETRY_WAIT' AND step = 'DEVICE_RECOVERY' ORDER BY updated_at LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "request_id");
      final int _cursorIndexOfCommandIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "command_index");
      final int _cursorIndexOfTargetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "target_index");
      final int _cursorIndexOfTargetKey = CursorUtil.getColumnIndexOrThrow(_cursor, "target_key");
      final int _cursorIndexOfCommandType = CursorUtil.getColumnIndexOrThrow(_cursor, "command_type");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfStep = CursorUtil.getColumnIndexOrThrow(_cursor, "step");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfMaxAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "max_attempts");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfTotalDeadlineAt = CursorUtil.getColumnIndexOrThrow(_cursor, "total_deadline_at");
      final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfResultJson = CursorUtil.getColumnIndexOrThrow(_cursor, "result_json");
      final int _cursorIndexOfPossiblyDuplicated = CursorUtil.getColumnIndexOrThrow(_cursor, "possibly_duplicated");
      final int _cursorIndexOfRobot = CursorUtil.getColumnIndexOrThrow(_cursor, "robot");
      final int _cursorIndexOfForum = CursorUtil.getColumnIndexOrThrow(_cursor, "forum");
      final int _cursorIndexOfIntervalSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalSeconds");
      final DeliveryTaskEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final int _tmpCommandIndex;
        _tmpCommandIndex = _cursor.getInt(_cursorIndexOfCommandIndex);
        final int _tmpTargetIndex;
        _tmpTargetIndex = _cursor.getInt(_cursorIndexOfTargetIndex);
        final String _tmpTargetKey;
        if (_cursor.isNull(_cursorIndexOfTargetKey)) {
          _tmpTargetKey = null;
        } else {
          _tmpTargetKey = _cursor.getString(_cursorIndexOfTargetKey);
        }
        final int _tmpCommandType;
        _tmpCommandType = _cursor.getInt(_cursorIndexOfCommandType);
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpStep;
        if (_cursor.isNull(_cursorIndexOfStep)) {
          _tmpStep = null;
        } else {
          _tmpStep = _cursor.getString(_cursorIndexOfStep);
        }
        final int _tmpAttempt;
        _tmpAttempt = _cursor.getInt(_cursorIndexOfAttempt);
        final int _tmpMaxAttempts;
        _tmpMaxAttempts = _cursor.getInt(_cursorIndexOfMaxAttempts);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final long _tmpTotalDeadlineAt;
        _tmpTotalDeadlineAt = _cursor.getLong(_cursorIndexOfTotalDeadlineAt);
        final long _tmpNextAttemptAt;
        _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final String _tmpResultJson;
        if (_cursor.isNull(_cursorIndexOfResultJson)) {
          _tmpResultJson = null;
        } else {
          _tmpResultJson = _cursor.getString(_cursorIndexOfResultJson);
        }
        final int _tmpPossiblyDuplicated;
        _tmpPossiblyDuplicated = _cursor.getInt(_cursorIndexOfPossiblyDuplicated);
        final String _tmpRobot;
        if (_cursor.isNull(_cursorIndexOfRobot)) {
          _tmpRobot = null;
        } else {
          _tmpRobot = _cursor.getString(_cursorIndexOfRobot);
        }
        final boolean _tmpForum;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfForum);
        _tmpForum = _tmp != 0;
        final long _tmpIntervalSeconds;
        _tmpIntervalSeconds = _cursor.getLong(_cursorIndexOfIntervalSeconds);
        _result = new DeliveryTaskEntity(_tmpTaskId,_tmpMessageId,_tmpRequestId,_tmpCommandIndex,_tmpTargetIndex,_tmpTargetKey,_tmpCommandType,_tmpPayloadJson,_tmpState,_tmpStep,_tmpAttempt,_tmpMaxAttempts,_tmpCreatedAt,_tmpUpdatedAt,_tmpTotalDeadlineAt,_tmpNextAttemptAt,_tmpLastError,_tmpResultJson,_tmpPossiblyDuplicated,_tmpRobot,_tmpForum,_tmpIntervalSeconds);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Oldest due task; forum tasks also wait until their group's send interval has passed
  // and no earlier forum task for the same group is still open.
  @Override
  public DeliveryTaskEntity nextRunnableTask(final long now, final int forumFlag,
      final long uptime, final int bootGen) {
    // Candidates need an inbound_envelope row (inner join) and may lack a group_gate row (left
    // join, every g column then NULL). They must be PENDING or RETRY_WAIT with next_attempt_at at
    // or before now. The forumFlag test is inverted: the CASE yields 0 for forum tasks, so
    // forumFlag 0 selects only forum tasks and 1 only non-forum ones, which then pass the gate
    // clause through t.forum=0.
    final String _sql = "SELECT t.* FROM delivery_task t\n"
            + "        JOIN inbound_envelope e ON e.message_id=t.message_id\n"
            + "        LEFT JOIN group_gate g ON g.robot=t.robot AND g.title=t.target_key\n"
            + "        WHERE t.state IN ('PENDING','RETRY_WAIT') AND t.next_attempt_at<=?\n"
            + "        AND (CASE WHEN t.forum=1 THEN 0 ELSE 1 END)=?\n"
            + "        AND (t.forum=0 OR (\n"
            + "            COALESCE(g.uncertain,0)=0\n"
            + "            AND (MAX(COALESCE(g.lastSuccess,0),COALESCE(g.lastUnconfirmed,0))=0 OR\n"
            + "                (CASE WHEN g.boot=? THEN ?-g.lastElapsed ELSE ? END)>=MAX(COALESCE(g.intervalSeconds,0),t.intervalSeconds)*1000)\n"
            + "            AND MAX(COALESCE(g.lastSuccess,0),COALESCE(g.lastUnconfirmed,0))+MAX(COALESCE(g.intervalSeconds,0),t.intervalSeconds)*1000<=?\n"
            + "            AND NOT EXISTS (SELECT 1 FROM delivery_task older JOIN inbound_envelope oe ON oe.message_id=older.message_id\n"
            + "                WHERE older.robot=t.robot AND older.target_key=t.target_key AND older.forum=1\n"
            + "                AND older.task_id<>t.task_id\n"
            + "                AND older.state NOT IN ('SUCCEEDED','FAILED','CANCELLED','TIMED_OUT','UNKNOWN')\n"
            + "                AND (oe.rowid<e.rowid OR (oe.rowid=e.rowid AND older.command_index<t.command_index)))\n"
            + "        ))\n"
            + "        ORDER BY CASE WHEN t.forum=1 THEN MAX(COALESCE(g.lastSuccess,0),COALESCE(g.lastUnconfirmed,0)) ELSE 0 END,\n"
            + "            e.received_at,t.command_index,t.target_index LIMIT 1";
    // A forum task also needs its gate not uncertain and, unless the group has no recorded send
    // (larger of lastSuccess and lastUnconfirmed is 0), both uptime elapsed and wall time since
    // that send must reach the interval, the larger intervalSeconds times 1000. Example: last send
    // 1000000, intervals 30 and 60 give 60000; same boot, uptime 500000, lastElapsed 450000 give
    // 50000, which blocks it even at now 1070000.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    // The six values below must follow the placeholders' order in the SQL text; any edit to the
    // query means renumbering these binds.
    int _argIndex = 1;
    // Placeholder 1: cut-off for next_attempt_at.
    _statement.bindLong(_argIndex, now);
    _argIndex = 2;
    // Placeholder 2: compared with the forum CASE, 0 for forum tasks and 1 for the others.
    _statement.bindLong(_argIndex, forumFlag);
    _argIndex = 3;
    // Placeholder 3: when the gate's boot differs from bootGen, lastElapsed is ignored and the
    // whole current uptime counts as elapsed, which satisfies the check once uptime reaches the
    // interval.
    _statement.bindLong(_argIndex, bootGen);
    _argIndex = 4;
    // Placeholder 4: uptime minus lastElapsed on the same boot.
    _statement.bindLong(_argIndex, uptime);
    _argIndex = 5;
    // Placeholder 5: the same uptime, used alone on a different boot or when no gate row exists.
    _statement.bindLong(_argIndex, uptime);
    _argIndex = 6;
    // Placeholder 6: wall-clock check that the last send plus the interval is at or before now;
    // with no recorded send this reduces to the interval alone being at or before now.
    _statement.bindLong(_argIndex, now);
    __db.assertNotSuspendingTransaction();
    // NOT EXISTS holds a forum task back while another forum task for the same robot and
    // target_key is open in an envelope with smaller rowid, or in the same envelope with lower
    // command_index; UNKNOWN tasks do not block. Survivors sort forum tasks of the group with the
    // oldest last send first, then by envelope received_at, command_index and target_index, and
    // only the first is mapped.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "request_id");
      final int _cursorIndexOfCommandIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "command_index");
      final int _cursorIndexOfTargetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "target_index");
      final int _cursorIndexOfTargetKey = CursorUtil.getColumnIndexOrThrow(_cursor, "target_key");
      final int _cursorIndexOfCommandType = CursorUtil.getColumnIndexOrThrow(_cursor, "command_type");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfStep = CursorUtil.getColumnIndexOrThrow(_cursor, "step");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfMaxAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "max_attempts");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfTotalDeadlineAt = CursorUtil.getColumnIndexOrThrow(_cursor, "total_deadline_at");
      final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfResultJson = CursorUtil.getColumnIndexOrThrow(_cursor, "result_json");
      final int _cursorIndexOfPossiblyDuplicated = CursorUtil.getColumnIndexOrThrow(_cursor, "possibly_duplicated");
      final int _cursorIndexOfRobot = CursorUtil.getColumnIndexOrThrow(_cursor, "robot");
      final int _cursorIndexOfForum = CursorUtil.getColumnIndexOrThrow(_cursor, "forum");
      final int _cursorIndexOfIntervalSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalSeconds");
      final DeliveryTaskEntity _result;
      // null when no task passes every condition, including when every due forum task is held by
      // its gate.
      if (_cursor.moveToFirst()) {
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final int _tmpCommandIndex;
        _tmpCommandIndex = _cursor.getInt(_cursorIndexOfCommandIndex);
        final int _tmpTargetIndex;
        _tmpTargetIndex = _cursor.getInt(_cursorIndexOfTargetIndex);
        final String _tmpTargetKey;
        if (_cursor.isNull(_cursorIndexOfTargetKey)) {
          _tmpTargetKey = null;
        } else {
          _tmpTargetKey = _cursor.getString(_cursorIndexOfTargetKey);
        }
        final int _tmpCommandType;
        _tmpCommandType = _cursor.getInt(_cursorIndexOfCommandType);
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpStep;
        if (_cursor.isNull(_cursorIndexOfStep)) {
          _tmpStep = null;
        } else {
          _tmpStep = _cursor.getString(_cursorIndexOfStep);
        }
        final int _tmpAttempt;
        _tmpAttempt = _cursor.getInt(_cursorIndexOfAttempt);
        final int _tmpMaxAttempts;
        _tmpMaxAttempts = _cursor.getInt(_cursorIndexOfMaxAttempts);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final long _tmpTotalDeadlineAt;
        _tmpTotalDeadlineAt = _cursor.getLong(_cursorIndexOfTotalDeadlineAt);
        final long _tmpNextAttemptAt;
        _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final String _tmpResultJson;
        if (_cursor.isNull(_cursorIndexOfResultJson)) {
          _tmpResultJson = null;
        } else {
          _tmpResultJson = _cursor.getString(_cursorIndexOfResultJson);
        }
        final int _tmpPossiblyDuplicated;
        _tmpPossiblyDuplicated = _cursor.getInt(_cursorIndexOfPossiblyDuplicated);
        final String _tmpRobot;
        if (_cursor.isNull(_cursorIndexOfRobot)) {
          _tmpRobot = null;
        } else {
          _tmpRobot = _cursor.getString(_cursorIndexOfRobot);
        }
        final boolean _tmpForum;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfForum);
        _tmpForum = _tmp != 0;
        final long _tmpIntervalSeconds;
        _tmpIntervalSeconds = _cursor.getLong(_cursorIndexOfIntervalSeconds);
        _result = new DeliveryTaskEntity(_tmpTaskId,_tmpMessageId,_tmpRequestId,_tmpCommandIndex,_tmpTargetIndex,_tmpTargetKey,_tmpCommandType,_tmpPayloadJson,_tmpState,_tmpStep,_tmpAttempt,_tmpMaxAttempts,_tmpCreatedAt,_tmpUpdatedAt,_tmpTotalDeadlineAt,_tmpNextAttemptAt,_tmpLastError,_tmpResultJson,_tmpPossiblyDuplicated,_tmpRobot,_tmpForum,_tmpIntervalSeconds);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Long nextTaskDueAt() {
    final String _sql = "SELECT MIN(next_attempt_at) FROM delivery_task WHERE state IN ('PENDING','RETRY_WAIT')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getLong(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Earliest time any pending task may run, taking the group send interval of forum tasks into account.
  @Override
  public Long nextWakeAt(final long now, final long uptime, final int bootGen) {
    // Considers every PENDING or RETRY_WAIT task with an envelope, dropping forum tasks whose gate
    // is uncertain or that wait behind an earlier open forum task, the same rules nextRunnableTask
    // applies. Each gets the later of next_attempt_at and a gate time; the MIN is returned, null
    // when none qualify. The gate time is now for non-forum tasks and never-sent groups, else the
    // later of last send plus interval and now plus the uptime interval still left.
    final String _sql = "SELECT MIN(MAX(t.next_attempt_at, CASE WHEN t.forum=1 AND MAX(COALESCE(g.lastSuccess,0),COALESCE(g.lastUnconfirmed,0))>0 THEN\n"
            + "        MAX(MAX(g.lastSuccess,g.lastUnconfirmed)+MAX(g.intervalSeconds,t.intervalSeconds)*1000,\n"
            + "            ?+MAX(0,MAX(g.intervalSeconds,t.intervalSeconds)*1000-(CASE WHEN g.boot=? THEN ?-g.lastElapsed ELSE ? END))) ELSE ? END)) FROM delivery_task t\n"
            + "        JOIN inbound_envelope e ON e.message_id=t.message_id\n"
            + "        LEFT JOIN group_gate g ON g.robot=t.robot AND g.title=t.target_key\n"
            + "        WHERE t.state IN ('PENDING','RETRY_WAIT')\n"
            + "        AND (t.forum=0 OR (\n"
            + "            COALESCE(g.uncertain,0)=0\n"
            + "            AND NOT EXISTS (SELECT 1 FROM delivery_task older JOIN inbound_envelope oe ON oe.message_id=older.message_id\n"
            + "                WHERE older.robot=t.robot AND older.target_key=t.target_key AND older.forum=1\n"
            + "                AND older.task_id<>t.task_id\n"
            + "                AND older.state NOT IN ('SUCCEEDED','FAILED','CANCELLED','TIMED_OUT','UNKNOWN')\n"
            + "                AND (oe.rowid<e.rowid OR (oe.rowid=e.rowid AND older.command_index<t.command_index)))\n"
            + "        ))\n"
            + "";
    // Worked forum case: last send 1000000, interval 60000, now 1030000, same boot with 20000
    // elapsed, so gate time is the later of 1060000 and 1030000+40000, that is 1070000; with
    // next_attempt_at 1000500 the task wakes at 1070000. A non-forum task due at 900 gives now.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    // Binding order follows the placeholders: now, bootGen, uptime twice, then now again for the
    // ELSE branch.
    int _argIndex = 1;
    // Placeholder 1: now, to which the interval still left on the uptime clock is added; MAX(0,
    // ...) keeps that remainder from going negative once the interval has passed.
    _statement.bindLong(_argIndex, now);
    _argIndex = 2;
    // Placeholder 2: a gate boot equal to bootGen means lastElapsed is subtracted from uptime;
    // otherwise the whole uptime counts as elapsed.
    _statement.bindLong(_argIndex, bootGen);
    _argIndex = 3;
    _statement.bindLong(_argIndex, uptime);
    _argIndex = 4;
    // Placeholder 4: the uptime used alone on a different boot.
    _statement.bindLong(_argIndex, uptime);
    _argIndex = 5;
    // Placeholder 5: value for tasks with no gate delay; since every branch is at least now, no
    // result is ever earlier than now.
    _statement.bindLong(_argIndex, now);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getLong(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeliveryTaskEntity> tasksForGroup(final String robot, final String key) {
    final String _sql = "SELECT * FROM delivery_task WHERE robot=? AND target_key=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (robot == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, robot);
    }
    _argIndex = 2;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "request_id");
      final int _cursorIndexOfCommandIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "command_index");
      final int _cursorIndexOfTargetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "target_index");
      final int _cursorIndexOfTargetKey = CursorUtil.getColumnIndexOrThrow(_cursor, "target_key");
      final int _cursorIndexOfCommandType = CursorUtil.getColumnIndexOrThrow(_cursor, "command_type");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfStep = CursorUtil.getColumnIndexOrThrow(_cursor, "step");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfMaxAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "max_attempts");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfTotalDeadlineAt = CursorUtil.getColumnIndexOrThrow(_cursor, "total_deadline_at");
      final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfResultJson = CursorUtil.getColumnIndexOrThrow(_cursor, "result_json");
      final int _cursorIndexOfPossiblyDuplicated = CursorUtil.getColumnIndexOrThrow(_cursor, "possibly_duplicated");
      final int _cursorIndexOfRobot = CursorUtil.getColumnIndexOrThrow(_cursor, "robot");
      final int _cursorIndexOfForum = CursorUtil.getColumnIndexOrThrow(_cursor, "forum");
      final int _cursorIndexOfIntervalSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalSeconds");
      // Returns an empty list rather than null when the pair has no tasks.
      final List<DeliveryTaskEntity> _result = new ArrayList<DeliveryTaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeliveryTaskEntity _item;
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final int _tmpCommandIndex;
        _tmpCommandIndex = _cursor.getInt(_cursorIndexOfCommandIndex);
        final int _tmpTargetIndex;
        _tmpTargetIndex = _cursor.getInt(_cursorIndexOfTargetIndex);
        final String _tmpTargetKey;
        if (_cursor.isNull(_cursorIndexOfTargetKey)) {
          _tmpTargetKey = null;
        } else {
          _tmpTargetKey = _cursor.getString(_cursorIndexOfTargetKey);
        }
        final int _tmpCommandType;
        _tmpCommandType = _cursor.getInt(_cursorIndexOfCommandType);
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpStep;
        if (_cursor.isNull(_cursorIndexOfStep)) {
          _tmpStep = null;
        } else {
          _tmpStep = _cursor.getString(_cursorIndexOfStep);
        }
        final int _tmpAttempt;
        _tmpAttempt = _cursor.getInt(_cursorIndexOfAttempt);
        final int _tmpMaxAttempts;
        _tmpMaxAttempts = _cursor.getInt(_cursorIndexOfMaxAttempts);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final long _tmpTotalDeadlineAt;
        _tmpTotalDeadlineAt = _cursor.getLong(_cursorIndexOfTotalDeadlineAt);
        final long _tmpNextAttemptAt;
        _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final String _tmpResultJson;
        if (_cursor.isNull(_cursorIndexOfResultJson)) {
          _tmpResultJson = null;
        } else {
          _tmpResultJson = _cursor.getString(_cursorIndexOfResultJson);
        }
        final int _tmpPossiblyDuplicated;
        _tmpPossiblyDuplicated = _cursor.getInt(_cursorIndexOfPossiblyDuplicated);
        final String _tmpRobot;
        if (_cursor.isNull(_cursorIndexOfRobot)) {
          _tmpRobot = null;
        } else {
          _tmpRobot = _cursor.getString(_cursorIndexOfRobot);
        }
        final boolean _tmpForum;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfForum);
        _tmpForum = _tmp != 0;
        final long _tmpIntervalSeconds;
        _tmpIntervalSeconds = _cursor.getLong(_cursorIndexOfIntervalSeconds);
        _item = new DeliveryTaskEntity(_tmpTaskId,_tmpMessageId,_tmpRequestId,_tmpCommandIndex,_tmpTargetIndex,_tmpTargetKey,_tmpCommandType,_tmpPayloadJson,_tmpState,_tmpStep,_tmpAttempt,_tmpMaxAttempts,_tmpCreatedAt,_tmpUpdatedAt,_tmpTotalDeadlineAt,_tmpNextAttemptAt,_tmpLastError,_tmpResultJson,_tmpPossiblyDuplicated,_tmpRobot,_tmpForum,_tmpIntervalSeconds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GroupGateEntity groupGate(final String robot, final String key) {
    final String _sql = "SELECT * FROM group_gate WHERE robot=? AND title=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (robot == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, robot);
    }
    _argIndex = 2;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRobot = CursorUtil.getColumnIndexOrThrow(_cursor, "robot");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfLastSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccess");
      final int _cursorIndexOfIntervalSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalSeconds");
      final int _cursorIndexOfUncertain = CursorUtil.getColumnIndexOrThrow(_cursor, "uncertain");
      final int _cursorIndexOfLastElapsed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastElapsed");
      final int _cursorIndexOfBoot = CursorUtil.getColumnIndexOrThrow(_cursor, "boot");
      final int _cursorIndexOfLastUnconfirmed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUnconfirmed");
      final GroupGateEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpRobot;
        if (_cursor.isNull(_cursorIndexOfRobot)) {
          _tmpRobot = null;
        } else {
          _tmpRobot = _cursor.getString(_cursorIndexOfRobot);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final long _tmpLastSuccess;
        _tmpLastSuccess = _cursor.getLong(_cursorIndexOfLastSuccess);
        final long _tmpIntervalSeconds;
        _tmpIntervalSeconds = _cursor.getLong(_cursorIndexOfIntervalSeconds);
        final boolean _tmpUncertain;
        final int _tmp;
        // uncertain comes back as true for any nonzero integer, matching the 1 or 0 the adapter
        // writes.
        _tmp = _cursor.getInt(_cursorIndexOfUncertain);
        _tmpUncertain = _tmp != 0;
        final long _tmpLastElapsed;
        _tmpLastElapsed = _cursor.getLong(_cursorIndexOfLastElapsed);
        final int _tmpBoot;
        _tmpBoot = _cursor.getInt(_cursorIndexOfBoot);
        final long _tmpLastUnconfirmed;
        _tmpLastUnconfirmed = _cursor.getLong(_cursorIndexOfLastUnconfirmed);
        _result = new GroupGateEntity(_tmpRobot,_tmpTitle,_tmpLastSuccess,_tmpIntervalSeconds,_tmpUncertain,_tmpLastElapsed,_tmpBoot,_tmpLastUnconfirmed);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ForumCancelEntity cancellation(final String id) {
    final String _sql = "SELECT * FROM forum_cancel WHERE envelopeId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEnvelopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "envelopeId");
      final int _cursorIndexOfControlId = CursorUtil.getColumnIndexOrThrow(_cursor, "controlId");
      final int _cursorIndexOfAid = CursorUtil.getColumnIndexOrThrow(_cursor, "aid");
      final int _cursorIndexOfRobot = CursorUtil.getColumnIndexOrThrow(_cursor, "robot");
      final int _cursorIndexOfGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "generation");
      final ForumCancelEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpEnvelopeId;
        if (_cursor.isNull(_cursorIndexOfEnvelopeId)) {
          _tmpEnvelopeId = null;
        } else {
          _tmpEnvelopeId = _cursor.getString(_cursorIndexOfEnvelopeId);
        }
        final String _tmpControlId;
        if (_cursor.isNull(_cursorIndexOfControlId)) {
          _tmpControlId = null;
        } else {
          _tmpControlId = _cursor.getString(_cursorIndexOfControlId);
        }
        final int _tmpAid;
        _tmpAid = _cursor.getInt(_cursorIndexOfAid);
        final String _tmpRobot;
        if (_cursor.isNull(_cursorIndexOfRobot)) {
          _tmpRobot = null;
        } else {
          _tmpRobot = _cursor.getString(_cursorIndexOfRobot);
        }
        final long _tmpGeneration;
        _tmpGeneration = _cursor.getLong(_cursorIndexOfGeneration);
        _result = new ForumCancelEntity(_tmpEnvelopeId,_tmpControlId,_tmpAid,_tmpRobot,_tmpGeneration);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Long generation(final String robot, final int aid) {
    final String _sql = "SELECT MAX(generation) FROM forum_cancel WHERE robot=? AND aid=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (robot == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, robot);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, aid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        // MAX over no rows yields a single NULL, so the null check inside moveToFirst is what
        // produces the null return.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getLong(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DeliveryTaskEntity verificationTask(final String robot, final long now) {
    // 9223372036854775807 is Long.MAX_VALUE, so tasks whose next_attempt_at holds exactly that
    // value are never returned here or by verificationDueAt.
    final String _sql = "SELECT * FROM delivery_task WHERE robot=? AND forum=1 AND state='UNKNOWN' AND total_deadline_at>0 AND next_attempt_at<9223372036854775807 AND next_attempt_at<=? AND NOT EXISTS (SELECT 1 FROM forum_cancel c WHERE c.envelopeId=delivery_task.message_id) ORDER BY next_attempt_at,updated_at LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (robot == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, robot);
    }
    _argIndex = 2;
    // now bounds next_attempt_at; verificationDueAt gives the time at which this query would next
    // return a row for the same robot.
    _statement.bindLong(_argIndex, now);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "request_id");
      final int _cursorIndexOfCommandIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "command_index");
      final int _cursorIndexOfTargetIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "target_index");
      final int _cursorIndexOfTargetKey = CursorUtil.getColumnIndexOrThrow(_cursor, "target_key");
      final int _cursorIndexOfCommandType = CursorUtil.getColumnIndexOrThrow(_cursor, "command_type");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfStep = CursorUtil.getColumnIndexOrThrow(_cursor, "step");
      final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
      final int _cursorIndexOfMaxAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "max_attempts");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfTotalDeadlineAt = CursorUtil.getColumnIndexOrThrow(_cursor, "total_deadline_at");
      final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_attempt_at");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
      final int _cursorIndexOfResultJson = CursorUtil.getColumnIndexOrThrow(_cursor, "result_json");
      final int _cursorIndexOfPossiblyDuplicated = CursorUtil.getColumnIndexOrThrow(_cursor, "possibly_duplicated");
      final int _cursorIndexOfRobot = CursorUtil.getColumnIndexOrThrow(_cursor, "robot");
      final int _cursorIndexOfForum = CursorUtil.getColumnIndexOrThrow(_cursor, "forum");
      final int _cursorIndexOfIntervalSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalSeconds");
      final DeliveryTaskEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final int _tmpCommandIndex;
        _tmpCommandIndex = _cursor.getInt(_cursorIndexOfCommandIndex);
        final int _tmpTargetIndex;
        _tmpTargetIndex = _cursor.getInt(_cursorIndexOfTargetIndex);
        final String _tmpTargetKey;
        if (_cursor.isNull(_cursorIndexOfTargetKey)) {
          _tmpTargetKey = null;
        } else {
          _tmpTargetKey = _cursor.getString(_cursorIndexOfTargetKey);
        }
        final int _tmpCommandType;
        _tmpCommandType = _cursor.getInt(_cursorIndexOfCommandType);
        final String _tmpPayloadJson;
        if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
          _tmpPayloadJson = null;
        } else {
          _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpStep;
        if (_cursor.isNull(_cursorIndexOfStep)) {
          _tmpStep = null;
        } else {
          _tmpStep = _cursor.getString(_cursorIndexOfStep);
        }
        final int _tmpAttempt;
        _tmpAttempt = _cursor.getInt(_cursorIndexOfAttempt);
        final int _tmpMaxAttempts;
        _tmpMaxAttempts = _cursor.getInt(_cursorIndexOfMaxAttempts);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final long _tmpTotalDeadlineAt;
        _tmpTotalDeadlineAt = _cursor.getLong(_cursorIndexOfTotalDeadlineAt);
        final long _tmpNextAttemptAt;
        _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final String _tmpResultJson;
        if (_cursor.isNull(_cursorIndexOfResultJson)) {
          _tmpResultJson = null;
        } else {
          _tmpResultJson = _cursor.getString(_cursorIndexOfResultJson);
        }
        final int _tmpPossiblyDuplicated;
        _tmpPossiblyDuplicated = _cursor.getInt(_cursorIndexOfPossiblyDuplicated);
        final String _tmpRobot;
        if (_cursor.isNull(_cursorIndexOfRobot)) {
          _tmpRobot = null;
        } else {
          _tmpRobot = _cursor.getString(_cursorIndexOfRobot);
        }
        final boolean _tmpForum;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfForum);
        _tmpForum = _tmp != 0;
        final long _tmpIntervalSeconds;
        _tmpIntervalSeconds = _cursor.getLong(_cursorIndexOfIntervalSeconds);
        _result = new DeliveryTaskEntity(_tmpTaskId,_tmpMessageId,_tmpRequestId,_tmpCommandIndex,_tmpTargetIndex,_tmpTargetKey,_tmpCommandType,_tmpPayloadJson,_tmpState,_tmpStep,_tmpAttempt,_tmpMaxAttempts,_tmpCreatedAt,_tmpUpdatedAt,_tmpTotalDeadlineAt,_tmpNextAttemptAt,_tmpLastError,_tmpResultJson,_tmpPossiblyDuplicated,_tmpRobot,_tmpForum,_tmpIntervalSeconds);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Long verificationDueAt(final String robot) {
    final String _sql = "SELECT MIN(next_attempt_at) FROM delivery_task WHERE robot=? AND forum=1 AND state='UNKNOWN' AND total_deadline_at>0 AND next_attempt_at<9223372036854775807 AND NOT EXISTS (SELECT 1 FROM forum_cancel c WHERE c.envelopeId=delivery_task.message_id)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (robot == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, robot);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getLong(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeliveryTaskEntity> succeededWithResult() {
    // Succeeded tasks that carry a result, oldest first; each row is read through getTask.
    final String _sql = "SELECT task_id FROM delivery_task WHERE state='SUCCEEDED' AND result_json IS NOT NULL ORDER BY updated_at";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the id count; each id costs a second query through getTask while this cursor
      // stays open.
      final List<DeliveryTaskEntity> _result = new ArrayList<DeliveryTaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // getString(0) reads task_id, the only selected column; getTask returns null for an id
        // without a row, and that value is added to the list as it is.
        _result.add(getTask(_cursor.getString(0)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed: every column is a string, a number, or a boolean stored as 1 or
  // 0 and mapped inline by the adapters and readers above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
