/*
 * Declares one suspending call that sends a byte body, token and content type to a URL and returns
 * a TransportResponse.
 */
package com.melvovan.privatefinance.recognition.android

import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlin.jvm.Throws

public interface RemoteTransport {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    public suspend fun execute(
        url: String,
        token: String,
        body: ByteArray,
        contentType: String,
        expectedIdentity: String,
    ): TransportResponse
}
