/*
 * Sends recognition requests for text interpretation, image interpretation, OCR and category
 * classification to a remote service, and turns each reply into an outcome value. Every public
 * method follows the same order: encode the body, copy the context with the real body size,
 * reserve budget through reserve, check the origin, call the transport, then check that the
 * reply's server identity matches and that the HTTP status is 2xx. After that it decodes the reply
 * and checks that it echoes the request's ids. Once a reservation is allowed, every failure
 * carries the reserved usage, while Blocked carries only the reason. customConfig switches the
 * text and image paths to CustomModelProtocol, makes classification refuse to run, and is not used
 * by OCR.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.OcrResult
import com.melvovan.privatefinance.recognition.core.RemoteAuthorizationGrant
import com.melvovan.privatefinance.recognition.core.RemoteBudgetLimits
import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage
import com.melvovan.privatefinance.recognition.core.RemotePolicy
import com.melvovan.privatefinance.recognition.core.RemoteRequestContext
import com.melvovan.privatefinance.recognition.core.RemoteResponseGuard
import kotlinx.serialization.json.Json
import java.time.LocalDate
import java.util.concurrent.CancellationException

/**
 * The default Json ignores unknown response keys and, with explicitNulls off, leaves null fields
 * out of encoded requests. It decodes missing nullable fields as null.
 */
