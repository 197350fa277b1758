/*
 * Integration tests for the offline queue: operations and GPS fixes are queued in the local store,
 * then sent by the settings screen, the background worker or OfflineSyncEngine.sync, and the row
 * states afterwards are checked. Most tests talk to StubServer. scriptedServer instead starts a
 * local HttpServer whose reply status comes from the request, so each refusal class can be forced,
 * and stopScripted closes it after every test.
 */
package com.ralderel.rutapan

import android.Manifest
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralderel.rutapan.stubserver.StubServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SyncTest : DriverTest() {
    private var scripted: HttpServer? = null

    @After
    fun stopScripted() = scripted?.stop(0) ?: Unit

    /** A scripted peer for the engine's rules: answers with the "status" and "error" a request names (200 by default). */
    private fun scriptedServer(): MutableList<JSONObject> {
        // Synchronized because the handler thread appends while the test thread reads.
        val seen = Collections.synchronizedList(mutableListOf<JSONObject>())
        // Port 0 lets the OS pick a free port, which is read back below for the server URL.
        scripted = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/mobile/api.php") { exchange ->
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).also { seen += it }
                // The request names its own reply: status defaults to 200, its error text is
                // echoed, and ok is true only for 200.
                val status = body.optInt("status", 200)
                val reply = JSONObject().put("ok", status == 200).put("error", body.optString("error")).toString().toByteArray()
                exchange.sendResponseHeaders(status, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
        System.setProperty("rutapan.server.url", "http://127.0.0.1:${scripted!!.address.port}")
        return seen
    }

    private fun prospect(name: String) = JSONObject().put("nombre", name).put("direccion", "Calle 9").put("latitud", 19.43).put("longitud", -99.13)

    /**
     * Joins up to 500 pending and 100 failed rows by operationUuid, so any row can be looked up
     * whatever its status.
     */
    private fun queued() = (store.pendingOperations(500) + store.failedOperations(100)).associateBy { it.operationUuid }

    @Test
    fun settingsShowPendingAndFailedOperationsRetryAndSyncNow() {
        driverHome()
        val broken = store.queueOperation("reportar_incidencia_parada", JSONObject().put("ruta_id", 1).put("parada_id", 99).put("motivo", "cerrado"), 1, 99)
        store.queueOperation("registrar_prospecto", prospect("Kiosco Azul"), 0)
        val settings = start(DriverSettingsActivity::class.java)
        // Both operations wait unsent; syncing fails the stop 99 incident with a 404 while the
        // prospect reaches the server.
        assertTrue(text(settings), "Operaciones 2 · GPS 0" in text(settings) && "PENDIENTE" in text(settings))
        click(settings, "Sincronizar ahora")
        waitUntil("sync") { "1 operación(es) con error" in text(settings) }
        assertTrue(text(settings), "HTTP 404: La parada no pertenece a la ruta." in text(settings) && "Operaciones 0 · GPS 0" in text(settings))
        assertTrue(server.array("prospectos").any { it.optString("nombre") == "Kiosco Azul" })
        click(settings, "Reintentar errores")
        waitUntil("retried") { toast()?.startsWith("Hay 1 operación(es) que requieren revisión") == true }
        // The retry sends the broken row a second time, so attempts is 2 and it fails again.
        assertEquals(2, queued().getValue(broken).attempts)
        assertEquals("failed", queued().getValue(broken).status)
    }

    @Test
    fun backgroundWorkerSendsTheQueueInOrderGpsInBatchesAndRefreshesTheRoute() {
        driverHome()
        store.queueOperation("iniciar_ruta", JSONObject().put("ruta_id", 1), 1)
        store.queueOperation("registrar_prospecto", prospect("Kiosco Uno"), 0)
        // Route 2 is closed: a dependency refusal (422 "la ruta no está activa").
        val waiting = store.queueOperation("reportar_incidencia_parada", JSONObject().put("ruta_id", 2).put("parada_id", 5).put("motivo", "cerrado"), 2, 5)
        // Its payload has no visit, which the server refuses with 400, so it ends failed and not
        // retried.
        val refused = store.queueOperation("registrar_prospecto_con_venta_offline", JSONObject().put("prospecto", prospect("Sin venta")), 0)
        store.queueOperation("registrar_prospecto", prospect("Kiosco Dos"), 0)
        // 60 fixes 0.0001 degrees apart; all must arrive on route 1 and leave the local location
        // table empty.
        repeat(60) { store.queueLocation(1, fix(19.43 + it / 1e4, -99.13)) }

        OfflineSyncScheduler.enqueue(app)
        val work = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The test driver holds work until constraints are declared met, so each poll marks every
        // enqueued request until all have succeeded.
        waitUntil("worker") {
            val infos = work.getWorkInfosForUniqueWork("rutapan-offline-sync").get()
            infos.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            infos.all { it.state == WorkInfo.State.SUCCEEDED }
        }
        assertEquals("en_proceso", route().optString("estado"))
        // The first entry predates the queue, hence drop(1); ids 2 and 3 show Kiosco Uno went
        // before Kiosco Dos despite the failures queued between them.
        assertEquals(listOf("Kiosco Uno" to 2, "Kiosco Dos" to 3), server.array("prospectos").drop(1).map { it.optString("nombre") to it.optInt("id") })
        assertEquals(60, route().array("ubicaciones").size)
        assertEquals(0, store.locationCount())
        assertEquals("retry", queued().getValue(waiting).status)
        assertEquals("failed", queued().getValue(refused).status)
        assertEquals("HTTP 400: Falta la visita.", store.lastFailedError())
        assertEquals("en_proceso", store.loadPackage(1)!!.getJSONObject("ruta").optString("estado"))
    }

    @Test
    fun trackingReportsEachFixAndQueuesItWhenTheServerIsDown() {
        startRoute()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The last started TrackingService intent is replayed into a Robolectric service, so its
        // start command runs with location permission granted.
        val started = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == TrackingService::class.java.name }
        Robolectric.buildService(TrackingService::class.java, started).create().startCommand(0, 1)
        gps(19.4326, -99.1332)
        waitUntil("first point") { route().array("ubicaciones").size == 1 }
        // A 61-second gap on the main looper precedes each later fix; the second point only
        // appears after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        gps(19.4331, -99.1341)
        waitUntil("second point") { route().array("ubicaciones").size == 2 }
        assertEquals(19.4331, route().array("ubicaciones")[1].getDouble("latitud"), 1e-6)
        StubServer.stop()
        // With the server stopped, the third fix lands in the local location queue instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        gps(19.4340, -99.1350)
        waitUntil("queued point") { store.locationCount() == 1 }
        assertEquals(19.4340, store.locationBatch(1).single().payload.getDouble("latitud"), 1e-6)
    }

    @Test
    fun syncMarksRefusalsFailedRetriesDependenciesAndStopsAtOtherFailures() {
        scriptedServer()
        fun op(status: Int, error: String = "Rechazada") =
            store.queueOperation("registrar_prospecto", prospect("P$status").put("status", status).put("error", error), 0)
        // 400, 403, 404 and a plain 422 end failed; 409, a 422 naming an unfinished visit, and 500
        // stay in retry.
        val failed = listOf(op(400), op(403), op(404), op(422, "Dato inválido"))
        val retried = listOf(op(409), op(422, "Debes finalizar primero la visita anterior"), op(500))
        val after = op(200)
        assertTrue(runBlocking { OfflineSyncEngine.sync(app) }.transientError)
        val rows = queued()
        failed.forEach { assertEquals("failed", rows.getValue(it).status) }
        retried.forEach { assertEquals("retry", rows.getValue(it).status) }
        // The pass stopped at the 500.
        assertEquals(0, rows.getValue(after).attempts)
        // No connection at all stops the pass the same way.
        scripted!!.stop(0)
        assertTrue(runBlocking { OfflineSyncEngine.sync(app) }.transientError)
        // Against the stopped server the 409 row got its second attempt but the 422 row stayed at
        // 1, so the failed connection ended the pass at the 409 row.
        assertEquals(2, queued().getValue(retried[0]).attempts)
        assertEquals(1, queued().getValue(retried[1]).attempts)
    }

    @Test
    fun aVisitCarriesItsPendingQrCheckAndSettlesTheQueuedStartAndCheck() {
        val seen = scriptedServer()
        val qr = "RUTAPAN|CLIENTE|1|C0001"
        // Sent alone, the start would get 409 and the QR check 422; the visit must carry the QR so
        // that both settle with it.
        store.queueOperation("iniciar_ruta", JSONObject().put("ruta_id", 1).put("status", 409), 1)
        store.queueOperation("verificar_cliente_qr", JSONObject().put("ruta_id", 1).put("parada_id", 1).put("qr", qr)
            .put("status", 422).put("error", "Escanea primero el QR del cliente"), 1, 1)
        store.queueOperation("guardar_visita_v2", JSONObject().put("operacion_uuid", "v-1").put("ruta_id", 1).put("parada_id", 1), 1, 1)
        runBlocking { OfflineSyncEngine.sync(app) }
        // The visit goes out as sincronizar_visita_offline_v2 with the queued QR as qr_validacion;
        // the QR check itself is sent once and nothing stays pending.
        val sent = seen.single { it.optString("accion") == "sincronizar_visita_offline_v2" }
        assertEquals("v-1", sent.getJSONObject("visita").optString("operacion_uuid"))
        assertEquals(qr, sent.getJSONObject("qr_validacion").optString("qr"))
        assertEquals(1, seen.count { it.optString("accion") == "verificar_cliente_qr" })
        assertEquals(0, store.pendingCount())
    }
}
