package com.ralderel.rutapan

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sends [calls] as [email]'s app would, through ApiClient on a session of its own (to seed what others did). */
internal fun callAs(email: String, password: String, vararg calls: Pair<String, JSONObject>) = runBlocking {
    val session = SessionStore(RuntimeEnvironment.getApplication())
    val api = ApiClient(RuntimeEnvironment.getApplication())
    val own = session.token
    session.token = api.post("login", JSONObject().put("email", email).put("password", password), authenticated = false).getString("token")
    try {
        calls.forEach { (action, body) -> api.post(action, body) }
    } finally {
        session.token = own
    }
}

/** The driver's visit at stop 1 (QR checked): 10 bolillos sold, 2 withdrawn, 1 replaced, $22.50 in cash. */
internal fun driverSellsAtFirstStop() = callAs(
    "chofer@rutapan.test", "ruta123",
    "sincronizar_visita_offline_v2" to JSONObject()
        .put("visita", JSONObject().put("operacion_uuid", "visita-1").put("ruta_id", 1).put("parada_id", 1).put("cliente_id", 1)
            .put("resultado", "atendida").put("efectivo_recibido", 22.5)
            .put("items", JSONArray().put(JSONObject().put("producto_id", 1).put("cantidad_venta_nueva", 10)
                .put("cantidad_retirada_cliente", 2).put("cantidad_reemplazada", 1).put("cantidad_cliente_antes", 10))))
        .put("qr_validacion", JSONObject().put("qr", "RUTAPAN|CLIENTE|1|C0001")),
)

internal fun JSONObject.item(list: String, id: Int): JSONObject =
    getJSONArray(list).let { a -> (0 until a.length()).map(a::getJSONObject).first { it.getInt("id") == id } }

/** The input of the text field labelled [hint]. */
internal fun fieldIn(views: List<View>, hint: String): EditText =
    views.filterIsInstance<TextInputLayout>().first { it.hint == hint }.editText!!

