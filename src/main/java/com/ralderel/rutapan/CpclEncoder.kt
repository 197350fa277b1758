/*
 * Turns a ThermalDocument into one CPCL page encoded as ASCII bytes. The page has a header, then
 * one command group for each text line, QR code or Code 128 barcode, then FORM and PRINT. A
 * running y cursor places each element below the previous one. Unless label mode fixes the page at
 * 240 dots, estimateHeight sums the same per-element steps ahead of time, so a spacing changed in
 * encode must also be changed in estimateHeight.
 */
package com.ralderel.rutapan

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

object CpclEncoder {
    private const val WIDTH_DOTS = 400

    fun encode(doc: ThermalDocument, label: Boolean, continuous: Boolean, feedLines: Int): ByteArray {
        // Label pages are always 240 dots tall; other pages use the estimate, which never drops
        // below 240. For example, two normal lines with feedLines 3 estimate 24 + 46 + 36 + 20 =
        // 126, so the page is raised to 240.
        val height = if (label) 240 else estimateHeight(doc, feedLines).coerceAtLeast(240)
        val sb = StringBuilder()
        sb.append("! 0 200 200 $height 1\r\n")
        sb.append("PAGE-WIDTH $WIDTH_DOTS\r\n")
        var y = if (label) 8 else 12
        doc.elements.forEach { element ->
            when (element) {
                is PrintElement.Text -> {
                    // Double-size text wraps at 18 characters per line.
                    val chars = if (element.doubleSize) 18 else ThermalPrinterManager.CHARS_PER_LINE
                    wrapAscii(element.value, chars).forEach { line ->
                        val font = if (element.doubleSize) 5 else 7
                        val charDotWidth = if (element.doubleSize) 18 else 12
                        // A 10-character normal line is 120 dots wide, so CENTER gives x = (400 −
                        // 120) / 2 = 140 and RIGHT gives 400 − 12 − 120 = 268.
                        val textWidth = cleanAscii(line).length * charDotWidth
                        val x = when (element.align) {
                            PrintAlign.LEFT -> 12
                            // The floor of 8 stops a line wider than the page from getting a
                            // negative x.
                            PrintAlign.CENTER -> ((WIDTH_DOTS - textWidth) / 2).coerceAtLeast(8)
                            PrintAlign.RIGHT -> (WIDTH_DOTS - 12 - textWidth).coerceAtLeast(8)
                        }
                        sb.append("TEXT $font 0 $x $y ")
                            .append(cpclText(line))
                            .append("\r\n")
                        y += if (element.doubleSize) 34 else 23
                    }
                }
                is PrintElement.Qr -> {
                    // The module size is clamped to 3..6, the same range qrAdvance uses, so the
                    // drawn size matches the space reserved for it.
                    sb.append("B QR 116 $y M 2 U ").append(element.moduleSize.coerceIn(3, 6)).append("\r\n")
                    sb.append("MA,").append(cpclQr(element.value)).append("\r\n")
                    sb.append("ENDQR\r\n")
                    y += qrAdvance(element)
                }
                is PrintElement.Barcode -> {
                    // The bar height is clamped to 48..120, and y then moves down by that height
                    // plus 28 dots for the text printed beneath the bars.
                    val h = element.heightDots.coerceIn(48, 120)
                    sb.append("BARCODE-TEXT 7 0 4\r\n")
                    sb.append("BARCODE 128 1 1 $h 34 $y ").append(cpclBarcode(element.value)).append("\r\n")
                    y += h + 28
                }
            }
        }
        if (!label) y += feedLines.coerceIn(1, 10) * 12
        sb.append("FORM\r\n")
        sb.append("PRINT\r\n")
        // The page is encoded as US-ASCII bytes.
        return sb.toString().toByteArray(Charsets.US_ASCII)
    }

    // A QR (error correction M) takes 145 dots, or its own height plus 10 when the code is taller.
    private fun qrAdvance(qr: PrintElement.Qr) =
        maxOf(145, Encoder.encode(cpclQr(qr.value), ErrorCorrectionLevel.M).matrix.width * qr.moduleSize.coerceIn(3, 6) + 10)

    /**
     * Adds a 24-dot top margin, the height of each element, 12 dots per feed line (clamped to
     * 1..10) and 20 dots at the bottom. Each QR gets 5 dots more than encode moves the cursor.
     */
    private fun estimateHeight(doc: ThermalDocument, feedLines: Int): Int {
        var h = 24
        doc.elements.forEach { element ->
            h += when (element) {
                is PrintElement.Text -> wrapAscii(element.value, if (element.doubleSize) 18 else ThermalPrinterManager.CHARS_PER_LINE).size * (if (element.doubleSize) 34 else 23)
                is PrintElement.Qr -> qrAdvance(element) + 5
                is PrintElement.Barcode -> element.heightDots.coerceIn(48, 120) + 28
            }
        }
        return h + feedLines.coerceIn(1, 10) * 12 + 20
    }
}
