/*
 * Implements the DeliveryDatabase contract: it creates the version 3 schema on a fresh file,
 * checks a migrated file against the expected table shapes, and supplies the DAO and table-change
 * tracking. createOpenHelper wires a delegate into RoomOpenHelper. For a new file that helper
 * calls createAllTables and onCreate, and for an older one it calls onPreMigrate, the registered
 * migrations and onValidateSchema. It calls onOpen after either path. The identity hash written
 * into room_master_table is the one the helper checks when the file is opened again.
 * clearAllTables empties every table in one transaction and then compacts the file.
 */
package com.mitefen.helper.delivery.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class DeliveryDatabase_Impl : DeliveryDatabase() {
  /**
   * Built on the first deliveryDao() call. Kotlin's lazy is synchronized by default, so every
   * caller shares one DeliveryDao_Impl bound to this database.
   */
  private val _deliveryDao: Lazy<DeliveryDao> = lazy {
    DeliveryDao_Impl(this)
  }

  /**
   * The version 3 given to the delegate is the target RoomOpenHelper migrates to. The two trailing
   * strings are the identity hash checked against room_master_table and the legacy hash.
   */
  override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(3) {
      // Runs for a file with no schema and creates the final version 3 layout directly. A fresh
      // install therefore never passes through the migrations and must end up with the same
      // columns, defaults and indexes they produce.
      override fun createAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `inbound_envelope` (`message_id` TEXT NOT NULL, `payload_hash` TEXT NOT NULL, `raw_payload` TEXT NOT NULL, `meta` TEXT, `api_send` INTEGER, `request_id` TEXT, `received_at` INTEGER NOT NULL, `status` TEXT NOT NULL, `task_count` INTEGER NOT NULL, `completed_count` INTEGER NOT NULL, PRIMARY KEY(`message_id`))")
        // The DEFAULT clauses on robot, forum and intervalSeconds match the ALTER TABLE statements
        // of MIGRATION_1_2 and the defaults expected in onValidateSchema. Fresh and upgraded files
        // therefore describe the same table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `delivery_task` (`task_id` TEXT NOT NULL, `message_id` TEXT NOT NULL, `request_id` TEXT, `command_index` INTEGER NOT NULL, `target_index` INTEGER NOT NULL, `target_key` TEXT NOT NULL, `command_type` INTEGER NOT NULL, `payload_json` TEXT NOT NULL, `state` TEXT NOT NULL, `step` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `max_attempts` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `total_deadline_at` INTEGER NOT NULL, `next_attempt_at` INTEGER NOT NULL, `last_error` TEXT, `result_json` TEXT, `possibly_duplicated` INTEGER NOT NULL, `robot` TEXT NOT NULL DEFAULT '', `forum` INTEGER NOT NULL DEFAULT 0, `intervalSeconds` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`task_id`))")
        // Because state comes first and next_attempt_at second, a query that fixes state and
        // ranges or orders on next_attempt_at can use this index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_task_state_next_attempt_at` ON `delivery_task` (`state`, `next_attempt_at`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_task_message_id` ON `delivery_task` (`message_id`)")
        // This index is unique over message_id, command_index and target_index. A message can hold
        // at most one task per command and target pair, and a second insert of the same triple
        // breaks the constraint.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_delivery_task_message_id_command_index_target_index` ON `delivery_task` (`message_id`, `command_index`, `target_index`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `correlation_id` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `state` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `max_attempts` INTEGER NOT NULL, `next_attempt_at` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `sent_at` INTEGER, `last_error` TEXT, PRIMARY KEY(`id`))")
        // Uses the same state-then-next_attempt_at layout as the task index, here for outbox rows.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_state_next_attempt_at` ON `outbox` (`state`, `next_attempt_at`)")
        // The composite key robot plus title allows one gate per robot and title. lastUnconfirmed
        // carries the same DEFAULT 0 that MIGRATION_2_3 adds.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_gate` (`robot` TEXT NOT NULL, `title` TEXT NOT NULL, `lastSuccess` INTEGER NOT NULL, `intervalSeconds` INTEGER NOT NULL, `uncertain` INTEGER NOT NULL, `lastElapsed` INTEGER NOT NULL, `boot` INTEGER NOT NULL, `lastUnconfirmed` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`robot`, `title`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `forum_cancel` (`envelopeId` TEXT NOT NULL, `controlId` TEXT NOT NULL, `aid` INTEGER NOT NULL, `robot` TEXT NOT NULL, `generation` INTEGER NOT NULL, PRIMARY KEY(`envelopeId`))")
        // room_master_table stores the schema identity hash. The open helper compares it with the
        // hash passed to RoomOpenHelper, which catches a schema change made without a version
        // bump.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps a single identity row, even if this runs on a
        // file that already has one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6466c08540c0c5f3ef0cca979b5f3875')")
      }

      // Used when the helper rebuilds the database instead of migrating. The tables are dropped
      // first, and registered callbacks hear onDestructiveMigration afterwards; that step is
      // skipped when mCallbacks is null.
      override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `inbound_envelope`")
        db.execSQL("DROP TABLE IF EXISTS `delivery_task`")
        db.execSQL("DROP TABLE IF EXISTS `outbox`")
        db.execSQL("DROP TABLE IF EXISTS `group_gate`")
        db.execSQL("DROP TABLE IF EXISTS `forum_cancel`")
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      // Forwards the creation event to registered callbacks once the tables exist, and does
      // nothing when the callback list is null.
      override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      // mDatabase must be set before internalInitInvalidationTracker, which prepares change
      // tracking on this connection. Callbacks see onOpen only after both steps.
      override fun onOpen(db: SupportSQLiteDatabase) {
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      override fun onPreMigrate(db: SupportSQLiteDatabase) {
        // 迁移前删除 Room 的 FTS 内容同步触发器
        val _triggerNames: MutableList<String> = mutableListOf()
        // All trigger names are collected and the cursor closed before any DROP runs, so
        // sqlite_master is not altered while it is being read.
        db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { _cursor ->
          while (_cursor.moveToNext()) {
            _triggerNames.add(_cursor.getString(0))
          }
        }
        for (_triggerName in _triggerNames) {
          // Only triggers with this prefix are removed; any other trigger in the file survives the
          // migration.
          if (_triggerName.startsWith("room_fts_content_sync_")) {
            db.execSQL("DROP TRIGGER IF EXISTS " + _triggerName)
          }
        }
      }

      // Nothing is restored after migration, because none of the five tables has content-sync
      // triggers to recreate.
      override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // Runs after migrations. It builds each table's expected shape and compares it with
      // TableInfo.read from the file. The first mismatch returns an invalid result carrying both
      // the expected and the found description, which makes the open fail.
      override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        val _columnsInboundEnvelope: HashMap<String, TableInfo.Column> = HashMap(10)
        // The Column arguments are name, SQL type, not-null flag, position in the primary key (1
        // for the first key column, 0 for a non-key column), and the default value text, which is
        // null when none is declared.
        _columnsInboundEnvelope.put("message_id", TableInfo.Column("message_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboundEnvelope.put("payload_hash", TableInfo.Column("payload_hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboundEnvelope.put("raw_payload", TableInfo.Column("raw_payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboundEnvelope.put("meta", TableInfo.Column("meta", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboundEnvelope.put("api_send", TableInfo.Column("api_send", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboundEnvelope.put("request_id", TableInfo.Column("request_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboundEnvelope.put("received_at", TableInfo.Column("received_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboundEnvelope.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboundEnvelope.put("task_count", TableInfo.Column("task_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboundEnvelope.put("completed_count", TableInfo.Column("completed_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInboundEnvelope: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesInboundEnvelope: HashSet<TableInfo.Index> = HashSet(0)
        val _infoInboundEnvelope: TableInfo = TableInfo("inbound_envelope", _columnsInboundEnvelope, _foreignKeysInboundEnvelope, _indicesInboundEnvelope)
        val _existingInboundEnvelope: TableInfo = TableInfo.read(db, "inbound_envelope")
        // Equality covers the column map, the foreign keys and the indices, so a missing index
        // fails validation just as a missing column does.
        if (!_infoInboundEnvelope.equals(_existingInboundEnvelope)) {
          return RoomOpenHelper.ValidationResult(false, """
              |inbound_envelope(com.mitefen.helper.delivery.db.InboundEnvelopeEntity).
              | Expected:
              |""".trimMargin() + _infoInboundEnvelope + """
              |
              | Found:
              |""".trimMargin() + _existingInboundEnvelope)
        }
        // Twenty-two columns: nineteen plus the three that MIGRATION_1_2 adds.
        val _columnsDeliveryTask: HashMap<String, TableInfo.Column> = HashMap(22)
        _columnsDeliveryTask.put("task_id", TableInfo.Column("task_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("message_id", TableInfo.Column("message_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("request_id", TableInfo.Column("request_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("command_index", TableInfo.Column("command_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("target_index", TableInfo.Column("target_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("target_key", TableInfo.Column("target_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("command_type", TableInfo.Column("command_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("payload_json", TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("step", TableInfo.Column("step", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("attempt", TableInfo.Column("attempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("max_attempts", TableInfo.Column("max_attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("total_deadline_at", TableInfo.Column("total_deadline_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("next_attempt_at", TableInfo.Column("next_attempt_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("last_error", TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("result_json", TableInfo.Column("result_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("possibly_duplicated", TableInfo.Column("possibly_duplicated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default is the SQL text '' with its quotes here, and 0 for the next two
        // columns. This is the same text the CREATE and ALTER statements declare.
        _columnsDeliveryTask.put("robot", TableInfo.Column("robot", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("forum", TableInfo.Column("forum", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryTask.put("intervalSeconds", TableInfo.Column("intervalSeconds", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDeliveryTask: HashSet<TableInfo.ForeignKey> = HashSet(0)
        // All three indexes must exist in the file, and the unique flag on the third is part of
        // the comparison.
        val _indicesDeliveryTask: HashSet<TableInfo.Index> = HashSet(3)
        _indicesDeliveryTask.add(TableInfo.Index("index_delivery_task_state_next_attempt_at", false, listOf("state", "next_attempt_at"), listOf("ASC", "ASC")))
        _indicesDeliveryTask.add(TableInfo.Index("index_delivery_task_message_id", false, listOf("message_id"), listOf("ASC")))
        _indicesDeliveryTask.add(TableInfo.Index("index_delivery_task_message_id_command_index_target_index", true, listOf("message_id", "command_index", "target_index"), listOf("ASC", "ASC", "ASC")))
        val _infoDeliveryTask: TableInfo = TableInfo("delivery_task", _columnsDeliveryTask, _foreignKeysDeliveryTask, _indicesDeliveryTask)
        val _existingDeliveryTask: TableInfo = TableInfo.read(db, "delivery_task")
        if (!_infoDeliveryTask.equals(_existingDeliveryTask)) {
          return RoomOpenHelper.ValidationResult(false, """
              |delivery_task(com.mitefen.helper.delivery.db.DeliveryTaskEntity).
              | Expected:
              |""".trimMargin() + _infoDeliveryTask + """
              |
              | Found:
              |""".trimMargin() + _existingDeliveryTask)
        }
        // In outbox, sent_at and last_error are the only nullable columns, and id is the sole key.
        val _columnsOutbox: HashMap<String, TableInfo.Column> = HashMap(11)
        _columnsOutbox.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("correlation_id", TableInfo.Column("correlation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payload_json", TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("attempt", TableInfo.Column("attempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("max_attempts", TableInfo.Column("max_attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("next_attempt_at", TableInfo.Column("next_attempt_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("sent_at", TableInfo.Column("sent_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("last_error", TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesOutbox: HashSet<TableInfo.Index> = HashSet(1)
        _indicesOutbox.add(TableInfo.Index("index_outbox_state_next_attempt_at", false, listOf("state", "next_attempt_at"), listOf("ASC", "ASC")))
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = TableInfo.read(db, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenHelper.ValidationResult(false, """
              |outbox(com.mitefen.helper.delivery.db.OutboxEntity).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        val _columnsGroupGate: HashMap<String, TableInfo.Column> = HashMap(8)
        _columnsGroupGate.put("robot", TableInfo.Column("robot", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 places title after robot in the composite key, matching PRIMARY KEY(robot,
        // title).
        _columnsGroupGate.put("title", TableInfo.Column("title", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupGate.put("lastSuccess", TableInfo.Column("lastSuccess", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupGate.put("intervalSeconds", TableInfo.Column("intervalSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupGate.put("uncertain", TableInfo.Column("uncertain", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupGate.put("lastElapsed", TableInfo.Column("lastElapsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupGate.put("boot", TableInfo.Column("boot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The only group_gate column with a declared default, matching the DEFAULT 0 added in
        // MIGRATION_2_3.
        _columnsGroupGate.put("lastUnconfirmed", TableInfo.Column("lastUnconfirmed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupGate: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesGroupGate: HashSet<TableInfo.Index> = HashSet(0)
        val _infoGroupGate: TableInfo = TableInfo("group_gate", _columnsGroupGate, _foreignKeysGroupGate, _indicesGroupGate)
        val _existingGroupGate: TableInfo = TableInfo.read(db, "group_gate")
        if (!_infoGroupGate.equals(_existingGroupGate)) {
          return RoomOpenHelper.ValidationResult(false, """
              |group_gate(com.mitefen.helper.delivery.db.GroupGateEntity).
              | Expected:
              |""".trimMargin() + _infoGroupGate + """
              |
              | Found:
              |""".trimMargin() + _existingGroupGate)
        }
        // forum_cancel is keyed by envelopeId alone, which allows one row per envelope.
        val _columnsForumCancel: HashMap<String, TableInfo.Column> = HashMap(5)
        _columnsForumCancel.put("envelopeId", TableInfo.Column("envelopeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumCancel.put("controlId", TableInfo.Column("controlId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumCancel.put("aid", TableInfo.Column("aid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumCancel.put("robot", TableInfo.Column("robot", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForumCancel.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysForumCancel: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesForumCancel: HashSet<TableInfo.Index> = HashSet(0)
        val _infoForumCancel: TableInfo = TableInfo("forum_cancel", _columnsForumCancel, _foreignKeysForumCancel, _indicesForumCancel)
        val _existingForumCancel: TableInfo = TableInfo.read(db, "forum_cancel")
        if (!_infoForumCancel.equals(_existingForumCancel)) {
          return RoomOpenHelper.ValidationResult(false, """
              |forum_cancel(com.mitefen.helper.delivery.db.ForumCancelEntity).
              | Expected:
              |""".trimMargin() + _infoForumCancel + """
              |
              | Found:
              |""".trimMargin() + _existingForumCancel)
        }
        // Reached only when all five tables matched.
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "6466c08540c0c5f3ef0cca979b5f3875", "ac195583e6e4fd7c24aafde4501be048")
    // The SQLite configuration takes the context and file name from the Room configuration and
    // uses the RoomOpenHelper as its callback. Schema creation, migration and validation therefore
    // run whenever the factory's helper opens the file.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  /**
   * Tracks the five entity tables for change notification. Both maps are empty because the schema
   * has no FTS shadow tables and no views.
   */
  override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "inbound_envelope", "delivery_task", "outbox", "group_gate", "forum_cancel")
  }

  /**
   * Refuses to run on the main thread. The five DELETEs share one transaction, so either all
   * tables are emptied or none are.
   */
  public override fun clearAllTables() {
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      super.beginTransaction()
      _db.execSQL("DELETE FROM `inbound_envelope`")
      _db.execSQL("DELETE FROM `delivery_task`")
      _db.execSQL("DELETE FROM `outbox`")
      _db.execSQL("DELETE FROM `group_gate`")
      _db.execSQL("DELETE FROM `forum_cancel`")
      super.setTransactionSuccessful()
    } finally {
      // endTransaction runs even when a DELETE throws, and rolls back unless
      // setTransactionSuccessful was reached.
      super.endTransaction()
      // A full WAL checkpoint copies logged pages into the main file before VACUUM rebuilds it.
      // The returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // VACUUM cannot run inside a transaction, so it is skipped when this call sits within an
      // outer transaction that is still open on the connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Reports, for DeliveryDao, the converter classes DeliveryDao_Impl declares it needs, so Room
   * can check that they were supplied.
   */
  override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap()
    _typeConvertersMap.put(DeliveryDao::class.java, DeliveryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * There are no auto-migration specs, so every upgrade relies on the Migration objects registered
   * in DeliveryDatabase.get.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns a new empty list on each call, so no automatic migration is added to the manual ones.
   */
  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same lazily built DAO.
   */
  public override fun deliveryDao(): DeliveryDao = _deliveryDao.value
}
