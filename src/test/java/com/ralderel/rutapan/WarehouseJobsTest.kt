/*
 * Robolectric tests walk the warehouse user through three jobs: receiving a route that is still
 * out, editing a truck load by search and by camera scan, and counting a returned route to its
 * final close. Other roles first put the server in the needed state through callAs or
 * driverSellsAtFirstStop. Each test then logs in through hub(), acts on views by their visible
 * text, and checks both the toasts and the JSON state left in server. scan() drives
 * QrScannerActivity with a generated barcode image fed through the camera property.
 */
package com.ralderel.rutapan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class WarehouseJobsTest : AppTest() {
    private fun hub(): Activity {
        val hub = login("almacen@rutapan.test", "almacen123")
        waitUntil("hub") { text(hub).contains("Conteos pendientes de bodega") }
        return hub
    }

    private fun assertShows(screen: Activity, vararg parts: String) {
        val shown = text(screen)
        parts.forEach { assertTrue("\"$it\" not in:\n$shown", shown.contains(it)) }
    }

    /** Holds [code] before the camera of the product scanner that [screen] opens, and hands the result back. */
    private fun scan(screen: Activity, code: String, format: BarcodeFormat) {
        click(screen, "Escanear QR o código de producto")
        // Robolectric records the scanner intent instead of launching it; that same intent starts
        // the scanner below and, through receiveResult, routes the scanner's result back to the
        // matching request.
        val request = shadowOf(screen).nextStartedActivity
        // QR codes are drawn 360 by 360 and one-dimensional formats 360 by 160; set modules become
        // black pixels and the rest white.
        val matrix = MultiFormatWriter().encode(code, format, 360, if (format == BarcodeFormat.QR_CODE) 360 else 160)
        val picture = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val file = File.createTempFile("code", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        // ProcessCameraProvider reads this property on every 150 ms frame and decodes the file, so
        // the scanner sees the code once its camera binds; clearing it in finally leaves later
        // screens with no frames.
        System.setProperty("rutapan.camera.picture", file.path)
        try {
            val scanner = start(QrScannerActivity::class.java, request)
            waitUntil("scan") { scanner.isFinishing }
            assertEquals(code, shadowOf(scanner).resultIntent.getStringExtra("scanned_value"))
            shadowOf(screen).receiveResult(request, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        } finally {
            System.clearProperty("rutapan.camera.picture")
        }
    }

    @Test
    fun hubListsTrucksReceivesARouteAndListsItsCount() {
        val hub = hub()
        assertShows(
            hub, "Ruta Centro\nRepartidor: Carlos Chofer · ${LocalDate.now()}\nParadas: 4\nCargar / revisar camioneta",
            "No hay rutas en proceso.", "No hay rutas esperando conteo de bodega.",
        )
        callAs("chofer@rutapan.test", "ruta123", "iniciar_ruta" to JSONObject().put("ruta_id", 1))
        click(hub, "Actualizar")
        waitUntil("route out") { text(hub).contains("Recibir y forzar cierre") }
        assertShows(hub, "No hay rutas pendientes de carga.", "Finalizadas: 0/4 · Pendientes: 4")
        click(hub, "Recibir y forzar cierre")
        // The first Continuar has no reason typed, so it must be refused without closing the
        // dialog; the second goes through once the reason and the single checkbox are set.
        click(dialogView(), "Continuar")
        assertEquals("Captura el motivo u observación de recepción.", toast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        views(dialogView()).filterIsInstance<EditText>().single().setText("Regresó sin terminar")
        views(dialogView()).filterIsInstance<CheckBox>().single().isChecked = true
        click(dialogView(), "Continuar")
        waitUntil("received") { text(hub).contains("Contar mercancía y cerrar") }
        assertEquals("Ruta enviada a conteo de almacén.", toast())
        assertShows(hub, "Efectivo esperado: $0.00", "No hay rutas en proceso.")
        // Receiving the route also opens the count screen, passing the id of the cut it created as
        // corte_id.
        val count = shadowOf(hub).nextStartedActivity
        assertEquals(WarehouseCountActivity::class.java.name, count.component!!.className)
        val cut = server.getJSONArray("cortes").getJSONObject(0)
        assertEquals(cut.getInt("id"), count.getIntExtra("corte_id", 0))
        assertEquals("Regresó sin terminar", cut.getString("motivo"))
        val route = server.item("rutas", 1)
        // closeWithPending marks every unfinished stop no_entregado, so all four stops of route 1
        // end that way while the route waits for its count.
        assertEquals("cierre_pendiente", route.getString("estado"))
        assertTrue((1..4).all { route.item("paradas", it).getString("estado") == "no_entregado" })
    }

    @Test
    fun truckLoadBySearchAndScannerReachesTheDriver() {
        val hub = hub()
        click(hub, "Cargar / revisar camioneta")
        val load = next(hub)
        waitUntil("load") { text(load).contains("Carga capturada") }
        // 4 boxes make 48 pieces here, so concha packs 12 per box.
        assertShows(load, "Concha de vainilla\n4 cajas\n48 piezas totales")
        fieldIn(views(load), "Buscar producto o código").setText("concha")
        click(load, "Editar carga")
        fieldIn(views(dialogView()), "Cajas completas").setText("5")
        fieldIn(views(dialogView()), "Piezas sueltas").setText("14")
        click(dialogView(), "Aplicar")
        // 5 boxes and 14 loose pieces at 12 per box are 74 pieces, shown carried over as 6 boxes
        // and 2 pieces.
        assertEquals("Carga: 6 cajas + 2 piezas · 74 piezas totales", toast())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The QR follows the layout that labels() in StubAdmin.kt builds, with the product id as
        // its fourth field, here 3.
        scan(load, "RUTAPAN|PRODUCTO|DON|3|7501000000035", BarcodeFormat.QR_CODE)
        // The dialog opens on that product's current load in whole boxes; setting 3 yields the 18
        // pieces saved below, so it packs 6 per box.
        assertEquals("6", fieldIn(views(dialogView()), "Cajas completas").text.toString())
        fieldIn(views(dialogView()), "Cajas completas").setText("3")
        click(dialogView(), "Aplicar")
        scan(load, "7501000000042", BarcodeFormat.CODE_128)
        assertEquals("20", fieldIn(views(dialogView()), "Piezas").text.toString())
        fieldIn(views(dialogView()), "Piezas").setText("30")
        click(dialogView(), "Aplicar")
        click(load, "Escanear QR o código de producto")
        shadowOf(load).receiveResult(shadowOf(load).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("scanned_value", "7509999999999"))
        assertEquals("El código escaneado no corresponde a un producto activo de esta empresa.", toast())

        click(load, "Guardar carga de camioneta")
        waitUntil("saved") { load.isFinishing }
        assertEquals("Carga guardada correctamente.", toast())
        fun loaded(rows: List<JSONObject>) = rows.associate { it.getInt("producto_id") to it.getInt("cantidad_cargada") }
        val expected = mapOf(1 to 120, 2 to 74, 3 to 18, 4 to 30, 5 to 30)
        assertEquals(expected, loaded(server.item("rutas", 1).array("carga")))
        // loadRoute returns every old loaded quantity to stock_bodega before taking the new ones,
        // so a product's stock moves only by the change in its load.
        assertEquals(70, server.item("productos", 4).getInt("stock_bodega"))
        // The driver's route package carries the new load.
        SessionStore(app).clear()
        login("chofer@rutapan.test", "ruta123")
        assertEquals(expected, loaded(OfflineRouteStore(app).loadPackage(1)!!.array("inventario")))
    }

    @Test
    fun countConfirmsTheCloseWithItsShortfalls() {
        driverSellsAtFirstStop()
        // confirmar_sin_evidencia lets closeWithPending close stops that have neither a visit nor
        // an incident, so the hub can offer the count.
        callAs(
            "admin@rutapan.test", "admin123",
            "admin_cerrar_ruta_con_pendientes" to JSONObject().put("ruta_id", 1).put("motivo", "Regresó temprano").put("confirmar_sin_evidencia", true),
        )
        val hub = hub()
        click(hub, "Contar mercancía y cerrar")
        val count = next(hub)
        waitUntil("count") { text(count).contains("Avance del conteo") }
        assertShows(count, "Ruta Centro · Carlos Chofer", "Efectivo esperado\n$22.50")
        click(count, "Confirmar cierre definitivo")
        assertEquals("Faltan 5 producto(s) por contar. Escanea o busca cada producto antes de cerrar.", toast())
        listOf("bolillo", "concha", "dona", "pan de caja", "mantecadas").forEach { name ->
            fieldIn(views(count), "Buscar producto o código").setText(name)
            click(count, "Capturar conteo")
            if (name == "bolillo") {
                val back = fieldIn(views(dialogView()), "Conteo físico que regresa en camioneta")
                // The field opens on the expected unsold quantity, which cutDetail takes from the
                // route's cantidad_restante as esperado_no_vendido; 105 against 109 is the
                // shortfall of 4 shown below.
                assertEquals("109", back.text.toString())
                back.setText("105")
            }
            click(dialogView(), "Guardar conteo")
        }
        assertShows(count, "Productos contados\n5/5", "1 producto(s) con diferencia\nBolillo: camioneta Faltan 4 piezas; retirado Sin diferencia")
        // Cash written with a decimal comma is refused before the close is offered.
        fieldIn(views(count), "Efectivo que entrega el repartidor").setText("20,5")
        click(count, "Confirmar cierre definitivo")
        assertEquals("Captura el efectivo reportado con punto decimal.", toast())
        fieldIn(views(count), "Efectivo que entrega el repartidor").setText("20")
        fieldIn(views(count), "Deducción autorizada (opcional)").setText("1.5")
        click(count, "Confirmar cierre definitivo")
        // With $22.50 expected, $20 handed in and $1.50 deducted, confirmCut's faltante_efectivo
        // is 22.50 − 20 − 1.50 = 1.00, floored at zero; only Bolillo differs, so the $10.00
        // inventory shortfall is its 4 missing pieces at 2.50 each.
        click(dialogView(), "Confirmar")
        waitUntil("closed") { count.isFinishing }
        assertEquals("Ruta cerrada. Diferencia efectivo $1.00; inventario $10.00.", toast())
        assertEquals("finalizada", server.item("rutas", 1).getString("estado"))
        val cut = server.getJSONArray("cortes").getJSONObject(0)
        assertEquals(listOf("confirmado", "1.5", "1.0", "10.0"), listOf("estado", "deduccion_aplicada", "faltante_efectivo", "faltante_inventario").map(cut::getString))
        // confirmCut adds each counted no_vendido quantity back to stock_bodega, which is how
        // product 1 reaches 605.
        assertEquals(605, server.item("productos", 1).getInt("stock_bodega"))
    }
}
