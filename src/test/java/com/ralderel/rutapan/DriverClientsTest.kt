/*
 * Drives the driver's client screens under Robolectric against the stub server. It covers three
 * cases: a new client saved while the server is down, a sale to an existing prospect from the
 * active route, and a new client registered with an immediate sale. Each test first reaches a
 * loaded home or a started route through the DriverTest helpers. The two private helpers then fill
 * the new-prospect form and feed it a GPS fix. Assertions read both the stub server's JSON and the
 * phone's OfflineRouteStore, checking what reached the server and that nothing is left pending.
 */
package com.ralderel.rutapan

import android.Manifest
import android.app.Activity
import com.ralderel.rutapan.stubserver.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DriverClientsTest : DriverTest() {
    /**
     * Opens a fresh NewProspectActivity and fills name, phone and address by their hints; no
     * location is captured, so saving this form as returned is refused.
     */
    private fun newClientForm(name: String): Activity {
        val form = start(NewProspectActivity::class.java)
        hinted(form, "Ej. Tienda La Victoria").setText(name)
        hinted(form, "Teléfono").setText("5551112233")
        hinted(form, "Dirección completa").setText("Av. Sol 4")
        return form
    }

    private fun locate(form: Activity) {
        // The order matters: permission is granted first, the button is tapped, and only then is
        // the fix pushed; the wait ends when the form reports the capture.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(form, "Usar mi ubicación actual")
        gps(19.4401, -99.1402)
        waitUntil("GPS fix") { "Ubicación capturada" in text(form) }
    }

    @Test
    fun newClientOfflineNeedsGpsIsListedAsPendingAndSynced() {
        driverHome()
        // With the server stopped, the save goes through the offline path and leaves exactly one
        // queued operation.
        StubServer.stop()
        val form = newClientForm("Panadería Sol")
        click(form, "Registrar Cliente")
        // The first save is refused for lack of GPS, and the form stays open for the retry.
        assertEquals("Obtén la ubicación GPS antes de guardar.", toast())
        locate(form)
        click(form, "Registrar Cliente")
        waitUntil("saved") { form.isFinishing }
        assertEquals("registrar_prospecto", store.pendingOperations().single().action)
        // The server comes back with the state it had.
        val saved = File.createTempFile("stub-state", ".json").apply { deleteOnExit(); writeText(server.toString()) }
        // StubServer.start is given port 0 and the snapshot path, and the port it returns is put
        // into the app's server URL, so later requests reach the restarted server.
        System.setProperty("rutapan.server.url", "http://127.0.0.1:${StubServer.start(0, saved.path)}")

        val clients = start(ProspectsActivity::class.java)
        waitUntil("list") { "Panadería Sol" in text(clients) }
        // The list mixes the server's own prospect with the locally saved one, which is flagged as
        // pending, under a banner announcing unsynced data.
        listOf("Tienda Las Flores", "Guardado en el teléfono · pendiente de sincronizar", "Hay datos pendientes de sincronizar")
            .forEach { assertTrue(text(clients), it in text(clients)) }
        click(clients, "Sincronizar pendientes")
        // The sync is done when the name still shows but its local-pending label is gone, meaning
        // the entry now comes from the server.
        waitUntil("synced") { "Panadería Sol" in text(clients) && "Guardado en el teléfono" !in text(clients) }
        val prospect = server.array("prospectos").first { it.optString("nombre") == "Panadería Sol" }
        // The latitude is the one locate pushed, compared within 1e-6.
        assertEquals(19.4401, prospect.getDouble("latitud"), 1e-6)
        assertEquals("Av. Sol 4", prospect.optString("direccion"))
        assertEquals(0, store.pendingCount())
    }

    @Test
    fun sellingToAProspectOpensTheVisitOfItsNewStop() {
        // The list needs a route in progress to offer selling during the visit.
        startRoute()
        val clients = start(ProspectsActivity::class.java)
        waitUntil("list") { "Ruta activa disponible" in text(clients) && "Tienda Las Flores" in text(clients) }
        click(clients, "Vender en esta visita")
        // Starting the visit is asynchronous, so the test waits for a started activity before
        // next() launches it.
        waitUntil("sale") { shadowOf(clients).peekNextStartedActivity() != null }
        val visit = next(clients)
        waitUntil("preparation") { "Continuar a venta" in text(visit) }
        // The sale appends a new stop for prospect 1; the visit's parada_id extra must be that
        // stop's id, and the prospect is marked convertido on the server.
        val stop = route().array("paradas").last()
        assertEquals(1, stop.optInt("prospecto_id"))
        assertEquals(stop.optInt("id"), visit.intent.getIntExtra("parada_id", 0))
        assertTrue("Tienda Las Flores" in text(visit))
        assertEquals("convertido", server.array("prospectos").first().optString("estado"))
    }

    @Test
    fun newClientWithSaleOnATemporaryStopBecomesClientStopAndVisit() {
        startRoute()
        val form = newClientForm("Abarrotes Luna")
        locate(form)
        click(form, "Vender producto al terminar el alta")
        click(form, "Registrar Cliente")
        val visit = next(form)
        // A negative parada_id marks a temporary stop that exists only on the phone until it is
        // synced.
        assertTrue(visit.intent.getIntExtra("parada_id", 0) < 0)
        click(visit, "Continuar a venta")
        hinted(visit, "Buscar producto").setText("bolillo")
        clickStarting(visit, "Bolillo")
        input(visit, "Piezas").setText("10")
        click(visit, "Continuar al cobro")
        click(visit, "Finalizar Visita")
        click(dialogView(), "Guardar")
        waitUntil("receipt") { "Comprobante Digital" in text(dialogView()) }

        // After saving, the server holds the prospect (converted with sale), the new client, and a
        // delivered stop pointing at that client, and the visit refers to that stop.
        val prospect = server.array("prospectos").last()
        assertEquals("Abarrotes Luna", prospect.optString("nombre"))
        assertEquals("convertido_con_venta", prospect.optString("estado"))
        val client = server.array("clientes").last()
        assertEquals("Abarrotes Luna", client.optString("nombre"))
        val stop = route().array("paradas").last()
        assertEquals(client.optInt("id"), stop.optInt("cliente_id"))
        assertEquals("entregado", stop.optString("estado"))
        val sale = route().array("visitas").single()
        assertEquals(stop.optInt("id"), sale.optInt("parada_id"))
        assertEquals(25.0, sale.getDouble("efectivo_recibido"), 0.001)
        assertEquals(0, store.pendingCount())
        // No negative stop ids remain in the phone's package, so the temporary stop was replaced
        // by the server's one.
        assertTrue(store.loadPackage()!!.array("paradas").none { it.optInt("id") < 0 })
    }
}
