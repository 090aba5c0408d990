package com.melvovan.privatefinance.security

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Seals content for the NAS archive: a fresh AES-256-GCM key encrypts the content, and the NAS
 * public key (RSA-OAEP with SHA-256) wraps that key. Only the NAS can open the envelope; the relay
 * sees ciphertext. The header (key id, file name, mime type, kind, creation time) is the
 * associated data of the content encryption, so it cannot be altered unnoticed.
 */
class CaptureEncryptor {
    class Envelope(val body: ByteArray, val bodySha256: String)

    fun encrypt(
        publicKey: PublicKeyConfig,
        content: ByteArray,
        fileName: String,
        mimeType: String,
        kind: String,
        createdAt: String,
    ): Envelope {
        require(publicKey.algorithm == ALGORITHM) { "不支持的加密算法：${publicKey.algorithm}" }
        val der = Base64.getMimeDecoder().decode(publicKey.pem.replace(Regex("-----[A-Z ]+-----"), ""))
        val rsa = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val contentKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val header = buildJsonObject {
            put("key_id", publicKey.keyId)
            put("algorithm", ALGORITHM)
            put("file_name", fileName)
            put("mime_type", mimeType)
            put("kind", kind)
            put("created_at", createdAt)
        }.toString()
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, contentKey, GCMParameterSpec(128, iv))
            updateAAD(header.toByteArray())
            doFinal(content)
        }
        val wrapped = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").run {
            init(Cipher.ENCRYPT_MODE, rsa, OAEP)
            doFinal(contentKey.encoded)
        }
        val encoder = Base64.getEncoder()
        val body = buildJsonObject {
            put("header", header)
            put("wrapped_key", encoder.encodeToString(wrapped))
            put("iv", encoder.encodeToString(iv))
            put("ciphertext", encoder.encodeToString(sealed))
        }.toString().toByteArray()
        return Envelope(body, sha256(body))
    }

    companion object {
        const val ALGORITHM = "RSA-OAEP-256+A256GCM"
        val OAEP = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
