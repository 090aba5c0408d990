package com.melvovan.privatefinance.recognition.android

import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The identity the app pins for a standard server: the SHA-256 of the certificate's public key,
 * the same for the capability probe and every later call.
 */
fun certificateIdentity(encodedPublicKey: ByteArray): String =
    "spki-sha256:" + MessageDigest.getInstance("SHA-256").digest(encodedPublicKey).joinToString("") { "%02x".format(it) }

/**
 * POSTs to the model server without following redirects. The server identity it reports is the
 * peer certificate's key for a standard server, or the tls-origin form when the caller expects one
 * (custom models are bound to their origin, CustomModelProtocol.tlsIdentity).
 */
class OkHttpRemoteTransport(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) : RemoteTransport {
    override suspend fun execute(
        url: String,
        token: String,
        body: ByteArray,
        contentType: String,
        expectedIdentity: String,
    ): TransportResponse {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody(contentType.toMediaType()))
            .build()
        return client.newCall(request).await().use { response ->
            val certificate = response.handshake?.peerCertificates?.firstOrNull()
            val identity = when {
                certificate == null -> null
                expectedIdentity.startsWith("tls-origin:") -> CustomModelProtocol.tlsIdentity(url)
                else -> certificateIdentity(certificate.publicKey.encoded)
            }
            TransportResponse(response.code, response.body?.string().orEmpty(), identity)
        }
    }
}