class AdminJobsTest : AppTest() {
    private fun nav(screen: Activity, label: String) {
        (views(screen).first { it is TextView && it.text == label }.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertShows(screen: Activity, vararg parts: String) {
        val shown = text(screen)
        parts.forEach { assertTrue("\"$it\" not in:\n$shown", shown.contains(it)) }
    }

    @Test
    fun adminHomeLeadsToLabelsAndLogsOut() {
        val home = login("admin@rutapan.test", "admin123")
        assertShows(home, "Panel de administración\nAna Administradora")
        nav(home, "Panel")
        assertNull(shadowOf(home).nextStartedActivity)
        nav(home, "Rutas")
        assertEquals(AdminRoutesActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        click(home, "Etiquetas térmicas")
        assertEquals(AdminLabelsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        val token = SessionStore(app).token
        click(home, "Cerrar sesión")
        waitUntil("logout") { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertFalse(server.getJSONObject("sesiones").has(token))
        assertEquals("", SessionStore(app).token)
    }

    @Test
    fun routesOverviewShowsAlertsAndFiguresAndClosesARouteWithPendingStops() {
        driverSellsAtFirstStop()
        // Started yesterday and never closed.
        server.item("rutas", 1).put("fecha", LocalDate.now().minusDays(1).toString())
        login("admin@rutapan.test", "admin123")
        val routes = start(AdminRoutesActivity::class.java)
        waitUntil("routes") { text(routes).contains("Ver seguimiento por visita") }
        assertShows(
            routes, "Alertas sin cierre\nRuta Centro\n${LocalDate.now().minusDays(1)} · Carlos Chofer\nen proceso",
            "Paradas: 1/4 · Pendientes: 3 · QR: 1/4", "Venta nueva: 10 pzas · Retirado: 2 pzas",
            "Reemplazado: 1 pzas · Sin reemplazar: 1 pzas", "Venta bruta: $25.00 · Producto retirado: $5.00 · Reemplazado: $2.50",
            "Deducción no reemplazado: $2.50 · A cobrar: $22.50", "Efectivo $22.50 · Transferencia $0.00 · Crédito $0.00",
        )
        click(routes, "Cerrar en bodega con paradas pendientes")
        click(dialogView(), "Continuar")
        assertEquals("Captura el motivo del cierre.", toast())
        // Stops with neither visit nor incident need the confirmation.
        click(routes, "Cerrar en bodega con paradas pendientes")
        views(dialogView()).filterIsInstance<EditText>().single().setText("Camioneta descompuesta")
        click(dialogView(), "Continuar")
        waitUntil("refusal") { toast() == "Hay paradas sin visita ni incidencia; confirma el cierre sin evidencia." }
        assertEquals("en_proceso", server.item("rutas", 1).getString("estado"))
        click(routes, "Cerrar en bodega con paradas pendientes")
        views(dialogView()).filterIsInstance<EditText>().single().setText("Camioneta descompuesta")
        views(dialogView()).filterIsInstance<CheckBox>().single().isChecked = true
        click(dialogView(), "Continuar")
        waitUntil("count") { shadowOf(routes).peekNextStartedActivity() != null }
        val count = shadowOf(routes).nextStartedActivity
        assertEquals(WarehouseCountActivity::class.java.name, count.component!!.className)
        assertEquals("Ruta enviada a conteo. Paradas cerradas: 3", toast())
        val cut = server.getJSONArray("cortes").getJSONObject(0)
        assertEquals(cut.getInt("id"), count.getIntExtra("corte_id", 0))
        assertEquals("pendiente", cut.getString("estado"))
        assertEquals("cierre_pendiente", server.item("rutas", 1).getString("estado"))
        assertEquals("no_entregado", server.item("rutas", 1).item("paradas", 4).getString("estado"))
    }

    @Test
    fun trackingShowsSummaryProductsIncidentsVisitsAndMovements() {
        driverSellsAtFirstStop()
        callAs(
            "chofer@rutapan.test", "ruta123",
            "reportar_incidencia_parada" to JSONObject().put("ruta_id", 1).put("parada_id", 2).put("motivo", "tienda_cerrada")
                .put("observaciones", "Cortina abajo").put("latitud", 19.434).put("longitud", -99.135),
        )
        login("admin@rutapan.test", "admin123")
        val routes = start(AdminRoutesActivity::class.java)
        waitUntil("routes") { text(routes).contains("Ver seguimiento por visita") }
        click(routes, "Ver seguimiento por visita")
        val tracking = next(routes)
        waitUntil("tracking") { text(tracking).contains("Historial de operaciones") }
        assertShows(
            tracking, "Paradas: 1/4 · QR: 1/4", "Venta nueva\n$25.00\nImporte a cobrar\n$22.50", "Total recibido\n$22.50",
            "Bolillo\nVendido: 10 piezas\n$25.00", "Bolillo\nRetirado: 2 piezas\n$5.00", "Bolillo\nReemplazado: 1 pieza\n$2.50",
            "Bolillo\nSin reemplazar: 1 pieza\n$2.50", "Tienda El Sol\nIntento 1 · Tienda cerrada\nCortina abajo\nAcción: reintentar",
            "Ver ubicación GPS", "1. Abarrotes Doña Lupe\nEstado: entregado\nQR comprobado\nVenta nueva: $25.00",
            "A cobrar: $22.50", "Bolillo: retiró 2 piezas, reemplazó 1 pieza, sin reemplazar 1 pieza, vendió 10 piezas",
            "Visita · Abarrotes Doña Lupe", "Cobrado: $22.50",
        )
    }

    @Test
    fun programsRoutesFromScratchAndFromHistory() {
        // Today's route was cancelled: the driver is free today.
        server.item("rutas", 1).put("estado", "cancelada")
        val home = login("admin@rutapan.test", "admin123")
        nav(home, "Programar")
        var program = next(home)
        waitUntil("form") { text(program).contains("Crear asignación") }
        val date = fieldIn(views(program), "Fecha")
        date.setText(LocalDate.now().minusDays(1).toString())
        click(program, "Crear asignación")
        assertEquals("No puedes programar una ruta pendiente en una fecha pasada.", toast())
        date.setText(LocalDate.now().plusDays(1).toString())
        fieldIn(views(program), "Nombre de la ruta").setText("Ruta Norte")
        click(program, "Crear asignación")
        assertEquals("Selecciona al menos un cliente.", toast())
        views(program).filterIsInstance<CheckBox>().first { it.text.startsWith("Minisuper La Esquina") }.isChecked = true
        click(program, "Crear asignación")
        waitUntil("created") { program.isFinishing }
        assertEquals("Ruta creada #3", toast())
        val manual = server.item("rutas", 3)
        assertEquals(listOf("Ruta Norte", LocalDate.now().plusDays(1).toString(), "pendiente", "manual"),
            listOf("nombre", "fecha", "estado", "origen_tipo").map(manual::getString))
        assertEquals(3, manual.getJSONArray("paradas").getJSONObject(0).getInt("cliente_id"))

        program = start(ProgramRouteActivity::class.java)
        waitUntil("form") { text(program).contains("Crear asignación") }
        val origin = views(program).filterIsInstance<Spinner>().first()
        origin.setSelection((0 until origin.count).first { origin.getItemAtPosition(it) == "Historial ${LocalDate.now().minusDays(1)}: Ruta Centro" })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Abarrotes Doña Lupe · Av. Juárez 10", "Tienda Los Pinos · Insurgentes 800"),
            views(program).filterIsInstance<CheckBox>().filter { it.isChecked }.map { it.text.toString() })
        fieldIn(views(program), "Fecha").setText(LocalDate.now().plusDays(1).toString())
        click(program, "Crear asignación")
        assertEquals("Ese repartidor ya tiene una ruta operativa para la fecha seleccionada.", toast())
        fieldIn(views(program), "Fecha").setText(LocalDate.now().toString())
        click(program, "Crear asignación")
        waitUntil("created") { program.isFinishing }
        val reused = server.item("rutas", 4)
        assertEquals(listOf("historial", "Ruta Centro", LocalDate.now().toString()), listOf("origen_tipo", "nombre", "fecha").map(reused::getString))
        assertEquals(2, reused.getInt("origen_id"))
        // The driver gets it as the route of the day.
        SessionStore(app).clear()
        login("chofer@rutapan.test", "ruta123")
        assertEquals(4, OfflineRouteStore(app).cachedRouteId())
        assertEquals(2, OfflineRouteStore(app).loadPackage(4)!!.getJSONArray("paradas").length())
    }

    @Test
    fun labelsListProductsAndClientsAndSearch() {
        val home = login("admin@rutapan.test", "admin123")
        click(home, "Etiquetas térmicas")
        val labels = next(home)
        waitUntil("labels") { text(labels).contains("Imprimir todas las visibles") }
        assertShows(labels, "Impresora\nSin configurar", "Bolillo\nCódigo de barras: 7501000000011")
        fun cards() = views(labels).count { it is TextView && it.text == "Imprimir 1 etiqueta 50×30" }
        assertEquals(5, cards())
        fieldIn(views(labels), "Buscar por nombre o código").setText("7501000000035")
        assertEquals(1, cards())
        assertShows(labels, "Dona glaseada\nCódigo de barras: 7501000000035")
        // The search stays when switching to clients, and ignores accents.
        click(labels, "Clientes")
        assertShows(labels, "No hay coincidencias.")
        fieldIn(views(labels), "Buscar por nombre o código").setText("dona")
        assertEquals(1, cards())
        assertShows(labels, "Abarrotes Doña Lupe\nC0001")
        click(labels, "Imprimir todas las visibles")
        assertEquals("Configura una impresora primero.", toast())
        click(labels, "Configurar impresora y etiquetas")
        assertEquals(PrinterSettingsActivity::class.java.name, shadowOf(labels).nextStartedActivity.component!!.className)
    }
}
