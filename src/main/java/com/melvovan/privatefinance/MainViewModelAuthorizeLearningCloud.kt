/*
 * Completes passkey sign-in: posts the prepared verification body to the relay's verify endpoint,
 * reads the returned access token and stores it through LearningCloudSync.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.sync.LearningCloudSync
import com.melvovan.privatefinance.sync.LearningRelayClient
import kotlinx.serialization.json.JsonPrimitive

internal class MainViewModelAuthorizeLearningCloud(
    private val client: LearningRelayClient,
    private val body: ByteArray,
    private val viewModel: MainViewModel
) {
    suspend fun execute() {
        val result = client.request(
            "/v1/auth/passkey/verify",
            method = "POST",
            body = body
        )
        // A missing key or a non-primitive value throws here, so no token is saved when the reply
        // is malformed.
        val token =
            (result.getValue("access_token") as JsonPrimitive)
                .content
        LearningCloudSync(
            viewModel.applicationContext
        ).saveToken(token)
    }
}
