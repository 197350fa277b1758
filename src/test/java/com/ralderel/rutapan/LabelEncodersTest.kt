/*
 * Pins the exact command text that TsplEncoder and CpclEncoder produce for ThermalDocument
 * content, so any change in layout, fonts, wrapping or escaping shows up as a diff. Two sample
 * documents are encoded by both: a centred bold label, and a right-aligned receipt with a wrapped
 * line, two QRs and a barcode. Edge documents check a right-aligned line too wide for the page, a
 * tall QR, short content and a large feed. Output is read as ASCII and compared against lines
 * ending in CRLF.
 */
package com.ralderel.rutapan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LabelEncodersTest {
    /**
     * Appends CRLF to every line, including the last.
     */
    private fun commands(vararg lines: String) = lines.joinToString("") { it + "\r\n" }
    /**
     * Read as US-ASCII; the expected texts show the encoders have already turned Ñ and ú into
     * plain letters.
     */
    private fun text(bytes: ByteArray) = String(bytes, Charsets.US_ASCII)

    /**
     * The second line's Ñ, quotes and backslash test escaping: TSPL turns them into Nandu 'rico' /
     * 1, while CPCL keeps the quotes and backslash.
     */
    private fun label() = ThermalDocument().center().bold(true).line("Pan dulce").bold(false).left()
        .line("Ñandú \"rico\" \\ 1").qr("RP-1", 8).barcode("750123")

    private fun receipt() = ThermalDocument().right().doubleSize(true).line("Total").doubleSize(false).left()
        .line("uno dos tres cuatro cinco seis siete ocho").qr("X", 2).qr("Y").barcode("1")

    /**
     * Right-aligned text wider than the page; both encoders place it at x 8.
     */
    private val tooWideRight = ThermalDocument().right().line("x".repeat(32))

    /** A QR of 29 modules at 6 dots, 174 dots tall, then a line. */
    private val tallQr = ThermalDocument().qr("https://rutapan.example/clientes/0012", 6).line("Gracias")

    @Test
    fun tsplLabel() {
        // Bold in TSPL is the same text printed twice, the second time one dot to the right (146,
        // then 147).
        assertEquals(
            commands(
                "SIZE 50 mm,30 mm", "GAP 2 mm,0 mm", "DIRECTION 1", "REFERENCE 0,0", "CLS",
                "TEXT 146,8,\"2\",0,1,1,\"Pan dulce\"",
                "TEXT 147,8,\"2\",0,1,1,\"Pan dulce\"",
                "TEXT 12,31,\"2\",0,1,1,\"Nandu 'rico' / 1\"",
                "QRCODE 116,54,L,6,A,0,\"RP-1\"",
                "BARCODE 42,199,\"128\",72,1,0,2,2,\"750123\"",
                "PRINT 1,1"
            ),
            text(TsplEncoder.encode(label(), label = true, continuous = false, feedLines = 3))
        )
    }

    /**
     * The continuous receipt's page height comes from its content (556 dots, 70 mm), while a short
     * non-continuous one keeps the 30 mm label with its 2 mm gap.
     */
    @Test
    fun tsplReceipt() {
        // 24 + 34 + 2 × 23 + 2 × 150 + 100 + 3 × 12 + 16 = 556 dots, 70 mm.
        assertEquals(
            commands(
                "SIZE 50 mm,70 mm", "GAP 0 mm,0 mm", "DIRECTION 1", "REFERENCE 0,0", "CLS",
                "TEXT 298,12,\"3\",0,1,1,\"Total\"",
                "TEXT 12,46,\"2\",0,1,1,\"uno dos tres cuatro cinco seis\"",
                "TEXT 12,69,\"2\",0,1,1,\"siete ocho\"",
                "QRCODE 116,92,L,3,A,0,\"X\"",
                "QRCODE 116,237,L,4,A,0,\"Y\"",
                "BARCODE 42,382,\"128\",72,1,0,2,2,\"1\"",
                "PRINT 1,1"
            ),
            text(TsplEncoder.encode(receipt(), label = false, continuous = true, feedLines = 3))
        )
        val short = text(TsplEncoder.encode(ThermalDocument().line("Hola"), label = false, continuous = false, feedLines = 3))
        assertTrue(short, short.startsWith(commands("SIZE 50 mm,30 mm", "GAP 2 mm,0 mm")))
        assertTrue(text(TsplEncoder.encode(tooWideRight, label = false, continuous = true, feedLines = 1)).contains("TEXT 8,12,"))
        val tall = text(TsplEncoder.encode(tallQr, label = false, continuous = true, feedLines = 1))
        // After the 174-dot QR the page grows to 33 mm and the next line starts at y 196.
        assertTrue(tall, tall.startsWith("SIZE 50 mm,33 mm\r\n") && tall.contains("TEXT 12,196,"))
    }

    @Test
    fun cpclLabel() {
        // CPCL uses a 240-dot, 400-wide page, prints bold as a single TEXT, and spreads the QR
        // over B QR, data and ENDQR lines.
        assertEquals(
            commands(
                "! 0 200 200 240 1", "PAGE-WIDTH 400",
                "TEXT 7 0 146 8 Pan dulce",
                "TEXT 7 0 12 31 Nandu \"rico\" \\ 1",
                "B QR 116 54 M 2 U 6", "MA,RP-1", "ENDQR",
                "BARCODE-TEXT 7 0 4", "BARCODE 128 1 1 72 34 199 750123",
                "FORM", "PRINT"
            ),
            text(CpclEncoder.encode(label(), label = true, continuous = false, feedLines = 3))
        )
    }

    /**
     * The 50-line feed is capped to 10: 560 + (10 - 3) × 12 = 644 dots.
     */
    @Test
    fun cpclReceipt() {
        // 24 + 34 + 2 × 23 + 2 × 150 + 100 + 3 × 12 + 20 = 560 dots.
        assertEquals(
            commands(
                "! 0 200 200 560 1", "PAGE-WIDTH 400",
                "TEXT 5 0 298 12 Total",
                "TEXT 7 0 12 46 uno dos tres cuatro cinco seis",
                "TEXT 7 0 12 69 siete ocho",
                "B QR 116 92 M 2 U 3", "MA,X", "ENDQR",
                "B QR 116 237 M 2 U 4", "MA,Y", "ENDQR",
                "BARCODE-TEXT 7 0 4", "BARCODE 128 1 1 72 34 382 1",
                "FORM", "PRINT"
            ),
            text(CpclEncoder.encode(receipt(), label = false, continuous = true, feedLines = 3))
        )
        // Feed is capped at 10 lines, and a short receipt still gets the 240-dot page.
        assertTrue(text(CpclEncoder.encode(receipt(), label = false, continuous = true, feedLines = 50)).startsWith("! 0 200 200 644 1\r\n"))
        assertTrue(text(CpclEncoder.encode(ThermalDocument().line("Hola"), label = false, continuous = true, feedLines = 3)).startsWith("! 0 200 200 240 1\r\n"))
        assertTrue(text(CpclEncoder.encode(tooWideRight, label = false, continuous = true, feedLines = 1)).contains("TEXT 7 0 8 12 "))
        val tall = text(CpclEncoder.encode(tallQr, label = false, continuous = true, feedLines = 1))
        // The tall QR gives a 268-dot page, and the following line again starts at y 196.
        assertTrue(tall, tall.startsWith("! 0 200 200 268 1\r\n") && tall.contains("TEXT 7 0 12 196 Gracias"))
    }
}
