/*
 * Decides whether a remote recognition request may be sent, using only the flag, grant, request,
 * usage and limits passed in, and keeps no state. gate runs its checks in a fixed order and
 * returns the reason of the first check that fails, so reordering them changes which reason
 * callers see. The two origin helpers back its endpoint checks.
 */
package com.melvovan.privatefinance.recognition.core

import java.net.URI
import java.time.LocalDate

object RemotePolicy {
    fun gate(
        experimentEnabled: Boolean,
        grant: RemoteAuthorizationGrant?,
        request: RemoteRequestContext,
        usage: RemoteBudgetUsage,
        limits: RemoteBudgetLimits,
        nowMillis: Long,
        today: LocalDate,
    ): RemoteGateDecision {
        if (!experimentEnabled) return gateDeny(RemoteGateReason.ExperimentOff)
        // Accessibility-page input is refused before the grant is read, so no grant can allow it.
        if (request.source == RecognitionSource.AccessibilityPage) return gateDeny(RemoteGateReason.SourceDenied)

        val activeGrant = grant ?: return gateDeny(RemoteGateReason.NoGrant)
        // A null expiry means the grant never expires; expiry is inclusive, so nowMillis equal to
        // expiresAtMillis is already denied.
        if (activeGrant.expiresAtMillis?.let { nowMillis >= it } == true) {
            return gateDeny(RemoteGateReason.GrantExpired)
        }

        if (!isSecureOrigin(request.serverOrigin)) return gateDeny(RemoteGateReason.InsecureEndpoint)
        if (normalizeOrigin(activeGrant.serverOrigin) != normalizeOrigin(request.serverOrigin)) {
            return gateDeny(RemoteGateReason.EndpointChanged)
        }
        if (activeGrant.serverIdentity != request.serverIdentity) {
            return gateDeny(RemoteGateReason.ServerIdentityChanged)
        }
        if (activeGrant.generation != request.authorizationGeneration) {
            return gateDeny(RemoteGateReason.AuthorizationChanged)
        }
        // Blank ids, a negative revision or size, or an idempotency key under 16 characters make
        // the request malformed.
        if (
            request.requestId.isBlank() ||
            request.idempotencyKey.length < 16 ||
            request.inputId.isBlank() ||
            request.inputRevision < 0L ||
            request.bodyBytes < 0L
        ) {
            return gateDeny(RemoteGateReason.InvalidRequest)
        }
        if (request.source !in activeGrant.sources) return gateDeny(RemoteGateReason.SourceDenied)
        if (request.stage !in activeGrant.stages) return gateDeny(RemoteGateReason.StageDenied)
        if (request.dataKind !in activeGrant.dataKinds) return gateDeny(RemoteGateReason.DataDenied)

        val normalizedUsage = usage.normalized(today)
        // The count excludes this request: with a limit of 50 and 50 already used, the next
        // request is denied.
        if (normalizedUsage.requests >= limits.requestsPerDay) {
            return gateDeny(RemoteGateReason.DailyRequestLimit)
        }
        if (
            request.stage == RemoteStage.Vision &&
            normalizedUsage.visionRequests >= limits.visionRequestsPerDay
        ) {
            return gateDeny(RemoteGateReason.DailyVisionLimit)
        }
        // The body is compared against the bytes left: a limit of 1000 with 900 used allows a
        // 100-byte body and denies a 101-byte one.
        if (request.bodyBytes > limits.bytesPerDay - normalizedUsage.bytes) {
            return gateDeny(RemoteGateReason.DailyByteLimit)
        }
        return RemoteGateDecision(allowed = true, reason = RemoteGateReason.Allowed)
    }

    /**
     * Any parse failure gives false; credentials, a query or a fragment fail the check, though an
     * explicit port is allowed.
     */
    fun isSecureOrigin(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null
    }.getOrDefault(false)

    fun normalizeOrigin(value: String): String? = runCatching {
        val uri = URI(value)
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank()) {
            return@runCatching null
        }
        // The default HTTPS port is dropped so equivalent origins compare equal.
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        "https://${uri.host.lowercase()}$port"
    }.getOrNull()

    private fun gateDeny(reason: RemoteGateReason): RemoteGateDecision {
        return RemoteGateDecision(allowed = false, reason = reason)
    }
}
