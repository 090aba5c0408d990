/*
 * Decides whether free space can stage a model needing twice its size plus a reserve.
 */
package com.melvovan.privatefinance.recognition.core

object ModelStoragePreflight {
    /**
     * Null for a non-positive size, a negative reserve or Long overflow; 100 MiB needs 456 MiB.
     */
    fun requiredBytes(modelBytes: Long, reserveBytes: Long = 256L * 1024L * 1024L): Long? =
        if (modelBytes <= 0L || reserveBytes < 0L) null
        else runCatching { Math.addExact(Math.multiplyExact(modelBytes, 2L), reserveBytes) }.getOrNull()

    /**
     * Equal free space passes; a null requirement fails.
     */
    fun canStage(modelBytes: Long, freeBytes: Long, reserveBytes: Long = 256L * 1024L * 1024L): Boolean =
        requiredBytes(modelBytes, reserveBytes)?.let(freeBytes::compareTo)?.let { it >= 0 } ?: false
}
