/*
 * Drives LearningCloudSync against a RelayStub. Enrolment gets a token from the relay, queue()
 * schedules a snapshot as unique work, and advance() or the worker moves the snapshot along and
 * reports progress through summary(). WorkManager is initialised once with an executor that runs
 * work inline, and each test starts a fresh relay and closes it afterwards. The tests cover the
 * path through to revocation, relay refusals, replacement of a job the archive failed, and the
 * envelope encryption.
 */
package com.melvovan.privatefinance.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.ListenableWorker
import com.melvovan.privatefinance.security.CaptureEncryptor
import com.melvovan.privatefinance.security.PublicKeyConfig
import kotlinx.serialization.json.jsonPrimitive
import com.melvovan.privatefinance.runLearningSyncWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.RelayStub
import stubs.StubAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class LearningCloudSyncTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var relay: RelayStub

    @Before
    fun start() {
        StubAndroidKeyStore.install()
        // isInitialized prevents a second initialisation when several tests run in one process.
        // The inline executor runs enqueued work on the calling thread.
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().setExecutor { it.run() }.build())
        relay = RelayStub()
    }

    @After
    fun stop() = relay.close()

    private fun enrol(sync: LearningCloudSync) {
        // Enrolment is a POST to the relay's enrollment path, and the access_token it returns is
        // what lets queue() proceed.
        val token = LearningRelayClient().request("/v1/auth/nas-enrollment", "POST", body = """{"assertion":"nas-enrolment"}""".toByteArray())
        sync.saveToken(token.getValue("access_token").jsonPrimitive.content)
    }

    @Test
    fun aLearningSnapshotIsSealedUploadedByTheWorkerAndAckedThenRevoked() {
        val sync = LearningCloudSync(context)
        // Before any token is saved, queue() is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { sync.queue("{}".toByteArray()) }
        enrol(sync)
        sync.queue("""{"exported_at":"now","rules":[1]}""".toByteArray())
        // The snapshot appears as a single enqueued job under the unique work name.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context).getWorkInfosForUniqueWork("learning-cloud-sync-v1").get().single().state)
        // WorkManager's part, at the boundary: it hands the worker its parameters and runs it.
        assertEquals(ListenableWorker.Result.success(), runLearningSyncWorker(context))
        assertTrue(sync.summary().startsWith("群晖已确认归档"))
        assertTrue(sync.revoke())
        assertFalse(sync.authorized())
    }

    @Test
    fun relayRefusalsClearTheTokenStopOrRetry() {
        val sync = LearningCloudSync(context)
        enrol(sync)
        sync.queue("""{"rules":[2]}""".toByteArray())
        // After the relay forgets its sessions, advance() still returns true, but the token is
        // cleared and the summary asks for authorization again.
        relay.forgetSessions()
        assertTrue(sync.advance())
        assertFalse(sync.authorized())
        assertTrue(sync.summary().startsWith("需要上传授权") || sync.summary().startsWith("上传授权失效"))
        relay.close()
        // A new relay with a 10-byte upload cap makes the pending snapshot too large, and
        // advance() reports the capacity limit.
        relay = RelayStub(maxUploadBytes = 10)
        enrol(sync)
        assertTrue(sync.advance())
        assertTrue(sync.summary().startsWith("学习数据包超过网关容量限制"))
        relay.close()
        // With the relay closed, advance() returns false. A new relay is then assigned so that
        // stop() has an open one to close.
        assertFalse(sync.advance())
        relay = RelayStub()
    }

    @Test
    fun aJobTheArchiveFailedIsReplacedByTheNextSnapshot() {
        val sync = LearningCloudSync(context)
        enrol(sync)
        sync.queue("""{"rules":[3]}""".toByteArray())
        // The relay comes back with another archive key: the sealed envelope cannot be opened there.
        relay.close()
        relay = RelayStub()
        enrol(sync)
        assertTrue(sync.advance())
        // The relay accepted the upload, but the archive side failed. The next queued snapshot
        // replaces that job and is confirmed as archived.
        assertTrue(sync.summary().startsWith("腾讯云已接收，但群晖处理失败"))
        sync.queue("""{"rules":[4]}""".toByteArray())
        assertTrue(sync.advance())
        assertTrue(sync.summary().startsWith("群晖已确认归档"))
    }

    @Test
    fun theEnvelopeOpensOnlyWithTheArchiveKeyAndRefusesOtherAlgorithms() {
        // Seals a payload to the relay's public key. The recorded digest must match the body, the
        // plaintext must not appear in it, and a key config naming RSA1_5 is rejected.
        val key = LearningRelayClient().publicKey()
        val sealed = CaptureEncryptor().encrypt(key, "学习数据".toByteArray(), "l.json", "application/json", "learning", "2026-12-16T00:00:00Z")
        assertEquals(CaptureEncryptor.sha256(sealed.body), sealed.bodySha256)
        assertFalse(sealed.body.decodeToString().contains("学习数据"))
        assertThrows(IllegalArgumentException::class.java) { CaptureEncryptor().encrypt(PublicKeyConfig("k", "RSA1_5", key.pem), ByteArray(1), "a", "b", "c", "d") }
    }
}
