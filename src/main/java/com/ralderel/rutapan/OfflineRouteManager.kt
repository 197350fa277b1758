package com.ralderel.rutapan

import android.content.Context
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Administra la operación offline basada en jornada real:
 *
 *  - un teléfono puede tener muchas rutas recientes, pero solo debe manejar la que
 *    tiene vida operativa según RoutePolicy;
 *  - no se reemplaza una ruta en proceso con otra; esa protección viene de RoutePolicy;
 *  - si no hay conexión inicial, solo se reabre una ruta operativa del mismo usuario.
 */
class OfflineRouteManager(private val context: Context) {

    data class LoadResult(
        val data: JSONObject,
        val offline: Boolean,
    )

    private val store = OfflineRouteStore(context)
    private val session = SessionStore(context)

    /**
     * Carga la ruta que el promotor puede trabajar ahora mismo.
     *
     * Flujo:
     *  1. Sincroniza cualquier movimiento pendiente antes de tocar el caché; un fallo
     *     al sincronizar no detiene la carga.
     *  2. Consulta ligeramente la ruta elegida por el backend.
     *  3. Si existe una ruta operativa, descarga el paquete completo.
     *  4. Si NO existe una ruta operativa, se descarta el caché terminado cuando
     *     OfflineLifecyclePolicy lo indica y solo se usa el caché si sigue operativo.
     *  5. Si falla la consulta, usa el caché solo si aún tiene vida operativa.
     */
    @Suppress("CognitiveComplexMethod", "NestedBlockDepth", "ReturnCount", "ThrowsCount")
    suspend fun load(
        api: ApiClient,
        onProgress: ((Int, String) -> Unit)? = null,
    ): LoadResult {
        return try {
            onProgress?.invoke(8, "Revisando movimientos pendientes…")
            // Pending movements and locations are pushed first so that the pendingCount() checks
            // used later for purge decisions see the post-sync state.
            if (store.pendingCount() > 0 || store.locationCount() > 0) {
                try {
                    OfflineSyncEngine.sync(context)
                } catch (_: Exception) {
                    // La sincronización se reintenta después; no impide consultar la ruta.
                }
            }

            onProgress?.invoke(22, "Consultando la ruta asignada…")
            val bootstrap = api.post("bootstrap")
            val bootstrapData = bootstrap.getJSONObject("data")
            BusinessIdentity.absorb(bootstrapData, session)
            // A route the backend offers but RoutePolicy does not consider operational is treated
            // as no route at all and falls through to the cache branch.
            val bootstrapRoute = bootstrapData.optJSONObject("ruta")
                ?.takeIf { route ->
                    val status = route.optString("estado")
                    val routeDate = route.optString("fecha")
                    RoutePolicy.isOperational(status, routeDate)
                }

            if (bootstrapRoute != null) {
                val routeId = bootstrapRoute.optInt("id")
                val cachedPackage = store.loadPackage()
                val cachedRoute = cachedPackage?.optJSONObject("ruta")
                val cachedRouteId = cachedRoute?.optInt("id") ?: 0
                val cachedRouteStatus = cachedRoute?.optString("estado").orEmpty()
                // optInt yields 0 when the cached package has no route id, so a cached id of 0
                // never blocks the download. A non-zero id implies cachedPackage is non-null.
                if (cachedRouteId > 0 && cachedRouteId != routeId &&
                    RoutePolicy.protectsCachedRoute(cachedRouteStatus)
                ) {
                    onProgress?.invoke(100, "Se conserva la ruta que ya está en proceso")
                    // Returned as offline even though the server answered, because the data is the
                    // cached package and not the route the server just offered.
                    return LoadResult(cachedPackage!!, offline = true)
                }

                onProgress?.invoke(45, "Descargando clientes, productos y QR…")
                val downloaded = api.post(
                    "descargar_ruta_offline",
                    JSONObject().put("ruta_id", routeId),
                )
                val freshPackage = downloaded.getJSONObject("data")
                BusinessIdentity.absorb(freshPackage, session)
                // Validation applies only when the package carries "ruta"; a package without it is
                // saved unchecked.
                freshPackage.optJSONObject("ruta")?.let { freshRoute ->
                    val freshStatus = freshRoute.optString("estado")
                    val freshDate = freshRoute.optString("fecha")
                    if (!RoutePolicy.isOperational(freshStatus, freshDate)) {
                        throw IllegalStateException(
                            "La ruta recibida no corresponde a una ruta operativa de hoy."
                        )
                    }
                }

                onProgress?.invoke(82, "Guardando la ruta para trabajar sin internet…")
                if (store.pendingCount(routeId) == 0) {
                    store.savePackage(freshPackage, preserveLocalWhenPending = true)
                } else {
                    // Con movimientos pendientes de esta misma ruta no se reemplaza el
                    // paquete guardado; solo se fusionan los metadatos del servidor.
                    store.mergeServerMetadata(freshPackage)
                }
                onProgress?.invoke(100, "Ruta lista para trabajar sin conexión")
                // Reading back from the store returns the merged copy when pending movements kept
                // the old package. The fresh package is used only if nothing is stored for this
                // id.
                return LoadResult(store.loadPackage(routeId) ?: freshPackage, offline = false)
            }

            val closurePending = bootstrapData.optJSONObject("cierre_pendiente") != null
            // The false argument states that the server offered no operational route.
            if (OfflineLifecyclePolicy.shouldPurge(false, closurePending, store.pendingCount())) {
                store.purgeCompletedRoute()
            }

            val cached = store.loadPackage()
            val cachedRoute = cached?.optJSONObject("ruta")
            val cachedUsable = cached != null && cachedRoute != null && RoutePolicy.isOperational(
                cachedRoute.optString("estado"),
                cachedRoute.optString("fecha"),
            )
            onProgress?.invoke(100, "Información actualizada")
            // When the cache has no operational route, the bootstrap payload itself is returned.
            LoadResult(data = if (cachedUsable) cached!! else bootstrapData, offline = false)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Without any cached package, the original network or parse error reaches the caller.
            val cached = store.loadPackage() ?: throw e
            val cachedUserId = cached.optJSONObject("user")?.optInt("id") ?: 0
            val currentUserId = session.userId
            // The user check runs only when both ids are known (above 0). A missing id on either
            // side lets the cache be reused.
            if (currentUserId > 0 && cachedUserId > 0 && cachedUserId != currentUserId) {
                store.purgeCompletedRoute()
                throw IllegalStateException(
                    "La ruta offline pertenece a otro usuario. Conéctate para descargar tu ruta."
                )
            }
            val cachedRoute = cached.optJSONObject("ruta")
                ?: throw IllegalStateException("No hay una ruta operativa guardada en el teléfono.")
            val cachedStatus = cachedRoute.optString("estado")
            val cachedRouteDate = cachedRoute.optString("fecha")
            if (!RoutePolicy.isOperational(cachedStatus, cachedRouteDate)) {
                // A stale route is purged only with no pending movements, so unsynced work stays
                // on the phone.
                if (store.pendingCount() == 0) {
                    store.purgeCompletedRoute()
                }
                throw IllegalStateException("No hay una ruta operativa guardada para hoy.")
            }
            // Restores identity from the cache because the bootstrap call never completed.
            BusinessIdentity.absorb(cached, session)
            onProgress?.invoke(100, "Sin internet: usando la ruta guardada")
            LoadResult(cached, offline = true)
        }
    }
}
