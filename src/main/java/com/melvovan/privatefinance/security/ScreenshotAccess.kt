package com.melvovan.privatefinance.security

/** How the window treats screenshots: protected (FLAG_SECURE), for a timed window, or until background. */
enum class ScreenshotAccessMode { Protected, Timed, ForegroundSession }

/** The current grant; expiresAt is in SystemClock.elapsedRealtime() terms, set only for Timed. */
data class ScreenshotAccessSnapshot(
    val mode: ScreenshotAccessMode = ScreenshotAccessMode.Protected,
    val expiresAt: Long? = null,
)

/** The screenshot grant of one activity; every change returns the snapshot the UI mirrors. */
class ScreenshotAccessSession {
    private var current = ScreenshotAccessSnapshot()

    /** Whether shared screenshots may leave out the app's labels; kept for this session only. */
    var labelFreeSharing: Boolean = false
        private set

    fun snapshot(): ScreenshotAccessSnapshot = current

    fun allowForForeground(): ScreenshotAccessSnapshot =
        ScreenshotAccessSnapshot(ScreenshotAccessMode.ForegroundSession).also { current = it }

    fun allowUntil(now: Long, millis: Long): ScreenshotAccessSnapshot =
        ScreenshotAccessSnapshot(ScreenshotAccessMode.Timed, now + millis).also { current = it }

    fun protect(): ScreenshotAccessSnapshot = ScreenshotAccessSnapshot().also { current = it }

    /** Leaving the foreground ends any grant, and with it label-free sharing. */
    fun onBackground(): ScreenshotAccessSnapshot {
        labelFreeSharing = false
        return protect()
    }

    fun setLabelFreeSharing(enabled: Boolean) {
        labelFreeSharing = enabled
    }
}

/**
 * Pairs each device-unlock prompt for a screenshot grant with a token: only the latest prompt,
 * begun and answered while the app stays in the foreground, may grant.
 */
class ScreenshotAuthorizationGate {
    private var foreground = false
    private var nextToken = 0L
    private var pending: Long? = null

    fun onForeground() {
        foreground = true
    }

    fun onBackground() {
        foreground = false
        invalidate()
    }

    fun invalidate() {
        pending = null
    }

    /** A token for a new prompt, or null in the background or while a prompt is open. */
    fun begin(): Long? {
        if (!foreground || pending != null) return null
        return (++nextToken).also { pending = it }
    }

    fun fail(token: Long) {
        if (pending == token) pending = null
    }

    /** True once, for the current token, when the app is still in the foreground and unlocked. */
    fun consume(token: Long, unlocked: Boolean): Boolean {
        val valid = pending == token && foreground && unlocked
        if (pending == token) pending = null
        return valid
    }
}

/** "9分59秒" for the time left, rounded up to whole seconds; never negative. */
fun screenshotRemainingLabel(millis: Long): String {
    val seconds = (millis.coerceAtLeast(0L) + 999L) / 1000L
    return "${seconds / 60}分${(seconds % 60).toString().padStart(2, '0')}秒"
}
