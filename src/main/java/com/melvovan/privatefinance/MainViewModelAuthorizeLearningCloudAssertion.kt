/*
 * Enrolls with the learning cloud from an assertion string. It wraps the trimmed assertion in a
 * one-field JSON object, posts it as UTF-8 to the enrollment endpoint on a new relay client, then
 * saves the returned access token.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.sync.LearningCloudSync
import com.melvovan.privatefinance.sync.LearningRelayClient
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal class MainViewModelAuthorizeLearningCloudAssertion(
    private val viewModel: MainViewModel,
    private val assertion: String
) {
    suspend fun execute() {
        // Leading and trailing whitespace is removed before sending, so " abc\n" goes out as
        // "abc".
        val body = buildJsonObject {
            put(
                "assertion",
                JsonPrimitive(assertion.trim())
            )
        }.toString().toByteArray(Charsets.UTF_8)
        val result = LearningRelayClient().request(
            "/v1/auth/nas-enrollment",
            method = "POST",
            body = body
        )
        val token =
            (result.getValue("access_token") as JsonPrimitive)
                .content
        LearningCloudSync(
            viewModel.applicationContext
        ).saveToken(token)
    }
}
