/*
 * Walks the driver's route jobs through the real activities against the stub server. These cover
 * the home panel's refresh and settings, offline start and later sync, logout, starting from the
 * active route screen, stop order and locks, QR check-in, incidents, ending visits, and handing
 * the route to the warehouse. `route` reads the server's first route live, so a test can edit it
 * with put before logging in and read it again after a sync; `store` reads the phone's queue and
 * saved package. Offline work is simulated by pointing the server URL property at a port that was
 * just closed, then restoring the saved URL to sync.
 */
package com.ralderel.rutapan

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The driver's route jobs (JOBS.md 2-6, 8-10) through the activities, against the server stand-in. */
class DriverRouteTest : AppTest() {
    /**
     * Re-read on every access, so each put goes straight into the stub server's state and each
     * read sees the latest sync.
     */
    private val route: JSONObject get() = server.getJSONArray("rutas").getJSONObject(0)
    /**
     * Lazy, so each test instance makes one store only once `app` exists.
     */
    private val store by lazy { OfflineRouteStore(app) }

    private fun stop(id: Int) = route.array("paradas").first { it.optInt("id") == id }

    /**
     * Reads the phone's saved package rather than the server; `!!` fails the test when no package
     * was saved.
     */
    private fun localStop(id: Int) = store.loadPackage()!!.array("paradas").first { it.optInt("id") == id }

    private fun driverHome() = login("chofer@rutapan.test", "ruta123")

    private fun shows(activity: Activity, what: String) = waitUntil("\"$what\"") { what in text(activity) }

    /**
     * Consumes the next started activity from the shadow, so two calls check two successive
     * launches.
     */
    private fun started(from: Activity, type: Class<*>) = assertEquals(type.name, shadowOf(from).nextStartedActivity.component!!.className)

    /** Grants location, starts the day's route from the home panel and opens the active route. */
    private fun activeRoute(): Activity {
        // Camera is granted as well, so the scanner tests can open it without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val home = driverHome()
        shows(home, "Iniciar ruta")
        click(home, "Iniciar ruta")
        shows(home, "Continuar ruta")
        click(home, "Continuar ruta")
        // next(home) opens the activity that home started; the wait ensures its stop list has
        // loaded.
        return next(home).also { shows(it, "Paradas de hoy") }
    }

