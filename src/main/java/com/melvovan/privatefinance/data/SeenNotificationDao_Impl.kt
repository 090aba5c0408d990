/*
 * Implements the DAO by running each call through performSuspending on the given database as a
 * write inside a transaction. insert passes the row to a prebuilt adapter that binds it to an
 * INSERT OR IGNORE statement. delete prepares, binds and steps a DELETE by fingerprint, then
 * closes the statement.
 */
package com.melvovan.privatefinance.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SeenNotificationDao_Impl(
  __db: RoomDatabase,
) : SeenNotificationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSeenNotification: EntityInsertAdapter<SeenNotification>
  init {
    this.__db = __db
    this.__insertAdapterOfSeenNotification = object : EntityInsertAdapter<SeenNotification>() {
      // This column order fixes the bind indices used below: 1 for fingerprint, 2 for createdAt.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `seen_notifications` (`fingerprint`,`createdAt`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SeenNotification) {
        statement.bindText(1, entity.fingerprint)
        statement.bindLong(2, entity.createdAt)
      }
    }
  }

  public override suspend fun insert(row: SeenNotification): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfSeenNotification.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun delete(fingerprint: String) {
    val _sql: String = "DELETE FROM seen_notifications WHERE fingerprint = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, fingerprint)
        _stmt.step()
      } finally {
        // Runs even when binding or stepping throws, so the prepared statement is always released.
        _stmt.close()
      }
    }
  }

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
