/*
 * Drives the printer settings screen against the simulated printers of PrinterTest and checks the
 * bytes each test print sends. Classic profiles print through a bonded printer chosen per profile.
 * The P2 is found by BLE scan and answers with checksummed packets, while the M102 gets a fixed
 * command head followed by raw raster rows. Each job is taken from the shared buffer with
 * printed(), so the next one starts empty, and raster jobs are checked by decoding the QR drawn in
 * them.
 */
package com.ralderel.rutapan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics make drawn bitmaps hold real pixels, which the QR decoding of printed rasters
 * needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterSettingsTest : PrinterTest() {
    /**
     * Keeps the low eight bits of each Int, so 240 becomes a negative byte with the same bits.
     */
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun classicProfilesPrintTheirTestOnTheChosenPrinter() {
        // A second bonded device means the printer has to be picked by name.
        bonded("Impresora 58", "Audifonos")
        val settings = start(PrinterSettingsActivity::class.java)
        click(settings, "Imprimir prueba P2 / WePrint BLE")
        assertEquals("Selecciona primero la impresora para este perfil.", toast())

        val jobs = listOf("ESC/POS · Bluetooth clásico", "TSPL/TSPL2 · compatibilidad", "CPCL · compatibilidad").map { label ->
            choose(settings, label.substringBefore(" "), "Impresora 58")
            assertTrue(text(settings).contains("Dispositivo seleccionado\nImpresora 58"))
            click(settings, "Imprimir prueba con $label")
            settle("test print") { toast() == "Prueba enviada con $label." }
            // A new profile forgets the printer chosen for the last one.
            click(settings, "Cambiar perfil de impresión")
            pick("P2")
            assertTrue(text(settings), text(settings).contains("Dispositivo seleccionado\nSin configurar"))
            // Toasts and received bytes are cleared so the next profile sees only its own job;
            // printed() also yields this job's bytes as the map result.
            ShadowToast.reset()
            printed()
        }
        val escPos = String(jobs[0], Charsets.US_ASCII)
        assertTrue(escPos, escPos.startsWith("\u001B@\u001Ba\u0001\u001BE\u0001\u001D!\u0000RUTAPAN\n\u001BE\u0000PRUEBA IMPRESORA 50 MM\n"))
        assertTrue(escPos, escPos.endsWith("Si lees esto, el perfil\nfunciona.\n\n\n\n"))
        val tspl = String(jobs[1], Charsets.US_ASCII)
        assertTrue(tspl, tspl.startsWith("SIZE 50 mm,") && tspl.contains(" mm\r\nGAP 0 mm,0 mm\r\nDIRECTION 1\r\nREFERENCE 0,0\r\nCLS\r\n"))
        assertEquals("RUTAPAN", tsplLines(tspl)[0])
        assertTrue(tspl, tspl.endsWith(",\"2\",0,1,1,\"funciona.\"\r\nPRINT 1,1\r\n"))
        val cpcl = String(jobs[2], Charsets.US_ASCII)
        assertTrue(cpcl, cpcl.startsWith("! 0 200 200 ") && cpcl.contains(" 1\r\nPAGE-WIDTH 400\r\nTEXT 7 0 158 12 RUTAPAN\r\n"))
        assertTrue(cpcl, cpcl.endsWith(" funciona.\r\nFORM\r\nPRINT\r\n"))
    }

    @Test
    fun p2FoundByBleScanPrintsItsTestLabelAndDiagnoses() {
        p2Printer()
        val settings = start(PrinterSettingsActivity::class.java)
        click(settings, "Buscar impresoras BLE (P2 / WePrint)")
        settle("scan") { dialogText().contains("Seleccionar impresora BLE") }
        pick("P2-0001")
        assertEquals("P2-0001 guardada. Ejecuta la prueba P2/WePrint.", toast())

        click(settings, "Imprimir prueba P2 / WePrint BLE")
        settle("P2 test") { dialogText().contains("Prueba enviada") }
        // Adhesive paper, print start, 48 bytes a line, the lines of one 240-dot label, print end.
        val packets = p2Packets()
        // The first three commands and the last one are checked, and the line packets in between
        // become rows.
        assertEquals(listOf(0x42, 0x20, 0x27), packets.take(3).map { it.first })
        assertTrue(packets[0].second.contentEquals(bytes(2)) && packets[2].second.contentEquals(bytes(48, 1)))
        assertEquals(0x28, packets.last().first)
        val rows = p2Rows(packets)
        assertEquals(240, rows.size)
        // 240 rows of 48 bytes make a 384 by 240 dot label, and its QR must decode with the P2
        // test prefix.
        assertTrue(qr(384, rows).startsWith("RUTAPAN|PRUEBA|P2|"))

        click(settings, "Diagnóstico BLE de la impresora")
        settle("diagnosis") { dialogText().contains("Diagnóstico BLE") }
        assertTrue(dialogText().contains("Servicio de impresión: 0000ffe0-0000-1000-8000-00805f9b34fb"))
    }

    @Test
    fun m102BondedPrintsTheRasterJobAndDiagnoses() {
        bonded("M102-0042")
        val settings = start(PrinterSettingsActivity::class.java)
        click(settings, "Cambiar perfil de impresión")
        pick("M102")
        click(settings, "Seleccionar M102 ya vinculada")
        pick("M102-0042")
        click(settings, "Imprimir prueba M102 · secuencia HCI Print Master")
        settle("M102 test") { dialogText().contains("Prueba M102 enviada") }
        // Session, pre-job, ESC @, Print Multi 1 and one GS v 0 block of 384 x 240 dots.
        val head = bytes(0x1F, 0x11, 0x12, 0x1F, 0x11, 0x07, 0x1F, 0x11, 0x11, 0x1F, 0x11, 0x08, 0x1F, 0x11, 0x0B, 0x1B, 0x40,
            0x1F, 0x11, 0x21, 0x01, 0x1D, 0x76, 0x30, 0x00, 48, 0, 240, 0)
        val job = printed()
        assertTrue(job.copyOf(head.size).contentEquals(head))
        // Nothing follows the head but 240 rows of 48 bytes, so the job is 29 + 11520 = 11549
        // bytes.
        assertEquals(head.size + 48 * 240, job.size)
        val rows = (0 until 240).map { job.copyOfRange(head.size + it * 48, head.size + it * 48 + 48) }
        assertTrue(qr(384, rows).startsWith("RUTAPAN|M102|PRINTMASTER_M120_EXACT|"))

        click(settings, "Prueba de cabezal · secuencia HCI")
        settle("head pattern") { dialogText().contains("Prueba de cabezal enviada") }
        val pattern = printed()
        // The head pattern's header differs only in height: the byte that held 240 rows now holds
        // 48.
        head[head.size - 2] = 48
        assertTrue(pattern.copyOf(head.size).contentEquals(head))
        // A 0xFF first byte means a row whose leftmost 8 dots are all set. Those rows form three
        // bands of eight: 4 to 11, 20 to 27 and 36 to 43.
        assertEquals((4..11) + (20..27) + (36..43), (0 until 48).filter { pattern[head.size + it * 48] == (-1).toByte() })

        click(settings, "Diagnóstico SPP M102")
        // The address comes from bonded(), which gives the first device the last octet 50.
        assertTrue(dialogText().contains("Dispositivo: M102-0042\nDirección: 00:11:22:33:44:50\nVinculación: vinculada"))
    }
}
