/*
 * Describes one remote authorization: a numbered generation, the server origin and identity it
 * covers, the sources, stages and data kinds it permits, and an optional expiry time.
 */
package com.melvovan.privatefinance.recognition.core

data class RemoteAuthorizationGrant(
    val generation: Long,
    val serverOrigin: String,
    val serverIdentity: String,
    val sources: Set<RecognitionSource>,
    val stages: Set<RemoteStage>,
    val dataKinds: Set<RemoteDataKind>,
    val expiresAtMillis: Long? = null,
)
