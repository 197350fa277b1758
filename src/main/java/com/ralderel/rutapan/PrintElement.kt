/*
 * Closed set of printable items: styled text, a QR code with a module size, or a barcode that
 * defaults to 72 dots high.
 */
package com.ralderel.rutapan

sealed class PrintElement {
    data class Text(
        val value: String,
        val align: PrintAlign,
        val bold: Boolean,
        val doubleSize: Boolean
    ) : PrintElement()

    data class Qr(
        val value: String,
        val moduleSize: Int
    ) : PrintElement()

    data class Barcode(
        val value: String,
        val heightDots: Int = 72
    ) : PrintElement()
}
