/*
 * Sends requests to an HTTPS JSON gateway and reads the replies. request builds each call under
 * /v1/, adds an optional bearer token, raises Failure for non-2xx codes, caps the reply size and
 * parses it as a JSON object. publicKey, upload and status all go through request. upload posts
 * the ciphertext hash and size to get a job id, sends the envelope only when the gateway reports
 * it initialized, then fetches the status.
 */
package com.melvovan.privatefinance.sync

import com.melvovan.privatefinance.security.PublicKeyConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Redirects are not followed, so a 3xx reply counts as unsuccessful and surfaces as Failure with
 * that code, while the call timeout caps the whole exchange at 45 seconds.
 */
class LearningRelayClient(
    private val baseUrl: String = GATEWAY,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).callTimeout(45, TimeUnit.SECONDS).build(),
) {
    init { require(baseUrl.startsWith("https://")) { "同步只允许 HTTPS" } }

    fun request(path: String, method: String = "GET", token: String? = null, body: ByteArray? = null): JsonObject {
        // Only paths under /v1/ with no '..' and no query string are accepted, so each call stays
        // under baseUrl.
        require(path.startsWith("/v1/") && !path.contains("..") && !path.contains('?'))
        val request = Request.Builder().url(baseUrl.trimEnd('/') + path)
        token?.let { request.header("Authorization", "Bearer $it") }
        // GET carries no body, and any other method sends the given body or an empty JSON-typed
        // body when it is null.
        request.method(method, if (method == "GET") null else (body ?: ByteArray(0)).toRequestBody("application/json".toMediaType()))
        return http.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw Failure(response.code)
            // Reads only until just past the limit so oversized replies are rejected without buffering them whole.
            val payload = response.body?.byteStream()?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (output.size() <= MAX_RESPONSE) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            } ?: ByteArray(0)
            // For example, a 200 KiB reply stops the loop once more than 131072 bytes are held,
            // and this check then throws.
            require(payload.size <= MAX_RESPONSE) { "网关响应过大" }
            Json.parseToJsonElement(payload.decodeToString()).jsonObject
        }
    }

    fun publicKey(): PublicKeyConfig {
        val value = request("/v1/config/public-key")
        return PublicKeyConfig(value.string("key_id"), value.string("algorithm"), value.string("pem"))
    }

    fun upload(token: String, envelope: ByteArray, hash: String): Pair<String, String> {
        val initBody = buildJsonObject {
            put("ciphertext_sha256", hash)
            put("size", envelope.size)
        }.toString().encodeToByteArray()
        val init = request("/v1/uploads/init", "POST", token, initBody)
        val id = init.string("id")
        // The id is validated before it is placed into any path.
        require(id.matches("[a-zA-Z0-9-]{1,64}".toRegex())) { "网关任务编号无效" }
        // Any other status skips the PUT, and the returned pair holds the id and the gateway's
        // current status.
        if (init.string("status") == "initialized") {
            require(init.string("upload_url") == "/v1/uploads/$id") { "网关上传路径无效" }
            request("/v1/uploads/$id", "PUT", token, envelope)
        }
        return id to status(token, id)
    }

    fun status(token: String, id: String): String {
        require(id.matches("[a-zA-Z0-9-]{1,64}".toRegex()))
        return request("/v1/uploads/$id", "GET", token).string("status")
    }

    class Failure(val code: Int) : IOException(when (code) {
        401, 403 -> "上传授权失效，请重新授权"
        413 -> "学习数据包超过网关容量限制"
        507 -> "网关空间不足，请先处理云端积压"
        else -> "网关请求失败（HTTP $code）"
    })

    companion object {
        const val GATEWAY = "https://relay.example/relay"
        private const val MAX_RESPONSE = 128 * 1024L

        // Throws if the key is missing or its value is not a JSON primitive.
        fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content
    }
}
