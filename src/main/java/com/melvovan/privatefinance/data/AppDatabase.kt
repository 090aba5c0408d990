package com.melvovan.privatefinance.data

import androidx.room.Database
import androidx.room.RoomDatabase

/** The notifications already seen, for dedup; Room finds the committed AppDatabase_Impl. */
@Database(entities = [SeenNotification::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun seenNotifications(): SeenNotificationDao
}