    /**
     * Renders the text as a 240×240 QR with ZXing, paints set modules black and the rest white,
     * and writes a PNG that is deleted on exit. Its path goes into the rutapan.camera.picture
     * property, which the scanner tests set.
     */
    private fun qrPicture(text: String): String {
        val matrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 240) for (y in 0 until 240) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return File.createTempFile("client-qr", ".png").apply { deleteOnExit(); ImageIO.write(image, "png", this) }.path
    }

    @After
    fun cameraOff() {
        // Cleared after every test, so no picture carries over into the next one.
        System.clearProperty("rutapan.camera.picture")
    }

    @Test
    fun homePanelRefreshesOpensSettingsAndStartsTheRouteOfflineThenSyncsNow() {
        // A finished route shows as no route; switching it back to pendiente and refreshing must
        // bring it in without logging in again.
        route.put("estado", "finalizada")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val home = driverHome()
        shows(home, "No tienes una ruta asignada para hoy.")
        route.put("estado", "pendiente")
        click(home, "Actualizar información")
        shows(home, "Ruta de hoy: Ruta Centro")
        // Four stops with none visited give 0/4, 0% and zero sales.
        listOf("Visitados\n0", "Pendientes\n4", "Total ventas\n$0.00", "0/4 clientes", "0% completado").forEach {
            assertTrue(it, it in text(home))
        }
        // No sync card is shown while the queue is empty.
        assertFalse("Sincronización" in text(home))
        click(home, "Configuración")
        started(home, DriverSettingsActivity::class.java)

        // Without a connection the start is kept on the phone and the sync card says so.
        val online = System.getProperty("rutapan.server.url")
        // ServerSocket(0).use binds a free port and closes it right away, so nothing listens there
        // and every request fails to connect.
        System.setProperty("rutapan.server.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        click(home, "Iniciar ruta")
        shows(home, "Trabajando sin conexión")
        // The start stays queued: one operation to send, none failed, no GPS points, and the
        // server's route is still pendiente.
        assertTrue("Por enviar: 1 · con error: 0 · GPS: 0" in text(home))
        assertEquals("pendiente", route.optString("estado"))

        System.setProperty("rutapan.server.url", online)
        // Started services are cleared so that nextStartedService below returns the one started by
        // the sync.
        shadowOf(app).clearStartedServices()
        click(home, "Sincronizar ahora")
        waitUntil("start synced") { text(home).let { "Continuar ruta" in it && "Sincronización" !in it } }
        assertEquals("en_proceso", route.optString("estado"))
        // The toast reports one operation and zero locations, matching the single queued start.
        assertEquals("Sincronización completada: 1 operaciones y 0 ubicaciones.", toast())
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun logoutDropsTheSessionAndReturnsToLogin() {
        route.put("estado", "finalizada")
        val home = driverHome()
        shows(home, "Cerrar sesión")
        click(home, "Cerrar sesión")
        waitUntil("logout") { home.isFinishing }
        started(home, LoginActivity::class.java)
        // Logout leaves an empty token on the phone and removes the session from the server's
        // sesiones object.
        assertEquals("", SessionStore(app).token)
        assertEquals(0, server.getJSONObject("sesiones").length())
    }

    @Test
    fun activeRouteScreenStartsTheRouteAndTracking() {
        val home = driverHome()
        shows(home, "Iniciar ruta")
        // The bottom bar's "Ruta" entry.
        (views(home).first { it is TextView && it.text == "Ruta" }.parent as android.view.View).performClick()
        val screen = next(home)
        shows(screen, "Iniciar ruta")
        shadowOf(app).clearStartedServices()
        click(screen, "Iniciar ruta")
        // Waits for both the server state and the screen's first-stop scan button, so the later
        // checks see a settled screen.
        waitUntil("start synced") { route.optString("estado") == "en_proceso" && "Escanear QR del cliente" in text(screen) }
        assertEquals(0, store.pendingCount())
        assertTrue("iniciar_ruta" in server.getJSONObject("operaciones").toString())
        val tracking = shadowOf(app).nextStartedService
        assertEquals(TrackingService::class.java.name, tracking.component!!.className)
        // Tracking is started for route 1, passed as the ruta_id extra.
        assertEquals(1, tracking.getIntExtra("ruta_id", 0))
    }

    @Test
    fun stopsComeInOrderWithTheLaterOnesLocked() {
        val screen = text(activeRoute())
        // indexOf gives -1 for a missing name; requiring the first to be at least 0 and the list
        // to be ascending means every name is present, in route order.
        val names = listOf("Abarrotes Doña Lupe", "Tienda El Sol", "Minisuper La Esquina", "Cafetería Central").map { screen.indexOf(it) }
        assertTrue(names.toString(), names.first() >= 0 && names == names.sorted())
        // Only the first stop can be scanned; the other three show the lock message.
        assertEquals(1, Regex("Escanear QR del cliente").findAll(screen).count())
        assertEquals(3, Regex("Finaliza o justifica primero la visita anterior.").findAll(screen).count())
    }

    @Test
    fun qrCheckInConfirmsTheStopsClientAndRefusesAnother() {
        val screen = activeRoute()
        click(screen, "Escanear QR del cliente")
        System.setProperty("rutapan.camera.picture", qrPicture("RUTAPAN|CLIENTE|2|C0002"))
        val scanner = next(screen)
        // Frames come every 150 ms of the main looper's clock.
        val frames = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)) }
        // A code for client 2 at client 1's stop is refused with a toast; the scanner stays open
        // and the local stop stays unverified.
        waitUntil("refusal") { frames(); toast() == "El QR no corresponde al cliente de esta parada." }
        assertFalse(scanner.isFinishing)
        assertFalse(localStop(1).optBoolean("qr_verificado"))

        System.setProperty("rutapan.camera.picture", qrPicture("RUTAPAN|CLIENTE|1|C0001"))
        // The matching code closes the scanner with RESULT_OK, and the check-in later syncs as
        // qr_verificado with estado llegue.
        waitUntil("check-in") { frames(); scanner.isFinishing }
        assertEquals("Visita confirmada: Abarrotes Doña Lupe", toast())
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        waitUntil("QR synced") { stop(1).optBoolean("qr_verificado") }
        assertEquals("llegue", stop(1).optString("estado"))
        // A fresh screen reads the validated state and now offers the full visit.
        val again = start(ActiveRouteActivity::class.java)
        shows(again, "Visita validada por QR")
        assertTrue("Registrar visita completa" in text(again))
    }

    @Test
    fun incidentWithGpsMovesTheStopToTheEnd() {
        val screen = activeRoute()
        click(screen, "Cliente no disponible / QR inaccesible")
        val incident = next(screen)
        // Spinner position 1 is sent to the server as motivo cliente_ausente.
        views(incident).filterIsInstance<Spinner>().single().setSelection(1)
        // Relies on view order: the first EditText holds the notes and the second holds the reason
        // for having no photo.
        val (notes, noPhoto) = views(incident).filterIsInstance<EditText>()
        notes.setText("Cortina abajo a las 9")
        click(incident, "Capturar ubicación actual")
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 19.4327; longitude = -99.1331; accuracy = 6f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The simulated fix's 6 m accuracy is what the screen prints as "precisión aproximada 6
        // m".
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shows(incident, "Ubicación capturada · precisión aproximada 6 m")
        click(incident, "Mover al final de la ruta")
        // The first save, with neither a photo nor a reason, is refused by a toast.
        assertEquals("Toma una fotografía o explica por qué no fue posible.", toast())
        noPhoto.setText("Cámara dañada")
        // Saved without a connection: the phone's own list puts the moved stop last.
        val online = System.getProperty("rutapan.server.url")
        System.setProperty("rutapan.server.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        click(incident, "Mover al final de la ruta")
        waitUntil("saved") { incident.isFinishing }
        // Offline, the phone's own package already gives stop 1 orden 5.
        assertEquals(5, localStop(1).optInt("orden"))
        val again = start(ActiveRouteActivity::class.java).also { shows(it, "Incidencia registrada · intento 1") }
        // The same indexOf ordering check, now with the moved stop last.
        val order = listOf("Tienda El Sol", "Minisuper La Esquina", "Cafetería Central", "Abarrotes Doña Lupe").map { text(again).indexOf(it) }
        assertEquals(order.sorted(), order)
        // Only one stop is scannable, the one that is first after the move.
        assertEquals(1, Regex("Escanear QR del cliente").findAll(text(again)).count())

        System.setProperty("rutapan.server.url", online)
        click(again, "Sincronizar ruta")
        // After the sync, the server also has orden 5 and the queue is empty; the report carries
        // the spinner's reason, the GPS latitude and the no-photo text.
        waitUntil("incident synced") { stop(1).optInt("orden") == 5 && store.pendingCount() == 0 }
        val report = route.getJSONArray("incidencias").getJSONObject(0)
        assertEquals("cliente_ausente", report.getString("motivo"))
        assertEquals(19.4327, report.getDouble("latitud"), 1e-6)
        assertEquals("Cámara dañada", report.getString("sin_foto_motivo"))
    }

    @Test
    fun visitsEndWithoutMovementsOrNotDeliveredAndShowInTheHistory() {
        // Clients whose stops need no QR can be visited at once.
        stop(1).put("qr_requerido", false)
        stop(2).put("qr_requerido", false)
        val screen = activeRoute()
        click(screen, "Marcar no entregado")
        click(dialogView(), "Confirmar")
        // An empty reason is refused and nothing is queued.
        assertEquals("Captura el motivo de no entrega.", toast())
        assertEquals(0, store.pendingCount())
        click(screen, "Marcar no entregado")
        views(dialogView()).filterIsInstance<EditText>().single().setText("Local cerrado")
        click(dialogView(), "Confirmar")
        // A not-delivered stop counts as visited: 1/4.
        waitUntil("not delivered synced") { stop(1).optString("estado") == "no_entregado" && store.pendingCount() == 0 }
        assertEquals("Local cerrado", stop(1).optString("motivo_no_entrega"))
        shows(screen, "1/4 clientes")
        // Ending a visit with no movements marks stop 2 entregado, giving 2/4.
        click(screen, "Finalizar visita sin movimientos")
        click(dialogView(), "Confirmar")
        waitUntil("visit synced") { stop(2).optString("estado") == "entregado" && store.pendingCount() == 0 }
        shows(screen, "2/4 clientes")

        // The history lists the stops in order with their final state.
        click(screen, "Visitas realizadas")
        val history = next(screen)
        shows(history, "1. Abarrotes Doña Lupe")
        assertTrue("Estado: no entregado" in text(history))
        assertTrue("2. Tienda El Sol\nEstado: entregado" in text(history))
    }

    @Test
    fun sendingTheRouteToTheWarehouseQueuesTheCloseAndStopsTracking() {
        // A route in progress with every stop delivered is what makes the home offer the close
        // review.
        route.put("estado", "en_proceso")
        (1..4).forEach { stop(it).put("estado", "entregado") }
        val home = driverHome()
        shows(home, "Revisar cierre de ruta")
        click(home, "Revisar cierre de ruta")
        val screen = next(home)
        shows(screen, "Enviar ruta a conteo de bodega")
        click(screen, "Enviar ruta a conteo de bodega")
        click(dialogView(), "Enviar")
        // Confirming stops TrackingService and clears the active route id at once, before the
        // close is synced.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(0, SessionStore(app).activeRouteId)
        // The close syncs as cierre_pendiente, and a new home then shows the route handed to the
        // warehouse.
        waitUntil("close synced") { route.optString("estado") == "cierre_pendiente" && store.pendingCount() == 0 }
        shows(screen, "Esperando cierre de bodega")
        shows(start(DriverActivity::class.java), "Ruta entregada a bodega")
    }
}
