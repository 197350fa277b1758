/*
 * Turns a `ThermalDocument` into one ESC/POS byte stream for the thermal printer. `encode` walks
 * the elements in order: text runs through style switching, wrapping and ASCII cleanup, while QR
 * and barcode elements go to their own writers. It then adds the trailing feed lines and, for
 * non-continuous labels, a final 0x0C byte. All output goes to a single `ByteArrayOutputStream`
 * that the private writers append to.
 */
package com.ralderel.rutapan

import java.io.ByteArrayOutputStream

internal object EscPosEncoder {
    fun encode(doc: ThermalDocument, continuous: Boolean, feedLines: Int, label: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40))
        // The null starting values make the first text element emit all three style commands.
        // Later elements emit a command only when that style changes, so two consecutive centered
        // bold lines send no style bytes for the second one.
        var align: PrintAlign? = null
        var bold: Boolean? = null
        var doubleSize: Boolean? = null
        for (el in doc.elements) when (el) {
            is PrintElement.Text -> {
                if (align != el.align) { out.write(byteArrayOf(0x1B, 0x61, (when (el.align) { PrintAlign.LEFT -> 0; PrintAlign.CENTER -> 1; PrintAlign.RIGHT -> 2 }).toByte())); align = el.align }
                if (bold != el.bold) { out.write(byteArrayOf(0x1B, 0x45, if (el.bold) 1 else 0)); bold = el.bold }
                if (doubleSize != el.doubleSize) { out.write(byteArrayOf(0x1D, 0x21, if (el.doubleSize) 0x11.toByte() else 0)); doubleSize = el.doubleSize }
                // Double-size text wraps at 16 characters; other text uses `CHARS_PER_LINE`.
                // Wrapping is measured on the raw text before `cleanAscii` is applied to each
                // line.
                val width = if (el.doubleSize) 16 else ThermalPrinterManager.CHARS_PER_LINE
                for (line in wrapAscii(el.value, width)) {
                    out.write(cleanAscii(line).toByteArray(Charsets.US_ASCII))
                    out.write(0x0A)
                }
            }
            is PrintElement.Qr -> writeEscPosQr(out, el.value, el.moduleSize)
            is PrintElement.Barcode -> writeEscPosBarcode(out, el.value, el.heightDots)
        }
        // Clamps the feed count, so 0 becomes 1 and 15 becomes 10.
        repeat(feedLines.coerceIn(1, 10)) { out.write(0x0A) }
        // Continuous mode suppresses the 0x0C byte even for labels.
        if (label && !continuous) out.write(0x0C)
        return out.toByteArray()
    }
    /**
     * Writes the setup commands, then the store command with the data, then the print command. The
     * store step must come before print.
     */
    private fun writeEscPosQr(out: ByteArrayOutputStream, value: String, moduleSize: Int) {
        val data = cleanAscii(value).toByteArray(Charsets.US_ASCII)
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00))
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, moduleSize.toByte()))
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31))
        // Store length counts the data plus the three function bytes, split into low/high bytes
        val storeLength = data.size + 3
        // For 20 data bytes, the length is 23, giving a low byte of 23 and a high byte of 0. For
        // 300 bytes, the length is 303, giving a low byte of 0x2F and a high byte of 0x01.
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, (storeLength and 0xff).toByte(), ((storeLength shr 8) and 0xff).toByte(), 0x31, 0x50, 0x30))
        out.write(data)
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30))
        out.write(0x0A)
    }

    private fun writeEscPosBarcode(out: ByteArrayOutputStream, value: String, heightDots: Int) {
        val clean = cleanAscii(value).trim()
        // A value that is blank after cleanup writes nothing at all, not even the trailing
        // newline.
        if (clean.isEmpty()) return
        val data = ("{B" + clean).toByteArray(Charsets.US_ASCII)
        out.write(byteArrayOf(0x1D, 0x48, 0x02))
        // Height is clamped to 48–120 dots before the byte conversion.
        out.write(byteArrayOf(0x1D, 0x68, heightDots.coerceIn(48, 120).toByte()))
        out.write(byteArrayOf(0x1D, 0x77, 0x02))
        out.write(byteArrayOf(0x1D, 0x66, 0x00))
        // The data length, including the `{B` prefix, is sent as a single byte.
        out.write(byteArrayOf(0x1D, 0x6B, 0x49, data.size.toByte()))
        out.write(data)
        out.write(0x0A)
    }
}
