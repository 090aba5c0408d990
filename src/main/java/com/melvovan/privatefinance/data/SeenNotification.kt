/*
 * Row type for seen_notifications, keyed by its unique fingerprint string.
 */
package com.melvovan.privatefinance.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "seen_notifications")
data class SeenNotification(
    @PrimaryKey val fingerprint: String,
    val createdAt: Long,
)
