package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RemoteAuthorizationGrant
import com.melvovan.privatefinance.recognition.core.RemoteBudgetLimits
import com.melvovan.privatefinance.recognition.core.RemoteDataKind
import com.melvovan.privatefinance.recognition.core.RemotePolicy
import com.melvovan.privatefinance.recognition.core.RemoteStage
import kotlinx.serialization.Serializable

/** The remote model setup: where it is, which model, and what the user authorised. */
@Serializable
data class RemoteRecognitionConfig(
    val customModel: Boolean = false,
    val modelName: String = "",
    val responsesApi: Boolean = false,
    val endpoint: String = "",
    val serverIdentity: String = "",
    val authorized: Boolean = false,
    val authorizationGeneration: Long = 0L,
    val allowRemoteOcr: Boolean = false,
    val allowRemoteClassify: Boolean = true,
) {
    /**
     * The grant the policy checks each call against, or null until the user authorised a probed
     * server. Selected images and notifications may go; text and vision always, OCR and
     * classification as allowed. A custom model has no OCR or classify endpoint.
     */
    fun grant(): RemoteAuthorizationGrant? {
        if (!authorized || serverIdentity.isBlank()) return null
        val origin = RemotePolicy.normalizeOrigin(endpoint) ?: return null
        return RemoteAuthorizationGrant(
            generation = authorizationGeneration,
            serverOrigin = origin,
            serverIdentity = serverIdentity,
            sources = setOf(RecognitionSource.SelectedImage, RecognitionSource.Notification),
            stages = buildSet {
                add(RemoteStage.Text)
                add(RemoteStage.Vision)
                if (allowRemoteOcr && !customModel) add(RemoteStage.Ocr)
                if (allowRemoteClassify && !customModel) add(RemoteStage.Classify)
            },
            dataKinds = setOf(RemoteDataKind.Text, RemoteDataKind.Image),
        )
    }

    fun limits(): RemoteBudgetLimits = RemoteBudgetLimits()
}
