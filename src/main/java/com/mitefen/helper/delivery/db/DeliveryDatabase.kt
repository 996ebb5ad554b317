/*
 * Declares the Room database over five delivery tables at schema version 3 and hands out one
 * shared instance. Opening through get registers both migrations, so a version 1 file runs
 * MIGRATION_1_2 and then MIGRATION_2_3 in that order, and a version 2 file runs only the second.
 */
package com.mitefen.helper.delivery.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * 投递库只走正向迁移。升级时仍处于 RUNNING 的任务由 [MIGRATION_1_2] 标记为 UNKNOWN，待复核。
 */
@Database(
    entities = [
        InboundEnvelopeEntity::class,
        DeliveryTaskEntity::class,
        OutboxEntity::class,
        GroupGateEntity::class,
        ForumCancelEntity::class,
    ],
    version = 3,
)
abstract class DeliveryDatabase : RoomDatabase() {
    abstract fun deliveryDao(): DeliveryDao

    companion object {
        @Volatile private var instance: DeliveryDatabase? = null

        /**
         * The new delivery_task columns carry defaults, so existing rows take robot '', forum 0
         * and intervalSeconds 0. group_gate is created here without lastUnconfirmed, which
         * MIGRATION_2_3 adds.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE delivery_task ADD COLUMN robot TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE delivery_task ADD COLUMN forum INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE delivery_task ADD COLUMN intervalSeconds INTEGER NOT NULL DEFAULT 0")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS group_gate (robot TEXT NOT NULL, title TEXT NOT NULL, " +
                        "lastSuccess INTEGER NOT NULL, intervalSeconds INTEGER NOT NULL, " +
                        "uncertain INTEGER NOT NULL, lastElapsed INTEGER NOT NULL, boot INTEGER NOT NULL, " +
                        "PRIMARY KEY(robot,title))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS forum_cancel (envelopeId TEXT NOT NULL PRIMARY KEY, " +
                        "controlId TEXT NOT NULL, aid INTEGER NOT NULL, robot TEXT NOT NULL, generation INTEGER NOT NULL)",
                )
                db.execSQL("UPDATE delivery_task SET state='UNKNOWN', last_error='upgrade_running_requires_review' WHERE state='RUNNING'")
            }
        }

        /**
         * Example: take an uncertain gate with two matching UNKNOWN forum tasks, one with
         * total_deadline_at 5000 and one with total_deadline_at 0 and updated_at 7000. It gets
         * lastUnconfirmed 7000 and is reset to uncertain 0, lastElapsed 0, boot -1. With no
         * matching task, COALESCE yields 0.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Gates not rewritten by the UPDATE below keep lastUnconfirmed 0 from this column
                // default.
                db.execSQL("ALTER TABLE group_gate ADD COLUMN lastUnconfirmed INTEGER NOT NULL DEFAULT 0")
                // 不确定的闸门改用对应论坛任务中最晚的 UNKNOWN 时间记录
                db.execSQL(
                    "UPDATE group_gate SET " +
                        "lastUnconfirmed=COALESCE((SELECT MAX(CASE WHEN t.total_deadline_at>0 THEN " +
                        "t.total_deadline_at ELSE t.updated_at END) " +
                        "FROM delivery_task t WHERE t.robot=group_gate.robot AND t.target_key=group_gate.title " +
                        "AND t.forum=1 AND t.state='UNKNOWN'),0), " +
                        "uncertain=0, lastElapsed=0, boot=-1 WHERE uncertain=1",
                )
            }
        }

        /**
         * Double-checked locking on the volatile field builds the database once. Passing the
         * application context means the singleton does not hold the caller's own context.
         */
        fun get(context: Context): DeliveryDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext, DeliveryDatabase::class.java, "robot_delivery.db",
            ).addMigrations(MIGRATION_1_2, MIGRATION_2_3).build().also { instance = it }
        }
    }
}
