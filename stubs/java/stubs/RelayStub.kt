/*
 * STAND-IN for the learning relay (the cloud gateway between the app and the NAS archive), on
 * 127.0.0.1:443 over HTTPS; the app's fixed host relay.example reaches it through the JVM's hosts
 * file (stubs/tls.sh). It does the work of the endpoints LearningRelayClient calls: WebAuthn request
 * options, sign-in (a plain stand-in: any non-blank assertion gets a fresh random token), logout,
 * the archive's public key (a key pair made at start), upload init, the ciphertext upload (size and
 * hash checked, the envelope opened with the private key) and upload status (acked once stored and
 * opened; failed when the archive cannot open it, as for an envelope sealed to another key).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import java.security.spec.MGF1ParameterSpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RelayStub(port: Int = 443, private val maxUploadBytes: Int = 8 * 1024 * 1024 + 4096) : AutoCloseable {
    private class Upload(val sha256: String, val size: Int, var body: ByteArray? = null, var failed: Boolean = false)

    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val keyId = "nas-" + UUID.randomUUID().toString().take(8)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val challenges = ConcurrentHashMap.newKeySet<String>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val server = StubHttps.start(port, ::handle)

    /** The opened content of a stored upload: its header and plaintext. */
    fun open(id: String): Pair<JsonObject, ByteArray> {
        val envelope = Json.parseToJsonElement(uploads.getValue(id).body!!.decodeToString()).jsonObject
        val decoder = Base64.getDecoder()
        fun field(name: String) = envelope.getValue(name).jsonPrimitive.content
        val contentKey = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").run {
            init(Cipher.DECRYPT_MODE, keyPair.private, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
            doFinal(decoder.decode(field("wrapped_key")))
        }
        val plain = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(contentKey, "AES"), GCMParameterSpec(128, decoder.decode(field("iv"))))
            updateAAD(field("header").toByteArray())
            doFinal(decoder.decode(field("ciphertext")))
        }
        return Json.parseToJsonElement(field("header")).jsonObject to plain
    }

    /** Ends every session, as a relay restart or an expired sign-in does. */
    fun forgetSessions() = tokens.clear()

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/relay")
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        fun reply(code: Int, json: JsonObject = buildJsonObject {}) = StubHttps.reply(exchange, code, json.toString())
        fun signedIn() = token != null && token in tokens
        when {
            method == "POST" && path == "/v1/auth/passkey/options" -> {
                val challenge = random()
                challenges += challenge
                reply(200, buildJsonObject {
                    put("challenge", challenge); put("rpId", "relay.example"); put("timeout", 60000); put("userVerification", "required")
                })
            }
            method == "POST" && (path == "/v1/auth/passkey/verify" || path == "/v1/auth/nas-enrollment") -> {
                val assertion = runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }.getOrNull()
                val given = if (path.endsWith("verify")) assertion?.toString() else assertion?.get("assertion")?.jsonPrimitive?.content
                if (given.isNullOrBlank() || given == "{}") return reply(400)
                reply(200, buildJsonObject { put("access_token", random().also(tokens::add)) })
            }
            method == "POST" && path == "/v1/auth/logout" -> { tokens.remove(token); reply(200) }
            method == "GET" && path == "/v1/config/public-key" -> reply(200, buildJsonObject {
                put("key_id", keyId)
                put("algorithm", "RSA-OAEP-256+A256GCM")
                put("pem", "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keyPair.public.encoded) + "\n-----END PUBLIC KEY-----\n")
            })
            !signedIn() -> reply(401)
            method == "POST" && path == "/v1/uploads/init" -> {
                val request = Json.parseToJsonElement(body.decodeToString()).jsonObject
                val size = request.getValue("size").jsonPrimitive.content.toInt()
                if (size > maxUploadBytes) return reply(413)
                val id = UUID.randomUUID().toString()
                uploads[id] = Upload(request.getValue("ciphertext_sha256").jsonPrimitive.content, size)
                reply(200, buildJsonObject { put("id", id); put("status", "initialized"); put("upload_url", "/v1/uploads/$id") })
            }
            path.startsWith("/v1/uploads/") -> {
                val upload = uploads[path.removePrefix("/v1/uploads/")] ?: return reply(404)
                if (method == "PUT") {
                    val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
                    if (body.size != upload.size || sha != upload.sha256) return reply(400)
                    upload.body = body
                    upload.failed = runCatching { open(path.removePrefix("/v1/uploads/")) }.isFailure
                }
                reply(200, buildJsonObject { put("status", if (upload.failed) "failed" else if (upload.body != null) "acked" else "initialized") })
            }
            else -> reply(404)
        }
    }

    private fun random() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
}
