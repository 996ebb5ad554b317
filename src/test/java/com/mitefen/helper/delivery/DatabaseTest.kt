/*
 * Builds old database files by hand with raw SQLite and marks them as version 1 or 2. The next DAO
 * call opens them through Room, so the migrations run and their results can be checked. oldFile
 * resets delivery first so no open database holds the file, writes the tables and task rows, and
 * returns the handle. The test must close that handle before any DAO call. A last case checks that
 * clearAllTables empties all five tables.
 */
package com.mitefen.helper.delivery

import android.database.sqlite.SQLiteDatabase
import com.mitefen.helper.DeliveryTest
import com.mitefen.helper.delivery.db.DeliveryDatabase
import com.mitefen.helper.delivery.db.ForumCancelEntity
import com.mitefen.helper.delivery.db.GroupGateEntity
import com.mitefen.helper.onWorker
import com.mitefen.helper.resetDelivery
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest : DeliveryTest() {
    /**
     * Column list of the version 1 delivery_task table; the version 2 file adds robot, forum and
     * intervalSeconds on top of it.
     */
    private val taskColumns = "task_id TEXT NOT NULL, message_id TEXT NOT NULL, request_id TEXT, command_index INTEGER NOT NULL, " +
        "target_index INTEGER NOT NULL, target_key TEXT NOT NULL, command_type INTEGER NOT NULL, payload_json TEXT NOT NULL, " +
        "state TEXT NOT NULL, step TEXT NOT NULL, attempt INTEGER NOT NULL, max_attempts INTEGER NOT NULL, created_at INTEGER NOT NULL, " +
        "updated_at INTEGER NOT NULL, total_deadline_at INTEGER NOT NULL, next_attempt_at INTEGER NOT NULL, last_error TEXT, " +
        "result_json TEXT, possibly_duplicated INTEGER NOT NULL"

    /** An old database file as version 1 wrote it, with the tasks (id, state, deadline, updated_at) given. */
    private fun oldFile(version: Int, vararg tasks: List<Any>): SQLiteDatabase {
        resetDelivery()
        val path = app.getDatabasePath("robot_delivery.db")
        // Any file left from an earlier start is deleted, so the tables below are created fresh.
        SQLiteDatabase.deleteDatabase(path)
        path.parentFile!!.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(path, null)
        db.execSQL("CREATE TABLE inbound_envelope (message_id TEXT NOT NULL, payload_hash TEXT NOT NULL, raw_payload TEXT NOT NULL, meta TEXT, " +
            "api_send INTEGER, request_id TEXT, received_at INTEGER NOT NULL, status TEXT NOT NULL, task_count INTEGER NOT NULL, " +
            "completed_count INTEGER NOT NULL, PRIMARY KEY(message_id))")
        db.execSQL("CREATE TABLE delivery_task ($taskColumns, PRIMARY KEY(task_id))")
        db.execSQL("CREATE INDEX index_delivery_task_state_next_attempt_at ON delivery_task (state, next_attempt_at)")
        db.execSQL("CREATE INDEX index_delivery_task_message_id ON delivery_task (message_id)")
        db.execSQL("CREATE UNIQUE INDEX index_delivery_task_message_id_command_index_target_index ON delivery_task (message_id, command_index, target_index)")
        db.execSQL("CREATE TABLE outbox (id TEXT NOT NULL, kind TEXT NOT NULL, correlation_id TEXT NOT NULL, payload_json TEXT NOT NULL, " +
            "state TEXT NOT NULL, attempt INTEGER NOT NULL, max_attempts INTEGER NOT NULL, next_attempt_at INTEGER NOT NULL, " +
            "created_at INTEGER NOT NULL, sent_at INTEGER, last_error TEXT, PRIMARY KEY(id))")
        db.execSQL("CREATE INDEX index_outbox_state_next_attempt_at ON outbox (state, next_attempt_at)")
        // Version 2 adds the three task columns with defaults, plus the group_gate and
        // forum_cancel tables.
        if (version == 2) {
            db.execSQL("ALTER TABLE delivery_task ADD COLUMN robot TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE delivery_task ADD COLUMN forum INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE delivery_task ADD COLUMN intervalSeconds INTEGER NOT NULL DEFAULT 0")
            db.execSQL("CREATE TABLE group_gate (robot TEXT NOT NULL, title TEXT NOT NULL, lastSuccess INTEGER NOT NULL, intervalSeconds INTEGER NOT NULL, " +
                "uncertain INTEGER NOT NULL, lastElapsed INTEGER NOT NULL, boot INTEGER NOT NULL, PRIMARY KEY(robot,title))")
            db.execSQL("CREATE TABLE forum_cancel (envelopeId TEXT NOT NULL PRIMARY KEY, controlId TEXT NOT NULL, aid INTEGER NOT NULL, " +
                "robot TEXT NOT NULL, generation INTEGER NOT NULL)")
        }
        // The row index becomes target_index, which keeps the unique index on message, command and
        // target satisfied. The bind order puts updated into updated_at and deadline into
        // total_deadline_at.
        tasks.forEachIndexed { i, (id, state, deadline, updated) ->
            db.execSQL("INSERT INTO delivery_task (task_id, message_id, command_index, target_index, target_key, command_type, payload_json, state, " +
                "step, attempt, max_attempts, created_at, updated_at, total_deadline_at, next_attempt_at, possibly_duplicated) " +
                "VALUES (?, 'm1', 0, ?, 'g', 203, '{}', ?, 'SENDING', 1, 3, 0, ?, ?, 0, 0)", arrayOf(id, i, state, updated, deadline))
        }
        // Sets SQLite's user_version, the number Room compares with its own to choose migrations.
        db.version = version
        return db
    }

    @Test
    fun versionOneUpgradesAndItsRunningTasksBecomeUnknown() {
        // tasks() opens the file through Room and so runs the upgrade. The RUNNING row becomes
        // UNKNOWN with a review error, the PENDING row is kept, and the new robot column reads as
        // empty.
        oldFile(1, listOf("t1", "RUNNING", 0, 0), listOf("t2", "PENDING", 0, 0)).close()
        val tasks = tasks("m1")
        assertEquals(listOf("UNKNOWN", "PENDING"), tasks.map { it.state })
        assertEquals("upgrade_running_requires_review", tasks[0].lastError)
        assertEquals("", tasks[1].robot)
    }

    @Test
    fun versionTwoGatesTakeTheLatestUnknownForumTime() {
        val db = oldFile(2, listOf("t1", "UNKNOWN", 5_000, 1_000), listOf("t2", "UNKNOWN", 0, 7_000))
        db.execSQL("UPDATE delivery_task SET robot = ?, forum = 1", arrayOf("r"))
        // The old gate row holds lastSuccess 0, interval 60, uncertain 1, lastElapsed 123 and boot
        // 4.
        db.execSQL("INSERT INTO group_gate VALUES (?, ?, 0, 60, 1, 123, 4)", arrayOf("r", "g"))
        db.close()
        // After the upgrade lastSuccess and interval stay 0 and 60, uncertain becomes false,
        // lastElapsed 0 and boot -1. The added last value is 7 000, the largest of the two rows'
        // times (5 000, 1 000, 0 and 7 000).
        assertEquals(GroupGateEntity("r", "g", 0, 60, false, 0, -1, 7_000), onWorker { dao.groupGate("r", "g") })
    }

    @Test
    fun clearAllTablesEmptiesEveryTable() {
        accept("m1", command(203, "a"))
        onWorker {
            dao.saveGate(GroupGateEntity("robot-1", "a"))
            dao.insertCancellation(ForumCancelEntity("m2", "c1", 7, "robot-1", 1))
            // The gate and cancellation rows, with the envelope, task and ack from accept, put
            // data in all five tables before clearing.
            DeliveryDatabase.get(app).clearAllTables()
        }
        val counts = onWorker {
            listOf("inbound_envelope", "delivery_task", "outbox", "group_gate", "forum_cancel").map { table ->
                DeliveryDatabase.get(app).query("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getInt(0) }
            }
        }
        assertEquals(listOf(0, 0, 0, 0, 0), counts)
    }
}
