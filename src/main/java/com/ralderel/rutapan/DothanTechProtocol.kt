/*
 * Converts a bitmap into a byte stream for a DothanTech thermal printer. The stream holds an init
 * command with a time-derived job id, a line-width command, one print-line command per run of
 * identical raster rows, and an end command. buildCommand frames every command with a start byte,
 * the command byte, an encoded length and a checksum, and encodeShort supplies those compact
 * length and offset fields. encodeBitmap carries the previous row and its repeat count across loop
 * iterations, flushing them whenever the row changes and once more after the last row.
 */
package com.ralderel.rutapan

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream
import kotlin.math.ceil

/**
 * Protocolo t\u00e9rmico DothanTech: comandos con suma de control y l\u00edneas raster
 * con compresi\u00f3n por repetici\u00f3n de l\u00edneas iguales.
 */
object DothanTechProtocol {
    const val START_BYTE = 0x1F
    const val CMD_PRINT_INIT = 0x20
    const val CMD_PRINT_LINE = 0x21
    const val CMD_FEED_LINES = 0x4A
    const val CMD_LINE_WIDTH = 0x27
    const val CMD_PRINT_END = 0x28
    const val CMD_PAPER_TYPE = 0x42

    // Valores desde 0xC0 ocupan dos bytes, con 0xC0 marcando el byte alto.
    fun encodeShort(value: Int): ByteArray =
        if (value >= 0xC0) {
            // Example: 300 (0x12C) becomes 0xC1 followed by 0x2C.
            byteArrayOf(((value ushr 8) or 0xC0).toByte(), (value and 0xFF).toByte())
        } else {
            byteArrayOf((value and 0xFF).toByte())
        }

    fun buildCommand(command: Int, data: ByteArray = ByteArray(0)): ByteArray {
        val packet = ByteArrayOutputStream()
        packet.write(START_BYTE)
        packet.write(command)
        packet.write(encodeShort(data.size))
        packet.write(data)
        val body = packet.toByteArray()
        // Suma de control: complemento de la suma de todos los bytes salvo el inicial.
        var sum = 0
        // Starting at index 1 skips the start byte. Example: CMD_PRINT_END with no data gives body
        // 1F 28 00, so sum is 0x28 and the checksum is 0xD7.
        for (index in 1 until body.size) sum += body[index].toInt() and 0xFF
        packet.write(sum.inv() and 0xFF)
        return packet.toByteArray()
    }

    fun encodeBitmap(bitmap: Bitmap, threshold: Int = 192): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        // A 10-pixel row needs 2 bytes, and the 6 unused trailing bits stay zero.
        val lineBytes = ceil(width / 8.0).toInt()
        val out = ByteArrayOutputStream()
        // Takes bits 8 to 23 of the nanosecond clock, which are sent below as a high byte then a
        // low byte.
        val printId = ((System.nanoTime() ushr 8) and 0xFFFF).toInt()
        out.write(
            buildCommand(
                CMD_PRINT_INIT,
                byteArrayOf(
                    ((printId ushr 8) and 0xFF).toByte(),
                    (printId and 0xFF).toByte(),
                    0, 0, 0, 0, 0, 0,
                ),
            ),
        )
        out.write(buildCommand(CMD_LINE_WIDTH, byteArrayOf(*encodeShort(lineBytes), 1)))
        var previous: ByteArray? = null
        var repeats = 0
        val pixels = IntArray(width)
        fun flush(line: ByteArray?, count: Int) {
            if (line == null || count <= 0) return
            var offset = 0
            // Leading zero bytes are not sent; an all-zero row sends only the count and an offset
            // equal to the row length.
            while (offset < line.size && line[offset].toInt() == 0) offset++
            val payload = ByteArrayOutputStream()
            // Sent as count minus one, so a row printed once sends 0.
            payload.write(encodeShort(count - 1))
            payload.write(encodeShort(offset))
            if (offset < line.size) payload.write(line, offset, line.size - offset)
            out.write(buildCommand(CMD_PRINT_LINE, payload.toByteArray()))
        }
        for (y in 0 until height) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1)
            val line = ByteArray(lineBytes)
            for (x in 0 until width) {
                val color = pixels[x]
                // Alpha is ignored. A darker pixel sets a bit, with the most significant bit as
                // the leftmost pixel; for example, x = 9 sets 0x40 in byte 1.
                val gray = ((color shr 16 and 255) + (color shr 8 and 255) + (color and 255)) / 3
                if (gray < threshold) line[x / 8] = (line[x / 8].toInt() or (0x80 ushr (x % 8))).toByte()
            }
            // Identical consecutive rows only raise the counter, so they cost a single print-line
            // command.
            if (previous != null && line.contentEquals(previous)) {
                repeats += 1
            } else {
                flush(previous, repeats)
                previous = line
                repeats = 1
            }
        }
        // Without this, the last run would never be sent; a zero-height bitmap flushes nothing
        // because previous stays null.
        flush(previous, repeats)
        out.write(buildCommand(CMD_PRINT_END))
        return out.toByteArray()
    }
}
