/*
 * Turns print content into black-on-white bitmaps 384 pixels wide, either as a fixed-size catalog
 * label or as a receipt whose height follows its content. render picks the path. The label path
 * reduces a ThermalDocument to one description, one QR payload and one barcode payload, and lays
 * them out in a 240-pixel frame. The receipt path first measures every element into RenderedLine
 * rows, then draws those rows from top to bottom. Both paths share wrapMeasured for text and
 * makeQr/makeBarcode, which encode with ZXing and rasterise through matrixToBitmap, while
 * splitContinuous cuts a tall bitmap into label-height pages.
 */
package com.ralderel.rutapan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object ThermalBitmapRenderer {
    /**
     * Pixel width of every bitmap built here, including the pages from splitContinuous; text wraps
     * at WIDTH minus two margins, which is 360.
     */
    private const val WIDTH = 384
    private const val LABEL_HEIGHT = 240
    private const val MARGIN = 12f

    /**
     * feedLines only affects receipts; label rendering ignores it.
     */
    fun render(doc: ThermalDocument, label: Boolean, feedLines: Int = 0): Bitmap {
        return if (label) renderLabelDocument(doc) else renderReceipt(doc, feedLines)
    }

    /**
     * Returns the input bitmap itself when it fits on one page. Otherwise each page is a new
     * bitmap of exactly the page height, so the last page is padded with white. For example, a
     * 500-pixel bitmap with 240-pixel pages gives pages starting at 0, 240 and 480, and the last
     * one holds 20 rows of content.
     */
    fun splitContinuous(bitmap: Bitmap, pageHeight: Int = LABEL_HEIGHT): List<Bitmap> {
        // Heights below 32 are raised to 32, which also keeps the loop from stepping by zero or a
        // negative amount.
        val safeHeight = pageHeight.coerceAtLeast(32)
        if (bitmap.height <= safeHeight) return listOf(bitmap)
        val pages = mutableListOf<Bitmap>()
        var y = 0
        while (y < bitmap.height) {
            val page = Bitmap.createBitmap(WIDTH, safeHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(page)
            canvas.drawColor(Color.WHITE)
            canvas.save()
            // Shifting the canvas up by y puts row y of the source on row 0 of the page; anything
            // outside the page is clipped.
            canvas.translate(0f, -y.toFloat())
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            canvas.restore()
            pages += page
            y += safeHeight
        }
        return pages
    }

    /**
     * Passes no barcode, so only the description and the QR are drawn.
     */
    fun renderDescriptionQrLabel(description: String, qrPayload: String): Bitmap {
        return renderCatalogLabel(
            description = description,
            qrPayload = qrPayload,
            barcodePayload = "",
            format = "QR"
        )
    }

    fun renderCatalogLabel(
        description: String,
        qrPayload: String,
        barcodePayload: String,
        format: String
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH, LABEL_HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.DEFAULT_BOLD
            textSize = 22f
            textAlign = Paint.Align.CENTER
        }
        val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.DEFAULT
            textSize = 16f
            textAlign = Paint.Align.CENTER
        }
        // The description is capped at two lines, and any words after those are dropped.
        val descriptionLines = wrapMeasured(description, paint, maxWidth = WIDTH - MARGIN * 2, maxLines = 2)
        // Baselines sit at 26 and 50, so textY ends at 50 after one line or 74 after two; the code
        // blocks below use it to stay under the text.
        var textY = 26f
        descriptionLines.forEach { line ->
            canvas.drawText(line, WIDTH / 2f, textY, paint)
            textY += 24f
        }

        // Unknown formats fall back to QR.
        val normalizedFormat = when (format.uppercase()) {
            "BARCODE" -> "BARCODE"
            "BOTH" -> "BOTH"
            else -> "QR"
        }
        // BOTH sets both flags, QR sets only drawQr and BARCODE sets only drawBarcode. A code is
        // drawn only if its payload is not blank, so with neither payload only the text appears.
        val drawBarcode = normalizedFormat != "QR"
        val drawQr = normalizedFormat != "BARCODE"
        val hasQr = drawQr && qrPayload.isNotBlank()
        val hasBarcode = drawBarcode && barcodePayload.isNotBlank()
        if (hasQr && hasBarcode) {
            // Side-by-side layout: the 116-pixel QR sits at the left margin and the barcode starts
            // at 12 + 116 + 12 = 140, so its 232-pixel width ends at 372, one margin from the
            // right edge.
            val top = maxOf(64f, textY + 2f)
            val qrSize = 116
            val qrBitmap = makeQr(qrPayload, qrSize)
            canvas.drawBitmap(qrBitmap, MARGIN, top, null)
            val barcodeWidth = 232
            val barcodeHeight = 72
            val barcodeBitmap = makeBarcode(barcodePayload, barcodeWidth, barcodeHeight)
            canvas.drawBitmap(barcodeBitmap, MARGIN + qrSize + 12f, top + 8f, null)
            // Caption under the barcode, cut to 30 characters and centred on the barcode's own
            // column.
            canvas.drawText(barcodePayload.take(30), MARGIN + qrSize + 12f + barcodeWidth / 2f, top + barcodeHeight + 19f, smallPaint)
        } else if (hasBarcode) {
            val barcodeWidth = 344
            val barcodeHeight = 104
            // With two description lines textY is 74, so the barcode starts at 82 and ends at 186,
            // and its caption baseline lands at 207, inside the 240-pixel label.
            val top = maxOf(73f, textY + 8f)
            val barcodeBitmap = makeBarcode(barcodePayload, barcodeWidth, barcodeHeight)
            canvas.drawBitmap(barcodeBitmap, (WIDTH - barcodeWidth) / 2f, top, null)
            canvas.drawText(barcodePayload.take(36), WIDTH / 2f, top + barcodeHeight + 21f, smallPaint)
        } else if (hasQr) {
            val qrSize = 166
            val qrBitmap = makeQr(qrPayload, qrSize)
            // Centred: (384 - 166) / 2 = 109.
            val left = (WIDTH - qrSize) / 2f
            val top = maxOf(58f, textY + 2f)
            canvas.drawBitmap(qrBitmap, left, top, null)
        }
        return bitmap
    }

    private fun renderLabelDocument(doc: ThermalDocument): Bitmap {
        // Only the first non-blank text, the first QR and the first barcode are used; any further
        // elements do not appear on a label.
        val title = doc.elements
            .filterIsInstance<PrintElement.Text>()
            .map { it.value.trim() }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
        val qr = doc.elements.filterIsInstance<PrintElement.Qr>().firstOrNull()?.value.orEmpty()
        val barcode = doc.elements.filterIsInstance<PrintElement.Barcode>().firstOrNull()?.value.orEmpty()
        // When both payloads are blank the format is QR, and renderCatalogLabel then draws only
        // the title.
        val format = if (qr.isNotBlank() && barcode.isNotBlank()) {
            "BOTH"
        } else if (barcode.isNotBlank()) {
            "BARCODE"
        } else {
            "QR"
        }
        return renderCatalogLabel(
            description = title,
            qrPayload = qr,
            barcodePayload = barcode,
            format = format
        )
    }

    /**
     * Works in two passes. The first gives each row a pixel height so the bitmap can be allocated
     * once at its final size. The second draws the rows in the same order and advances y by the
     * same heights.
     */
    private fun renderReceipt(doc: ThermalDocument, feedLines: Int): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        val measured = mutableListOf<RenderedLine>()
        doc.elements.forEach { element ->
            when (element) {
                is PrintElement.Text -> {
                    // Font size and weight must be set before wrapping, because wrapMeasured
                    // measures with this paint.
                    configurePaint(paint, element)
                    val maxWidth = WIDTH - MARGIN * 2
                    val lines = wrapMeasured(element.value, paint, maxWidth, Int.MAX_VALUE)
                    if (lines.isEmpty()) {
                        measured += RenderedLine.Text("", element, 26)
                    } else {
                        // Row heights are fixed per size, 29 for normal text and 42 for double
                        // size, rather than taken from font metrics.
                        lines.forEach { line ->
                            measured += RenderedLine.Text(line, element, if (element.doubleSize) 42 else 29)
                        }
                    }
                }
                is PrintElement.Qr -> measured += RenderedLine.Qr(element.value, 176)
                is PrintElement.Barcode -> measured += RenderedLine.Barcode(element.value, 105)
            }
        }
        // Example: two normal text rows and one QR give 29 + 29 + 176 = 234, plus 24 for the top
        // and bottom margins, which makes 258 pixels; with feedLines 3 it becomes 324.
        val contentHeight = measured.sumOf { it.height }
        // Feed is capped at 10 lines of 22 pixels, and negative values count as zero.
        val extraFeedHeight = feedLines.coerceIn(0, 10) * 22
        // The bitmap is never shorter than 120 pixels, so an empty document still yields a blank
        // strip.
        val height = (contentHeight + MARGIN * 2 + extraFeedHeight).toInt().coerceAtLeast(120)
        val bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        var y = MARGIN
        measured.forEach { line ->
            when (line) {
                is RenderedLine.Text -> {
                    configurePaint(paint, line.source)
                    // Placing the baseline 7 pixels above the bottom of the row leaves room for
                    // descenders.
                    val baseline = y + line.height - 7f
                    val x = when (line.source.align) {
                        PrintAlign.LEFT -> MARGIN
                        PrintAlign.CENTER -> WIDTH / 2f
                        PrintAlign.RIGHT -> WIDTH - MARGIN
                    }
                    // Alignment is set again for each row because all text rows share this one
                    // paint.
                    paint.textAlign = when (line.source.align) {
                        PrintAlign.LEFT -> Paint.Align.LEFT
                        PrintAlign.CENTER -> Paint.Align.CENTER
                        PrintAlign.RIGHT -> Paint.Align.RIGHT
                    }
                    canvas.drawText(line.value, x, baseline, paint)
                    y += line.height
                }
                is RenderedLine.Qr -> {
                    // The QR is requested 8 pixels smaller than its 176-pixel row, inset 4 pixels
                    // from the top of the row, and centred using the bitmap's actual width.
                    val qrBitmap = makeQr(line.value, line.height - 8)
                    canvas.drawBitmap(qrBitmap, (WIDTH - qrBitmap.width) / 2f, y + 4f, null)
                    y += line.height
                }
                is RenderedLine.Barcode -> {
                    // A 344 by 77 barcode at x = 20 leaves 105 - 4 - 77 = 24 pixels at the bottom
                    // of the row for the caption, whose baseline is 5 pixels above the row's end.
                    val barcodeBitmap = makeBarcode(line.value, WIDTH - 40, line.height - 28)
                    canvas.drawBitmap(barcodeBitmap, 20f, y + 4f, null)
                    val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.BLACK
                        textSize = 16f
                        textAlign = Paint.Align.CENTER
                    }
                    canvas.drawText(line.value.take(36), WIDTH / 2f, y + line.height - 5f, label)
                    y += line.height
                }
            }
        }
        return bitmap
    }

    /**
     * Double size maps to 34 and normal to 22; alignment is left to the caller.
     */
    private fun configurePaint(paint: Paint, text: PrintElement.Text) {
        paint.textSize = if (text.doubleSize) 34f else 22f
        paint.typeface = if (text.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /**
     * Greedy word wrap: words split on runs of whitespace join the current line while the measured
     * text fits maxWidth, and otherwise start a new line. Blank input yields one empty line, never
     * an empty list.
     */
    private fun wrapMeasured(value: String, paint: Paint, maxWidth: Float, maxLines: Int): List<String> {
        val clean = value.trim()
        if (clean.isEmpty()) return listOf("")
        val out = mutableListOf<String>()
        clean.split(Regex("\\s+")).forEach { word ->
            if (out.size >= maxLines) return@forEach
            val current = out.lastOrNull()
            if (current == null) {
                out += word
            } else if (current == "\u0000") {
                // A NUL line is a placeholder and gets replaced by the next word.
                out[out.lastIndex] = word
            } else {
                val candidate = "$current $word"
                if (paint.measureText(candidate) <= maxWidth) {
                    out[out.lastIndex] = candidate
                } else if (out.size < maxLines) {
                    out += word
                }
            }
            val last = out.lastOrNull()
            // A line that is still too wide holds a single word longer than maxWidth. It is
            // removed and re-added in pieces of as many characters as breakText says will fit, and
            // pieces beyond maxLines are dropped.
            if (last != null && paint.measureText(last) > maxWidth) {
                var remaining = out.removeAt(out.lastIndex)
                while (remaining.isNotEmpty() && out.size < maxLines) {
                    // Each piece takes at least one character, so the loop always advances even
                    // when one glyph is wider than maxWidth.
                    val count = paint.breakText(remaining, true, maxWidth, null).coerceAtLeast(1)
                    out += remaining.take(count)
                    remaining = remaining.drop(count)
                }
            }
        }
        if (out.size > maxLines) return out.take(maxLines)
        return out
    }

    private fun makeQr(value: String, size: Int): Bitmap {
        // Uses no quiet zone, error correction level M and UTF-8 for the payload bytes. ZXing
        // encoding errors are not caught here, so they reach the caller of render.
        val hints = mapOf(
            EncodeHintType.MARGIN to 0,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        val matrix = MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints)
        return matrixToBitmap(matrix.width, matrix.height) { x, y -> matrix[x, y] }
    }

    private fun makeBarcode(value: String, width: Int, height: Int): Bitmap {
        // Code 128 with a margin hint of 6 and UTF-8 as the character set.
        val hints = mapOf(EncodeHintType.MARGIN to 6, EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = MultiFormatWriter().encode(value, BarcodeFormat.CODE_128, width, height, hints)
        return matrixToBitmap(matrix.width, matrix.height) { x, y -> matrix[x, y] }
    }

    /**
     * Converts a module predicate into a pixel array in row-major order, at index y * width + x,
     * and then into one ARGB bitmap.
     */
    private fun matrixToBitmap(width: Int, height: Int, isBlack: (Int, Int) -> Boolean): Bitmap {
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixels[y * width + x] = if (isBlack(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Row made by the receipt's measuring pass; height is the vertical pixel space the drawing
     * pass advances by.
     */
    private sealed class RenderedLine(val height: Int) {
        class Text(val value: String, val source: PrintElement.Text, height: Int) : RenderedLine(height)
        class Qr(val value: String, height: Int) : RenderedLine(height)
        class Barcode(val value: String, height: Int) : RenderedLine(height)
    }
}
