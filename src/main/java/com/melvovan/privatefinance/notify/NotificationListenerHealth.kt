/*
 * Keeps the notification listener's health (connection state, recent callback and recognition
 * times, the last twenty intake outcomes and a hidden-noise counter) in a Compose State snapshot.
 * Each mark method swaps in a copy of the snapshot and then writes the matching setting, and all
 * of them synchronize on the instance. loadSnapshot restores the persisted fields at construction.
 * claimRebind rations rebind requests using a timestamp held only in memory.
 */
package com.melvovan.privatefinance.notify

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * readSetting and writeSetting are the only persistence; now supplies the default timestamp for
 * the mark methods and claimRebind.
 */
class NotificationListenerHealth(
    private val readSetting: (key: String) -> String?,
    private val writeSetting: (key: String, value: String) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    companion object {
        /**
         * Default minimum gap between granted rebind claims: after a claim at 8000, a claim at
         * 15000 is refused because the gap of 7000 is under 10000.
         */
        const val REBIND_THROTTLE_MS: Long = 10_000L
        private const val LAST_CONNECTED_AT = "notification_listener_last_connected_at"
        private const val LAST_DISCONNECTED_AT = "notification_listener_last_disconnected_at"
        private const val LAST_RECOGNIZED_AT = "notification_listener_last_recognized_at"
        private const val LAST_RECOGNIZED_SOURCE = "notification_listener_last_recognized_source"
        /**
         * Holds up to twenty encoded rows, newest first, one per line.
         */
        private const val OUTCOMES = "notification_outcomes"
        private const val HIDDEN_NOISE_COUNT = "notification_hidden_noise_count"
        private const val LAST_CALLBACK_AT = "notification_listener_last_callback_at"
    }

    // Initialized before the init block, so readSetting must already work during construction;
    // connected always starts false until markConnected.
    private val _snapshot = mutableStateOf(loadSnapshot())
    val snapshot: State<NotificationListenerHealthSnapshot> = _snapshot
    // Zero means no earlier claim, so after a restart the first claim is never throttled.
    private var lastRebindRequestedAt: Long = 0L

    init {
        // 启动时重写已存储的结果，历史记录以隐藏摘要的新格式落盘。
        if (readSetting(OUTCOMES) != null) {
            // Rewriting the decoded rows stores the placeholder summary from decode, drops lines
            // that decode rejected and trims the list to twenty.
            writeSetting(OUTCOMES, _snapshot.value.outcomes.joinToString("\n") { encode(it) })
        }
    }

    @Synchronized
    fun markOutcome(result: IntakeResult) {
        // Hidden results only raise the persisted counter, so noise never pushes real rows out of
        // the list.
        if (result.disposition == NotificationListDisposition.Hidden) {
            val count = _snapshot.value.hiddenNoiseCount + 1
            _snapshot.value = _snapshot.value.copy(hiddenNoiseCount = count)
            writeSetting(HIDDEN_NOISE_COUNT, count.toString())
            return
        }
        val outcome = NotificationOutcomeRow(
            at = result.at,
            source = result.source,
            message = result.message,
            reasonCode = result.reasonCode,
            parseStage = result.parseStage,
            summary = result.summary,
            matchedSpans = result.matchedSpans,
            excludedSpans = result.excludedSpans
        )
        // Prepends the new row and keeps twenty, so the oldest row drops when twenty are already
        // stored; matchedSpans and excludedSpans stay in memory because encode does not write
        // them.
        val outcomes = (listOf(outcome) + _snapshot.value.outcomes).take(20)
        _snapshot.value = _snapshot.value.copy(outcomes = outcomes)
        writeSetting(OUTCOMES, outcomes.joinToString("\n") { encode(it) })
    }

    @Synchronized
    fun markFailure(source: String, at: Long) {
        // Records the failure as an Actionable INTAKE_FAILURE row so it appears in the list; the
        // nested synchronized call re-enters the same monitor.
        markOutcome(IntakeResult("处理失败，请检查存储空间", source, at, NotificationListDisposition.Actionable,
            "INTAKE_FAILURE", "listener", "$source · 通知处理失败"))
    }

    @Synchronized
    fun markConnected(at: Long = now()) {
        _snapshot.value = _snapshot.value.copy(connected = true, lastConnectedAt = at)
        writeSetting(LAST_CONNECTED_AT, at.toString())
    }

    @Synchronized
    fun markDisconnected(at: Long = now()) {
        _snapshot.value = _snapshot.value.copy(connected = false, lastDisconnectedAt = at)
        writeSetting(LAST_DISCONNECTED_AT, at.toString())
    }

    @Synchronized
    fun markCallback(at: Long = now()) {
        _snapshot.value = _snapshot.value.copy(lastCallbackAt = at)
        writeSetting(LAST_CALLBACK_AT, at.toString())
    }

    @Synchronized
    fun markRecognized(source: String, at: Long = now()) {
        _snapshot.value = _snapshot.value.copy(lastRecognizedAt = at, lastRecognizedSource = source)
        writeSetting(LAST_RECOGNIZED_AT, at.toString())
        writeSetting(LAST_RECOGNIZED_SOURCE, source)
    }

    @Synchronized
    fun claimRebind(
        accessGranted: Boolean,
        force: Boolean = false,
        at: Long = now(),
        minimumIntervalMs: Long = REBIND_THROTTLE_MS
    ): Boolean {
        // Never claims while access is missing or the listener already reports being connected.
        if (!accessGranted || _snapshot.value.connected) return false
        // force skips only the interval check; a negative gap, such as after the clock moves back,
        // also counts as too soon.
        if (!force && lastRebindRequestedAt != 0L && at - lastRebindRequestedAt < minimumIntervalMs) return false
        lastRebindRequestedAt = at
        return true
    }

    private fun loadSnapshot(): NotificationListenerHealthSnapshot {
        val loadedOutcomes = readSetting(OUTCOMES)?.lines()?.mapNotNull { decode(it) } ?: emptyList()
        // Unparsable timestamps become null, and a negative or unparsable noise count becomes 0.
        return NotificationListenerHealthSnapshot(
            connected = false,
            lastConnectedAt = readSetting(LAST_CONNECTED_AT)?.toLongOrNull(),
            lastDisconnectedAt = readSetting(LAST_DISCONNECTED_AT)?.toLongOrNull(),
            lastCallbackAt = readSetting(LAST_CALLBACK_AT)?.toLongOrNull(),
            lastRecognizedAt = readSetting(LAST_RECOGNIZED_AT)?.toLongOrNull(),
            lastRecognizedSource = readSetting(LAST_RECOGNIZED_SOURCE),
            outcomes = loadedOutcomes.take(20),
            hiddenNoiseCount = readSetting(HIDDEN_NOISE_COUNT)?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        )
    }

    // Fields are joined with '|', so embedded bars become a full-width slash and newlines become a
    // space, keeping each row on one line.
    private fun encode(outcome: NotificationOutcomeRow): String = listOf(
        outcome.at.toString(), outcome.source, outcome.message,
        outcome.reasonCode, outcome.parseStage, outcome.summary
    )
        .joinToString("|") { it.replace("|", "／").replace("\n", " ") }

    // Stored summaries are never restored; decoded rows carry a hidden-summary placeholder.
    private fun decode(line: String): NotificationOutcomeRow? {
        val parts = line.split('|')
        // A row needs at least a timestamp, source and message; missing reason and stage fields
        // fall back to legacy values, and any stored sixth field is ignored.
        if (parts.size < 3) return null
        val timestamp = parts[0].toLongOrNull() ?: return null
        val source = parts[1]
        val message = parts[2]
        return NotificationOutcomeRow(
            timestamp, source, message,
            reasonCode = parts.getOrNull(3) ?: "LEGACY_OUTCOME",
            parseStage = parts.getOrNull(4) ?: "legacy",
            summary = "$source · 历史摘要已隐藏"
        )
    }
}

/**
 * Access takes precedence, so the result is NotAuthorized even when connected is true.
 */
fun notificationListenerRuntimeStatus(
    accessGranted: Boolean,
    connected: Boolean
): NotificationListenerRuntimeStatus = when {
    !accessGranted -> NotificationListenerRuntimeStatus.NotAuthorized
    connected -> NotificationListenerRuntimeStatus.Connected
    else -> NotificationListenerRuntimeStatus.Disconnected
}

/**
 * Exact package names are checked first; otherwise a package containing mms or messaging, in any
 * case, maps to the SMS label, and anything else maps to the generic label.
 */
internal fun notificationSourceName(packageName: String): String = when {
    packageName == "com.tencent.mm" -> "微信"
    packageName == "com.eg.android.AlipayGphone" -> "支付宝"
    packageName.contains("mms", ignoreCase = true) ||
        packageName.contains("messaging", ignoreCase = true) -> "短信"
    else -> "其他"
}
