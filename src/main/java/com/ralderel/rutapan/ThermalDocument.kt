/*
 * Builds an in-memory receipt or label as an ordered list of print elements through chained calls.
 * Alignment, bold and double size are sticky settings. Each call to line copies their current
 * values into a Text element, so the order of setter and line calls decides the formatting. The
 * columns, separator, qr and barcode methods add their own elements, and callers read the finished
 * list through elements.
 */
package com.ralderel.rutapan

class ThermalDocument {
    private val elementList = mutableListOf<PrintElement>()
    private var alignment = PrintAlign.LEFT
    private var bold = false
    private var doubleSize = false

    /**
     * Hands out the backing list itself as a read-only view, so elements added later also show up
     * in a list that was read earlier.
     */
    val elements: List<PrintElement>
        get() = elementList

    fun left(): ThermalDocument { alignment = PrintAlign.LEFT; return this }
    fun center(): ThermalDocument { alignment = PrintAlign.CENTER; return this }
    fun right(): ThermalDocument { alignment = PrintAlign.RIGHT; return this }
    fun bold(enabled: Boolean): ThermalDocument { bold = enabled; return this }
    fun doubleSize(enabled: Boolean): ThermalDocument { doubleSize = enabled; return this }

    fun line(value: String = ""): ThermalDocument {
        elementList.add(PrintElement.Text(value, alignment, bold, doubleSize))
        return this
    }

    fun columns(left: String, right: String): ThermalDocument {
        val leftValue = cleanAscii(left)
        val rightValue = cleanAscii(right)
        // Double-size text gets 16 columns; normal text uses the 32-character CHARS_PER_LINE.
        val width = if (doubleSize) 16 else ThermalPrinterManager.CHARS_PER_LINE
        // Fits only if at least one space can separate the two parts. For example, at width 32
        // 'Subtotal' (8) and '$12.00' (6) are joined with 32 − 8 − 6 = 18 spaces, filling the line
        // exactly.
        if (leftValue.length + rightValue.length + 1 <= width) {
            elementList.add(PrintElement.Text(leftValue + " ".repeat(width - leftValue.length - rightValue.length) + rightValue, PrintAlign.LEFT, bold, doubleSize))
        } else {
            // If the pair does not fit, the left text goes on its own line with the current
            // alignment and the right text on a right-aligned line below it.
            val previous = alignment
            line(leftValue)
            right().line(rightValue)
            // Afterwards alignment is what it was before.
            alignment = previous
        }
        return this
    }

    fun separator(): ThermalDocument {
        line("-".repeat(if (doubleSize) 16 else ThermalPrinterManager.CHARS_PER_LINE))
        return this
    }

    fun qr(value: String, moduleSize: Int = 4): ThermalDocument {
        // The module size is clamped to 2..8, so qr(v, 10) stores 8 and qr(v, 1) stores 2.
        elementList.add(PrintElement.Qr(value, moduleSize.coerceIn(2, 8)))
        return this
    }

    fun barcode(value: String, heightDots: Int = 72): ThermalDocument {
        // The barcode height is clamped to 48..120 dots.
        elementList.add(PrintElement.Barcode(value, heightDots.coerceIn(48, 120)))
        return this
    }
}
