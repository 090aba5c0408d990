/*
 * Holds one transport reply: status code, body text and optional server identity.
 */
package com.melvovan.privatefinance.recognition.android

data class TransportResponse(val code: Int, val body: String, val serverIdentity: String?)
