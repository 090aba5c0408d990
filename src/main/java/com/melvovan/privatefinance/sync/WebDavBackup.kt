/*
 * Backs up the ledger's JSONL event files to a WebDAV server and restores them, keeping the last
 * synced sequence number and time through the injected setting accessors. status compares the
 * book's sequence with the stored one to report unsynced events and a staleness warning. upload
 * and restore both end by calling markSynced with the book's current sequence. A restore first
 * downloads into a staging directory, then restoreFromDirectory replaces the local event files and
 * rebuilds the book from the log.
 */
package com.melvovan.privatefinance.sync

import com.melvovan.privatefinance.ledger.JsonlEventLog
import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.ledger.LedgerError
import com.melvovan.privatefinance.ledger.LedgerEventCodec
import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit

class WebDavBackup(
    private val root: File,
    private val getSetting: (String) -> String?,
    private val putSetting: (String, String) -> Unit,
    private val clientFactory: () -> WebDavClient?,
) {
    fun status(book: LedgerBook, now: Long = System.currentTimeMillis()): BackupStatus {
        val configured = !getSetting(URL).isNullOrBlank()
        val lastSeq = getSetting(LAST_SEQ)?.toLongOrNull() ?: 0L
        val lastAt = getSetting(LAST_AT)?.toLongOrNull()
        // Clamped at zero, so a stored sequence ahead of the book (for example stored 12, book 9)
        // reports 0 unsynced rather than -3.
        val unsynced = (book.seq() - lastSeq).coerceAtLeast(0L)
        if (!configured) return BackupStatus(lastSeq, book.seq(), unsynced, lastAt, 0, false, false)
        // Counts whole days, truncated, so 47 hours gives 1 day, which is below the 2-day
        // threshold. A non-empty book that has never synced warns at once.
        val days = lastAt?.let { TimeUnit.MILLISECONDS.toDays(now - it).toInt().coerceAtLeast(0) } ?: 0
        val warning = book.seq() > 0 && (lastAt == null || days >= UNSYNCED_WARNING_DAYS)
        return BackupStatus(lastSeq, book.seq(), unsynced, lastAt, days, warning, true)
    }

    fun upload(book: LedgerBook) {
        val client = clientFactory() ?: error("请先填写局域网 WebDAV 地址和凭据")
        client.mkcol("events")
        JsonlEventLog(root).eventsDir().listFiles { _, name -> name.endsWith(".jsonl") }.orEmpty().forEach { file ->
            client.putIfUnchanged("events/${file.name}", file.readBytes())
        }
        markSynced(book.seq())
    }

    fun restore(book: LedgerBook) {
        val client = clientFactory() ?: error("请先填写局域网 WebDAV 地址和凭据")
        val names = client.list("events").filter { it.endsWith(".jsonl") }
        val staging = File(root, "restore-staging").apply { deleteRecursively(); mkdirs() }
        val stagingDir = staging.canonicalFile
        names.forEach { name ->
            val target = File(stagingDir, name)
            // Skips any listed name that resolves outside the staging directory, such as one
            // containing a path separator or a parent reference.
            if (target.canonicalFile.parentFile != stagingDir) return@forEach
            client.get("events/$name")?.let { target.writeBytes(it) }
        }
        restoreFromDirectory(book, staging)
        markSynced(book.seq())
    }

    fun restoreFromDirectory(book: LedgerBook, source: File) {
        val remote = source.listFiles { _, name -> name.endsWith(".jsonl") }.orEmpty()
            .flatMap { it.readLines().filter(String::isNotBlank).map(LedgerEventCodec::decode) }
        val local = book.events
        val localIds = local.map { it.id }.toSet()
        val remoteIds = remote.map { it.id }.toSet()
        // Only overwrite the local log when the source contains every local event.
        if (localIds.isNotEmpty() && !remoteIds.containsAll(localIds)) {
            throw LedgerError("远端不是本地账本的完整超集，已拒绝覆盖。请先导出本地数据。")
        }
        // Deletes every existing file in the events directory, not only the .jsonl ones, before
        // the source files are copied in.
        val events = JsonlEventLog(root).eventsDir().apply { mkdirs(); listFiles()?.forEach(File::delete) }
        source.listFiles { _, name -> name.endsWith(".jsonl") }.orEmpty().forEach { file -> file.copyTo(File(events, file.name), overwrite = true) }
        book.rebuildFromLog()
    }

    fun markSynced(seq: Long, now: Long = System.currentTimeMillis()) {
        putSetting(LAST_SEQ, seq.toString()); putSetting(LAST_AT, now.toString())
    }

    companion object {
        const val URL = "webdav_url"
        const val USER = "webdav_user"
        const val PASSWORD = "webdav_password"
        const val LAST_SEQ = "last_synced_seq"
        const val LAST_AT = "last_synced_at"
        const val UNSYNCED_WARNING_DAYS = 2

        /**
         * A null timestamp gives the never-synced label; otherwise it returns Instant's ISO-8601
         * UTC text.
         */
        fun formatInstant(epochMillis: Long?): String = epochMillis?.let(Instant::ofEpochMilli)?.toString() ?: "从未同步"
    }
}
