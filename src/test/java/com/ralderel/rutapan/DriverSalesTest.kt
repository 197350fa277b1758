/*
 * Holds DriverTest, the base that the driver job tests share, together with the sales tests.
 * DriverTest brings the driver to a loaded home or an already started route, finds inputs by hint
 * or label, and pushes GPS fixes. DriverSalesTest follows SaleChangeActivity through its stages
 * (changes, sale, payment, receipt). It checks the server's visit, truck load and client records,
 * and the phone's empty queue. It also covers a refused credit for a client without credit and the
 * truck stock search and filters.
 */
package com.ralderel.rutapan

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** What the driver's job tests share: the driver's home, the day's route started as the driver does, form inputs, GPS fixes. */
abstract class DriverTest : AppTest() {
    /**
     * A getter, so each access builds a new store over the same app.
     */
    protected val store: OfflineRouteStore get() = OfflineRouteStore(app)

    /**
     * Defaults to route 1; first() throws if the server has no route with that id.
     */
    protected fun route(id: Int = 1): JSONObject = server.array("rutas").first { it.optInt("id") == id }

    /** Logs the driver in and waits until the home has its route (so it is done loading); drops its permission request. */
    protected fun driverHome() {
        val home = login("chofer@rutapan.test", "ruta123")
        waitUntil("home") { "Ruta de hoy: Ruta Centro" in text(home) }
        // Drains every activity home started, its permission request included, so a test's next()
        // sees only the launches it caused; count() forces the lazy sequence.
        generateSequence { shadowOf(home).nextStartedActivity }.count()
        home.finish()
    }

    /** Starts the day's route from ActiveRouteActivity, as the driver does. */
    protected fun startRoute() {
        // Starts the route from the active route screen and waits until the server has it in
        // progress before closing that screen.
        driverHome()
        val screen = start(ActiveRouteActivity::class.java)
        waitUntil("route") { "Iniciar ruta" in text(screen) }
        click(screen, "Iniciar ruta")
        waitUntil("route started") { route().optString("estado") == "en_proceso" && "Escanear QR del cliente" in text(screen) }
        screen.finish()
    }

    /** The input of a form field by its hint. */
    protected fun hinted(root: View, hint: String): EditText = views(root).firstNotNullOf {
        when {
            // Hidden views are skipped, so fields on other stages of a multi-step form cannot
            // match.
            !it.isShown -> null
            // A TextInputLayout holds the hint itself, so its inner EditText is returned.
            it is TextInputLayout && it.hint?.toString() == hint -> it.editText
            it is EditText && it.hint?.toString() == hint -> it
            else -> null
        }
    }

    protected fun hinted(activity: android.app.Activity, hint: String) = hinted(activity.window.decorView, hint)

    /** The input under a form label (a plain field or a quantity stepper). */
    protected fun input(activity: android.app.Activity, label: String): EditText = views(activity).firstNotNullOf {
        val parent = it.parent as? ViewGroup
        if (it is TextView && it !is Button && it.isShown && it.text.toString() == label && parent != null &&
            parent.indexOfChild(it) == 0 && parent.childCount > 1
        ) views(parent.getChildAt(1)).filterIsInstance<EditText>().firstOrNull() else null
    }

    protected fun clickStarting(activity: android.app.Activity, prefix: String) {
        val view = views(activity).firstOrNull { it is TextView && it.isShown && it.text.startsWith(prefix) }
        checkNotNull(view) { "no \"$prefix…\" in:\n${text(activity)}" }.performClick()
        // Idles the main looper so work posted by the click runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun gps(lat: Double, lng: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(fix(lat, lng))

    /**
     * 6 m accuracy with the current wall and elapsed times, so the fix looks fresh.
     */
    protected fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 6f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
}

class DriverSalesTest : DriverTest() {
    @Test
    fun fullVisitWithChangesSaleAndMixedPaymentReachesServerAndDayMovements() {
        startRoute()
        // Check-in as the scanner leaves it.
        store.validateQrOffline(1, 1, "RUTAPAN|CLIENTE|1|C0001", null, "a1b2c3d4e5f60718")
        val active = start(ActiveRouteActivity::class.java)
        waitUntil("stop open") { "Registrar visita completa" in text(active) }
        click(active, "Registrar visita completa")
        val visit = next(active)
        // Changes: 3 bolillos taken back, 2 replaced.
        hinted(visit, "Buscar producto").setText("bolillo")
        click(visit, "Bolillo")
        input(visit, "Retirar (piezas)").setText("3")
        input(visit, "Reponer (piezas)").setText("2")
        hinted(visit, "Motivo del cambio o retiro").setText("Pan duro")
        click(visit, "Continuar a venta")
        // Sale: 2 boxes and 1 piece of donas, 13 pieces reach the 10% promotion.
        hinted(visit, "Buscar producto").setText("dona")
        clickStarting(visit, "Dona glaseada")
        input(visit, "Cajas").setText("2")
        input(visit, "Piezas sueltas").setText("1")
        // 144.00 before promotion less the 14.40 saving gives the 129.60 sale used in the payment.
        assertTrue(text(visit), "Promoción: ahorra $14.40" in text(visit))
        click(visit, "Continuar al cobro")
        // Payment: 129.60 sale - 2.50 unreplaced - 10 balance = 117.10 in cash, transfer and credit.
        input(visit, "Aplicar saldo a favor").setText("10")
        click(visit, "Pago combinado / ajustar montos")
        input(visit, "Efectivo").setText("50")
        input(visit, "Transferencia").setText("30")
        hinted(visit, "Referencia de transferencia (si aplica)").setText("TRF-88")
        // The rest, 117.10 - 50 - 30 = 37.10, goes to credit.
        click(visit, "Pasar pendiente a crédito")
        click(visit, "Finalizar Visita")
        click(dialogView(), "Guardar")
        waitUntil("receipt") { "Comprobante Digital" in text(dialogView()) }
        assertTrue(text(dialogView()), "$117.10" in text(dialogView()))

        val saved = route().array("visitas").single()
        assertEquals("entregado", route().array("paradas").first { it.optInt("id") == 1 }.optString("estado"))
        // The server's visit holds the promotion, the amount due, each payment part and the
        // transfer reference.
        assertEquals(14.4, saved.getDouble("importe_descuento_promociones"), 0.001)
        assertEquals(117.1, saved.getDouble("importe_a_cobrar"), 0.001)
        assertEquals(listOf(50.0, 30.0, 37.1, 10.0), listOf("efectivo_recibido", "transferencia_recibida", "credito_generado", "saldo_favor_aplicado").map { saved.getDouble(it) })
        assertEquals("TRF-88", saved.optString("referencia_transferencia"))
        // The truck load, keyed by product, records 13 of product 3 sold and 2 of product 1
        // replaced.
        val truck = route().array("carga").associateBy { it.optInt("producto_id") }
        assertEquals(13, truck.getValue(3).optInt("cantidad_vendida"))
        assertEquals(2, truck.getValue(1).optInt("cantidad_reemplazada"))
        // The client's inventory, balance in favour and pending balance are checked on the
        // server's first client.
        val client = server.array("clientes").first()
        assertEquals(9, client.getJSONObject("inventario").optInt("1"))
        assertEquals(13, client.getJSONObject("inventario").optInt("3"))
        assertEquals(10.0, client.getDouble("saldo_favor"), 0.001)
        assertEquals(37.1, client.getDouble("saldo_pendiente"), 0.001)
        assertEquals(0, store.pendingCount())
        click(dialogView(), "Cerrar")
        assertTrue(visit.isFinishing)

        // Job 12: the day's sales and collections.
        val day = start(DailyMovementsActivity::class.java)
        waitUntil("movements") { "Abarrotes Doña Lupe" in text(day) }
        val shown = text(day)
        // The day's list shows the sale, the amount due and each payment method, plus a one-line
        // summary.
        listOf("$129.60", "$117.10", "$50.00", "$30.00", "$37.10", "1 producto vendido · 1 cambio",
            "Efectivo $50.00 · Transferencia $30.00 · Crédito $37.10").forEach { assertTrue(shown, it in shown) }
    }

