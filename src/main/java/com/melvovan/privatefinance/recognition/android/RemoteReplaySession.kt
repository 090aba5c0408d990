/*
 * Runs the remote follow-up stages after a local recognition pass. Remote OCR runs when local OCR
 * failed or came back blank, then a text model, then a vision model, and each stage is gated by
 * the current routing decision. Before sending, each stage checks stillCurrent and the
 * image-network check where images are involved, reports itself through onSent, and gives the
 * client a reserve callback that books quota through settings. A successful stage replaces the
 * working result, adds it to the trace list and re-runs RecognitionRouter.decide, so later stages
 * see the updated decision.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.BasicFinanceRuleEngine
import com.melvovan.privatefinance.recognition.core.RecognitionDecision
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionNextAction
import com.melvovan.privatefinance.recognition.core.RecognitionPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionRouter
import com.melvovan.privatefinance.recognition.core.RecognitionTrace
import com.melvovan.privatefinance.recognition.core.RemoteDataKind
import com.melvovan.privatefinance.recognition.core.RemoteRequestContext
import com.melvovan.privatefinance.recognition.core.RemoteStage
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The default values of today and nowMillis are evaluated once at construction, so every stage of
 * a run uses the same date and timestamp.
 */
class RemoteReplaySession(
    private val client: RemoteRecognitionClient,
    private val settings: RemoteRecognitionSettings,
    private val context: RemoteModelCallContext,
    private val experimentEnabled: Boolean,
    private val imageNetworkAllowed: () -> Boolean,
    private val prepareImage: suspend () -> ByteArray,
    private val today: LocalDate = LocalDate.now(),
    private val nowMillis: Long = System.currentTimeMillis(),
    private val stillCurrent: () -> Boolean = { true },
    private val onSent: (RemoteStage) -> Unit = {},
) {
    // Returns only the results of successful remote stages as traces, along with the collected
    // messages, the latest usage, the OCR text in effect and the final result.
    suspend fun run(
        input: RecognitionInput,
        localTrace: RecognitionTrace,
        policy: RecognitionPolicy,
        config: RemoteRecognitionConfig,
    ): RemoteReplayOutcome {
        // These start from the local pass and are overwritten only when a remote stage succeeds.
        var result = localTrace.result
        var decision = localTrace.decision
        // Usage is replaced only inside reserve, so each later call receives the snapshot from the
        // most recent reservation.
        var usage = settings.loadUsage(today)
        var ocrText = localTrace.ocr.text
        var imageBytes: ByteArray? = null
        val traces = mutableListOf<RecognitionResult>()
        val messages = mutableListOf<String>()

        // The image is prepared at most once and shared by the OCR and vision stages.
        suspend fun imageBytesForRemote(): ByteArray = imageBytes ?: prepareImage().also { imageBytes = it }

    // The client calls this through ::reserve. Storing reservation.usage means later stages and
    // the returned outcome see quota already consumed by earlier stages.
    fun reserve(requestContext: RemoteRequestContext): RemoteUsageReservation {
        val reservation = settings.reserve(
        requestContext,
        experimentEnabled,
        config.grant(),
        config.limits(),
        nowMillis,
        today,
            )
            usage = reservation.usage
            return reservation
        }

        // Returns true only for Success. Blocked and Failed add a message and leave result and
        // decision unchanged.
        fun applyOutcome(outcome: RemoteCallOutcome): Boolean = when (outcome) {
        is RemoteCallOutcome.Blocked -> {
        messages += RemoteErrors.blocked(outcome.reason)
        false
            }

        is RemoteCallOutcome.Failed -> {
            messages += outcome.message
            false
        }


        is RemoteCallOutcome.Success -> {
            result = outcome.response.result
            traces += result
            // Re-deciding here lets the next stage's gate act on the new result.
            decision = RecognitionRouter.decide(input, result, policy)
            true
        }
    }

    // Remote OCR is attempted only when local OCR reported an error or produced blank text.
    val shouldRemoteOcr = localTrace.ocr.error != null || localTrace.ocr.text.isBlank()
    if (shouldRemoteOcr && config.authorized && config.allowRemoteOcr) {
        if (!imageNetworkAllowed()) {
            messages += "远程 OCR 已停：当前不是 Wi-Fi"
        } else {
            // The configuration is checked before and after the suspending image preparation.
            // Throwing aborts the whole run, so no partial outcome is returned.
            if (!stillCurrent()) throw CancellationException("识别配置已变化")
            val remoteImage = imageBytesForRemote()
            if (!stillCurrent()) throw CancellationException("识别配置已变化")
            // The network is checked again because it may have changed while the image was being
            // prepared.
            if (!imageNetworkAllowed()) {
                messages += "远程 OCR 已停：图片处理期间已离开 Wi-Fi"
            } else {
                val request = remoteRequestContext(input, context, RemoteStage.Ocr, RemoteDataKind.Image, result.engineVersion)
                // onSent fires before the client call, so it records an attempt even if the call
                // is then blocked or fails.
                onSent(RemoteStage.Ocr)
                when (val outcome = client.recognizeImage(
                request,
                config.grant(),
                usage,
                config.limits(),
                experimentEnabled,
                context.token,
                remoteImage,
                ::reserve,
                nowMillis = nowMillis,
                today = today,
                    )) {
                    is RemoteOcrOutcome.Blocked -> messages += RemoteErrors.blocked(outcome.reason)
                    is RemoteOcrOutcome.Failed -> messages += outcome.message
                    is RemoteOcrOutcome.Success -> {
                        // Remote OCR text is interpreted again by the local rule engine. Remote
                        // blocks are placed ahead of local evidence, and distinct keeps the first
                        // copy of each duplicate.
                        val local = BasicFinanceRuleEngine.interpret(outcome.ocr.text)
                            // Later text and vision stages receive the remote OCR text instead of
                            // the local text.
                            ocrText = outcome.ocr.text
                            result = local.copy(evidence = (outcome.ocr.blocks + local.evidence).distinct())
                            traces += result
                            decision = RecognitionRouter.decide(input, result, policy)
                            messages += "远程 OCR：${outcome.ocr.blocks.size} 个文字块"
                        }
                    }
                }
            }
        }
    // applyOutcome is always evaluated first because of &&. The decision is forced to
    // NeedVisionModel only when the text model did not succeed, an image exists and vision is
    // enabled.
    if (decision.action == RecognitionNextAction.NeedTextModel) {
            if (!stillCurrent()) throw CancellationException("识别配置已变化")
            val request = remoteRequestContext(input, context, RemoteStage.Text, RemoteDataKind.Text, result.engineVersion)
            onSent(RemoteStage.Text)
            if (!applyOutcome(
            client.interpretText(
                request,
                config.grant(),
                usage,
                config.limits(),
                experimentEnabled,
                context.token,
                ocrText,
                ::reserve,
                nowMillis = nowMillis,
                today = today,
                )
                ) &&
        input.imageRef != null &&
        policy.visionModelEnabled
    ) {
                decision = RecognitionDecision(
                RecognitionNextAction.NeedVisionModel,
                "文本模型未返回可用结果，继续检查视觉模型",
            )
        }
    }

    // imageBytesForRemote reuses bytes already prepared for OCR, so the image is not prepared
    // twice.
    if (decision.action == RecognitionNextAction.NeedVisionModel && input.imageRef != null && imageNetworkAllowed()) {
            if (!stillCurrent()) throw CancellationException("识别配置已变化")
            val remoteImage = imageBytesForRemote()
            if (!stillCurrent()) throw CancellationException("识别配置已变化")
            if (!imageNetworkAllowed()) {
                messages += "视觉模型已停：图片处理期间已离开 Wi-Fi"
            } else {
                val request = remoteRequestContext(input, context, RemoteStage.Vision, RemoteDataKind.Image, result.engineVersion)
                onSent(RemoteStage.Vision)
                // The return value is ignored because no stage follows the vision model.
                applyOutcome(
                client.interpretImage(
                request,
                config.grant(),
                usage,
                config.limits(),
                experimentEnabled,
                context.token,
                remoteImage,
                ocrText,
                ::reserve,
                nowMillis = nowMillis,
                today = today,
                    ),
            )
        }
    } else if (decision.action == RecognitionNextAction.NeedVisionModel && !imageNetworkAllowed()) {
            // This message appears only when the network check fails. If vision is needed but
            // imageRef is null while the network is allowed, nothing is added.
            messages += "视觉模型已停：当前不是 Wi-Fi"
        }

        // The reason of the last decision is always the final message.
        messages += "最终：${decision.reason}"
        return RemoteReplayOutcome(traces, messages, usage, ocrText, result)
    }
}

internal fun remoteRequestContext(
    input: RecognitionInput,
    context: RemoteModelCallContext,
    stage: RemoteStage,
    kind: RemoteDataKind,
    engineVersion: String,
): RemoteRequestContext {
    // The request id is random for each call, while the key below is deterministic, so repeats of
    // the same input, revision, stage and engine version share a key.
    val requestId = UUID.randomUUID().toString()
    // Idempotency key: SHA-256 hex of input id, revision, stage and engine version
    val keySource = "${input.id}|${input.revision}|${stage.name}|$engineVersion"
    // The 32-byte digest becomes 64 lowercase hex characters. Formatting a Byte with %02x treats
    // it as unsigned, so every byte yields exactly two characters.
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
