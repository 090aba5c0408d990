/*
 * STAND-IN for the device's passkey provider (the password manager that holds the user's passkey
 * and shows the system's sign-in sheet), which Robolectric lacks. It plugs in where a provider
 * library does on a device without the system credential service: install() takes that service
 * away (Robolectric's answers no call) and lists the stand-in in the app's package info under
 * androidx.credentials.CREDENTIAL_PROVIDER_KEY; androidx.credentials' CredentialManager then hands
 * it the app's request. It answers a passkey request as the user confirming it: a WebAuthn
 * assertion for the request's challenge and rpId, signed with a key pair made for the run.
 */
package stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class PasskeyProviderStub(@Suppress("unused") private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
            ?: return executor.execute { callback.onError(NoCredentialException()) }
        val options = Json.parseToJsonElement(option.requestJson).jsonObject
        val clientData = buildJsonObject {
            put("type", "webauthn.get")
            put("challenge", options.getValue("challenge").jsonPrimitive.content)
            put("origin", "android:apk-key-hash:${context.packageName}")
        }.toString().toByteArray()
        // rpId hash, flags user present + verified, sign counter 1.
        val authenticatorData = sha256(options.getValue("rpId").jsonPrimitive.content.toByteArray()) + byteArrayOf(0x05, 0, 0, 0, 1)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(KEY.private)
            update(authenticatorData + sha256(clientData))
            sign()
        }
        val response = buildJsonObject {
            put("id", ID); put("rawId", ID); put("type", "public-key")
            put("response", buildJsonObject {
                put("clientDataJSON", base64(clientData))
                put("authenticatorData", base64(authenticatorData))
                put("signature", base64(signature))
            })
        }
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(response.toString()))) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        private val KEY = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        private val ID = base64(sha256(KEY.public.encoded))

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /** Before the app's first CredentialManager: lists the provider, as a provider library's manifest entry does. */
        fun install(context: Context) {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName
                name = PasskeyProviderStub::class.java.name
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", PasskeyProviderStub::class.java.name) }
            })
        }
    }
}
