/*
 * Turns a ThermalDocument into a TSPL command stream for a 400-dot (50 mm at 8 dots/mm) printer.
 * The stream is a SIZE/GAP/DIRECTION/REFERENCE/CLS header, then TEXT, QRCODE or BARCODE commands,
 * then PRINT. A vertical cursor y moves down by a fixed step for each line or element.
 * estimateHeight repeats those steps beforehand, so the receipt page height in SIZE fits the
 * content, while labels use a fixed height.
 */
package com.ralderel.rutapan

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

object TsplEncoder {
    private const val DOTS_PER_MM = 8
    private const val WIDTH_DOTS = 400

    fun encode(doc: ThermalDocument, label: Boolean, continuous: Boolean, feedLines: Int): ByteArray {
        val cmd = StringBuilder()
        val estimatedDots = estimateHeight(doc, label, feedLines)
        // For receipts the dot estimate is rounded up to whole mm with a 30 mm floor. For example,
        // 500 dots / 8 = 62.5, which becomes 63 mm, and anything up to 240 dots stays at 30 mm.
        val heightMm = if (label) ThermalPrinterManager.LABEL_HEIGHT_MM else maxOf(30, kotlin.math.ceil(estimatedDots / DOTS_PER_MM.toDouble()).toInt())
        cmd.append("SIZE 50 mm,").append(heightMm).append(" mm\r\n")
        // Para papel continuo, sin hueco entre etiquetas.
        cmd.append(if (label || !continuous) "GAP 2 mm,0 mm\r\n" else "GAP 0 mm,0 mm\r\n")
        cmd.append("DIRECTION 1\r\n")
        cmd.append("REFERENCE 0,0\r\n")
        cmd.append("CLS\r\n")

        var y = if (label) 8 else 12
        doc.elements.forEach { element ->
            when (element) {
                is PrintElement.Text -> {
                    // Double-size text wraps at 18 characters per line instead of the shared
                    // receipt width.
                    val chars = if (element.doubleSize) 18 else ThermalPrinterManager.CHARS_PER_LINE
                    wrapAscii(element.value, chars).forEach { line ->
                        val font = if (element.doubleSize) "3" else "2"
                        val xMul = 1
                        val yMul = 1
                        val charDotWidth = if (element.doubleSize) 18 else 12
                        // Width assumes 12 dots per normal character or 18 per double-size one.
                        // Ten normal characters take 120 dots: centred, that gives x = (400-120)/2
                        // = 140, and right-aligned x = 400-120-12 = 268. The floor of 8 keeps
                        // over-wide lines from starting at a negative x.
                        val textWidthDots = cleanAscii(line).length * charDotWidth
                        val x = when (element.align) {
                            PrintAlign.CENTER -> maxOf((WIDTH_DOTS - textWidthDots) / 2, 8)
                            PrintAlign.RIGHT -> maxOf(WIDTH_DOTS - textWidthDots - 12, 8)
                            PrintAlign.LEFT -> 12
                        }
                        val safe = tsplText(line)
                        cmd.append("TEXT ").append(x).append(",").append(y).append(",\"")
                            .append(font).append("\",0,").append(xMul).append(",").append(yMul).append(",\"")
                            .append(safe).append("\"\r\n")
                        // Bold is drawn as a second copy one dot to the right, which thickens the
                        // strokes without a bold font.
                        if (element.bold) {
                            cmd.append("TEXT ").append(x + 1).append(",").append(y).append(",\"")
                                .append(font).append("\",0,").append(xMul).append(",").append(yMul).append(",\"")
                                .append(safe).append("\"\r\n")
                        }
                        y += if (element.doubleSize) 34 else 23
                    }
                }
                is PrintElement.Qr -> {
                    // Clamped to 3..6, the same as in qrAdvance, so the printed cell size matches
                    // the space reserved for it.
                    val cell = element.moduleSize.coerceIn(3, 6)
                    val data = tsplQr(element.value)
                    cmd.append("QRCODE 116,").append(y).append(",L,").append(cell).append(",A,0,\"")
                        .append(data).append("\"\r\n")
                    // This advance must stay in step with estimateHeight, which reserves 5 dots
                    // more per QR.
                    y += qrAdvance(element)
                }
                is PrintElement.Barcode -> {
                    val data = tsplBarcode(element.value)
                    // The height is clamped to 48..120 dots, and the extra 28 dots of advance
                    // leave room for the human-readable line the 1 flag prints under the bars.
                    val height = element.heightDots.coerceIn(48, 120)
                    // BARCODE: ...,height,human_readable,rotation,narrow,wide,"data"
                    cmd.append("BARCODE 42,").append(y).append(",\"128\",").append(height)
                        .append(",1,0,2,2,\"").append(data).append("\"\r\n")
                    y += height + 28
                }
            }
        }

        if (!label) {
            // Una línea de pulso térmico típico equivale aproximadamente a 12 dots.
            y += feedLines.coerceIn(1, 10) * 12
        }
        cmd.append("PRINT 1,1\r\n")
        // Each command ends in CRLF, and the whole stream is sent as US-ASCII bytes.
        return cmd.toString().toByteArray(Charsets.US_ASCII)
    }

    // A QR (error correction L) takes 145 dots, or its own height plus 10 when the code is taller.
    private fun qrAdvance(qr: PrintElement.Qr) =
        maxOf(145, Encoder.encode(tsplQr(qr.value), ErrorCorrectionLevel.L).matrix.width * qr.moduleSize.coerceIn(3, 6) + 10)

    private fun estimateHeight(doc: ThermalDocument, label: Boolean, feedLines: Int): Int {
        // For labels encode takes LABEL_HEIGHT_MM, so this early return skips the walk over the
        // elements.
        if (label) return 240
        // Example: a two-line normal text (46) plus a 145-dot QR (150) with one feed line (12)
        // gives 24+46+150+12+16 = 248 dots, which rounds up to 31 mm.
        var h = 24
        doc.elements.forEach { element ->
            h += when (element) {
                is PrintElement.Text -> wrapAscii(element.value, if (element.doubleSize) 18 else ThermalPrinterManager.CHARS_PER_LINE).size * if (element.doubleSize) 34 else 23
                is PrintElement.Qr -> qrAdvance(element) + 5
                is PrintElement.Barcode -> element.heightDots.coerceIn(48, 120) + 28
            }
        }
        h += feedLines.coerceIn(1, 10) * 12
        return h + 16
    }
}
