/*
 * Fetches passkey options by posting to the relay's options endpoint without passing a body, and
 * returns the JSON reply unchanged.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.sync.LearningRelayClient
import kotlinx.serialization.json.JsonObject

internal class MainViewModelAuthorizeLearningCloudOptions(
    private val client: LearningRelayClient
) {
    suspend fun execute(): JsonObject =
        client.request(
            "/v1/auth/passkey/options",
            method = "POST"
        )
}
