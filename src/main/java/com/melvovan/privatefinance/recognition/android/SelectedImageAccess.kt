/*
 * Flags for which recognition paths may handle a selected image, plus derived checks over them.
 */
package com.melvovan.privatefinance.recognition.android

internal data class SelectedImageAccess(
    val localOcr: Boolean,
    val remoteText: Boolean,
    val remoteOcr: Boolean,
    val remoteVision: Boolean,
) {
    val canReadImage: Boolean
        get() = localOcr || remoteOcr || remoteVision
    val sendsImage: Boolean
        get() = remoteOcr || remoteVision
    /**
     * Local OCR output still counts as remote use when remoteText is set.
     */
    val usesRemote: Boolean
        get() = sendsImage || (localOcr && remoteText)
}
