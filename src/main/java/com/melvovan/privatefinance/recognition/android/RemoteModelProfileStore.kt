/*
 * Keeps several remote model profiles and a default selection as one JSON book under a single
 * settings key, with each profile's API token stored separately under a prefixed key. Book reads
 * and writes go through the injected get and put functions inside one lock, so each
 * read-modify-write is atomic within this instance, while the token methods run without the lock.
 * A missing or undecodable book reads as an empty one. Removing a profile also clears its token,
 * and migrateLegacy turns the old single config into the first profile only while the book is
 * empty.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.security.SecureSettings
import kotlinx.serialization.json.Json

/**
 * 远程模型配置簿，可同时存多份：
 * - profiles: List<RemoteModelProfile> 元数据
 * - activeId: String? 默认选中那份
 * - KEY_PREFIX + id: 每份独立的 apiKey
 *
 * 元数据整体存为一份 JSON，apiKey 各自单独存放。删除某份连带清掉它的 apiKey；删除 active 后自动
 * 滚到剩余第一份或置空。
 *
 * 读写通过注入的 getValue / putValue 完成，不直接依赖 Context。
 */
class RemoteModelProfileStore(
    private val getValue: (String) -> String?,
    private val putValue: (String, String?) -> Unit,
) {
    constructor(settings: SecureSettings) : this(
        getValue = settings::get,
        putValue = settings::put,
    )

    /**
     * Unknown fields are ignored so books with extra fields still decode, and defaults are encoded
     * so every field is written out.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val lock = Any()

    // === 读 ===

    fun profiles(): List<RemoteModelProfile> = synchronized(lock) { loadUnlocked().profiles }

    fun activeId(): String? = synchronized(lock) { loadUnlocked().activeId }

    /** 当前 active 配置；若 activeId 失效（指向不存在的配置），fallback 到第一个；都没有返回 null。 */
    fun active(): RemoteModelProfile? = synchronized(lock) {
        val book = loadUnlocked()
        // Example: if activeId names a removed id, the first stored profile is returned instead.
        book.profiles.firstOrNull { it.id == book.activeId } ?: book.profiles.firstOrNull()
    }

    fun find(id: String): RemoteModelProfile? = synchronized(lock) {
        loadUnlocked().profiles.firstOrNull { it.id == id }
    }

    // === 写 ===

    /** 新增或覆盖单份配置；若 active 为空则顺手把它设为 active。 */
    fun upsert(profile: RemoteModelProfile): RemoteModelProfile = synchronized(lock) {
        require(profile.id.isNotBlank()) { "配置 ID 不能为空" }
        val book = loadUnlocked()
        // Dropping the old entry and then appending moves an overwritten profile to the end of the
        // list, which changes which profile counts as first for fallbacks.
        val next = book.profiles
            .filterNot { it.id == profile.id }
            .plus(profile)
        // An existing activeId is kept even if it no longer matches any stored profile.
        val nextActive = book.activeId ?: profile.id
        saveUnlocked(ProfileBook(profiles = next, activeId = nextActive))
        profile
    }

    /** 切换默认；返回是否切换成功（id 不存在不切）。 */
    fun select(id: String): Boolean = synchronized(lock) {
        val book = loadUnlocked()
        if (book.profiles.none { it.id == id }) return false
        saveUnlocked(book.copy(activeId = id))
        true
    }

    /** 删除单份配置；返回是否真的删到。删 active 自动滚动到剩余第一份（无剩余则置空）。 */
    fun remove(id: String): Boolean = synchronized(lock) {
        val book = loadUnlocked()
        if (book.profiles.none { it.id == id }) return false
        val next = book.profiles.filterNot { it.id == id }
        // Example: with profiles [a, b] and a active, removing a leaves [b] with b active, while
        // removing b keeps a active.
        val nextActive = when {
            book.activeId != id -> book.activeId
            else -> null
        } ?: next.firstOrNull()?.id
        saveUnlocked(ProfileBook(profiles = next, activeId = nextActive))
        // The token is cleared as well so it does not outlive its profile.
        putValue(keyFor(id), null)
        true
    }

    // === apiKey 单独管理 ===

    fun token(id: String): String = getValue(keyFor(id)).orEmpty()

    fun saveToken(id: String, token: String) {
        // A blank token is stored as null, which removes the key, so hasToken then reports false.
        putValue(keyFor(id), token.takeIf { it.isNotBlank() })
    }

    fun hasToken(id: String): Boolean = token(id).isNotBlank()

    // === 一次性迁移：旧单份配置 → 一份 profile ===

    /**
     * 当 [profiles] 为空、而旧配置看上去有过内容（endpoint 或 modelName 任一非空）时，把它包成一份
     * 命名配置写入 active。返回迁移出来的 profile（无须迁移时返回 null）。
     */
    fun migrateLegacy(config: RemoteRecognitionConfig, legacyToken: String): RemoteModelProfile? = synchronized(lock) {
        val book = loadUnlocked()
        if (book.profiles.isNotEmpty()) return@synchronized null
        if (config.endpoint.isBlank() && config.modelName.isBlank()) return@synchronized null
        val profile = RemoteModelProfile(
            id = LEGACY_ID,
            displayName = config.modelName.ifBlank { "原有配置" },
            modelName = config.modelName,
            endpoint = config.endpoint,
            responsesApi = config.responsesApi,
            customModel = config.customModel,
            serverIdentity = config.serverIdentity,
            authorized = config.authorized,
            authorizationGeneration = config.authorizationGeneration,
            updatedAtMillis = System.currentTimeMillis(),
        )
        saveUnlocked(ProfileBook(profiles = listOf(profile), activeId = profile.id))
        if (legacyToken.isNotBlank()) putValue(keyFor(profile.id), legacyToken)
        profile
    }

    // === 内部 ===

    private fun loadUnlocked(): ProfileBook {
        // A missing key and undecodable JSON both give an empty book, so the next write replaces a
        // corrupt book.
        val raw = getValue(BOOK_KEY) ?: return ProfileBook()
        return runCatching { json.decodeFromString(ProfileBook.serializer(), raw) }.getOrDefault(ProfileBook())
    }

    private fun saveUnlocked(book: ProfileBook) {
        putValue(BOOK_KEY, json.encodeToString(ProfileBook.serializer(), book))
    }

    private fun keyFor(id: String): String = KEY_PREFIX + id

    companion object {
        private const val BOOK_KEY = "recognition_remote_profiles_v1"
        private const val KEY_PREFIX = "recognition_remote_key_v1_"
        // 旧版单份配置迁成的固定 id。
        const val LEGACY_ID = "legacy-default"
    }
}
