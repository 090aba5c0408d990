package com.melvovan.privatefinance.ledger

import java.io.File
import java.io.RandomAccessFile
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Private JSONL append log for financial ledger events.
 *
 * The on-disk layout is `<root>/events/YYYY-MM.jsonl`. Each file is opened with a file
 * descriptor, appended with an `fsync`, and read back line by line. A torn final line
 * is quarantined only when it cannot be decoded as a complete `LedgerEvent`.
 */
class JsonlEventLog(private val root: File) {

    fun eventsDir(): File {
        val dir = File(root, "events")
        dir.mkdirs()
        return dir
    }

    fun fileFor(month: String): File = File(eventsDir(), "$month.jsonl")

    /** Appends a single event, fsync'ing before the call returns. */
    fun append(event: LedgerEvent) {
        val file = fileFor(monthOf(event.at))
        // A torn last line is quarantined and cut (readAll does that) before anything follows it,
        // so it never becomes a middle line that fails every later read.
        if (file.length() > 0 && RandomAccessFile(file, "r").use { it.seek(it.length() - 1); it.readByte() } != '\n'.code.toByte()) readAll()
        val line = LedgerEventCodec.encode(event) + "\n"
        RandomAccessFile(file, "rw").use { out ->
            val beforeLength = out.length()
            try {
                out.seek(beforeLength)
                // If the file still does not end with a newline (its last line is a complete event),
                // start the new event on its own line.
                if (beforeLength > 0) {
                    out.seek(beforeLength - 1)
                    val last = out.readByte()
                    out.seek(beforeLength)
                    if (last != '\n'.code.toByte()) {
                        out.writeByte('\n'.code)
                    }
                }
                out.write(line.toByteArray(Charsets.UTF_8))
                // The event must be durable (fsync) before append() returns.
                out.fd.sync()
            } catch (error: Exception) {
                // Truncating to the pre-append length removes any partial line and the separator
                // byte, so a failed append leaves the file as before, then rethrows.
                out.setLength(beforeLength)
                out.fd.sync()
                throw error
            }
        }
    }

    /**
     * Reads all events sorted by seq. An undecodable trailing line is copied to a
     * quarantine file and cut from the log.
     */
    fun readAll(): List<LedgerEvent> {
        val dir = eventsDir()
        if (!dir.isDirectory) return emptyList()
        // Monthly files come back in no set order, so events are merged, then sorted by seq.
        return dir.listFiles { _, name -> name.endsWith(".jsonl") }.orEmpty().flatMap { file ->
            val bytes = file.readBytes()
            // -1 when the file has no newline, so the whole file is the tail and truncation
            // empties it.
            val lastNewline = bytes.indexOfLast { it == '\n'.code.toByte() }
            val tail = bytes.copyOfRange(lastNewline + 1, bytes.size).toString(Charsets.UTF_8)
            // A blank tail, as after a trailing newline, is left alone; a complete event lacking
            // its newline is kept.
            if (tail.isNotBlank() && runCatching { LedgerEventCodec.decode(tail) }.isFailure) {
                // The final line contains bytes but is not a complete, decodable event.
                val quarantine = File(root, "interrupted-append-${file.name}.bin")
                // Written before truncating so the cut bytes survive; a later torn tail in the
                // same file overwrites it.
                quarantine.writeBytes(bytes.copyOfRange(lastNewline + 1, bytes.size))
                RandomAccessFile(file, "rw").use { out ->
                    out.setLength((lastNewline + 1).toLong())
                    out.fd.sync()
                }
            }
            // Any other undecodable line still throws, failing the whole read.
            file.readLines(Charsets.UTF_8)
                .asSequence()
                .filter { it.isNotBlank() }
                .map { LedgerEventCodec.decode(it) }
                .toList()
        }
            .sortedBy { it.seq }
    }

    companion object {
        private val formatter: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

        fun monthOf(at: String): String {
            val parsed = runCatching { formatter.parse(at) }.getOrNull()
            val instant = if (parsed != null) Instant.from(parsed) else Instant.parse(at)
            // Months follow Shanghai time: an instant at 16:00 UTC on a month's last day lands in
            // the next month's file.
            val zoned = instant.atZone(ZoneId.of("Asia/Shanghai"))
            val local = zoned.toLocalDate()
            return "%04d-%02d".format(local.year, local.monthValue)
        }

        fun formatAt(epochMillis: Long, zone: ZoneId = ZoneId.of("Asia/Shanghai")): String =
            Instant.ofEpochMilli(epochMillis)
                .atZone(zone)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }
}
