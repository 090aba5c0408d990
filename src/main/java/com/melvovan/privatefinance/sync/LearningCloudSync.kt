/*
 * Keeps at most one encrypted learning-data upload job in a no-backup JSON file and moves it
 * through a relay gateway with a unique WorkManager job. queue normalizes and hashes a snapshot,
 * encrypts it with the gateway's public key and stores the envelope. advance uploads the envelope
 * once and records the remote id, then only polls the status until it is acked or failed. The
 * upload token lives in SecureSettings and is cleared on logout or on a 401 or 403.
 */
package com.melvovan.privatefinance.sync

import android.content.Context
import android.util.AtomicFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.melvovan.privatefinance.security.CaptureEncryptor
import com.melvovan.privatefinance.security.SecureSettings
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class LearningCloudSync(private val context: Context) {
    private val settings = SecureSettings(context)
    /**
     * read counts the job as present when either this file or its .bak sibling exists, so
     * AtomicFile's openRead can recover from the backup.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "learning-relay-job-v1.json"))
    private val json = Json { encodeDefaults = true }
    private val client = LearningRelayClient()

    fun authorized(): Boolean = !settings.get(TOKEN).isNullOrBlank()

    fun saveToken(token: String) = synchronized(lock) {
        // Blank tokens, tokens over 8192 characters and tokens containing any whitespace fail with
        // IllegalArgumentException before anything is stored.
        require(token.isNotBlank() && token.length <= 8192 && token.none(Char::isWhitespace)); settings.put(TOKEN, token)
    }

    fun clearToken() { settings.put(TOKEN, null) }

    /**
     * Returns true when there was no token or the logout request did not throw. Local cleanup runs
     * whatever the remote result was, and an acked job is left unchanged.
     */
    fun revoke(): Boolean = synchronized(lock) {
        val token = settings.get(TOKEN)
        val remote = runCatching {
            if (token != null) client.request("/v1/auth/logout", "POST", token); true
        }.getOrDefault(false)
        clearToken()
        WorkManager.getInstance(context).cancelUniqueWork("learning-cloud-sync-v1")
        read()?.takeIf { it.status != "acked" }?.let {
            write(it.copy(message = "本机已停止同步；已上传的密文不受影响，待传密文仍保留"))
        }
        remote
    }

    fun summary(): String = synchronized(lock) {
        // A read or decode failure yields the fallback text instead of throwing, and the file is
        // not touched.
        runCatching { read()?.let { "${it.message}\n快照：${it.createdAt}" } ?: "尚未同步学习数据" }
            .getOrDefault("本地同步队列无法读取；未覆盖原数据")
    }

    private fun read(): LearningSyncJob? = when {
        !file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists() -> null
        else -> file.openRead().use { json.decodeFromString<LearningSyncJob>(it.readBytes().decodeToString()) }
    }

    private fun write(job: LearningSyncJob) {
        val output = file.startWrite()
        // On any failure the partial write is discarded with failWrite and the exception is
        // rethrown, so the previous job stays intact.
        try { output.write(json.encodeToString(job).toByteArray()); file.finishWrite(output) }
        catch (e: Exception) { file.failWrite(output); throw e }
    }

    // Only the encrypted envelope is persisted; a snapshot whose hash (ignoring exported_at)
    // matches the last acked one, or a still-pending job, is just re-enqueued.
    fun queue(content: ByteArray): Unit = synchronized(lock) {
        check(authorized()) { "请先授权腾讯云上传" }
        require(content.size <= 8 * 1024 * 1024) { "学习包超过 8MB，请先使用文件导出" }
        // The hash covers the top-level object minus exported_at, so two exports that differ only
        // in that timestamp compare equal. Content that is not a JSON object throws here.
        val normalized = (Json.parseToJsonElement(content.decodeToString()).jsonObject
            .filterKeys { it != "exported_at" })
        val bytes = JsonObject(normalized).toString().toByteArray()
        val hash = CaptureEncryptor.sha256(bytes)
        val current = read()
        // A pending job is never replaced: new content is dropped and only the worker is
        // rescheduled. A new envelope is written when the last job was acked and the normalized
        // hash differs, or when the gateway reported the last job failed, which no retry changes.
        if (current != null && current.status != "failed" && (current.status != "acked" || current.dataHash == hash)) return enqueue(context)
        val createdAt = java.time.Instant.now().toString()
        val publicKey = client.publicKey()
        // The original content, exported_at included, is what gets encrypted; only the duplicate
        // check uses the normalized bytes.
        val encrypted = CaptureEncryptor().encrypt(
            publicKey, content, "learning-${System.currentTimeMillis()}.json",
            "application/vnd.private-finance.learning+json", "learning", createdAt,
        )
        // Positional fields are the base64 envelope, the ciphertext SHA-256 that advance checks
        // before uploading, the normalized-data hash used for duplicate checks, and the snapshot
        // time. The other fields take their defaults.
        write(LearningSyncJob(Base64.getEncoder().encodeToString(encrypted.body), encrypted.bodySha256, hash, createdAt))
        enqueue(context)
    }

    /**
     * Returns false only for an IOException, for a Failure whose code is outside 401/403/413/507,
     * or for a gateway status other than acked or failed. Every other path returns true.
     */
    fun advance(): Boolean = synchronized(lock) {
        val job = read() ?: return true
        if (job.status == "acked") return true
        val token = settings.get(TOKEN)
        if (token.isNullOrBlank()) {
            write(job.copy(message = "需要上传授权；密文保留，授权后点击继续同步")); return true
        }
        try {
            // A blank remoteId means no upload has been recorded yet. Once the id is stored, later
            // calls poll the status instead of uploading again.
            val (remoteId, status) = if (job.remoteId.isBlank()) {
                val ciphertext = Base64.getDecoder().decode(job.envelope)
                check(CaptureEncryptor.sha256(ciphertext) == job.hash) { "本地密文校验失败" }
                client.upload(token, ciphertext, job.hash)
            } else job.remoteId to client.status(token, job.remoteId)
            val message = when (status) {
                "acked" -> "群晖已确认归档（不代表规则已发布或应用到其他设备）"
                "failed" -> "腾讯云已接收，但群晖处理失败；请检查归档端兼容性"
                "complete", "acknowledging" -> "腾讯云已接收密文，等待群晖归档"
                else -> "网关状态：$status，等待处理"
            }
            write(job.copy(remoteId = remoteId, status = status, message = message))
            return status == "acked" || status == "failed"
        } catch (e: LearningRelayClient.Failure) {
            // An auth rejection drops the stored token, so authorized() returns false until a new
            // token is saved.
            if (e.code in setOf(401, 403)) clearToken()
            write(job.copy(message = (e.message ?: "") + "；密文保留，可继续同步"))
            return e.code in setOf(401, 403, 413, 507)
        } catch (e: IOException) { write(job.copy(message = "网络暂不可用；密文保留，后台重试或点击继续同步")); return false
        } catch (e: Exception) { write(job.copy(message = "同步协议或本地校验失败；密文保留，请检查网关版本")) }
        return true
    }

    companion object {
        private const val TOKEN = "learning_relay_capture_session_v1"
        /**
         * Every instance shares this lock, so separate instances serialize their access to the job
         * file.
         */
        private val lock = Any()
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(LearningSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
            // KEEP leaves an already enqueued or running sync in place, so repeated queue calls do
            // not stack workers. The backoff starts at 30 seconds and grows exponentially.
            WorkManager.getInstance(context).enqueueUniqueWork("learning-cloud-sync-v1", ExistingWorkPolicy.KEEP, request)
        }
    }
}
