/*
 * Holds one outgoing remote request's ids, scope, size, endpoint and authorization generation,
 * which RemotePolicy.gate checks against a grant.
 */
package com.melvovan.privatefinance.recognition.core

data class RemoteRequestContext(
    val requestId: String,
    val idempotencyKey: String,
    val inputId: String,
    val inputRevision: Long,
    val source: RecognitionSource,
    val stage: RemoteStage,
    val dataKind: RemoteDataKind,
    val bodyBytes: Long,
    val serverOrigin: String,
    val serverIdentity: String,
    val authorizationGeneration: Long,
)
