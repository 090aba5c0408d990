/*
 * Decides whether an accessibility capture may proceed. preflight holds the shared permission,
 * lock, window and template checks. begin adds a throttle of one accepted attempt per second.
 * evaluate bounds and screens the captured nodes, then checks the template's result anchors.
 */
package com.melvovan.privatefinance.recognition.core

import com.melvovan.privatefinance.recognition.core.AccessibilityCaptureDecision.*

class AccessibilityCapturePolicy(private val templates: List<AccessibilityTemplate> = emptyList()) {
    // Set only when begin accepts, so rejected attempts never move the throttle window.
    private var lastAttemptMs: Long? = null

    fun preflight(context: AccessibilityCaptureContext): AccessibilityCaptureDecision = when {
        !context.sourceAllowed || !context.systemAllowed || !context.experimentAllowed -> PermissionDenied
        context.locked -> Locked
        !context.applicationWindow || context.keyboardVisible -> UnrelatedWindow
        // A hand test skips the template match, but only after the permission, lock and window
        // checks pass.
        template(context) == null && !context.handTestWithoutReviewedTemplate -> UntestedApp
        else -> Accepted
    }

    fun begin(context: AccessibilityCaptureContext, nowMs: Long): AccessibilityCaptureDecision {
        val preflight = preflight(context)
        if (preflight != Accepted) return preflight
        val last = lastAttemptMs
        // A negative time or a clock that has gone back is refused; for example, last 5000 and now
        // 5800 gives 800 < 1000, so the result is RateLimited.
        if (nowMs < 0 || (last != null && (nowMs < last || nowMs - last < MIN_EVENT_INTERVAL_MS))) return RateLimited
        lastAttemptMs = nowMs
        return Accepted
    }

    fun evaluate(
        context: AccessibilityCaptureContext,
        nodes: List<AccessibilityNodeSnapshot>,
    ): AccessibilityCaptureDecision {
        val preflight = preflight(context)
        if (preflight != Accepted) return preflight
        // An empty node list is refused as BoundsExceeded, not as missing content.
        if (nodes.isEmpty() || nodes.size > MAX_NODES) return BoundsExceeded
        if (nodes.any { it.text.length > MAX_NODE_CHARS } || nodes.sumOf { it.text.length } > MAX_TEXT_CHARS) {
            return BoundsExceeded
        }
        val prohibited = Regex(
            "聊天|验证码|密码|口令|chat|conversation|password|passcode|otp|verification.?code|keyboard|edittext",
            RegexOption.IGNORE_CASE,
        )
        // One editable, password or sensitive node, or a prohibited word in any id or text,
        // rejects the whole snapshot.
        if (nodes.any {
                it.editable || it.password || it.sensitive ||
                    prohibited.containsMatchIn(it.viewId) || prohibited.containsMatchIn(it.text)
            }
        ) return SensitiveContent
        val matched = template(context)
        if (matched != null) {
            // Each anchor needs a node whose viewId equals its key and whose text equals its
            // value, both compared exactly.
            if (matched.resultAnchors.isNotEmpty() && !matched.resultAnchors.all { anchor ->
                    nodes.any { it.viewId == anchor.key && it.text == anchor.value }
                }
            ) return MissingResultAnchor
            return Accepted
        }
        return if (context.handTestWithoutReviewedTemplate) Accepted else UntestedApp
    }

    fun acceptedTemplate(context: AccessibilityCaptureContext): AccessibilityTemplate? = template(context)

    // Returns the first tested, well-formed template that matches the context exactly; the signer
    // sets must be equal, not just overlap.
    private fun template(context: AccessibilityCaptureContext) = templates.firstOrNull { t ->
        t.tested &&
            t.id.length in 1..128 &&
            t.packageName.length in 1..255 &&
            t.versionCode > 0 &&
            t.windowClass.length in 1..255 &&
            t.signerSha256.isNotEmpty() &&
            t.signerSha256.all { it.matches(SHA256) } &&
            t.resultAnchors.size in 1..16 &&
            t.resultAnchors.all { it.key.length in 1..256 && it.value.length in 1..256 } &&
            t.packageName == context.packageName &&
            t.signerSha256 == context.signerSha256 &&
            t.versionCode == context.versionCode &&
            t.windowClass == context.windowClass
    }

    companion object {
        const val MAX_NODES = 96
        const val MAX_NODE_CHARS = 512
        const val MAX_TEXT_CHARS = 4096
        const val MIN_EVENT_INTERVAL_MS = 1000L
        /**
         * Only lowercase hex matches, so an uppercase digest makes a template invalid.
         */
        private val SHA256 = Regex("[a-f0-9]{64}")
    }
}
