/*
 * Sends queued route operations to the server, then uploads stored GPS fixes in batches, then
 * refreshes the cached route package from the bootstrap response, all under one mutex so two syncs
 * never overlap. Operations are read in up to four passes of at most 300 each. HTTP errors sort
 * each operation into a permanent failure or a retry, and a network or unclassified error ends the
 * pass. A 401 is rethrown, which skips the GPS and route steps, while a failed route refresh is
 * swallowed.
 */
package com.ralderel.rutapan

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object OfflineSyncEngine {
    // Una sola sincronización a la vez por proceso.
    private val syncMutex = Mutex()

    /**
     * The synced and location counts are tallied during this call, while the pending and failed
     * counts are read from the store at the end. transientError is true when a network or
     * unclassified error stopped the operation or GPS loop.
     */
    data class SyncResult(
        val syncedOperations: Int,
        val pendingOperations: Int,
        val failedOperations: Int,
        val syncedLocations: Int,
        val transientError: Boolean = false
    )

    suspend fun sync(context: Context): SyncResult = syncMutex.withLock {
        val store = OfflineRouteStore(context)
        val api = ApiClient(context)
        var synced = 0
        var locations = 0
        var keepTrying = true
        var transientError = false

        // Reintenta una sola vez las operaciones que quedaron marcadas como fallidas.
        recoverLegacyFailuresOnce(context, store)
        store.retryLegacyOfflineDependencies()

        var pass = 0
        // A new pass re-reads the queue, so a closure or dependent operation held back in one pass
        // can go through once earlier items have synced. Another pass only runs while something is
        // waiting, something succeeded in the last pass, and no transient error occurred.
        while (keepTrying && pass < 4) {
            pass++
            keepTrying = false
            var progressed = false
            val operations = store.pendingOperations(limit = 300)
            for (op in operations) {
                // A route closure waits while the store reports earlier operations for that route;
                // this counts as waiting, not as progress.
                if (op.action == "cerrar_ruta" && store.hasOperationsBeforeClosure(op.routeId, op.id)) {
                    store.markOperationRetry(op.id, "Esperando a sincronizar todas las visitas antes del cierre de ruta.")
                    keepTrying = true
                    continue
                }
                try {
                    when (op.action) {
                        "guardar_visita_v2" -> {
                            // A visit is posted together with the stop's queued QR verification,
                            // if there is one. Both the QR and the route-start operations are
                            // deleted only after the post succeeds.
                            val qr = store.findRouteOperation(op.routeId, op.stopId, "verificar_cliente_qr")
                            val combined = JSONObject().apply {
                                // The payload is re-parsed from its string form, so the request
                                // body is a separate object from op.payload.
                                put("visita", JSONObject(op.payload.toString()))
                                if (qr != null) put("qr_validacion", JSONObject(qr.payload.toString()))
                            }
                            api.post("sincronizar_visita_offline_v2", combined)
                            store.deleteRouteOperation(op.routeId, op.stopId, "verificar_cliente_qr")
                            store.deleteRouteAction(op.routeId, "iniciar_ruta")
                        }
                        else -> api.post(op.action, JSONObject(op.payload.toString()))
                    }
                    if (op.action == "registrar_prospecto_con_venta_offline") {
                        val localProspectUuid = op.payload.optString("local_prospect_uuid")
                        store.removeLocalProspectSale(localProspectUuid)
                    }
                    store.markOperationDone(op.id)
                    synced++
                    progressed = true
                } catch (error: ApiException) {
                    // A 401 leaves sync through withLock, which releases the mutex, and nothing
                    // after this point runs.
                    if (error.status == 401) throw error
                    val message = "HTTP ${error.status}: ${error.message}"
                    // 400, 403 and 404 are permanent failures, and 409 is retried in another pass.
                    // A 422 is retried only when its message reads as a dependency error. Any
                    // other status, such as 500, is retried later and ends the pass as transient.
                    when (error.status) {
                        400, 403, 404 -> store.markOperationFailed(op.id, message)
                        409 -> { store.markOperationRetry(op.id, message); keepTrying = true }
                        422 -> {
                            if (isDependencyError(error.message)) {
                                store.markOperationRetry(op.id, message)
                                keepTrying = true
                            } else {
                                store.markOperationFailed(op.id, message)
                            }
                        }
                        else -> {
                            store.markOperationRetry(op.id, message)
                            transientError = true
                            break
                        }
                    }
                } catch (error: Exception) {
                    // Any non-API exception, such as lost connectivity, retries this operation and
                    // ends the pass, with "Sin conexión" used when the error has no message.
                    store.markOperationRetry(op.id, error.message ?: "Sin conexión")
                    transientError = true
                    break
                }
            }
            // Otra pasada solo si algo quedó en espera, hubo avance y no hubo error transitorio.
            keepTrying = keepTrying && progressed && !transientError
        }

        // GPS independiente de la cola de operaciones.
        while (true) {
            // GPS fixes go up in batches of 50 until the store is empty, so 120 fixes are sent as
            // 50, 50 and 20, giving locations 120. A batch is deleted only after its post
            // succeeds.
            val batch = store.locationBatch(50)
            if (batch.isEmpty()) break
            try {
                val ubicaciones = JSONArray().apply { batch.forEach { put(it.payload) } }
                api.post("reportar_ubicaciones", JSONObject().put("ubicaciones", ubicaciones))
                store.deleteLocations(batch.map { it.id })
                locations += batch.size
            } catch (error: Exception) {
                transientError = true
                break
            }
        }

        try {
            val boot = api.post("bootstrap").getJSONObject("data")
            BusinessIdentity.absorb(boot, SessionStore(context))
            val route = boot.optJSONObject("ruta")
            // A route counts as active only when RoutePolicy.isOperational accepts its estado and
            // fecha.
            val activeRoute = route?.takeIf { RoutePolicy.isOperational(it.optString("estado"), it.optString("fecha")) }
            if (activeRoute == null) {
                // With no active route, the local route is purged and the active id reset only
                // when shouldPurge allows it, given any pending warehouse closure and the queue
                // size.
                if (OfflineLifecyclePolicy.shouldPurge(
                        routePresent = false,
                        warehouseClosurePending = boot.optJSONObject("cierre_pendiente") != null,
                        pendingOperations = store.pendingCount()
                    )
                ) {
                    store.purgeCompletedRoute()
                    SessionStore(context).activeRouteId = 0
                }
            } else {
                val serverRouteId = activeRoute.optInt("id")
                val cached = store.loadPackage()?.optJSONObject("ruta")
                // The local package is replaced when nothing is cached, when it is the same route
                // as the server's, or when the cached route's state is not protected.
                val mustReplaceLocal = cached == null
                    || cached.optInt("id") == serverRouteId
                    || !RoutePolicy.protectsCachedRoute(cached.optString("estado"))
                if (mustReplaceLocal) {
                    val freshPackage = api.post("descargar_ruta_offline", JSONObject().put("ruta_id", serverRouteId))
                        .getJSONObject("data")
                    BusinessIdentity.absorb(freshPackage, SessionStore(context))
                    // The full package is saved only when that route has no pending operations;
                    // otherwise only server metadata is merged.
                    if (store.pendingCount(serverRouteId) == 0) store.savePackage(freshPackage, false)
                    else store.mergeServerMetadata(freshPackage)
                }
            }
        } catch (error: Exception) {
            // Un fallo al refrescar la ruta no invalida la sincronización.
        }
        val pendingCount = store.pendingCount()
        val failedCount = store.failedCount()
        SyncResult(synced, pendingCount, failedCount, locations, transientError)
    }

    /**
     * retryFailed runs once, guarded by a flag in shared preferences. The flag is written after
     * the call, so if retryFailed throws, the retry is attempted again on the next sync.
     */
    private fun recoverLegacyFailuresOnce(context: Context, store: OfflineRouteStore) {
        val prefs = context.getSharedPreferences("rutapan_sync_recovery", Context.MODE_PRIVATE)
        val key = "retry_failed_2_15_1"
        if (!prefs.getBoolean(key, false)) {
            store.retryFailed()
            prefs.edit().putBoolean(key, true).apply()
        }
    }

    /**
     * A case-insensitive substring match on phrases that mark a 422 as waiting on other work, in
     * both accented and unaccented forms. For example, "Escanea primero el QR" lowercases to a
     * match on "escanea primero".
     */
    private fun isDependencyError(message: String): Boolean {
        val normalized = message.lowercase()
        return listOf(
            "ruta no está activa",
            "ruta no esta activa",
            "escanea primero",
            "finaliza primero",
            "paradas anteriores",
            "estado válido",
            "estado valido",
            "visita anterior"
        ).any { normalized.contains(it) }
    }
}
