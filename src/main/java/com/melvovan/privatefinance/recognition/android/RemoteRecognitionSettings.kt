/*
 * Stores the remote recognition settings, per-profile tokens and a daily usage budget as strings
 * through the injected get and put callbacks. The config is kept as JSON under one key, but when a
 * profile is active its connection fields replace the stored ones on load and are copied back into
 * the profile on save. Config, profile and token changes bump a stored revision counter, and
 * callContext reports that counter with the active connection data. Most methods run under one
 * lock, and the Unlocked helpers expect the caller to already hold it.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RemoteAuthorizationGrant
import com.melvovan.privatefinance.recognition.core.RemoteBudgetLimits
import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage
import com.melvovan.privatefinance.recognition.core.RemotePolicy
import com.melvovan.privatefinance.recognition.core.RemoteRequestContext
import com.melvovan.privatefinance.security.SecureSettings
import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class RemoteRecognitionSettings(
    private val getValue: (String) -> String?,
    private val putValue: (String, String?) -> Unit,
) {
    /**
     * Lets a SecureSettings instance serve as the callback pair through its get and put.
     */
    constructor(settings: SecureSettings) : this(settings::get, settings::put)

    /**
     * Unknown keys are ignored, so stored JSON with extra fields still decodes, and encodeDefaults
     * writes every field out explicitly.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val lock = Any()
    /**
     * The profile store uses the same callbacks, so its data sits in the same backing settings as
     * the keys below.
     */
    val profiles = RemoteModelProfileStore(getValue, putValue)

    /**
     * Runs without the lock. A missing or undecodable config becomes a default config, and with no
     * active profile that value is returned as is.
     */
    fun loadConfig(): RemoteRecognitionConfig {
        val storedConfig = getValue(CONFIG_KEY)
            ?.let { raw -> runCatching { json.decodeFromString<RemoteRecognitionConfig>(raw) }.getOrNull() }
            ?: RemoteRecognitionConfig()

        val activeProfile = profiles.active() ?: return storedConfig
        return loadConfigFor(storedConfig, activeProfile)
    }

    private fun loadConfigFor(
        storedConfig: RemoteRecognitionConfig,
        activeProfile: RemoteModelProfile,
    ): RemoteRecognitionConfig {
        // Only these seven connection fields come from the profile. Every other field keeps its
        // stored value.
        return storedConfig.copy(
            customModel = activeProfile.customModel,
            modelName = activeProfile.modelName,
            responsesApi = activeProfile.responsesApi,
            endpoint = activeProfile.endpoint,
            serverIdentity = activeProfile.serverIdentity,
            authorizationGeneration = activeProfile.authorizationGeneration,
            authorized = activeProfile.authorized,
        )
    }

    /**
     * Writes the config first and then syncs the active profile to it. Returns the new revision.
     */
    fun saveConfig(config: RemoteRecognitionConfig): Long = synchronized(lock) {
        putValue(CONFIG_KEY, json.encodeToString(config))

        val active = profiles.active()
        if (active != null) {
            val updated = active.copy(
                modelName = config.modelName,
                endpoint = config.endpoint,
                responsesApi = config.responsesApi,
                customModel = config.customModel,
                serverIdentity = config.serverIdentity,
                authorized = config.authorized,
                authorizationGeneration = config.authorizationGeneration,
            )
            // Data-class equality skips the write when the profile already matches the config.
            if (updated != active) profiles.upsert(updated)
        } else if (config.modelName.isNotBlank() || config.endpoint.isNotBlank()) {
            // No active profile, but remote config exists - migrate the legacy settings into a profile
            val token = getValue(TOKEN_KEY).orEmpty()
            // The token under the global key is passed in so the migrated profile can keep it.
            profiles.migrateLegacy(config, token)
        }
        // The revision rises on every save, even when the config is identical to the stored one.
        return bumpRevisionUnlocked()
    }

    fun switchProfile(id: String): Boolean = synchronized(lock) {
        val result = profiles.select(id)
        // The revision changes only when the selection succeeded.
        if (result) bumpRevisionUnlocked()
        result
    }

    fun removeProfile(id: String): Boolean = synchronized(lock) {
        val result = profiles.remove(id)
        // Unlike switchProfile, this bumps the revision even when nothing was removed.
        bumpRevisionUnlocked()
        result
    }

    /**
     * With no active profile every field is empty, false or 0, but the revision is still the
     * current stored value.
     */
    fun callContext(): RemoteModelCallContext = synchronized(lock) {
        val active = profiles.active()
        val token = active?.let { profiles.token(it.id) }.orEmpty()
        val revision = readRevisionUnlocked()
        return RemoteModelCallContext(
            profileId = active?.id.orEmpty(),
            configurationRevision = revision,
            endpoint = active?.endpoint.orEmpty(),
            modelName = active?.modelName.orEmpty(),
            responsesApi = active?.responsesApi ?: false,
            customModel = active?.customModel ?: false,
            serverIdentity = active?.serverIdentity.orEmpty(),
            token = token,
            authorizationGeneration = active?.authorizationGeneration ?: 0L,
        )
    }

    /**
     * Reads the config, profile list, active id and call context under one lock hold, so they
     * agree with each other. The nested callContext call takes the same lock again, which works
     * because JVM monitors are reentrant.
     */
    fun snapshot(): RemoteSettingsSnapshot = synchronized(lock) {
        val storedConfig = getValue(CONFIG_KEY)
            ?.let { raw -> runCatching { json.decodeFromString<RemoteRecognitionConfig>(raw) }.getOrNull() }
            ?: RemoteRecognitionConfig()

        val active = profiles.active()
        val config = if (active != null) loadConfigFor(storedConfig, active) else storedConfig

        return RemoteSettingsSnapshot(
            config = config,
            profiles = profiles.profiles(),
            activeId = profiles.activeId(),
            callContext = callContext(),
        )
    }

    /**
     * Runs without the lock. A blank or missing profile token falls back to the global key.
     */
    fun token(): String {
        val active = profiles.active()
        if (active != null) {
            profiles.token(active.id).takeIf { it.isNotBlank() }?.let { return it }
        }
        // Fallback to legacy global token
        return getValue(TOKEN_KEY).orEmpty()
    }

    /**
     * Bumps the revision only when the value differs. On the global path a blank token is stored
     * as null.
     */
    fun saveToken(token: String): Unit = synchronized(lock) {
        val active = profiles.active()
        if (active != null) {
            val changed = profiles.token(active.id) != token
            profiles.saveToken(active.id, token)
            if (changed) bumpRevisionUnlocked()
        } else {
            // Fallback to legacy global token
            val changed = getValue(TOKEN_KEY).orEmpty() != token
            putValue(TOKEN_KEY, token.takeIf { it.isNotBlank() })
            if (changed) bumpRevisionUnlocked()
        }
    }

    /**
     * Stored usage is normalized against today before it is returned.
     */
    fun loadUsage(today: LocalDate = LocalDate.now()): RemoteBudgetUsage = synchronized(lock) {
        loadUsageUnlocked(today)
    }

    fun saveUsage(usage: RemoteBudgetUsage) = synchronized(lock) {
        saveUsageUnlocked(usage)
    }

    /**
     * The gate check, the consume step and the save happen in one lock hold, so two concurrent
     * reservations cannot both spend the same remaining budget. A denied request returns the
     * loaded usage unchanged and writes nothing.
     */
    fun reserve(
        request: RemoteRequestContext,
        experimentEnabled: Boolean,
        grant: RemoteAuthorizationGrant?,
        limits: RemoteBudgetLimits,
        nowMillis: Long,
        today: LocalDate,
    ): RemoteUsageReservation = synchronized(lock) {
        val loaded = loadUsageUnlocked(today)
        val decision = RemotePolicy.gate(
            experimentEnabled = experimentEnabled,
            grant = grant,
            request = request,
            usage = loaded,
            limits = limits,
            nowMillis = nowMillis,
            today = today,
        )
        val nextUsage = if (decision.allowed) loaded.consume(request, today) else loaded
        if (decision.allowed) saveUsageUnlocked(nextUsage)
        RemoteUsageReservation(decision = decision, usage = nextUsage)
    }

    /**
     * Adds the difference between from and reserved to the usage stored now, instead of
     * overwriting it, so counts recorded in between are kept. Example: stored requests 5, from 3
     * and reserved 4 save 6. Negative differences are clamped to 0, so this never lowers a count.
     */
    fun persistReservation(
        from: RemoteBudgetUsage,
        reserved: RemoteBudgetUsage,
        today: LocalDate = reserved.date,
    ): RemoteBudgetUsage = synchronized(lock) {
        val loaded = loadUsageUnlocked(today)
        val start = from.normalized(today)
        val next = loaded.copy(
            requests = loaded.requests + (reserved.requests - start.requests).coerceAtLeast(0),
            visionRequests = loaded.visionRequests + (reserved.visionRequests - start.visionRequests).coerceAtLeast(0),
            bytes = loaded.bytes + (reserved.bytes - start.bytes).coerceAtLeast(0L),
        )
        saveUsageUnlocked(next)
        next
    }

    /**
     * A missing key, bad JSON or an unparsable date each yield fresh usage for today rather than
     * an exception.
     */
    private fun loadUsageUnlocked(today: LocalDate): RemoteBudgetUsage {
        val raw = getValue(BUDGET_KEY)
            ?: return RemoteBudgetUsage(today)
        val dto = runCatching { json.decodeFromString<BudgetDto>(raw) }
            .getOrElse { return RemoteBudgetUsage(today) }
        val usage = runCatching {
            RemoteBudgetUsage(
                date = LocalDate.parse(dto.date),
                requests = dto.requests,
                visionRequests = dto.vision,
                bytes = dto.bytes,
            )
        }.getOrElse { return RemoteBudgetUsage(today) }
        return usage.normalized(today)
    }

    private fun saveUsageUnlocked(usage: RemoteBudgetUsage) {
        putValue(
            BUDGET_KEY,
            json.encodeToString(
                BudgetDto(
                    date = usage.date.toString(),
                    requests = usage.requests,
                    vision = usage.visionRequests,
                    bytes = usage.bytes,
                ),
            ),
        )
    }

    /**
     * A missing or non-numeric value reads as 0, so the first bump stores 1.
     */
    private fun readRevisionUnlocked(): Long =
        getValue(REVISION_KEY)?.toLongOrNull() ?: 0L

    private fun bumpRevisionUnlocked(): Long {
        val next = readRevisionUnlocked() + 1L
        putValue(REVISION_KEY, next.toString())
        return next
    }

    /**
     * The date is kept as the string from LocalDate.toString, which LocalDate.parse reads back in
     * loadUsageUnlocked.
     */
    @Serializable
    private data class BudgetDto(
        val date: String,
        val requests: Int,
        val vision: Int,
        val bytes: Long,
    )

    companion object {
        private const val CONFIG_KEY = "recognition_remote_config_v1"
        private const val TOKEN_KEY = "recognition_remote_token_v1"
        private const val BUDGET_KEY = "recognition_remote_budget_v1"
        private const val REVISION_KEY = "recognition_remote_config_revision_v1"
    }
}
