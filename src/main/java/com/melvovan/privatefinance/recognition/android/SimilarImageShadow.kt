/*
 * Turns a canonical image buffer into similar-scene features for SimilarMemoryManagement. The
 * buffer holds a four-byte tag, a one-byte format value, big-endian width and height, then width
 * times height four-byte ARGB pixels. features checks that layout and a 9-wide, 8-high cosmetic
 * patch, derives grayscale, and passes both the gray and the raw pixels on. acceptedRegion
 * supplies its default region.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.ReviewedCosmeticRegionManifest
import com.melvovan.privatefinance.recognition.core.SimilarMemoryManagement
import com.melvovan.privatefinance.recognition.core.SimilarSceneFeatures
import java.nio.ByteBuffer

internal object SimilarImageShadow {
    val DEVICE_VALIDATED: Boolean
        get() = ReviewedCosmeticRegionManifest.deviceValidated
    const val ACCEPTANCE_NOTE = "\u76f8\u4f3c\u8bb0\u5fc6\u4ec5\u4f5c\u5f71\u5b50\u6bd4\u8f83\uff1a\u5c1a\u672a\u901a\u8fc7\u8bbe\u5907\u4e0e\u8d22\u52a1\u53cd\u4f8b\u9a8c\u6536\uff0c\u4e0d\u4f1a\u505c\u6b62\u8bc6\u522b\u3002"

    /**
     * Yields a region only when the manifest has exactly one entry; zero or several entries give
     * null, which makes features return null.
     */
    fun acceptedRegion(): ReviewedCosmeticRegion? =
        ReviewedCosmeticRegionManifest.entries.singleOrNull()
            ?.let { ReviewedCosmeticRegion(it.patch, it.reviewVersion) }

    /**
     * Uses the same 9-wide, 8-high patch bounds as features; returns false when
     * ExactImagePixels.size returns null.
     */
    fun regionFits(canonical: ByteArray, region: ReviewedCosmeticRegion): Boolean =
        ExactImagePixels.size(canonical)
            ?.let { (width, height) ->
                region.patch.left >= 0 &&
                    region.patch.top >= 0 &&
                    region.patch.left.toLong() + 9 <= width &&
                    region.patch.top.toLong() + 8 <= height
            } == true

    fun features(
        secret: ByteArray,
        input: RecognitionInput?,
        canonical: ByteArray?,
        region: ReviewedCosmeticRegion? = acceptedRegion(),
    ): SimilarSceneFeatures? {
        // Thirteen bytes is the header: tag 4, format 1, width 4, height 4.
        if (input == null || canonical == null || region == null || region.reviewVersion.isBlank() || canonical.size < 13) return null
        val buffer = ByteBuffer.wrap(canonical)
        if (buffer.getInt() != 0x4558494d) return null
        if (buffer.get() != 1.toByte()) return null
        val width = buffer.getInt()
        val height = buffer.getInt()
        // Long arithmetic avoids Int overflow; for example, a 100x50 image must be exactly
        // 100*50*4+13 = 20013 bytes.
        if (width < 9 ||
            height < 8 ||
            width.toLong() * height > 20_000_000L ||
            width.toLong() * height * 4 + 13L != canonical.size.toLong()
        ) {
            return null
        }
        val patch = region.patch
        if (patch.left < 0 ||
            patch.top < 0 ||
            patch.left.toLong() + 9 > width ||
            patch.top.toLong() + 8 > height
        ) {
            return null
        }
        if (secret.size < 16) return null
        // The 20,000,000-pixel cap keeps width*height within Int range.
        val gray = ByteArray(width * height)
        // The weights sum to 256, so white (255,255,255) maps to 255 and the shift keeps every
        // result in 0..255.
        for (index in gray.indices) {
            val argb = buffer.getInt()
            val red = (argb ushr 16) and 255
            val green = (argb ushr 8) and 255
            val blue = argb and 255
            // Integer Rec. 601 luminance.
            gray[index] = ((77 * red + 150 * green + 29 * blue) ushr 8).toByte()
        }
        // canonicalPixels drops the 13-byte header, leaving only the pixel bytes.
        return SimilarMemoryManagement.features(
            secret = secret,
            input = input,
            grayscale = gray,
            canonicalPixels = canonical.copyOfRange(13, canonical.size),
            width = width,
            height = height,
            cosmeticPatch = patch,
            regionReviewVersion = region.reviewVersion,
            regionReviewComplete = true,
        )
    }
}
