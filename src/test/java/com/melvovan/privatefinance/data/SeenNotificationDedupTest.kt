/*
 * Uses a Room database file to check three things about seen-notification digests: a digest can be
 * inserted once, a repeat insert is refused, and deleting the digest frees it for a new insert.
 */
package com.melvovan.privatefinance.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeenNotificationDedupTest {
    @Test
    fun aSeenFingerprintIsRefusedUntilItIsDeleted() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val db = Room.databaseBuilder(context, AppDatabase::class.java, "dedup-test.db").allowMainThreadQueries().build()
        val dao = db.seenNotifications()
        assertTrue(dao.insert(SeenNotification("digest-1", 1L)) > 0)
        // The same digest with a new time returns -1, the row id Room reports when an insert adds
        // no row.
        assertEquals(-1L, dao.insert(SeenNotification("digest-1", 2L)))
        dao.delete("digest-1")
        // After the delete the digest is free again, whatever its earlier time was.
        assertTrue(dao.insert(SeenNotification("digest-1", 3L)) > 0)
        db.close()
    }
}
