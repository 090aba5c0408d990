/*
 * Holds a serializable list of remote model profiles and a nullable active id.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

/**
 * Defaults let a book decode with either field missing.
 */
@Serializable
internal data class ProfileBook(
    val profiles: List<RemoteModelProfile> = emptyList(),
    val activeId: String? = null,
)
