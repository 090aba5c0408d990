/*
 * Reads an image from a content URI and encodes its full-resolution pixels into a byte array
 * through ExactImagePixels, on the IO dispatcher. Bounds are decoded and validated before the full
 * decode, which must produce the same size. Cancellation is checked between stages and passed as a
 * callback into reading and encoding.
 */
package com.melvovan.privatefinance.recognition.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.io.use

class ExactImageFingerprintPreprocessor(private val context: Context) {
    suspend fun prepare(imageRef: String): ByteArray = withContext(Dispatchers.IO) {
        // prepare fails if the resolver returns no stream.
        val source = context.contentResolver.openInputStream(Uri.parse(imageRef))?.use {
            ExactImagePixels.readSource(it) { ensureActive() }
        } ?: error("无法读取图片")
        ensureActive()

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        ExactImagePixels.validateDimensions(bounds.outWidth, bounds.outHeight)
        ensureActive()

        val decoded = BitmapFactory.decodeByteArray(
            source,
            0,
            source.size,
            BitmapFactory.Options().apply {
                // No sampling, density scaling or premultiplication, with fixed ARGB_8888 sRGB
                // output, so the decoded pixels are not altered.
                inSampleSize = 1
                inScaled = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
                inPremultiplied = false
            },
        ) ?: error("无法解码图片")

        try {
            ensureActive()
            if (decoded.width != bounds.outWidth || decoded.height != bounds.outHeight) {
                error("图片尺寸发生变化")
            }
            ExactImagePixels.encode(decoded.width, decoded.height, { y, row ->
                decoded.getPixels(row, 0, decoded.width, 0, y, decoded.width, 1)
            }) { ensureActive() }
        } finally {
            // Recycled even when encoding throws or is cancelled.
            decoded.recycle()
        }
    }
}
