/*
 * Keeps one downloaded delivery route on the device as a JSON package in SQLite, together with a
 * queue of operations and a queue of GPS points that wait to be sent. Visits, QR checks, incidents
 * and new customers are first applied to the cached package and then recorded in sync_queue, so
 * the screens read the updated route before the server has it. Every package write goes through
 * savePackage, which fills stop and product fields from the client and preparation sections and
 * deletes any other cached route. Callers drain sync_queue with pendingOperations and report each
 * row through markOperationDone, markOperationRetry or markOperationFailed; GPS points follow the
 * same pattern with locationBatch and deleteLocations. Public methods are @Synchronized on the
 * store instance, so their load, change and save steps do not interleave within one instance.
 */
package com.ralderel.rutapan

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Almacenamiento operativo de rutas.
 *
 * La ruta activa se conserva como un paquete JSON. Las operaciones pendientes
 * permanecen en una cola identificada por UUID.
 */
class OfflineRouteStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    /**
     * Builds the three tables on first open. route_cache holds package snapshots, sync_queue holds
     * operations awaiting upload, and gps_queue holds location fixes awaiting upload.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // One row per route, keyed by route_id. savePackage replaces the whole row on every save
        // and removes rows of other routes, so in practice the table holds at most one package.
        db.execSQL(
            """
            CREATE TABLE route_cache (
                route_id INTEGER PRIMARY KEY,
                route_state TEXT NOT NULL,
                payload_json TEXT NOT NULL,
                cached_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // operation_uuid is UNIQUE, and queueOperation relies on that to drop a second insert of
        // the same operation. Status goes from pending to retry or failed; finished rows are
        // deleted by markOperationDone rather than marked.
        db.execSQL(
            """
            CREATE TABLE sync_queue (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                operation_uuid TEXT NOT NULL UNIQUE,
                route_id INTEGER NOT NULL,
                stop_id INTEGER NOT NULL DEFAULT 0,
                action TEXT NOT NULL,
                payload_json TEXT NOT NULL,
                status TEXT NOT NULL DEFAULT 'pending',
                attempts INTEGER NOT NULL DEFAULT 0,
                last_error TEXT,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Matches the queries that filter by route and status and then order or compare by id,
        // such as pendingCount with a route and hasOperationsBeforeClosure.
        db.execSQL("CREATE INDEX idx_sync_queue_route_status ON sync_queue(route_id,status,id)")
        // Each row is one serialized location fix; created_at is the insert time, while the fix
        // time travels inside payload_json.
        db.execSQL(
            """
            CREATE TABLE gps_queue (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                route_id INTEGER NOT NULL,
                payload_json TEXT NOT NULL,
                created_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Serves the per-route trim in queueLocation, which keeps the newest ids of one route.
        db.execSQL("CREATE INDEX idx_gps_queue_route ON gps_queue(route_id,id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Stores a full route package as the only cached route. It returns without writing when the
     * package has no ruta object or its id is not positive. With preserveLocalWhenPending true,
     * server data is dropped while the route still has queued work, so local edits are not lost.
     * Internal callers that already merged or edited the package pass false.
     */
    @Synchronized
    fun savePackage(data: JSONObject, preserveLocalWhenPending: Boolean = true) {
        // Mutates the caller's object: stops, pending stops, inventory and preparations get client
        // and packaging fields before the package is serialized.
        hydrateOfflinePackage(data)
        val route = data.optJSONObject("ruta") ?: return
        val routeId = route.optInt("id")
        if (routeId <= 0) return
        // Example: route 12 has two pending or failed operations and a readable cached package, so
        // an incoming package for route 12 is ignored. If the cached payload cannot be parsed,
        // loadPackage returns null and the new package is saved anyway.
        if (preserveLocalWhenPending && pendingCount(routeId) > 0 && loadPackage(routeId) != null) {
            return
        }

        val now = System.currentTimeMillis()
        // Delete and insert run in one transaction, so readers never see an empty cache or two
        // routes between the two steps.
        writableDatabase.beginTransaction()
        try {
            // Removes every other route, which is why loadPackage() with no id and cachedRouteId
            // always point at the last saved route.
            writableDatabase.delete("route_cache", "route_id<>?", arrayOf(routeId.toString()))
            val values = ContentValues().apply {
                put("route_id", routeId)
                // route_state mirrors ruta.estado and falls back to pendiente when the key is
                // missing.
                put("route_state", route.optString("estado", "pendiente"))
                put("payload_json", data.toString())
                put("cached_at", now)
                put("updated_at", now)
            }
            // REPLACE rewrites the row for this route_id, so cached_at and updated_at both take
            // the current time on each save.
            writableDatabase.insertWithOnConflict(
                "route_cache",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Combina los metadatos del servidor con el paquete local. Las paradas
     * locales conservan su estado y sólo reciben los datos del cliente; los
     * clientes y los datos offline se toman del servidor, y las preparaciones
     * existentes reciben los datos de cliente y precio.
     */
    @Synchronized
    fun mergeServerMetadata(serverData: JSONObject) {
        // The server package is hydrated first, so stops and preparations copied from it already
        // carry client and packaging fields.
        hydrateOfflinePackage(serverData)
        val routeId = serverData.optJSONObject("ruta")?.optInt("id") ?: 0
        if (routeId <= 0) return
        // With no local package for this route, the server data is stored as is, bypassing the
        // pending-work guard.
        val local = loadPackage(routeId) ?: run {
            savePackage(serverData, preserveLocalWhenPending = false)
            return
        }

        val serverStops = serverData.optJSONArray("paradas") ?: JSONArray()
        val localStops = local.optJSONArray("paradas") ?: JSONArray()
        // Server stops missing locally are appended as copies. Stops already present keep their
        // local estado and flags and only receive client fields. copyClientMetadata also copies
        // orden, so a server orden replaces a local one here.
        for (index in 0 until serverStops.length()) {
            val serverStop = serverStops.optJSONObject(index) ?: continue
            val localIndex = findObjectIndex(localStops, "id", serverStop.optInt("id"))
            if (localIndex < 0) {
                // Copying through toString keeps the stored package from sharing objects with
                // serverData.
                localStops.put(JSONObject(serverStop.toString()))
            } else {
                val localStop = localStops.optJSONObject(localIndex) ?: JSONObject()
                copyClientMetadata(serverStop, localStop)
                localStops.put(localIndex, localStop)
            }
        }
        local.put("paradas", localStops)

        // The client section is replaced wholesale by the server's, so client entries that exist
        // only locally, such as those added by createLocalProspectSale, are not carried over.
        local.put(
            "clientes_offline",
            serverData.optJSONObject("clientes_offline")?.toString()?.let(::JSONObject) ?: JSONObject(),
        )
        // Server preparations missing locally are added as copies; existing ones go through
        // mergePreparationMetadata, which keeps local quantities. Local preparations absent from
        // the server stay untouched.
        val localPreparations = local.optJSONObject("preparaciones_offline") ?: JSONObject()
        val serverPreparations = serverData.optJSONObject("preparaciones_offline") ?: JSONObject()
        val stopKeys = serverPreparations.keys()
        while (stopKeys.hasNext()) {
            val stopId = stopKeys.next()
            val serverPreparation = serverPreparations.optJSONObject(stopId) ?: continue
            val localPreparation = localPreparations.optJSONObject(stopId)
            if (localPreparation == null) {
                localPreparations.put(stopId, JSONObject(serverPreparation.toString()))
            } else {
                localPreparations.put(stopId, mergePreparationMetadata(serverPreparation, localPreparation))
            }
        }
        local.put("preparaciones_offline", localPreparations)
        // The offline section is always taken from the server, and becomes an empty object when
        // the server sends none.
        local.put("offline", serverData.optJSONObject("offline")?.toString()?.let(::JSONObject) ?: JSONObject())
        // Hydrating again lets local stops pick up the client entries that were just replaced.
        hydrateOfflinePackage(local)
        // preserveLocalWhenPending is false because this merge already kept the local state.
        savePackage(local, preserveLocalWhenPending = false)
    }

    /**
     * Reports how much of the package is available offline. A routeId of 0 or less reads the most
     * recently updated package.
     */
    @Synchronized
    fun offlineCoverage(routeId: Int = 0): OfflineCoverage {
        // With no package every count is 0, and complete is false because it needs at least one
        // stop.
        val data = loadPackage(routeId) ?: return OfflineCoverage(0, 0, 0, 0, 0)
        hydrateOfflinePackage(data)
        val stops = data.optJSONArray("paradas") ?: JSONArray()
        val clients = data.optJSONObject("clientes_offline") ?: JSONObject()
        val preparations = data.optJSONObject("preparaciones_offline") ?: JSONObject()
        var qrRequired = 0
        var qrPrepared = 0
        for (index in 0 until stops.length()) {
            val stop = stops.optJSONObject(index) ?: continue
            if (stop.optBoolean("qr_requerido")) {
                qrRequired += 1
                // A QR stop counts as prepared when its hash sits on the stop itself or on its
                // client entry, the same lookup validateQrOffline uses.
                if (expectedQrHash(data, stop).isNotBlank()) qrPrepared += 1
            }
        }
        // The counts are raw sizes. complete compares sizes, not whether each stop has its own
        // client or preparation entry.
        return OfflineCoverage(
            stopCount = stops.length(),
            clientCount = clients.length(),
            preparationCount = preparations.length(),
            qrRequiredCount = qrRequired,
            qrPreparedCount = qrPrepared,
        )
    }

    /**
     * Returns the stored package, or null when there is none or the payload does not parse.
     */
    @Synchronized
    fun loadPackage(routeId: Int = 0): JSONObject? {
        // A positive routeId selects that route; otherwise the most recently updated row is
        // returned, whatever its id.
        val where = if (routeId > 0) " WHERE route_id=?" else " ORDER BY updated_at DESC LIMIT 1"
        val args = if (routeId > 0) arrayOf(routeId.toString()) else emptyArray()
        readableDatabase.rawQuery("SELECT payload_json FROM route_cache$where", args).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // A corrupt payload is treated like a missing one, so callers that use ?: return or
            // throw behave as if nothing was downloaded.
            return try {
                JSONObject(cursor.getString(0))
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Returns 0 when the cache is empty, a value that no save stores because savePackage rejects
     * ids at or below 0.
     */
    @Synchronized
    fun cachedRouteId(): Int = readableDatabase.rawQuery(
        "SELECT route_id FROM route_cache ORDER BY updated_at DESC LIMIT 1",
        null,
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Reads updated_at, which savePackage sets on every save, so this is the time of the last
     * local change, or 0 when the cache is empty.
     */
    @Synchronized
    fun cachedAt(): Long = readableDatabase.rawQuery(
        "SELECT updated_at FROM route_cache ORDER BY updated_at DESC LIMIT 1",
        null,
    ).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * Measures only the main database file; it returns 0 when the helper reports no path or the
     * file does not exist.
     */
    @Synchronized
    fun storageBytes(): Long {
        val path = readableDatabase.path ?: return 0L
        val file = File(path)
        return if (file.exists()) file.length() else 0L
    }

    /**
     * Adds one operation to the outgoing queue and returns its UUID. The same UUID is written into
     * the payload so the server receives it with the operation.
     */
    @Synchronized
    fun queueOperation(
        action: String,
        payload: JSONObject,
        routeId: Int,
        stopId: Int = 0,
        operationUuid: String = payload.optString("operacion_uuid").ifBlank {
            // The default UUID comes from payload.operacion_uuid, then
            // payload.offline_operation_uuid, then a new random UUID. Because this default
            // expression reads the payload, an operation that is queued again keeps its identity.
            payload.optString("offline_operation_uuid").ifBlank { UUID.randomUUID().toString() }
        },
    ): String {
        // The payload is changed in place, so the caller's object also carries
        // offline_operation_uuid afterwards.
        payload.put("offline_operation_uuid", operationUuid)
        val now = System.currentTimeMillis()
        // IGNORE relies on the UNIQUE operation_uuid: queuing an existing UUID leaves the stored
        // row, its status, attempts and payload unchanged, and still returns the UUID.
        writableDatabase.insertWithOnConflict(
            "sync_queue",
            null,
            ContentValues().apply {
                put("operation_uuid", operationUuid)
                put("route_id", routeId)
                put("stop_id", stopId)
                put("action", action)
                put("payload_json", payload.toString())
                put("status", "pending")
                put("attempts", 0)
                put("created_at", now)
                put("updated_at", now)
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        return operationUuid
    }

    /**
     * Returns the next batch to send, oldest id first, with the limit clamped to 1..500. Failed
     * rows are left out until retryFailed or retryLegacyOfflineDependencies moves them back.
     */
    @Synchronized
    fun pendingOperations(limit: Int = 100): List<QueueItem> {
        val rows = mutableListOf<QueueItem>()
        readableDatabase.rawQuery(
            """
            SELECT id,operation_uuid,route_id,stop_id,action,payload_json,attempts,status
            FROM sync_queue
            WHERE status IN('pending','retry')
            ORDER BY id
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.coerceIn(1, 500).toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A payload that no longer parses comes back as an empty JSONObject, so one bad
                // row cannot stop the batch.
                rows += QueueItem(
                    id = cursor.getLong(0),
                    operationUuid = cursor.getString(1),
                    routeId = cursor.getInt(2),
                    stopId = cursor.getInt(3),
                    action = cursor.getString(4),
                    payload = runCatching { JSONObject(cursor.getString(5)) }.getOrDefault(JSONObject()),
                    attempts = cursor.getInt(6),
                    status = cursor.getString(7),
                )
            }
        }
        return rows
    }

    /**
     * Success removes the row, so the queue holds only work still open.
     */
    @Synchronized
    fun markOperationDone(id: Long) {
        writableDatabase.delete("sync_queue", "id=?", arrayOf(id.toString()))
    }

    /**
     * Records a recoverable error: attempts goes up by one, status becomes retry, and the row
     * stays in pendingOperations.
     */
    @Synchronized
    fun markOperationRetry(id: Long, error: String) {
        val values = ContentValues().apply {
            put("status", "retry")
            // last_error keeps at most 500 characters of the message.
            put("last_error", error.take(500))
            put("updated_at", System.currentTimeMillis())
        }
        // The increment runs as raw SQL because ContentValues cannot express attempts+1. Example:
        // attempts 2 becomes 3, then the update sets status and error.
        writableDatabase.execSQL("UPDATE sync_queue SET attempts=attempts+1 WHERE id=?", arrayOf(id))
        writableDatabase.update("sync_queue", values, "id=?", arrayOf(id.toString()))
    }

    /**
     * Same steps as markOperationRetry, but status failed takes the row out of pendingOperations
     * while pendingCount and failedCount still count it.
     */
    @Synchronized
    fun markOperationFailed(id: Long, error: String) {
        val values = ContentValues().apply {
            put("status", "failed")
            put("last_error", error.take(500))
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.execSQL("UPDATE sync_queue SET attempts=attempts+1 WHERE id=?", arrayOf(id))
        writableDatabase.update("sync_queue", values, "id=?", arrayOf(id.toString()))
    }

    /**
     * Puts every failed row of every route back to pending and clears its error. attempts is not
     * reset, so the count keeps growing across manual retries.
     */
    @Synchronized
    fun retryFailed() {
        val values = ContentValues().apply {
            put("status", "pending")
            putNull("last_error")
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.update("sync_queue", values, "status='failed'", null)
    }

    /**
     * Vuelve a poner en reintento las operaciones fallidas del ciclo de ruta
     * (inicio, verificación QR, visita y cierre) que no superan el tope de intentos.
     */
    @Synchronized
    fun retryLegacyOfflineDependencies(maxAttempts: Int = 7) {
        // Unlike retryFailed, last_error is kept and attempts is compared to the cap. Example with
        // the default 7: a failed iniciar_ruta row with 7 attempts goes to retry, while one with 8
        // stays failed.
        val values = ContentValues().apply {
            put("status", "retry")
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.update(
            "sync_queue",
            values,
            """
            status='failed'
            AND attempts<=?
            AND action IN('iniciar_ruta','verificar_cliente_qr','guardar_visita_v2','cerrar_ruta')
            """.trimIndent(),
            arrayOf(maxAttempts.toString()),
        )
    }

    /**
     * Returns the newest open row, pending, retry or failed, for this route, stop and action, or
     * null. Route-level actions are matched with stopId 0, the column default.
     */
    @Synchronized
    fun findRouteOperation(routeId: Int, stopId: Int, action: String): QueueItem? {
        readableDatabase.rawQuery(
            """
            SELECT id,operation_uuid,route_id,stop_id,action,payload_json,attempts,status
            FROM sync_queue
            WHERE route_id=? AND stop_id=? AND action=?
              AND status IN('pending','retry','failed')
            ORDER BY id DESC LIMIT 1
            """.trimIndent(),
            arrayOf(routeId.toString(), stopId.toString(), action),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return QueueItem(
                id = cursor.getLong(0),
                operationUuid = cursor.getString(1),
                routeId = cursor.getInt(2),
                stopId = cursor.getInt(3),
                action = cursor.getString(4),
                payload = runCatching { JSONObject(cursor.getString(5)) }.getOrDefault(JSONObject()),
                attempts = cursor.getInt(6),
                status = cursor.getString(7),
            )
        }
    }

    /**
     * Removes every row for this route, stop and action whatever its status, including rows
     * already being retried.
     */
    @Synchronized
    fun deleteRouteOperation(routeId: Int, stopId: Int, action: String) {
        writableDatabase.delete(
            "sync_queue",
            "route_id=? AND stop_id=? AND action=?",
            arrayOf(routeId.toString(), stopId.toString(), action),
        )
    }

    /**
     * Removes the action's rows for every stop of the route.
     */
    @Synchronized
    fun deleteRouteAction(routeId: Int, action: String) {
        writableDatabase.delete(
            "sync_queue",
            "route_id=? AND action=?",
            arrayOf(routeId.toString(), action),
        )
    }

    /**
     * True when the route has any other open row whose action is not cerrar_ruta. The id check
     * only leaves the closure row itself out; rows with a higher id count too.
     */
    @Synchronized
    fun hasOperationsBeforeClosure(routeId: Int, closureItemId: Long): Boolean {
        readableDatabase.rawQuery(
            """
            SELECT COUNT(*)
            FROM sync_queue
            WHERE route_id=?
              AND id<>?
              AND status IN('pending','retry','failed')
              AND action<>'cerrar_ruta'
            """.trimIndent(),
            arrayOf(routeId.toString(), closureItemId.toString()),
        ).use { cursor ->
            return cursor.moveToFirst() && cursor.getInt(0) > 0
        }
    }

    /**
     * Counts pending, retry and failed rows, so a failed operation still counts as unsent. A
     * routeId of 0 or less counts all routes; savePackage uses this count to decide whether to
     * keep local data.
     */
    @Synchronized
    fun pendingCount(routeId: Int = 0): Int {
        val where = if (routeId > 0) " AND route_id=?" else ""
        val args = if (routeId > 0) arrayOf(routeId.toString()) else emptyArray()
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM sync_queue WHERE status IN('pending','retry','failed')$where",
            args,
        ).use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Counts failed rows only, for one route when routeId is positive, otherwise for all routes.
     */
    @Synchronized
    fun failedCount(routeId: Int = 0): Int {
        val where = if (routeId > 0) " AND route_id=?" else ""
        val args = if (routeId > 0) arrayOf(routeId.toString()) else emptyArray()
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM sync_queue WHERE status='failed'$where",
            args,
        ).use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Queues one GPS fix for upload and trims that route's backlog.
     */
    @Synchronized
    fun queueLocation(routeId: Int, location: Location, origin: String = "gps_auto_offline") {
        // Fixes without a valid route are dropped, because the trim and the upload both work per
        // route.
        if (routeId <= 0) return
        // precision_m, velocidad_mps and rumbo_grados come straight from the Location getters;
        // capturada_en_ms is the fix time reported by Location, not the insert time.
        val payload = JSONObject()
            .put("ruta_id", routeId)
            .put("latitud", location.latitude)
            .put("longitud", location.longitude)
            .put("precision_m", location.accuracy)
            .put("velocidad_mps", location.speed)
            .put("rumbo_grados", location.bearing)
            .put("origen", origin)
            .put("capturada_en_ms", location.time)
        writableDatabase.insert("gps_queue", null, ContentValues().apply {
            put("route_id", routeId)
            put("payload_json", payload.toString())
            put("created_at", System.currentTimeMillis())
        })
        // Keeps only the newest MAX_GPS_POINTS rows of this route by id and deletes older ones;
        // other routes' points are not touched. Example: with 720 stored, the 721st insert deletes
        // the oldest.
        writableDatabase.execSQL(
            """
            DELETE FROM gps_queue
            WHERE route_id=? AND id NOT IN (
                SELECT id FROM gps_queue WHERE route_id=? ORDER BY id DESC LIMIT $MAX_GPS_POINTS
            )
            """.trimIndent(),
            arrayOf(routeId, routeId),
        )
    }

    /**
     * Returns the oldest points across all routes, with the limit clamped to 1..100; unreadable
     * payloads come back as empty objects.
     */
    @Synchronized
    fun locationBatch(limit: Int = 50): List<LocationItem> {
        val rows = mutableListOf<LocationItem>()
        readableDatabase.rawQuery(
            "SELECT id,route_id,payload_json FROM gps_queue ORDER BY id LIMIT ?",
            arrayOf(limit.coerceIn(1, 100).toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows += LocationItem(
                    id = cursor.getLong(0),
                    routeId = cursor.getInt(1),
                    payload = runCatching { JSONObject(cursor.getString(2)) }.getOrDefault(JSONObject()),
                )
            }
        }
        return rows
    }

    /**
     * Deletes the sent ids in one transaction, so a failure part way leaves all of them queued; an
     * empty list does nothing.
     */
    @Synchronized
    fun deleteLocations(ids: List<Long>) {
        if (ids.isEmpty()) return
        writableDatabase.beginTransaction()
        try {
            ids.forEach { id -> writableDatabase.delete("gps_queue", "id=?", arrayOf(id.toString())) }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Counts queued points across all routes.
     */
    @Synchronized
    fun locationCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM gps_queue",
        null,
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Reads from the most recently updated package, keyed by the stop id as a string; it returns
     * null when there is no package or no preparation.
     */
    @Synchronized
    fun getPreparation(stopId: Int): JSONObject? {
        val data = loadPackage() ?: return null
        return data.optJSONObject("preparaciones_offline")?.optJSONObject(stopId.toString())
    }

    /**
     * Registra un alta de cliente ocurrida durante una ruta descargada. Se crea
     * una parada temporal georreferenciada con IDs negativos y su preparación
     * offline.
     */
    @Synchronized
    fun createLocalProspectSale(prospectInput: JSONObject): JSONObject {
        // Needs a downloaded package whose route is en_proceso; otherwise it throws
        // IllegalStateException with a message meant for the user.
        val data = loadPackage()
            ?: throw IllegalStateException("Descarga primero la ruta para registrar clientes sin internet.")
        val route = data.optJSONObject("ruta")
            ?: throw IllegalStateException("No hay una ruta guardada en el teléfono.")
        val routeId = route.optInt("id")
        if (routeId <= 0 || route.optString("estado") != "en_proceso") {
            throw IllegalStateException("Para vender a un cliente nuevo debes tener una ruta iniciada.")
        }

        // The prospect UUID drives both temporary ids, so repeating a call with the same
        // operacion_uuid yields the same stop and client ids.
        val localUuid = prospectInput.optString("operacion_uuid").ifBlank { UUID.randomUUID().toString() }
        // The stop: and client: prefixes give the stop and the client different hashes from one
        // UUID. The negative ids cannot match server ids, which are positive.
        val tempStopId = stableNegativeId("stop:$localUuid")
        val tempClientId = stableNegativeId("client:$localUuid")
        val stops = data.optJSONArray("paradas") ?: JSONArray()
        // The new stop goes after the highest orden, so recomputeStops locks it while any earlier
        // stop is unfinished.
        var maxOrder = 0
        for (index in 0 until stops.length()) {
            maxOrder = max(maxOrder, stops.optJSONObject(index)?.optInt("orden") ?: 0)
        }
        val order = maxOrder + 1

        // Maps product id to cantidad_restante, the stock left on the vehicle, which seeds
        // cantidad_camioneta for the new preparation.
        val inventory = data.optJSONArray("inventario") ?: JSONArray()
        val remainingByProduct = mutableMapOf<Int, Int>()
        for (index in 0 until inventory.length()) {
            val row = inventory.optJSONObject(index) ?: continue
            remainingByProduct[row.optInt("producto_id")] = row.optInt("cantidad_restante")
        }

        // Se reutiliza el catálogo de la primera preparación existente con productos.
        val preparations = data.optJSONObject("preparaciones_offline") ?: JSONObject()
        var sourceProducts: JSONArray? = null
        val keys = preparations.keys()
        // The loop stops at the first preparation whose productos is non-empty, in the order the
        // keys iterate.
        while (keys.hasNext() && sourceProducts == null) {
            val preparation = preparations.optJSONObject(keys.next()) ?: continue
            val products = preparation.optJSONArray("productos")
            if (products != null && products.length() > 0) sourceProducts = products
        }
        // Without any preparation product list there is no price catalog offline, so the sale
        // cannot be built.
        val template = sourceProducts ?: throw IllegalStateException(
            "La ruta no tiene el catálogo offline completo. Conéctate una vez y pulsa Actualizar datos offline.",
        )

        // Each catalog product is copied and reset for the new customer: cantidad_cliente 0, and
        // cantidad_camioneta from the inventory map, or 0 when the product has no inventory row.
        val products = JSONArray()
        for (index in 0 until template.length()) {
            val source = template.optJSONObject(index) ?: continue
            val product = JSONObject(source.toString())
            val productId = product.optInt("producto_id")
            product.put("cantidad_cliente", 0)
            product.put("cantidad_camioneta", remainingByProduct[productId] ?: 0)
            products.put(product)
        }

        // A blank nombre becomes Cliente nuevo on the stop, the preparation, the client entry and
        // the result.
        val clientName = prospectInput.optString("nombre").ifBlank { "Cliente nuevo" }
        // The stop starts as llegue with QR not required and already verified, so once it is first
        // in order recomputeStops sets permite_operar without a scan. offline_prospect_uuid is the
        // key removeLocalProspectSale uses.
        val stop = JSONObject()
            .put("id", tempStopId)
            .put("cliente_id", tempClientId)
            .put("orden", order)
            .put("estado", "llegue")
            .put("cliente_nombre", clientName)
            .put("telefono", prospectInput.optString("telefono"))
            .put("direccion", prospectInput.optString("direccion"))
            .put("latitud", prospectInput.optDouble("latitud"))
            .put("longitud", prospectInput.optDouble("longitud"))
            .put("credito_permitido", false)
            .put("qr_requerido", false)
            .put("qr_verificado", true)
            .put("validacion_tipo", "alta_georreferenciada_offline")
            .put("offline_pendiente", true)
            .put("offline_prospect_uuid", localUuid)
        stops.put(stop)
        data.put("paradas", stops)

        val preparation = JSONObject()
            .put("ya_registrada", false)
            .put("ruta_id", routeId)
            .put("parada_id", tempStopId)
            .put("cliente_id", tempClientId)
            .put("cliente_nombre", clientName)
            .put("credito_permitido", false)
            .put("saldo_favor_disponible", 0.0)
            .put("saldo_pendiente_actual", 0.0)
            .put("control_inventario_cliente", true)
            .put("ventas_suman_inventario_cliente", true)
            .put("offline_prospect_uuid", localUuid)
            .put("productos", products)
        // The preparation is keyed by the temporary stop id as a string, the same key
        // getPreparation and updatePreparations look up.
        preparations.put(tempStopId.toString(), preparation)
        data.put("preparaciones_offline", preparations)

        val clients = data.optJSONObject("clientes_offline") ?: JSONObject()
        // The client entry is a copy of the stop plus nombre and the preparation, keyed like the
        // preparation so hydrateOfflinePackage finds it directly.
        clients.put(tempStopId.toString(), JSONObject(stop.toString()).put("nombre", clientName).put("preparacion", preparation))
        data.put("clientes_offline", clients)

        // Recomputing stops before saving refreshes locks, paradas_pendientes and the pending
        // count with the new stop included.
        recomputeStops(data)
        savePackage(data, preserveLocalWhenPending = false)
        // Returns the temporary identifiers so the caller can link the queued prospect and sale to
        // this local stop.
        return JSONObject()
            .put("local_prospect_uuid", localUuid)
            .put("ruta_id", routeId)
            .put("parada_id", tempStopId)
            .put("cliente_id", tempClientId)
            .put("cliente_nombre", clientName)
    }

    @Synchronized
    fun removeLocalProspectSale(localUuid: String) {
        // A blank UUID would match stops that have no offline_prospect_uuid, so it is rejected
        // first.
        if (localUuid.isBlank()) return
        val data = loadPackage() ?: return
        val stops = data.optJSONArray("paradas") ?: JSONArray()
        val kept = JSONArray()
        val removedStopIds = linkedSetOf<Int>()
        // Stops are rebuilt into a new array, leaving out every stop tagged with this UUID and
        // recording their ids.
        for (index in 0 until stops.length()) {
            val stop = stops.optJSONObject(index) ?: continue
            if (stop.optString("offline_prospect_uuid") == localUuid) {
                removedStopIds += stop.optInt("id")
            } else {
                kept.put(stop)
            }
        }
        data.put("paradas", kept)
        val preparations = data.optJSONObject("preparaciones_offline") ?: JSONObject()
        val clients = data.optJSONObject("clientes_offline") ?: JSONObject()
        // Preparations and client entries are removed by the removed stop ids. Queued operations
        // in sync_queue are left unchanged.
        removedStopIds.forEach { stopId ->
            preparations.remove(stopId.toString())
            clients.remove(stopId.toString())
        }
        data.put("preparaciones_offline", preparations)
        data.put("clientes_offline", clients)
        recomputeStops(data)
        // The package is saved after recomputing, so later stops unlock if the removed stop was
        // the first unfinished one.
        savePackage(data, preserveLocalWhenPending = false)
    }

    @Synchronized
    fun localPendingProspects(): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        readableDatabase.rawQuery(
            """
            SELECT operation_uuid,action,payload_json,status,last_error,created_at
            FROM sync_queue
            WHERE action IN('registrar_prospecto','registrar_prospecto_con_venta_offline')
            ORDER BY id DESC
            """.trimIndent(),
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val payload = runCatching { JSONObject(cursor.getString(2)) }.getOrDefault(JSONObject())
                // For the sale variant the prospect sits under prospecto; a row where it is
                // missing or not an object is skipped.
                val prospect = (if (cursor.getString(1) == "registrar_prospecto_con_venta_offline") {
                    payload.optJSONObject("prospecto")
                } else {
                    payload
                }) ?: continue
                // venta_pendiente tells the two actions apart, and a null last_error is reported
                // as an empty string.
                result += JSONObject(prospect.toString())
                    .put("local_operation_uuid", cursor.getString(0))
                    .put("offline_status", cursor.getString(3))
                    .put("offline_error", cursor.getString(4) ?: "")
                    .put("offline_created_at", cursor.getLong(5))
                    .put("venta_pendiente", cursor.getString(1) == "registrar_prospecto_con_venta_offline")
            }
        }
        return result
    }

    /**
     * Returns failed rows, oldest first, with the limit clamped to 1..100.
     */
    @Synchronized
    fun failedOperations(limit: Int = 20): List<QueueItem> {
        val rows = mutableListOf<QueueItem>()
        readableDatabase.rawQuery(
            "SELECT id,operation_uuid,route_id,stop_id,action,payload_json,attempts,status FROM sync_queue WHERE status='failed' ORDER BY id LIMIT ?",
            arrayOf(limit.coerceIn(1, 100).toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows += QueueItem(
                    id = cursor.getLong(0),
                    operationUuid = cursor.getString(1),
                    routeId = cursor.getInt(2),
                    stopId = cursor.getInt(3),
                    action = cursor.getString(4),
                    payload = runCatching { JSONObject(cursor.getString(5)) }.getOrDefault(JSONObject()),
                    attempts = cursor.getInt(6),
                    status = cursor.getString(7),
                )
            }
        }
        return rows
    }

    /**
     * Returns the error of the most recently updated failed row, or an empty string when none
     * exists or its error is null.
     */
    @Synchronized
    fun lastFailedError(): String = readableDatabase.rawQuery(
        "SELECT last_error FROM sync_queue WHERE status='failed' ORDER BY updated_at DESC LIMIT 1",
        null,
    ).use { if (it.moveToFirst()) it.getString(0).orEmpty() else "" }

    /**
     * Sets the route to en_proceso in the cached package only; nothing is queued here, and nothing
     * happens when the route is not cached.
     */
    @Synchronized
    fun markRouteStarted(routeId: Int) = mutatePackage(routeId) { data ->
        data.optJSONObject("ruta")?.put("estado", "en_proceso")
    }

    /**
     * Sets cierre_pendiente and offline_waiting_warehouse together through mutatePackage.
     */
    @Synchronized
    fun markRouteSentToWarehouse(routeId: Int) = mutatePackage(routeId) { data ->
        data.optJSONObject("ruta")?.put("estado", "cierre_pendiente")
        data.put("offline_waiting_warehouse", true)
    }

    /**
     * Checks a scanned QR against the hash stored for the stop, marks the stop verified and queues
     * verificar_cliente_qr. Missing or mismatched data throws IllegalStateException, and a wrong
     * QR throws IllegalArgumentException, so callers can tell the two apart.
     */
    @Synchronized
    fun validateQrOffline(
        routeId: Int,
        stopId: Int,
        rawQr: String,
        location: Location?,
        deviceId: String,
    ): JSONObject {
        val data = loadPackage(routeId)
            ?: throw IllegalStateException("Descarga primero la ruta para trabajar sin internet.")
        val route = data.optJSONObject("ruta")
            ?: throw IllegalStateException("No existe una ruta temporal guardada.")
        // The cached package must be for the same route as the visit.
        if (route.optInt("id") != routeId) {
            throw IllegalStateException("La ruta guardada no coincide con la visita.")
        }
        val routeState = route.optString("estado")
        // Only pendiente and en_proceso routes accept checks; a route in cierre_pendiente or later
        // is refused.
        if (routeState !in listOf("en_proceso", "pendiente")) {
            throw IllegalStateException("La ruta ya no admite validaciones de clientes.")
        }
        val stops = data.optJSONArray("paradas") ?: JSONArray()
        val stopIndex = findObjectIndex(stops, "id", stopId)
        if (stopIndex < 0) throw IllegalStateException("La parada no está incluida en la ruta descargada.")
        val stop = stops.getJSONObject(stopIndex)
        // A stop that needs no QR is returned unchanged and nothing is queued. This returns the
        // stop object itself, while the success path returns a copy.
        if (!stop.optBoolean("qr_requerido")) return stop

        // An empty hash means the package was downloaded without QR data for this client, so
        // offline validation cannot run.
        val expectedHash = expectedQrHash(data, stop)
        if (expectedHash.isBlank()) {
            throw IllegalStateException(
                "Los datos offline de este cliente están incompletos. Conéctate una vez y pulsa Actualizar datos offline antes de salir.",
            )
        }
        // Only the SHA-256 hex of the raw text is compared, case-insensitively; the QR text itself
        // is not stored in the package.
        if (!sha256(rawQr).equals(expectedHash, ignoreCase = true)) {
            throw IllegalArgumentException("El QR no corresponde al cliente de esta parada.")
        }
        // Every stop with a lower orden must be finished. Example: with stops at orden 1 finished
        // and orden 2 pendiente, validating orden 3 throws.
        val stopOrder = stop.optInt("orden")
        for (index in 0 until stops.length()) {
            val other = stops.optJSONObject(index) ?: continue
            if (other.optInt("orden") < stopOrder && !isFinished(other.optString("estado"))) {
                throw IllegalStateException("Debes finalizar primero las paradas anteriores de la ruta.")
            }
        }

        // Only pendiente and en_camino move to llegue; any other state is kept, so a stop already
        // worked on is not reset.
        stop.put("qr_verificado", true)
            .put("qr_verificado_en", System.currentTimeMillis())
            .put("validacion_tipo", "qr_offline")
            .put("estado", if (stop.optString("estado") in listOf("pendiente", "en_camino")) "llegue" else stop.optString("estado"))
            .put("offline_pendiente", true)
        location?.let {
            stop.put("qr_verificado_latitud", it.latitude)
                .put("qr_verificado_longitud", it.longitude)
                .put("qr_verificado_precision_m", it.accuracy)
        }
        stops.put(stopIndex, stop)
        data.put("paradas", stops)
        recomputeStops(data)

        // The queued payload holds the raw QR so the server can check it again; location fields
        // are added only when a fix was given.
        val payload = JSONObject()
            .put("ruta_id", routeId)
            .put("parada_id", stopId)
            .put("qr", rawQr)
            .put("device_id", deviceId)
        location?.let {
            payload.put("latitud", it.latitude).put("longitud", it.longitude).put("precision_m", it.accuracy)
        }
        // The operation is queued before the package is saved, and the save passes false so the
        // queued row does not block its own update.
        queueOperation("verificar_cliente_qr", payload, routeId, stopId)
        savePackage(data, preserveLocalWhenPending = false)
        return JSONObject(stop.toString())
    }


    /**
     * Records a failed visit attempt: the stop moves to the end of the route, the attempt is
     * logged in incidencias_ruta, and reportar_incidencia_parada is queued.
     */
    @Synchronized
    fun reportIncidentLocally(payload: JSONObject): JSONObject {
        val routeId = payload.optInt("ruta_id")
        val stopId = payload.optInt("parada_id")
        // The UUID is resolved here and passed to queueOperation explicitly so the log entry and
        // the queued row share it.
        val operationUuid = payload.optString("operacion_uuid")
            .ifBlank { payload.optString("offline_operation_uuid").ifBlank { UUID.randomUUID().toString() } }
        val data = loadPackage(routeId)
            ?: throw IllegalStateException("Descarga primero la ruta para registrar la incidencia sin internet.")
        val route = data.optJSONObject("ruta")
            ?: throw IllegalStateException("No existe una ruta temporal guardada.")
        // Incidents need an en_proceso route, while QR checks also accept pendiente.
        if (route.optString("estado") != "en_proceso") {
            throw IllegalStateException("La ruta debe estar iniciada.")
        }
        val stops = data.optJSONArray("paradas") ?: JSONArray()
        val index = findObjectIndex(stops, "id", stopId)
        if (index < 0) throw IllegalStateException("La parada no pertenece a la ruta descargada.")
        val stop = stops.getJSONObject(index)
        // A finished stop, entregado, no_entregado or parcial, cannot take an incident.
        if (isFinished(stop.optString("estado"))) {
            throw IllegalStateException("La parada ya fue finalizada.")
        }
        // Same order rule as QR validation: every earlier stop must be finished first.
        val stopOrder = stop.optInt("orden")
        for (otherIndex in 0 until stops.length()) {
            val other = stops.optJSONObject(otherIndex) ?: continue
            if (other.optInt("orden") < stopOrder && !isFinished(other.optString("estado"))) {
                throw IllegalStateException("Finaliza o justifica primero la parada anterior.")
            }
        }

        // Example: stops at orden 1..5, incident on orden 2, so newOrder is 6 and the stop goes to
        // the back of the route.
        var maxOrder = 0
        for (orderIndex in 0 until stops.length()) {
            maxOrder = max(maxOrder, stops.optJSONObject(orderIndex)?.optInt("orden") ?: 0)
        }
        val newOrder = maxOrder + 1
        // Attempts count per stop. The first incident is always forced to reintentar; from the
        // second on, the requested action applies. Example: a second report asking for
        // pendiente_bodega gets it.
        val attempts = stop.optInt("incidencia_intentos") + 1
        val requestedAction = payload.optString("accion_incidencia", "reintentar")
        val appliedAction = if (attempts < 2) "reintentar" else requestedAction
        // The payload is rewritten so the server receives the action that was actually applied,
        // not the one requested.
        payload.put("accion_incidencia", appliedAction)

        // incidencia_requiere_bodega is true only when the applied action is pendiente_bodega.
        stop.put("orden", newOrder)
            .put("incidencia_intentos", attempts)
            .put("incidencia_estado", appliedAction)
            .put("incidencia_ultima_en", System.currentTimeMillis())
            .put("incidencia_ultimo_motivo", payload.optString("motivo"))
            .put("incidencia_ultima_observacion", payload.optString("observaciones"))
            .put("incidencia_requiere_bodega", appliedAction == "pendiente_bodega")
            .put("offline_pendiente", true)
        stops.put(index, stop)
        data.put("paradas", stops)

        // The log entry keeps both orders, so the move can be traced.
        val log = data.optJSONArray("incidencias_ruta") ?: JSONArray()
        log.put(
            JSONObject(payload.toString())
                .put("operacion_uuid", operationUuid)
                .put("intento", attempts)
                .put("orden_anterior", stopOrder)
                .put("orden_nuevo", newOrder)
                .put("created_at_ms", System.currentTimeMillis()),
        )
        data.put("incidencias_ruta", log)
        recomputeStops(data)
        // operacion_uuid is set after the log copy is taken, and queueOperation also adds
        // offline_operation_uuid to the same payload.
        payload.put("operacion_uuid", operationUuid)
        queueOperation("reportar_incidencia_parada", payload, routeId, stopId, operationUuid)
        savePackage(data, preserveLocalWhenPending = false)
        return JSONObject(stop.toString())
    }

    /**
     * Actualiza la ruta local con una visita: estado de la parada, inventario,
     * preparaciones, historial de visitas y movimientos, y resumen.
     */
    @Synchronized
    fun applyVisitLocally(payload: JSONObject) {
        // Missing ids read as 0 through optInt, and loadPackage(0) then reads the latest package.
        val routeId = payload.optInt("ruta_id")
        val stopId = payload.optInt("parada_id")
        val clientId = payload.optInt("cliente_id")
        // Returns without any change when the route is not cached or the stop is not in it.
        val data = loadPackage(routeId) ?: return
        val stops = data.optJSONArray("paradas") ?: JSONArray()
        val stopIndex = findObjectIndex(stops, "id", stopId)
        if (stopIndex < 0) return
        val stop = stops.getJSONObject(stopIndex)
        // Any resultado other than no_entregada counts as delivered, including a missing one; this
        // path never sets parcial.
        val delivered = payload.optString("resultado") != "no_entregada"
        stop.put("estado", if (delivered) "entregado" else "no_entregado")
            .put("hora_entrega", System.currentTimeMillis())
            .put("offline_pendiente", true)
        stops.put(stopIndex, stop)
        data.put("paradas", stops)

        val items = payload.optJSONArray("items") ?: JSONArray()
        // offline_summary is expected to carry every amount of the movement entry below. A missing
        // key there reads as NaN through optDouble, and org.json refuses to store NaN; the summary
        // totals count a missing amount as zero.
        val local = payload.optJSONObject("offline_summary") ?: JSONObject()
        // Inventory is updated first because updatePreparations reads the new cantidad_restante.
        // Summary and stop recount come last, since recomputeStops overwrites the summary's
        // delivery counts.
        updateInventory(data, items)
        updatePreparations(data, items, stopId)
        appendLocalVisit(data, stop, clientId, items, local, delivered, payload)
        updateSummary(data, items, local, delivered)
        recomputeStops(data)
        // No operation is queued here; the caller queues the visit itself.
        savePackage(data, preserveLocalWhenPending = false)
    }

    /**
     * Clears the package, every queued operation and every GPS point for all routes in one
     * transaction, including rows still pending or failed.
     */
    @Synchronized
    fun purgeCompletedRoute() {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("route_cache", null, null)
            writableDatabase.delete("sync_queue", null, null)
            writableDatabase.delete("gps_queue", null, null)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Shared load, change, recompute and save path for simple state changes; it does nothing when
     * the route is not cached.
     */
    private fun mutatePackage(routeId: Int, block: (JSONObject) -> Unit) {
        val data = loadPackage(routeId) ?: return
        block(data)
        recomputeStops(data)
        savePackage(data, preserveLocalWhenPending = false)
    }

    /**
     * Deducts sold and replaced units from the vehicle stock for each visit item; items whose
     * product has no inventory row are ignored.
     */
    private fun updateInventory(data: JSONObject, items: JSONArray) {
        val inventory = data.optJSONArray("inventario") ?: JSONArray()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val productId = item.optInt("producto_id")
            val sold = item.optInt("cantidad_venta_nueva")
            val replaced = item.optInt("cantidad_reemplazada")
            val rowIndex = findObjectIndex(inventory, "producto_id", productId)
            if (rowIndex >= 0) {
                val row = inventory.getJSONObject(rowIndex)
                row.put("cantidad_vendida", row.optInt("cantidad_vendida") + sold)
                // cantidad_reemplazo starts from cantidad_cambio when missing, so both counters
                // stay equal after the first visit.
                row.put("cantidad_reemplazo", row.optInt("cantidad_reemplazo", row.optInt("cantidad_cambio")) + replaced)
                row.put("cantidad_cambio", row.optInt("cantidad_cambio") + replaced)
                // Remaining stock is clamped at 0. Example: restante 10, sold 3, replaced 2 gives
                // 5; restante 4 with the same items gives 0.
                row.put(
                    "cantidad_restante",
                    max(0, row.optInt("cantidad_restante") - sold - replaced),
                )
                inventory.put(rowIndex, row)
            }
        }
        data.put("inventario", inventory)
    }

    /**
     * Refreshes vehicle stock in every preparation and customer stock only in the visited stop's
     * preparation.
     */
    private fun updatePreparations(data: JSONObject, items: JSONArray, currentStopId: Int) {
        // Without preparations the method returns early, so nothing is written back.
        val preparations = data.optJSONObject("preparaciones_offline") ?: return
        val inventory = data.optJSONArray("inventario") ?: JSONArray()
        val remaining = mutableMapOf<Int, Int>()
        for (index in 0 until inventory.length()) {
            val row = inventory.optJSONObject(index) ?: continue
            remaining[row.optInt("producto_id")] = row.optInt("cantidad_restante")
        }

        val stopKeys = preparations.keys()
        while (stopKeys.hasNext()) {
            val stopKey = stopKeys.next()
            val preparation = preparations.optJSONObject(stopKey) ?: continue
            val products = preparation.optJSONArray("productos") ?: JSONArray()
            for (index in 0 until products.length()) {
                val product = products.optJSONObject(index) ?: continue
                val productId = product.optInt("producto_id")
                // Every product of every preparation gets the new remaining stock, or 0 when the
                // product is no longer in inventory.
                product.put("cantidad_camioneta", remaining[productId] ?: 0)
                if (stopKey == currentStopId.toString()) {
                    for (itemIndex in 0 until items.length()) {
                        val item = items.optJSONObject(itemIndex) ?: continue
                        if (item.optInt("producto_id") != productId) continue
                        // Example: before 5, removed 2, replaced 1, sold 3 gives 7 when sales add
                        // to customer stock, and 4 when ventas_suman_inventario_cliente is false;
                        // it never goes below 0. With several items for one product, the last one
                        // decides.
                        val before = item.optInt("cantidad_cliente_antes")
                        val removed = item.optInt("cantidad_retirada_cliente")
                        val replaced = item.optInt("cantidad_reemplazada")
                        val sold = item.optInt("cantidad_venta_nueva")
                        val sumsInventory = preparation.optBoolean("ventas_suman_inventario_cliente", true)
                        val after = max(0, before - removed + replaced + if (sumsInventory) sold else 0)
                        product.put("cantidad_cliente", after)
                    }
                }
                products.put(index, product)
            }
            preparation.put("productos", products)
            // Marks the visited stop's preparation as already recorded.
            if (stopKey == currentStopId.toString()) {
                preparation.put("ya_registrada", true)
            }
            preparations.put(stopKey, preparation)
        }
        data.put("preparaciones_offline", preparations)
    }

    /**
     * Adds a visit entry and a day movement to the package for display until sync. Amounts come
     * from the payload's offline summary and quantities from the items.
     */
    private fun appendLocalVisit(
        data: JSONObject,
        stop: JSONObject,
        clientId: Int,
        items: JSONArray,
        local: JSONObject,
        delivered: Boolean,
        payload: JSONObject,
    ) {
        // id 0 and offline_pendiente mark the entry as local only; the qr and validation fields
        // are read from the stop after applyVisitLocally changed it.
        val visit = JSONObject()
            .put("id", 0)
            .put("operacion_uuid", payload.optString("operacion_uuid"))
            .put("cliente_id", clientId)
            .put("cliente_nombre", stop.optString("cliente_nombre"))
            .put("orden", stop.optInt("orden"))
            .put("estado", if (delivered) "entregado" else "no_entregado")
            .put("qr_verificado", stop.optBoolean("qr_verificado"))
            .put("validacion_tipo", stop.optString("validacion_tipo"))
            .put("venta_bruta", local.optDouble("subtotal_venta_bruta"))
            .put("valor_producto_retirado", local.optDouble("valor_producto_retirado"))
            .put("valor_producto_reemplazado", local.optDouble("valor_producto_reemplazado"))
            .put("deduccion_no_reemplazado", local.optDouble("importe_deduccion_no_reemplazado"))
            .put("importe_a_cobrar", local.optDouble("importe_a_cobrar"))
            .put("efectivo_recibido", local.optDouble("efectivo_recibido"))
            .put("transferencia_recibida", local.optDouble("transferencia_recibida"))
            .put("credito_generado", local.optDouble("credito_generado"))
            .put("offline_pendiente", true)

        val retired = JSONArray()
        val replaced = JSONArray()
        val withoutReplacement = JSONArray()
        val sold = JSONArray()

        // Los nombres de producto se toman de la preparación offline de la parada.
        val preparation = data.optJSONObject("preparaciones_offline")?.optJSONObject(stop.optInt("id").toString())
        // Product names come from the stop's preparation; for a product missing there the name
        // falls back to Producto # and the id.
        val productNames = mutableMapOf<Int, String>()
        val preparationProducts = preparation?.optJSONArray("productos")
        if (preparationProducts != null) {
            for (productIndex in 0 until preparationProducts.length()) {
                val product = preparationProducts.optJSONObject(productIndex) ?: continue
                productNames[product.optInt("producto_id")] = product.optString("producto_nombre")
            }
        }

        // subtotal is quantity times the item's precio_unitario, with no discount applied here.
        fun line(productId: Int, quantity: Int, name: String, price: Double): JSONObject = JSONObject()
            .put("producto_id", productId)
            .put("producto_nombre", name)
            .put("cantidad", quantity)
            .put("subtotal", quantity * price)

        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val productId = item.optInt("producto_id")
            val productName = productNames[productId] ?: "Producto #$productId"
            val unitPrice = item.optDouble("precio_unitario")
            val returned = item.optInt("cantidad_retirada_cliente")
            val replacedQuantity = item.optInt("cantidad_reemplazada")
            val soldQuantity = item.optInt("cantidad_venta_nueva")
            // Units removed without replacement. Example: 4 removed and 1 replaced gives 3; more
            // replaced than removed gives 0.
            val withoutQuantity = max(0, returned - replacedQuantity)
            if (returned > 0) retired.put(line(productId, returned, productName, unitPrice))
            if (replacedQuantity > 0) replaced.put(line(productId, replacedQuantity, productName, unitPrice))
            if (withoutQuantity > 0) withoutReplacement.put(line(productId, withoutQuantity, productName, unitPrice))
            if (soldQuantity > 0) sold.put(line(productId, soldQuantity, productName, unitPrice))
        }
        visit.put("items_retirados", retired)
            .put("items_reemplazados", replaced)
            .put("items_sin_reemplazar", withoutReplacement)
            .put("items_vendidos", sold)

        val visits = data.optJSONArray("visitas_realizadas") ?: JSONArray()
        visits.put(visit)
        data.put("visitas_realizadas", visits)

        // Movement lines are full copies of the payload items with the product name added.
        val movementItems = JSONArray()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val productId = item.optInt("producto_id")
            val cleanLine = JSONObject(item.toString())
            cleanLine.put("producto_nombre", productNames[productId] ?: "Producto #$productId")
            movementItems.put(cleanLine)
        }
        val movements = data.optJSONArray("movimientos_dia") ?: JSONArray()
        // The folio shows PENDIENTE- plus the first 8 characters of the operation UUID until the
        // server assigns a real one.
        movements.put(
            JSONObject()
                .put("tipo", "visita")
                .put("folio", "PENDIENTE-${payload.optString("operacion_uuid").take(8)}")
                .put("creado_en", "Pendiente de sincronizar")
                .put("cliente_nombre", stop.optString("cliente_nombre"))
                .put("items", movementItems)
                .put("venta_bruta", local.optDouble("subtotal_venta_bruta"))
                .put("valor_producto_retirado", local.optDouble("valor_producto_retirado"))
                .put("valor_producto_reemplazado", local.optDouble("valor_producto_reemplazado"))
                .put("deduccion_no_reemplazado", local.optDouble("importe_deduccion_no_reemplazado"))
                .put("importe_a_cobrar", local.optDouble("importe_a_cobrar"))
                .put("efectivo", local.optDouble("efectivo_recibido"))
                .put("transferencia", local.optDouble("transferencia_recibida"))
                .put("credito", local.optDouble("credito_generado"))
                .put("offline_pendiente", true),
        )
        data.put("movimientos_dia", movements)
    }

    /**
     * Adds one visit's amounts and unit counts to the running summary, starting a new summary
     * tagged flujo_version v2 when none exists.
     */
    private fun updateSummary(data: JSONObject, items: JSONArray, local: JSONObject, delivered: Boolean) {
        val summary = data.optJSONObject("resumen") ?: JSONObject().put("flujo_version", "v2")
        // Missing values on either side count as 0.0, so a summary field is never NaN.
        fun add(key: String, localKey: String) {
            summary.put(key, summary.optDouble(key, 0.0) + local.optDouble(localKey, 0.0))
        }
        add("venta_bruta", "subtotal_venta_bruta")
        add("valor_producto_retirado", "valor_producto_retirado")
        add("valor_producto_reemplazado", "valor_producto_reemplazado")
        add("deduccion_no_reemplazado", "importe_deduccion_no_reemplazado")
        add("importe_a_cobrar", "importe_a_cobrar")
        add("efectivo_recibido", "efectivo_recibido")
        add("transferencia_recibida", "transferencia_recibida")
        add("credito_generado", "credito_generado")
        add("saldo_favor_generado", "saldo_favor_generado")
        // total_recibido is rebuilt from the accumulated cash and transfer totals instead of being
        // added to.
        summary.put("total_recibido", summary.optDouble("efectivo_recibido") + summary.optDouble("transferencia_recibida"))
        summary.put("visitas_realizadas", summary.optInt("visitas_realizadas") + 1)
        // recomputeStops runs later in applyVisitLocally and sets entregadas and no_entregadas
        // from the stop states, so this increment does not last.
        summary.put(if (delivered) "entregadas" else "no_entregadas", summary.optInt(if (delivered) "entregadas" else "no_entregadas") + 1)

        var sold = 0
        var retired = 0
        var replaced = 0
        var withoutReplacement = 0
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            sold += item.optInt("cantidad_venta_nueva")
            retired += item.optInt("cantidad_retirada_cliente")
            replaced += item.optInt("cantidad_reemplazada")
            // Same rule as appendLocalVisit: removed minus replaced, never below 0.
            withoutReplacement += max(0, item.optInt("cantidad_retirada_cliente") - item.optInt("cantidad_reemplazada"))
        }
        summary.put("productos_vendidos", summary.optInt("productos_vendidos") + sold)
        summary.put("productos_retirados", summary.optInt("productos_retirados") + retired)
        summary.put("productos_reemplazados", summary.optInt("productos_reemplazados") + replaced)
        summary.put("productos_sin_reemplazar", summary.optInt("productos_sin_reemplazar") + withoutReplacement)
        data.put("resumen", summary)
    }

    /**
     * Derives the order locks, scan and operate flags, the sorted pending list and the stop counts
     * from the stops' estado and orden. Every change to stops is followed by this call.
     */
    private fun recomputeStops(data: JSONObject) {
        val stops = data.optJSONArray("paradas") ?: JSONArray()
        var firstPending: Int? = null
        for (index in 0 until stops.length()) {
            val stop = stops.optJSONObject(index) ?: continue
            if (!isFinished(stop.optString("estado"))) {
                val order = stop.optInt("orden")
                // firstPending is the lowest orden among unfinished stops, or null when every stop
                // is finished.
                firstPending = firstPending?.let { min(it, order) } ?: order
            }
        }

        val pending = JSONArray()
        var entregadas = 0
        var noEntregadas = 0
        var qrVerificados = 0
        for (index in 0 until stops.length()) {
            val stop = stops.optJSONObject(index) ?: continue
            val finished = isFinished(stop.optString("estado"))
            val qrRequired = stop.optBoolean("qr_requerido")
            val qrVerified = stop.optBoolean("qr_verificado")
            if (qrVerified) qrVerificados += 1
            when (stop.optString("estado")) {
                "entregado", "parcial" -> entregadas += 1
                "no_entregado" -> noEntregadas += 1
            }
            // Only unfinished stops above that orden are locked. Example: orden 1 finished, 2 and
            // 3 pending gives firstPending 2, so 3 is locked and 2 is not; stops sharing the
            // lowest orden are all open.
            val locked = !finished && firstPending != null && stop.optInt("orden") > firstPending
            // Scanning needs a required, unverified QR on an unlocked stop; operating needs an
            // unlocked stop whose QR is verified or not required.
            stop.put("bloqueada_por_orden", locked)
                .put("permite_escanear", qrRequired && !qrVerified && !locked)
                .put("permite_operar", !locked && (!qrRequired || qrVerified))
            stops.put(index, stop)
            if (!finished) pending.put(JSONObject(stop.toString()))
        }
        data.put("paradas", stops)
        // paradas_pendientes holds copies of the unfinished stops, sorted by orden after an
        // incident moved one to the end.
        data.put("paradas_pendientes", JSONArray(pending.objects().sortedBy { it.optInt("orden") }))
        // These counts replace whatever the summary held before, including the increments from
        // updateSummary.
        val summary = data.optJSONObject("resumen") ?: JSONObject()
        summary.put("entregadas", entregadas)
            .put("no_entregadas", noEntregadas)
            .put("pendientes", pending.length())
        data.put("resumen", summary)
        // Counts every stop flagged qr_verificado, including local prospects created as verified.
        data.put("offline_qr_verificados", qrVerificados)
    }


    /**
     * Brings server customer and pricing data into an existing local preparation while keeping
     * local quantities and ya_registrada.
     */
    private fun mergePreparationMetadata(server: JSONObject, local: JSONObject): JSONObject {
        // Only keys that the server sends with a non-null value overwrite; keys it omits keep
        // their local value.
        listOf(
            "ruta_id", "parada_id", "cliente_id", "cliente_nombre", "credito_permitido",
            "saldo_favor_disponible", "saldo_pendiente_actual", "control_inventario_cliente",
            "ventas_suman_inventario_cliente",
        ).forEach { key -> if (server.has(key) && !server.isNull(key)) local.put(key, server.opt(key)) }

        val localProducts = local.optJSONArray("productos") ?: JSONArray()
        val localProductsById = mutableMapOf<Int, JSONObject>()
        for (index in 0 until localProducts.length()) {
            val product = localProducts.optJSONObject(index) ?: continue
            localProductsById[product.optInt("producto_id")] = product
        }
        val serverProducts = server.optJSONArray("productos") ?: JSONArray()
        for (index in 0 until serverProducts.length()) {
            val serverProduct = serverProducts.optJSONObject(index) ?: continue
            val localProduct = localProductsById[serverProduct.optInt("producto_id")]
            // Products new on the server are appended as copies; local products that are not on
            // the server stay.
            if (localProduct == null) {
                localProducts.put(JSONObject(serverProduct.toString()))
                continue
            }
            // Names, prices, discounts, box data and promotions are updated; cantidad_cliente and
            // cantidad_camioneta are not in the list and stay local.
            listOf(
                "producto_nombre", "precio", "precio_unitario", "precio_unitario_catalogo",
                "precio_caja", "precio_caja_catalogo", "descuento_ruta_unitario",
                "descuento_ruta_caja", "precio_especial_ruta", "permite_venta_caja",
                "unidades_por_caja", "unidad", "promociones",
            ).forEach { key ->
                if (serverProduct.has(key) && !serverProduct.isNull(key)) localProduct.put(key, serverProduct.opt(key))
            }
        }
        local.put("productos", localProducts)
        return local
    }

    /**
     * Spreads client data into stops and pending stops, then fills packaging fields. It runs on
     * every save and merge, so repeated calls must give the same result.
     */
    private fun hydrateOfflinePackage(data: JSONObject) {
        val stops = data.optJSONArray("paradas") ?: JSONArray()
        val clients = data.optJSONObject("clientes_offline") ?: JSONObject()
        for (index in 0 until stops.length()) {
            val stop = stops.optJSONObject(index) ?: continue
            // The client entry is found by stop id key first, then by matching parada_id or
            // cliente_id.
            val client = clientByStop(clients, stop.optInt("id"), stop.optInt("cliente_id"))
            // The stop's own orden, which an incident may have moved to the end, wins over the
            // client entry's.
            val order = stop.opt("orden")
            if (client != null) copyClientMetadata(client, stop)
            if (order != null) stop.put("orden", order)
            stops.put(index, stop)
        }
        data.put("paradas", stops)
        val byId = mutableMapOf<Int, JSONObject>()
        for (index in 0 until stops.length()) {
            val stop = stops.optJSONObject(index) ?: continue
            byId[stop.optInt("id")] = stop
        }
        // Pending stops are separate copies, so they take client fields from the matching stop
        // instead of the client entries; this also copies the stop's orden.
        val pending = data.optJSONArray("paradas_pendientes") ?: JSONArray()
        for (index in 0 until pending.length()) {
            val stop = pending.optJSONObject(index) ?: continue
            val source = byId[stop.optInt("id")]
            if (source != null) copyClientMetadata(source, stop)
            pending.put(index, stop)
        }
        data.put("paradas_pendientes", pending)
        // Packaging runs last and fills only fields that are missing.
        hydratePackagingMetadata(data)
    }

    /**
     * Completa los campos de presentación que falten en el inventario y en las
     * preparaciones offline con los datos conocidos de cada producto.
     */
    private fun hydratePackagingMetadata(data: JSONObject) {
        // Fills missing packaging fields so inventory rows and preparation products share the same
        // box and price data.
        val knownProducts = mutableMapOf<Int, JSONObject>()
        val preparations = data.optJSONObject("preparaciones_offline") ?: JSONObject()
        val preparationKeys = preparations.keys()
        while (preparationKeys.hasNext()) {
            val preparation = preparations.optJSONObject(preparationKeys.next()) ?: continue
            val products = preparation.optJSONArray("productos") ?: JSONArray()
            for (index in 0 until products.length()) {
                val product = products.optJSONObject(index) ?: continue
                val productId = product.optInt("producto_id")
                // Sources are gathered from preparation products first; when several preparations
                // hold a product, the last one read wins.
                if (productId > 0) knownProducts[productId] = product
            }
        }

        // Only these fields are filled, and only when the target lacks them or holds null.
        val packagingFields = listOf(
            "permite_venta_caja", "unidades_por_caja", "precio_caja", "precio_caja_catalogo",
            "precio_unitario", "precio_unitario_catalogo", "unidad",
        )
        val inventory = data.optJSONArray("inventario") ?: JSONArray()
        for (index in 0 until inventory.length()) {
            val row = inventory.optJSONObject(index) ?: continue
            val productId = row.optInt("producto_id")
            val source = knownProducts[productId]
            if (source != null) {
                // Inventory rows take missing fields from a preparation product with the same id.
                packagingFields.forEach { field ->
                    if ((!row.has(field) || row.isNull(field)) && source.has(field) && !source.isNull(field)) {
                        row.put(field, source.opt(field))
                    }
                }
            }
            // The filled inventory row then becomes the source for that id, so the preparation
            // pass below copies from inventory.
            knownProducts[productId] = row
            inventory.put(index, row)
        }
        data.put("inventario", inventory)

        // Second pass over the preparations: each product takes still-missing fields from the
        // inventory row or preparation product known for its id.
        val normalizedKeys = preparations.keys()
        while (normalizedKeys.hasNext()) {
            val preparation = preparations.optJSONObject(normalizedKeys.next()) ?: continue
            val products = preparation.optJSONArray("productos") ?: JSONArray()
            for (index in 0 until products.length()) {
                val product = products.optJSONObject(index) ?: continue
                val source = knownProducts[product.optInt("producto_id")]
                if (source != null) {
                    packagingFields.forEach { field ->
                        if ((!product.has(field) || product.isNull(field)) && source.has(field) && !source.isNull(field)) {
                            product.put(field, source.opt(field))
                        }
                    }
                }
                products.put(index, product)
            }
            preparation.put("productos", products)
        }
        data.put("preparaciones_offline", preparations)
    }

    /**
     * Copies present, non-null client fields from source to target; absent or null keys leave the
     * target's value.
     */
    private fun copyClientMetadata(source: JSONObject, target: JSONObject) {
        listOf(
            "cliente_id", "orden", "cliente_nombre", "nombre", "telefono", "direccion",
            "latitud", "longitud", "credito_permitido", "qr_requerido", "qr_offline_sha256",
        ).forEach { key ->
            if (source.has(key) && !source.isNull(key)) {
                // nombre is written as cliente_nombre. nombre comes after cliente_nombre in the
                // list, so when both are present nombre wins.
                target.put(if (key == "nombre") "cliente_nombre" else key, source.opt(key))
            }
        }
    }

    /**
     * Looks up by stop id key first and then scans for the first entry whose parada_id matches the
     * stop or whose cliente_id matches the client; null when none matches.
     */
    private fun clientByStop(clients: JSONObject, stopId: Int, clientId: Int): JSONObject? {
        clients.optJSONObject(stopId.toString())?.let { return it }
        val keys = clients.keys()
        while (keys.hasNext()) {
            val candidate = clients.optJSONObject(keys.next()) ?: continue
            if (candidate.optInt("parada_id") == stopId || candidate.optInt("cliente_id") == clientId) return candidate
        }
        return null
    }

    /**
     * Returns the stop's own hash when set, else the client entry's, else an empty string, which
     * callers treat as not prepared.
     */
    private fun expectedQrHash(data: JSONObject, stop: JSONObject): String {
        val directHash = stop.optString("qr_offline_sha256")
        if (directHash.isNotBlank()) return directHash
        val clients = data.optJSONObject("clientes_offline") ?: return ""
        return clientByStop(clients, stop.optInt("id"), stop.optInt("cliente_id"))?.optString("qr_offline_sha256").orEmpty()
    }

    /**
     * Returns the index of the first object whose key holds the value, or -1; non-object entries
     * are skipped.
     */
    private fun findObjectIndex(array: JSONArray, key: String, value: Int): Int {
        for (index in 0 until array.length()) {
            if (array.optJSONObject(index)?.optInt(key) == value) return index
        }
        return -1
    }

    /**
     * These are the three closed states; any other estado, including an empty one, counts as open.
     */
    private fun isFinished(state: String): Boolean = state in setOf("entregado", "no_entregado", "parcial")

    /**
     * Maps a seed to a negative id between -999,999,999 and -10,000.
     */
    private fun stableNegativeId(seed: String): Int {
        // Widening to Long before abs avoids the overflow of abs(Int.MIN_VALUE). Example: hashCode
        // 1,234,567,890 gives -234,567,890; hashCode -5 gives 5, raised to the 10,000 floor, so
        // -10,000.
        val positive = abs(seed.hashCode().toLong())
        return -(max(10_000L, positive % 1_000_000_000L)).toInt()
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters.
     */
    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * One sync_queue row as read by the queue queries; payload is an empty object when the stored
     * JSON did not parse.
     */
    data class QueueItem(
        val id: Long,
        val operationUuid: String,
        val routeId: Int,
        val stopId: Int,
        val action: String,
        val payload: JSONObject,
        val attempts: Int,
        val status: String,
    )

    /**
     * One gps_queue row; payload is an empty object when the stored JSON did not parse.
     */
    data class LocationItem(
        val id: Long,
        val routeId: Int,
        val payload: JSONObject,
    )

    /**
     * Counts from offlineCoverage describing how much of the cached route can be worked offline.
     */
    data class OfflineCoverage(
        val stopCount: Int,
        val clientCount: Int,
        val preparationCount: Int,
        val qrRequiredCount: Int,
        val qrPreparedCount: Int,
    ) {
        /**
         * Example: 3 stops, 3 clients, 3 preparations and 2 of 2 QR hashes gives true; one missing
         * preparation or hash gives false, and so does a package with no stops.
         */
        val complete: Boolean
            get() = stopCount > 0
                && clientCount == stopCount
                && preparationCount == stopCount
                && qrPreparedCount == qrRequiredCount
    }

    companion object {
        private const val DATABASE_NAME = "rutapan_route_lifecycle.db"
        private const val DATABASE_VERSION = 1
        /**
         * Cap on stored points per route, applied by the trim in queueLocation.
         */
        private const val MAX_GPS_POINTS = 720
    }
}
