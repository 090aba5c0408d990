/*
 * Converts images to and from a fixed raw layout: a five-byte header, big-endian width and height,
 * then one big-endian ARGB int per pixel, row by row. encode builds that layout from rows supplied
 * by readRow, size checks a buffer against it, and readSource loads raw stream bytes under a 12
 * MiB cap. checkActive is called between steps, so any exception it throws stops the work.
 */
package com.melvovan.privatefinance.recognition.android

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal object ExactImagePixels {
    const val MAX_SOURCE_BYTES = 12 * 1024 * 1024
    const val MAX_SOURCE_PIXELS = 20_000_000L

    private val header = byteArrayOf('E'.code.toByte(), 'X'.code.toByte(), 'I'.code.toByte(),
        'M'.code.toByte(), 1)

    fun validateDimensions(width: Int, height: Int) {
        require(width > 0 && height > 0) { "图片尺寸无效" }
        // Multiplying as Long keeps a size such as 50,000 x 50,000 from overflowing Int before the
        // comparison with 20,000,000.
        require(width.toLong() * height <= MAX_SOURCE_PIXELS) { "图片超过 2000 万像素" }
    }

    fun readSource(
        stream: InputStream,
        checkActive: () -> Unit,
    ): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            checkActive()
            val remaining = MAX_SOURCE_BYTES - output.size()
            // Asking for one byte past the remaining room means that a stream longer than 12 MiB
            // by even one byte trips the check below instead of being cut off silently.
            val read = stream.read(buffer, 0, minOf(buffer.size, remaining + 1))
            if (read < 0) break
            require(output.size() + read <= MAX_SOURCE_BYTES) { "图片超过 12 MB" }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    fun size(canonical: ByteArray): Pair<Int, Int>? {
        if (canonical.size < header.size + 8 || !canonical.copyOfRange(0, header.size)
                .contentEquals(header)) return null
        val width = readInt(canonical, header.size)
        val height = readInt(canonical, header.size + 4)
        if (width <= 0 || height <= 0) return null
        // The length must match exactly: a 2x3 image needs 5 + 8 + 24 = 37 bytes.
        if (width.toLong() * height * 4 + header.size + 8 != canonical.size.toLong()) {
            return null
        }
        return width to height
    }

    fun encode(
        width: Int,
        height: Int,
        readRow: (y: Int, destination: IntArray) -> Unit,
        checkActive: () -> Unit,
    ): ByteArray {
        validateDimensions(width, height)
        checkActive()
        // validateDimensions above bounds the pixel data at 80,000,000 bytes, so this Int
        // conversion cannot overflow.
        val result = ByteArray(header.size + 8 + (width.toLong() * height * 4).toInt())
        header.copyInto(result)
        var offset = header.size
        writeInt(result, offset, width)
        offset += 4
        writeInt(result, offset, height)
        offset += 4
        val row = IntArray(width)
        for (y in 0 until height) {
            checkActive()
            // readRow fills the same reused row array on every pass, so any entries it leaves
            // untouched keep the previous row's values.
            readRow(y, row)
            row.forEachIndexed { x, argb ->
                if (x % 4096 == 0) checkActive()
                // Any pixel with alpha 0 is stored as 0, so fully transparent pixels encode the
                // same whatever their color bits are.
                writeInt(result, offset, if ((argb ushr 24) == 0) 0 else argb)
                offset += 4
            }
        }
        checkActive()
        return result
    }

    private fun readInt(bytes: ByteArray, offset: Int) =
        ((bytes[offset].toInt() and 0xFF) shl 24) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 8) or (bytes[offset + 3].toInt() and 0xFF)

    private fun writeInt(result: ByteArray, offset: Int, value: Int) {
        result[offset] = (value ushr 24).toByte()
        result[offset + 1] = (value ushr 16).toByte()
        result[offset + 2] = (value ushr 8).toByte()
        result[offset + 3] = value.toByte()
    }
}
