/*
 * Exercises the offline route store on the Robolectric application with one hand-built package:
 * route 1, dated today through RoutePolicy, with three stops that each need a QR whose SHA-256 hex
 * digest sits in the client entry. Each test shapes that package through save's change hook, saves
 * it and marks the route started. It then calls the store's QR check, incident, visit, coverage or
 * queue methods. It reads the outcome back through loadPackage and the queue queries.
 */
package com.ralderel.rutapan

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules of the offline route store: QR check, order locking, incident reorder, coverage, queue states. */
@RunWith(RobolectricTestRunner::class)
class OfflineRouteStoreTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own store object.
     */
    private val store = OfflineRouteStore(RuntimeEnvironment.getApplication())

    /**
     * qr(i) is the only text stop i accepts, since save stores the hash of exactly this string for
     * client i.
     */
    private fun qr(client: Int) = "RUTAPAN|CLIENTE|$client|Cliente $client"

    /**
     * Gives lowercase hex of the UTF-8 bytes, two digits per byte, matching the digests save
     * stores under qr_offline_sha256.
     */
    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Route 1, started, with three QR stops in order; stop i visits client i. */
    private fun save(change: (JSONObject) -> Unit = {}) {
        val stops = JSONArray()
        val clients = JSONObject()
        val preparations = JSONObject()
        for (i in 1..3) {
            stops.put(JSONObject().put("id", i).put("cliente_id", i).put("orden", i).put("estado", "pendiente").put("qr_requerido", true))
            clients.put("$i", JSONObject().put("parada_id", i).put("cliente_id", i).put("nombre", "Cliente $i").put("qr_offline_sha256", sha256(qr(i))))
            preparations.put("$i", JSONObject().put("parada_id", i).put("productos", JSONArray()))
        }
        val data = JSONObject().put("ruta", JSONObject().put("id", 1).put("estado", "pendiente").put("fecha", RoutePolicy.today()))
            .put("paradas", stops).put("clientes_offline", clients).put("preparaciones_offline", preparations)
        // The hook runs after the defaults are built and before saving, so a test can remove or
        // change any field the store will see.
        change(data)
        store.savePackage(data)
        // Every test therefore works on a saved package whose route the store has marked started.
        store.markRouteStarted(1)
    }

    /**
     * Reloads the package on every call, so it sees the flags and orden the store has just
     * written; an absent stop id throws.
     */
    private fun stop(id: Int) = store.loadPackage(1)!!.array("paradas").first { it.optInt("id") == id }

    /** bloqueada_por_orden, permite_escanear, permite_operar */
    private fun flags(id: Int) = stop(id).let { s -> listOf("bloqueada_por_orden", "permite_escanear", "permite_operar").map { s.optBoolean(it) } }

    private fun incident(stopId: Int, action: String = "reintentar") = store.reportIncidentLocally(
        JSONObject().put("ruta_id", 1).put("parada_id", stopId).put("motivo", "tienda_cerrada").put("accion_incidencia", action)
    )

    @Test
    fun qrCheckAcceptsOnlyTheStopsClientAndNeedsItsHash() {
        // Only client 3 loses its hash, so stop 1 can still be checked later in this test.
        save { it.getJSONObject("clientes_offline").getJSONObject("3").remove("qr_offline_sha256") }
        val wrong = assertThrows(IllegalArgumentException::class.java) { store.validateQrOffline(1, 1, qr(2), null, "dev") }
        assertEquals("El QR no corresponde al cliente de esta parada.", wrong.message)
        // Stop 3 is still behind stops 1 and 2, yet the missing hash is what fails, so the data
        // check runs before the order lock.
        val missing = assertThrows(IllegalStateException::class.java) { store.validateQrOffline(1, 3, qr(3), null, "dev") }
        assertTrue(missing.message!!.startsWith("Los datos offline de este cliente están incompletos."))
        // Neither refusal queued anything.
        assertEquals(0, store.pendingCount())

        val checked = store.validateQrOffline(1, 1, qr(1), null, "dev")
        assertEquals(listOf("llegue", "qr_offline"), listOf(checked.optString("estado"), checked.optString("validacion_tipo")))
        // After a good check stop 1 is no longer scannable but may be operated.
        assertEquals(listOf(false, false, true), flags(1))
        val queued = store.pendingOperations().single()
        assertEquals(listOf("verificar_cliente_qr", "1", qr(1)), listOf(queued.action, queued.stopId.toString(), queued.payload.optString("qr")))
    }

    @Test
    fun laterStopsStayLockedUntilTheEarlierAreFinished() {
        save()
        // On a fresh package only the first stop is open to scanning, and the second is locked by
        // order.
        assertEquals(listOf(false, true, false), flags(1))
        assertEquals(listOf(true, false, false), flags(2))
        val early = assertThrows(IllegalStateException::class.java) { store.validateQrOffline(1, 2, qr(2), null, "dev") }
        assertEquals("Debes finalizar primero las paradas anteriores de la ruta.", early.message)
        // "parcial" finishes a stop like "entregado".
        save { it.getJSONArray("paradas").getJSONObject(0).put("estado", "parcial") }
        assertEquals(listOf(false, true, false), flags(2))
        assertEquals(listOf(true, false, false), flags(3))
        // The pending list drops the finished stop and keeps the rest in orden order.
        assertEquals(listOf(2, 3), store.loadPackage(1)!!.array("paradas_pendientes").map { it.optInt("id") })
    }

    @Test
    fun anIncidentMovesTheStopToTheEndAndOnlyALaterOneMayWaitForTheWarehouse() {
        // Client entries that carry the first orden do not undo the move.
        save { data -> (1..3).forEach { data.getJSONObject("clientes_offline").getJSONObject("$it").put("orden", it) } }
        val early = assertThrows(IllegalStateException::class.java) { incident(2) }
        assertEquals("Finaliza o justifica primero la parada anterior.", early.message)
        // A first incident always retries later, whatever was asked.
        val moved = incident(1, "pendiente_bodega")
        // The moved stop takes one past the last orden, 3 + 1 = 4, and counts its first attempt.
        assertEquals(listOf(4, 1), listOf(moved.optInt("orden"), moved.optInt("incidencia_intentos")))
        assertFalse(moved.optBoolean("incidencia_requiere_bodega"))
        assertEquals("reintentar", store.pendingOperations().single().payload.optString("accion_incidencia"))
        assertEquals(4, stop(1).optInt("orden"))
        // With stop 1 moved to the end, stop 2 becomes the first open stop and stop 1 waits locked
        // behind the others.
        assertEquals(listOf(true, false, false), flags(1))
        assertEquals(listOf(false, true, false), flags(2))
        incident(2)
        incident(3)
        // Stops 2 and 3 went to 5 and 6, so stop 1's second incident takes 7, and on this second
        // attempt the warehouse request is honoured.
        val second = incident(1, "pendiente_bodega")
        assertEquals(listOf(7, 2), listOf(second.optInt("orden"), second.optInt("incidencia_intentos")))
        assertTrue(second.optBoolean("incidencia_requiere_bodega"))
        // Every incident is queued, in the order it happened.
        assertEquals(listOf(1, 2, 3, 1), store.pendingOperations().map { it.stopId })
    }

    @Test
    fun aVisitOnAPackageWithoutMoneyTotalsStartsThemAtZero() {
        save()
        val amounts = JSONObject()
        listOf("subtotal_venta_bruta", "valor_producto_retirado", "valor_producto_reemplazado", "importe_deduccion_no_reemplazado",
            "importe_a_cobrar", "efectivo_recibido", "transferencia_recibida", "credito_generado", "saldo_favor_generado",
        ).forEach { amounts.put(it, if (it == "credito_generado") 0.0 else 12.5) }
        store.applyVisitLocally(
            JSONObject().put("ruta_id", 1).put("parada_id", 1).put("cliente_id", 1).put("items", JSONArray()).put("offline_summary", amounts)
        )
        val summary = store.loadPackage(1)!!.getJSONObject("resumen")
        // The package had no resumen, so totals start at zero. Gross sales take the 12.5 subtotal,
        // total received is 12.5 cash plus 12.5 transfer = 25.0, and credit stays 0.0.
        assertEquals(listOf(12.5, 25.0, 0.0), listOf("venta_bruta", "total_recibido", "credito_generado").map { summary.getDouble(it) })
    }

    @Test
    fun coverageNeedsAClientPreparationAndQrHashForEveryStop() {
        // Before any save there is no package for route 1, and coverage reads incomplete.
        assertFalse(store.offlineCoverage(1).complete)
        save()
        assertTrue(store.offlineCoverage(1).complete)
        // Losing one stop's preparation is enough to break coverage.
        save { it.getJSONObject("preparaciones_offline").remove("2") }
        assertFalse(store.offlineCoverage(1).complete)
        save { it.getJSONObject("clientes_offline").getJSONObject("2").remove("qr_offline_sha256") }
        // Two of the three clients still carry a hash.
        assertEquals(2, store.offlineCoverage(1).qrPreparedCount)
        assertFalse(store.offlineCoverage(1).complete)
    }

    @Test
    fun queueRowsGoPendingRetryFailedAndBackOnRetry() {
        // The uuid returned here is what the second call carries as offline_operation_uuid to be
        // recognised as the same operation.
        val uuid = store.queueOperation("iniciar_ruta", JSONObject().put("ruta_id", 1), 1)
        // The same operation queued again is ignored.
        store.queueOperation("iniciar_ruta", JSONObject().put("offline_operation_uuid", uuid), 1)
        val id = store.pendingOperations().single().id
        // A retry mark keeps the row sendable and counts one attempt.
        store.markOperationRetry(id, "HTTP 409: ocupado")
        assertEquals("retry" to 1, store.pendingOperations().single().let { it.status to it.attempts })
        store.markOperationFailed(id, "HTTP 400: inválida")
        // A failed row is no longer sent but still counts as pending for the route.
        assertTrue(store.pendingOperations().isEmpty())
        // Counts are per route, so route 2 has none.
        assertEquals(listOf(1, 1, 0), listOf(store.pendingCount(1), store.failedCount(1), store.pendingCount(2)))
        assertEquals("HTTP 400: inválida", store.lastFailedError())
        store.retryFailed()
        // retryFailed puts the row back to pending. Attempts stands at 2 after the retry mark, the
        // failure mark and the resend together.
        assertEquals("pending" to 2, store.pendingOperations().single().let { it.status to it.attempts })
        assertEquals(0, store.failedCount())
    }
}