    @Test
    fun clientWithoutCreditCannotLeaveABalanceUnpaid() {
        driverHome()
        // Starts the visit directly with stop 2's extras, skipping check-in, for a client with no
        // credit.
        val visit = start(SaleChangeActivity::class.java, android.content.Intent(app, SaleChangeActivity::class.java)
            .putExtra("ruta_id", 1).putExtra("parada_id", 2).putExtra("cliente_id", 2).putExtra("cliente_nombre", "Tienda El Sol"))
        click(visit, "Continuar a venta")
        hinted(visit, "Buscar producto").setText("concha")
        clickStarting(visit, "Concha de vainilla")
        input(visit, "Piezas sueltas").setText("2")
        click(visit, "Continuar al cobro")
        // No credit button is offered for this client.
        assertFalse(views(visit).any { it is Button && it.isShown && it.text == "Crédito" })
        click(visit, "Pago combinado / ajustar montos")
        input(visit, "Efectivo").setText("10")
        click(visit, "Finalizar Visita")
        // Paying 10 in cash leaves 8.00 pending; without credit the visit is refused, nothing is
        // queued and the screen stays open.
        assertEquals("El crédito debe coincidir con el saldo pendiente: $8.00", toast())
        assertEquals(0, store.pendingCount())
        assertFalse(visit.isFinishing)
    }

    @Test
    fun truckStockSearchAndFilters() {
        // Raising the sold amounts of products 4 and 5 makes one sold out and one low, giving the
        // counts 5, 1 and 1.
        route().array("carga").forEach {
            when (it.optInt("producto_id")) { 4 -> it.put("cantidad_vendida", 20); 5 -> it.put("cantidad_vendida", 26) }
        }
        driverHome()
        val stock = start(DriverInventoryActivity::class.java)
        waitUntil("stock") { "Bolillo" in text(stock) }
        listOf("Todos  5", "Poca carga  1", "Agotado  1").forEach { assertTrue(text(stock), it in text(stock)) }
        // The uppercase query matches three products whose names do not contain it, so the search
        // looks beyond the exact name text.
        hinted(stock, "Buscar producto…").setText("PAN DULCE")
        assertEquals(listOf("Concha de vainilla", "Dona glaseada", "Mantecadas (paquete)"), cards(stock))
        // The filter and the search combine, so no product matches; clearing the search leaves the
        // filter alone.
        click(stock, "Agotado  1")
        assertTrue("No hay productos que coincidan con la búsqueda." in text(stock))
        hinted(stock, "Buscar producto…").setText("")
        assertEquals(listOf("Pan de caja grande"), cards(stock))
        assertTrue("AGOTADO" in text(stock))
        click(stock, "Poca carga  1")
        assertEquals(listOf("Mantecadas (paquete)"), cards(stock))
        assertTrue("POCA CARGA" in text(stock))
    }

    /**
     * Reports which of the five known products are shown, in this fixed list order rather than
     * screen order.
     */
    private fun cards(activity: android.app.Activity) =
        listOf("Bolillo", "Concha de vainilla", "Dona glaseada", "Pan de caja grande", "Mantecadas (paquete)")
            .filter { name -> views(activity).any { it is TextView && it.isShown && it.text.toString() == name } }
}
