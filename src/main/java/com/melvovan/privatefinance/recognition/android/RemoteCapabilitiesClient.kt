/*
 * Checks a remote recognition endpoint before use and returns what it can do, as
 * ProbedCapabilities. Without a custom model, it sends a GET to the origin's /v1/capabilities and
 * checks the returned JSON document. With a custom model, it POSTs a short test prompt, optionally
 * with an image, through CustomModelProtocol and builds the capabilities itself once the reply
 * matches. The Call.await extension turns OkHttp's callback-based enqueue into a suspending call
 * that probe awaits.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RemotePolicy
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The default client does not follow redirects, so a 3xx reply reaches the isSuccessful check and
 * is rejected. It also does not retry after connection failures.
 */
class RemoteCapabilitiesClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    suspend fun probe(
        endpoint: String,
        token: String,
        customModel: String? = null,
        responsesApi: Boolean = false,
        probeImage: ByteArray? = null,
    ): ProbedCapabilities {
        require(RemotePolicy.isSecureOrigin(endpoint)) { "服务地址必须是 HTTPS 且不能包含账号、查询或片段" }
        // The built-in service needs a token of at least 24 characters, while a custom model
        // accepts any non-blank key.
        require(if (customModel == null) token.length >= 24 else token.isNotBlank()) { "请填写有效的设备令牌或 API Key" }
        val origin = requireNotNull(RemotePolicy.normalizeOrigin(endpoint))
        val customEndpoint = customModel?.let {
            RemoteRecognitionConfig(true, it, responsesApi, endpoint)
        }
        // When a custom model is configured, CustomModelProtocol decides the URL. Otherwise the
        // normalized origin gets /v1/capabilities appended.
        val requestUrl = customEndpoint
            ?.let { CustomModelProtocol.requestUrl(it) }
            ?: "$origin/v1/capabilities"
        val request = Request.Builder()
            .url(requestUrl)
            .header("Authorization", "Bearer $token")
        if (customModel == null) {
            request.get()
        } else {
            // The model name must be non-blank and at most 200 characters.
            require(customModel.isNotBlank() && customModel.length <= 200) { "请填写模型名称" }
            val endpointConfig = requireNotNull(customEndpoint)
            val payload = CustomModelProtocol.payload(
                endpointConfig,
                if (probeImage == null) "Reply OK. This is a connection test."
                    else "Read the four digits in this test image. Reply with only those digits.",
                probeImage,
                "Follow the user's connection test instruction. Reply briefly without explanation.",
            )
            request.post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        val builtRequest = request.build()
        // newBuilder keeps the base client's settings but raises the limits to 120 s for reads and
        // 150 s per call, for custom model requests only.
        val callClient = if (customEndpoint != null) {
            client.newBuilder()
                .readTimeout(120, TimeUnit.SECONDS)
                .callTimeout(150, TimeUnit.SECONDS)
                .build()
        } else {
            client
        }
        // Only IOException is turned into an IllegalStateException carrying the RemoteErrors text.
        // Any other exception propagates unchanged.
        val response = try {
            callClient.newCall(builtRequest).await()
        } catch (exception: IOException) {
            throw IllegalStateException(RemoteErrors.connection(exception).toString())
        }
        // use closes the response on every exit, including the early returns and throws below.
        response.use {
            if (!it.isSuccessful) throw IllegalStateException(RemoteErrors.http(it.code).toString())
            val certificate = it.handshake?.peerCertificates?.firstOrNull()
                ?: throw IllegalStateException("无法读取服务器证书")
            val identity = certificateIdentity(certificate.publicKey.encoded)
            val source = it.body?.source()
            // Buffer one byte past the limit so oversized responses can be detected.
            source?.request(MAX_RESPONSE_BYTES + 1L)
            // request asks to buffer up to 262145 bytes. A 300 KB body fills all 262145, which is
            // more than 262144, so it is rejected. A body of exactly 262144 bytes passes. With no
            // body the size counts as 0 and the text becomes empty.
            if ((source?.buffer?.size ?: 0L) > MAX_RESPONSE_BYTES) {
                throw IllegalArgumentException("能力响应超过 256 KB")
            }
            val bodyText = source?.readUtf8().orEmpty()
            if (customModel == null) {
                val capabilities = json.decodeFromString(RemoteCapabilities.serializer(), bodyText)
                require(capabilities.protocol_version == "private-finance-recognition/1") { "协议版本不兼容" }
                require(!capabilities.retains_inputs) { "服务器声明会保留输入，当前版本拒绝授权" }
                require(capabilities.server_identity.isNotBlank()) { "服务器未提供身份" }
                return ProbedCapabilities(capabilities, identity)
            }
            // Any failure while parsing the reply is replaced by one generic message, and the
            // original exception is dropped.
            val output = runCatching {
                CustomModelProtocol.outputText(
                    bodyText,
                    CustomModelProtocol.usesResponses(requireNotNull(customEndpoint)),
                )
            }.getOrElse {
                throw IllegalStateException("服务已响应，但最终结果格式不匹配或未完成；检查接口协议后重试")
            }
            // The test image shows the digits 5731.
            val satisfied = if (probeImage != null) output == "5731" else output.equals("OK", ignoreCase = true)
            if (!satisfied) {
                throw IllegalArgumentException(
                    if (probeImage == null) "模型未按要求返回测试文字，请检查模型配置"
                    else "图片测试未通过：模型未正确读出测试图，请检查模型视觉能力或服务商图片转发支持",
                )
            }
            val api = if (CustomModelProtocol.usesResponses(requireNotNull(customEndpoint))) {
                "responses"
            } else {
                "chat-completions"
            }
            // These capabilities are built here, not reported by the server. Vision is listed only
            // when an image test passed. The input limit is 10 MiB (10485760 bytes), and the
            // response limit reuses MAX_RESPONSE_BYTES.
            return ProbedCapabilities(
                RemoteCapabilities(
                    api,
                    customModel,
                    listOf("Text") + if (probeImage == null) emptyList() else listOf("Vision"),
                    10L * 1024L * 1024L,
                    MAX_RESPONSE_BYTES,
                    true,
                ),
                CustomModelProtocol.tlsIdentity(endpoint),
            )
        }
    }

    private companion object {
        /**
         * 256 KiB is 262144 bytes, and the size check above uses this same value.
         */
        const val MAX_RESPONSE_BYTES = 256L * 1024L
    }
}

/** Runs the call on OkHttp's dispatcher; cancelling the coroutine cancels the call. */
internal suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) {
            // The isActive check keeps a continuation that is already cancelled from being
            // resumed.
            if (continuation.isActive) continuation.resumeWithException(error)
        }

        override fun onResponse(call: Call, response: Response) {
            // If the coroutine was cancelled before the response arrived, the response is closed
            // so its connection is freed.
            if (continuation.isActive) continuation.resume(response) else response.close()
        }
    })
}
