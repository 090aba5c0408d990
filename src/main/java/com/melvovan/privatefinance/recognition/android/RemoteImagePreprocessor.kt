/*
 * Turns a content URI image into a JPEG byte array for remote recognition, running on the IO
 * dispatcher. It checks the declared file size and the pixel count from a bounds-only decode, then
 * decodes with power-of-two subsampling. The result is scaled down to a longest edge of 1920 px
 * and encoded at falling JPEG qualities until it fits 1,800,000 bytes. Cancellation is checked
 * between steps, and the finally blocks recycle both bitmaps.
 */
package com.melvovan.privatefinance.recognition.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class RemoteImagePreprocessor(private val context: Context) {
    suspend fun prepare(imageRef: String): ByteArray = withContext(Dispatchers.IO) {
        val uri = Uri.parse(imageRef)
        // If no descriptor can be opened, the size check is skipped and the stream opens below
        // decide.
        context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
            val declaredSize = descriptor.length
            // A negative length means the size is unknown and is not checked here.
            require(declaredSize < 0 || declaredSize <= MAX_SOURCE_BYTES) { "图片超过 12 MB" }
        }
        // A bounds-only decode returns no bitmap and just fills outWidth and outHeight.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { input ->
            checkNotNull(input) { "无法读取图片" }
            BitmapFactory.decodeStream(input, null, bounds)
        }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片尺寸无效" }
        // The Long conversion keeps the width times height product from overflowing Int.
        require(bounds.outWidth.toLong() * bounds.outHeight <= MAX_SOURCE_PIXELS) { "图片超过 2000 万像素" }

        // Double the sample size until the decoded longest edge is at most 3840 px.
        var sample = 1
        val largestEdge = max(bounds.outWidth, bounds.outHeight)
        // For 6000x3000, 6000 over 1 is above 3840 and 6000 over 2 is 3000, so sample is 2.
        while (largestEdge / sample > 3_840) sample *= 2
        val decoded = context.contentResolver.openInputStream(uri)?.use { input ->
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeStream(input, null, options)
        } ?: error("无法解码图片")
        try {
            ensureActive()
            // The scale is capped at 1, so small images are never enlarged. A 3000 px edge gives
            // 0.64, so the longest edge becomes 1920.
            val scale = minOf(1f, MAX_EDGE.toFloat() / max(decoded.width, decoded.height))
            val resized = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    decoded,
                    (decoded.width * scale).toInt().coerceAtLeast(1),
                    (decoded.height * scale).toInt().coerceAtLeast(1),
                    true
                )
            } else {
                decoded
            }
            try {
                var encoded = ByteArray(0)
                // The loop stops at the first quality that fits. If none fits, the last, smallest
                // attempt fails the check below.
                for (quality in listOf(90, 82, 74)) {
                    ensureActive()
                    val output = ByteArrayOutputStream()
                    check(resized.compress(Bitmap.CompressFormat.JPEG, quality, output)) { "图片重编码失败" }
                    encoded = output.toByteArray()
                    if (encoded.size <= MAX_OUTPUT_BYTES) break
                }
                require(encoded.size <= MAX_OUTPUT_BYTES) { "处理后的图片超过 1.8 MB" }
                encoded
            } finally {
                // Only a separate scaled copy is recycled here. The outer finally recycles
                // decoded.
                if (resized !== decoded) resized.recycle()
            }
        } finally {
            decoded.recycle()
        }
    }

    private companion object {
        const val MAX_EDGE = 1_920
        const val MAX_SOURCE_BYTES = 12L * 1024 * 1024
        const val MAX_SOURCE_PIXELS = 20_000_000L
        const val MAX_OUTPUT_BYTES = 1_800_000
    }
}
