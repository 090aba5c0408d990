package com.melvovan.privatefinance.sync

/** What WebDavBackup.status reports: sequences, the last success and the staleness warning. */
data class BackupStatus(
    val lastSyncedSeq: Long,
    val currentSeq: Long,
    val pendingUpload: Long,
    val lastSuccessAt: Long?,
    val unsyncedDays: Int,
    val warning: Boolean,
    val configured: Boolean,
)
