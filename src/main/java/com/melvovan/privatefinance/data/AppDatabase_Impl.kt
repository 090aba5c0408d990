/*
 * Maps the single seen_notifications table onto Room at schema version 1. The open delegate
 * creates, drops and validates that table. Each time the database opens, onOpen starts change
 * tracking. The invalidation tracker and clearAllTables cover only this table. The DAO is built on
 * first request and then reused. No type converters or auto-migrations are declared.
 */
package com.melvovan.privatefinance.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first seenNotifications() call and reused afterwards; Kotlin's default lazy mode
   * is synchronized, so concurrent first calls still share one instance.
   */
  private val _seenNotificationDao: Lazy<SeenNotificationDao> = lazy {
    SeenNotificationDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first string is the same identity value that createAllTables writes into
    // room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "50f475e7fc7db6da12fc6deb4ea464c7", "d829befd6ebfe324653bc3d6a7efa5d6") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // fingerprint is the primary key, so the table holds at most one row per fingerprint, and
        // neither column may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `seen_notifications` (`fingerprint` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`fingerprint`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps a single identity row even if this runs
        // again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '50f475e7fc7db6da12fc6deb4ea464c7')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the entity table is dropped; room_master_table stays.
        connection.execSQL("DROP TABLE IF EXISTS `seen_notifications`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Needed on every open so that writes to seen_notifications notify observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit =
          dropFtsSyncTriggers(connection)

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // A primary-key position of 1 marks fingerprint as the key column, and 0 means createdAt
        // is not part of the key.
        val _columnsSeenNotifications: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeenNotifications.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeenNotifications.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeenNotifications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeenNotifications: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSeenNotifications: TableInfo = TableInfo("seen_notifications",
            _columnsSeenNotifications, _foreignKeysSeenNotifications, _indicesSeenNotifications)
        // Reads the live table from SQLite; any difference in columns, types, nullability, key
        // position, foreign keys or indices fails the check.
        val _existingSeenNotifications: TableInfo = read(connection, "seen_notifications")
        if (!_infoSeenNotifications.equals(_existingSeenNotifications)) {
          // The failure message lists both the expected and the found table info to show where
          // they differ.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |seen_notifications(com.melvovan.privatefinance.data.SeenNotification).
              | Expected:
              |""".trimMargin() + _infoSeenNotifications + """
              |
              | Found:
              |""".trimMargin() + _existingSeenNotifications)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because no shadow tables or views depend on seen_notifications.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "seen_notifications")
  }

  public override fun clearAllTables() {
    // Deletes every row from the one table while keeping its schema.
    super.performClear(false, "seen_notifications")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The converter list comes back empty, so no converter instances need to be supplied.
    _typeConvertersMap.put(SeenNotificationDao::class, SeenNotificationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
      AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // The list is empty, so no version upgrade steps are defined for this schema.
    return _autoMigrations
  }

  public override fun seenNotifications(): SeenNotificationDao = _seenNotificationDao.value
}
