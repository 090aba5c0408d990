/*
 * Records each fingerprint once and lets a caller remove a fingerprint's row.
 */
package com.melvovan.privatefinance.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SeenNotificationDao {
    /**
     * With IGNORE, inserting an existing fingerprint returns -1 instead of a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(row: SeenNotification): Long

    @Query("DELETE FROM seen_notifications WHERE fingerprint = :fingerprint")
    suspend fun delete(fingerprint: String)
}
