package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RemoteDataKind
import com.melvovan.privatefinance.recognition.core.RemoteRequestContext
import com.melvovan.privatefinance.recognition.core.RemoteStage
import java.security.MessageDigest
import java.util.UUID

internal fun remoteRequestContext(
    input: RecognitionInput,
    context: RemoteModelCallContext,
    stage: RemoteStage,
    kind: RemoteDataKind,
    engineVersion: String,
): RemoteRequestContext {
    // Random on every call, while the key below repeats for the same input, revision, stage and
    // engine version.
    val requestId = UUID.randomUUID().toString()
    // Idempotency key: SHA-256 hex of input id, revision, stage and engine version
    val keySource = "${input.id}|${input.revision}|${stage.name}|$engineVersion"
    // UTF-8 bytes; each digest byte becomes two lowercase hex digits, giving 64 characters.
    val key = MessageDigest.getInstance("SHA-256")
        .digest(keySource.toByteArray())
        .joinToString("") { "%02x".format(it) }
    return RemoteRequestContext(
        requestId,
        key,
        input.id,
        input.revision,
        input.source,
        stage,
        kind,
        0L,
        context.endpoint,
        context.serverIdentity,
        context.authorizationGeneration,
    )
}