class RemoteRecognitionClient(
    private val transport: RemoteTransport = OkHttpRemoteTransport(),
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
    private val customConfig: RemoteRecognitionConfig? = null
) {
    // Returns Blocked when the reservation is denied, and Failed with the reserved usage for any
    // later problem. It returns Success only after the whole response passes RemoteResponseGuard
    // and its secondary results have been filtered.
    suspend fun interpretText(
        context: RemoteRequestContext,
        grant: RemoteAuthorizationGrant?,
        usage: RemoteBudgetUsage,
        limits: RemoteBudgetLimits,
        experimentEnabled: Boolean,
        token: String,
        text: String,
        reserveUsage: ((RemoteRequestContext) -> RemoteUsageReservation?)? = null,
        nowMillis: Long = System.currentTimeMillis(),
        today: LocalDate = LocalDate.now()
    ): RemoteCallOutcome {
        // With a custom config the body is the CustomModelProtocol payload. Otherwise it is the
        // JSON-encoded RemoteRequestDto.
        val dto =
            customConfig?.let { CustomModelProtocol.payload(it, text) }
                ?: json.encodeToString(RemoteRequestDto.serializer(), RemoteRequestDto.from(context, text)).toByteArray()
        // The reservation and the policy gate must see the size of the bytes that are actually
        // sent, which differs between the custom and default payloads, so bodyBytes is set here
        // rather than taken from the caller.
        val actual = context.copy(bodyBytes = dto.size.toLong())
        val reservation = reserve(actual, grant, usage, limits, experimentEnabled, reserveUsage, nowMillis, today)
        // A denied reservation ends the call before any network access.
        if (!reservation.decision.allowed) return RemoteCallOutcome.Blocked(reservation.decision.reason)
        val next = reservation.usage
        // The origin is checked even when a custom URL will be used, so an invalid serverOrigin
        // fails custom calls too, after budget has already been reserved.
        val origin = RemotePolicy.normalizeOrigin(actual.serverOrigin) ?: return RemoteCallOutcome.Failed("服务地址无效", next)
        val response =
            try {
                val endpoint =
                    customConfig?.let { CustomModelProtocol.requestUrl(it) } ?: "$origin/v1/interpret/text"
                transport.execute(
                    endpoint,
                    token,
                    dto,
                    "application/json; charset=utf-8",
                    actual.serverIdentity
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that coroutine cancellation propagates instead of
                // becoming a Failed outcome. Every other exception becomes a connection failure.
                throw error
            } catch (error: Exception) {
                return RemoteCallOutcome.Failed(RemoteErrors.connection(error), next)
            }
        if (response.serverIdentity != actual.serverIdentity) return RemoteCallOutcome.Failed("服务器身份与授权不一致", next)
        // For example, 204 is accepted, while 301 or 500 become an HTTP failure.
        if (response.code !in 200..299) return RemoteCallOutcome.Failed(RemoteErrors.http(response.code), next)
        // Any exception from unwrapping, decoding or toCore becomes an output failure instead of
        // escaping.
        val parsed = runCatching {
            json.decodeFromString(
                RemoteResponseDto.serializer(),
                if (customConfig != null) CustomModelProtocol.unwrap(response.body, actual, text, CustomModelProtocol.usesResponses(customConfig))
                else response.body
            ).toCore()
        }.getOrElse { return RemoteCallOutcome.Failed(RemoteErrors.output(it), next) }
        // The guard checks the whole response against the context and the input text before the
        // individual results are filtered.
        if (!RemoteResponseGuard.accepts(actual, parsed, text)) return RemoteCallOutcome.Failed("响应与当前输入或证据不匹配", next)
        // 仅保留主结果以及通过守卫校验的其他结果。
        val safeResults = parsed.results.filter { it === parsed.result || RemoteResponseGuard.acceptsResult(actual, it, actual.stage, text) }
        val bounded = parsed.copy(results = safeResults)
        return RemoteCallOutcome.Success(bounded, next)
    }

    // This works like interpretText, but the body is multipart (metadata JSON plus the JPEG), or a
    // custom payload that includes the image, and ocrText is the text the guard checks against.
    suspend fun interpretImage(
        context: RemoteRequestContext,
        grant: RemoteAuthorizationGrant?,
        usage: RemoteBudgetUsage,
        limits: RemoteBudgetLimits,
        experimentEnabled: Boolean,
        token: String,
        jpegBytes: ByteArray,
        ocrText: String,
        reserveUsage: ((RemoteRequestContext) -> RemoteUsageReservation?)? = null,
        nowMillis: Long = System.currentTimeMillis(),
        today: LocalDate = LocalDate.now()
    ): RemoteCallOutcome {
        val metadataBytes = json.encodeToString(RemoteRequestDto.serializer(), RemoteRequestDto.from(context, ocrText)).toByteArray()
        // Dashes are removed from the request id and at most 24 characters are kept. For example,
        // id "a1b2-c3d4" gives "PrivateFinancea1b2c3d4".
        val boundary = "PrivateFinance${context.requestId.replace("-", "").take(24)}"
        val body =
            customConfig?.let { CustomModelProtocol.payload(it, ocrText, jpegBytes) }
                ?: multipart(boundary, metadataBytes, jpegBytes)
        // The reserved size is the full multipart or custom body, including the image bytes.
        val actual = context.copy(bodyBytes = body.size.toLong())
        val reservation = reserve(actual, grant, usage, limits, experimentEnabled, reserveUsage, nowMillis, today)
        if (!reservation.decision.allowed) return RemoteCallOutcome.Blocked(reservation.decision.reason)
        val next = reservation.usage
        val origin = RemotePolicy.normalizeOrigin(actual.serverOrigin) ?: return RemoteCallOutcome.Failed("服务地址无效", next)
        val response =
            try {
                val endpoint =
                    customConfig?.let { CustomModelProtocol.requestUrl(it) } ?: "$origin/v1/interpret/image"
                // Custom payloads are JSON, so only the default path declares the multipart
                // boundary.
                val content =
                    if (customConfig != null) "application/json; charset=utf-8"
                    else "multipart/form-data; boundary=$boundary"
                transport.execute(
                    endpoint,
                    token,
                    body,
                    content,
                    actual.serverIdentity
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return RemoteCallOutcome.Failed(RemoteErrors.connection(error), next)
            }
        if (response.serverIdentity != actual.serverIdentity) return RemoteCallOutcome.Failed("服务器身份与授权不一致", next)
        if (response.code !in 200..299) return RemoteCallOutcome.Failed(RemoteErrors.http(response.code), next)
        val parsed = runCatching {
            json.decodeFromString(
                RemoteResponseDto.serializer(),
                if (customConfig != null) CustomModelProtocol.unwrap(response.body, actual, ocrText, CustomModelProtocol.usesResponses(customConfig))
                else response.body
            ).toCore()
        }.getOrElse { return RemoteCallOutcome.Failed(RemoteErrors.output(it), next) }
        if (!RemoteResponseGuard.accepts(actual, parsed, ocrText)) return RemoteCallOutcome.Failed("响应与当前输入或证据不匹配", next)
        // 仅保留主结果以及通过守卫校验的其他结果。
        val bounded =
            parsed.copy(results = parsed.results.filter {
                // As in interpretText, only the primary result object itself bypasses the
                // per-result guard.
                it === parsed.result
                    || RemoteResponseGuard.acceptsResult(actual, it, actual.stage, ocrText)
            })
        return RemoteCallOutcome.Success(bounded, next)
    }

    /**
     * 向服务地址的 /v1/ocr 上传 JPEG（multipart，同 interpret/image 协议），返回服务器识别的
     * `OcrResult`。调用前先预留额度（或经 [RemotePolicy] 判定）；响应须与请求 id、输入、
     * 输入修订、授权代际一致，且证据块须与文字完全对应。
     */
    suspend fun recognizeImage(
        context: RemoteRequestContext,
        grant: RemoteAuthorizationGrant?,
        usage: RemoteBudgetUsage,
        limits: RemoteBudgetLimits,
        experimentEnabled: Boolean,
        token: String,
        jpegBytes: ByteArray,
        reserveUsage: ((RemoteRequestContext) -> RemoteUsageReservation?)? = null,
        nowMillis: Long = System.currentTimeMillis(),
        today: LocalDate = LocalDate.now()
    ): RemoteOcrOutcome {
        // The metadata is built with an empty text field.
        val metadataBytes = json.encodeToString(RemoteRequestDto.serializer(), RemoteRequestDto.from(context, "")).toByteArray()
        val boundary = "PrivateFinance${context.requestId.replace("-", "").take(24)}"
        // The OCR body is always multipart and the target is always origin plus /v1/ocr, whatever
        // customConfig holds.
        val body = multipart(boundary, metadataBytes, jpegBytes)
        val actual = context.copy(bodyBytes = body.size.toLong())
        val reservation = reserve(actual, grant, usage, limits, experimentEnabled, reserveUsage, nowMillis, today)
        if (!reservation.decision.allowed) return RemoteOcrOutcome.Blocked(reservation.decision.reason)
        val next = reservation.usage
        val endpoint = "${RemotePolicy.normalizeOrigin(actual.serverOrigin) ?: return RemoteOcrOutcome.Failed("服务地址无效", next)}/v1/ocr"
        val response =
            try {
                transport.execute(
                    endpoint,
                    token,
                    body,
                    "multipart/form-data; boundary=$boundary",
                    actual.serverIdentity
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The exception's own message is used when it has one. Otherwise a fixed OCR
                // failure text is used.
                return RemoteOcrOutcome.Failed(error.message ?: "远程 OCR 失败", next)
            }
        if (response.serverIdentity != actual.serverIdentity) return RemoteOcrOutcome.Failed("服务器身份与授权不一致", next)
        if (response.code !in 200..299) return RemoteOcrOutcome.Failed("服务返回 ${response.code}", next)
        val parsed = runCatching { json.decodeFromString(RemoteOcrResponseDto.serializer(), response.body) }
            .getOrElse { return RemoteOcrOutcome.Failed("OCR 响应格式无效", next) }
        // The reply must echo the request id, input id, revision and authorization generation,
        // with stage "Ocr". Non-blank text with zero blocks is rejected, while blank text with
        // zero blocks passes.
        if (
            parsed.requestId != actual.requestId || parsed.inputId != actual.inputId || parsed.inputRevision != actual.inputRevision ||
            parsed.authorizationGeneration != actual.authorizationGeneration || parsed.stage != "Ocr"
            || (parsed.text.isNotBlank() && parsed.blocks.isEmpty())
        ) return RemoteOcrOutcome.Failed("OCR 响应与当前输入不匹配", next)
        // 每个证据块的定位必须与 text 完全相符，且不得带目标字段。
        val validBlocks = parsed.blocks.all {
            // Example: with text "Total 12.50", a block with start 6, endExclusive 11 and text
            // "12.50" passes, but endExclusive 12 exceeds the length of 11 and fails.
            it.field == null && it.text.isNotBlank() && it.start >= 0 &&
                it.endExclusive > it.start && it.endExclusive <= parsed.text.length &&
                parsed.text.substring(it.start, it.endExclusive) == it.text
        }
        if (parsed.blocks.isNotEmpty() && !validBlocks) return RemoteOcrOutcome.Failed("OCR 响应与当前输入不匹配", next)
        // Converting a block can still throw after the checks above, and that is reported as a
        // separate evidence-format failure.
        val evidenceBlocks = runCatching { parsed.blocks.map { it.toCore() } }
            .getOrElse { return RemoteOcrOutcome.Failed("OCR 响应证据格式无效", next) }
        return RemoteOcrOutcome.Success(OcrResult(parsed.text, evidenceBlocks, null), next)
    }

    /**
     * 向服务地址的 /v1/interpret/classify 请求账本分类。请求/响应都绑定输入修订与授权代际，
     * 返回的分类必须在给定的允许分类内，否则视为失败。自定义 API 不支持分类。
     */
    suspend fun interpretClassify(
        context: RemoteRequestContext,
        grant: RemoteAuthorizationGrant?,
        usage: RemoteBudgetUsage,
        limits: RemoteBudgetLimits,
        experimentEnabled: Boolean,
        token: String,
        text: String,
        allowedCategories: List<String>,
        reserveUsage: ((RemoteRequestContext) -> RemoteUsageReservation?)? = null,
        nowMillis: Long = System.currentTimeMillis(),
        today: LocalDate = LocalDate.now()
    ): RemoteClassifyOutcome {
        // No reservation is made on this path, so the caller's usage is returned unchanged.
        if (customConfig != null) return RemoteClassifyOutcome.Failed("自定义 API 暂不支持分类", usage)
        val dto =
            RemoteClassifyRequestDto(
                requestId = context.requestId,
                idempotencyKey = context.idempotencyKey,
                inputId = context.inputId,
                inputRevision = context.inputRevision,
                authorizationGeneration = context.authorizationGeneration,
                source = context.source.name,
                text = text,
                allowedCategories = allowedCategories
            )
        // The size of this encoded payload is what the reservation sees.
        val payload = json.encodeToString(RemoteClassifyRequestDto.serializer(), dto).toByteArray()
        val actual = context.copy(bodyBytes = payload.size.toLong())
        val reservation = reserve(actual, grant, usage, limits, experimentEnabled, reserveUsage, nowMillis, today)
        if (!reservation.decision.allowed) return RemoteClassifyOutcome.Blocked(reservation.decision.reason)
        val next = reservation.usage
        val endpoint = "${RemotePolicy.normalizeOrigin(actual.serverOrigin) ?: return RemoteClassifyOutcome.Failed("服务地址无效", next)}/v1/interpret/classify"
        val response =
            try {
                transport.execute(
                    endpoint,
                    token,
                    payload,
                    "application/json; charset=utf-8",
                    actual.serverIdentity
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return RemoteClassifyOutcome.Failed(RemoteErrors.connection(error), next)
            }
        if (response.serverIdentity != actual.serverIdentity) return RemoteClassifyOutcome.Failed("服务器身份与授权不一致", next)
        if (response.code !in 200..299) return RemoteClassifyOutcome.Failed(RemoteErrors.http(response.code), next)
        val parsed = runCatching { json.decodeFromString(RemoteClassifyResponseDto.serializer(), response.body) }
            .getOrElse { return RemoteClassifyOutcome.Failed(RemoteErrors.output(it), next) }
        // The reply must echo the same ids, revision and generation as the request, with stage
        // "Classify".
        if (
            parsed.requestId != actual.requestId || parsed.inputId != actual.inputId ||
            parsed.inputRevision != actual.inputRevision ||
            parsed.authorizationGeneration != actual.authorizationGeneration ||
            parsed.stage != "Classify"
        ) return RemoteClassifyOutcome.Failed("响应与当前输入不匹配", next)
        // The category must match an allowed entry exactly, so an empty allowedCategories list
        // makes every reply fail.
        if (parsed.category.isBlank() || parsed.category !in allowedCategories) {
            return RemoteClassifyOutcome.Failed("远端分类不在允许范围内", next)
        }
        return RemoteClassifyOutcome.Success(
            parsed.requestId, parsed.inputId, parsed.inputRevision, parsed.authorizationGeneration,
            parsed.category, next
        )
    }

    // Builds a two-part multipart/form-data body: a metadata part holding the JSON, then an image
    // part named capture.jpg, closed by the final delimiter with trailing dashes.
    private fun multipart(boundary: String, metadata: ByteArray, image: ByteArray): ByteArray {
        val crlf = "\r\n"
        val prefix = buildString {
            append("--").append(boundary).append(crlf)
            append("Content-Disposition: form-data; name=\"metadata\"").append(crlf)
            append("Content-Type: application/json; charset=utf-8").append(crlf).append(crlf)
        }.toByteArray()
        val middle = buildString {
            // The CRLF before each later delimiter ends the previous part's content, so the
            // metadata bytes are followed directly by this line break.
            append(crlf).append("--").append(boundary).append(crlf)
            append("Content-Disposition: form-data; name=\"image\"; filename=\"capture.jpg\"").append(crlf)
            append("Content-Type: image/jpeg").append(crlf).append(crlf)
        }.toByteArray()
        // The closing delimiter is the boundary with "--" added on both sides, followed by CRLF.
        val suffix = "$crlf--$boundary--$crlf".toByteArray()
        return prefix + metadata + middle + image + suffix
    }

    private fun reserve(
        request: RemoteRequestContext,
        grant: RemoteAuthorizationGrant?,
        usage: RemoteBudgetUsage,
        limits: RemoteBudgetLimits,
        experimentEnabled: Boolean,
        reserveUsage: ((RemoteRequestContext) -> RemoteUsageReservation?)?,
        nowMillis: Long,
        today: LocalDate
    ): RemoteUsageReservation {
        // A non-null result from the caller's callback is used as is, and RemotePolicy is skipped.
        // A null callback, or a null result from it, falls through to the policy gate.
        reserveUsage?.invoke(request)?.let { return it }
        val decision = RemotePolicy.gate(experimentEnabled, grant, request, usage, limits, nowMillis, today)
        // Usage is consumed only when the gate allows the request. A denied request gets the
        // normalized usage, which callers drop because Blocked carries only the reason.
        return RemoteUsageReservation(decision, if (decision.allowed) usage.consume(request, today) else usage.normalized(today))
    }
}
