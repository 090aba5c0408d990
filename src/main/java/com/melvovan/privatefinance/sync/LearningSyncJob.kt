/*
 * Holds one upload job: the envelope, its hashes, and the gateway id, status and message.
 */
package com.melvovan.privatefinance.sync

import kotlinx.serialization.Serializable

@Serializable data class LearningSyncJob(
    val envelope: String,
    val hash: String,
    val dataHash: String,
    val createdAt: String,
    val remoteId: String = "",
    val status: String = "queued",
    val message: String = "密文已保存，等待上传",
)
