package com.melvovan.privatefinance.security

/** The NAS archive's public key as the relay publishes it (key_id, algorithm, pem). */
data class PublicKeyConfig(
    val keyId: String,
    val algorithm: String,
    val pem: String,
)
