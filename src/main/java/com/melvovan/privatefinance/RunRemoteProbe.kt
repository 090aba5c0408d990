/*
 * Probes a remote endpoint's capabilities, optionally with a bundled test image. It saves the
 * config and token only if the inputs are unchanged by the time the probe ends. A stale result is
 * dropped by comparing the probe revision, endpoint, token hash and authorization generation with
 * current state.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.core.RemotePolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.runRemoteProbe(
    testVision: Boolean,
    endpoint: String,
    token: String,
    model: String?,
    responsesApi: Boolean,
    probeRevision: Long,
    tokenHash: String,
    generation: Long,
) {
    val result = try {
        val testImage = if (testVision) {
            // The asset read runs on the IO dispatcher.
            withContext(Dispatchers.IO) { loadProbeImage() }
        } else {
            null
        }
        val capabilities = remoteCapabilitiesClient.probe(
            endpoint,
            token,
            model,
            responsesApi,
            testImage,
        )
        Result.success(capabilities)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown, so the coroutine still stops instead of recording a failure.
        throw cancelled
    } catch (@Suppress("TooGenericExceptionCaught") failure: Exception) {
        // Any other exception becomes a failure, whose message is shown, or a default text when
        // the message is null.
        Result.failure(failure)
    }
    // Discard the result if the inputs changed while the probe was running.
    if (probeRevision != remoteProbeRevision ||
        endpoint != remoteEndpointInput.value
    ) {
        return
    }
    // A typed pending token takes priority, and when it is blank the saved token is hashed
    // instead.
    val pendingToken = remoteTokenInput.value
    val currentTokenHash = hashToken(
        pendingToken.ifBlank { remoteSettings.token() },
    )
    // The token and the authorization generation must both still match the values the probe
    // started with.
    if (tokenHash != currentTokenHash ||
        generation != remoteConfig.value.authorizationGeneration
    ) {
        return
    }
    // A changed origin clears authorized and serverIdentity and raises authorizationGeneration by
    // one, so 4 becomes 5.
    remoteSetup.value = result.fold(
        onSuccess = { probed ->
            val current = remoteConfig.value
            val endpointChanged = RemotePolicy.normalizeOrigin(current.endpoint) != RemotePolicy.normalizeOrigin(endpoint)
            val updated = current.copy(
                endpoint = endpoint,
                authorized = if (endpointChanged) false else current.authorized,
                serverIdentity = if (endpointChanged) "" else current.serverIdentity,
                authorizationGeneration = current.authorizationGeneration + if (endpointChanged) 1 else 0,
            )
            remoteConfig.value = updated
            remoteSettings.saveConfig(updated)
            remoteSettings.saveToken(token)
            remoteTokenSaved.value = true
            remoteTokenInput.value = ""
            MainViewModel.RemoteSetupUi(
                capabilities = probed,
                probedEndpoint = endpoint,
                probedTokenHash = tokenHash,
                probedAuthorizationGeneration = updated.authorizationGeneration,
            )
        },
        onFailure = { failure ->
            MainViewModel.RemoteSetupUi(
                error = failure.message ?: "连接测试失败",
            )
        },
    )
}
