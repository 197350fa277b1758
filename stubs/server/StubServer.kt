// Stand-in of the app's company server, for the tests and the start command: the JDK's HTTP server
// on 127.0.0.1 answering POST /mobile/api.php for every action the app sends, working on its own
// state loaded fresh from stubs/server/seed.json at each start. This file: server, state, helpers,
// login and dispatch; StubRoutes.kt holds the driver's actions, StubAdmin.kt the admin ones.
package com.ralderel.rutapan.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    /**
     * The whole server state: empresa, config, usuarios, productos, clientes, rutas (each with
     * paradas, carga, visitas, incidencias, ubicaciones), prospectos, cortes, sesiones (token to
     * user id) and operaciones (offline_operation_uuid already applied).
     */
    @Volatile
    var state = JSONObject()
        private set
    private var server: HttpServer? = null
    private val lock = Any()

    /** Loads the seed and listens on 127.0.0.1:[port] (0 = any free port); returns the bound port. */
    @Synchronized
    fun start(port: Int, seedPath: String = "stubs/server/seed.json"): Int {
        stop()
        state = seed(JSONObject(File(seedPath).readText()))
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/mobile/api.php") { handle(it) }
        http.start()
        server = http
        return http.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        val reply = try {
            if (exchange.requestMethod != "POST") fail(405, "Método no permitido.")
            val body = try {
                JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            } catch (e: Exception) {
                fail(400, "Solicitud inválida.")
            }
            val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            synchronized(lock) {
                // A failed action leaves no partial change behind.
                val before = state.toString()
                try {
                    dispatch(body.optString("accion"), body, token)
                } catch (e: Exception) {
                    state = JSONObject(before)
                    throw e
                }
            }
        } catch (e: StubError) {
            status = e.status
            JSONObject().put("ok", false).put("error", e.message)
        } catch (e: Exception) {
            status = 500
            JSONObject().put("ok", false).put("error", "Error interno del servidor: ${e.message}")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun seed(s: JSONObject): JSONObject {
        listOf("usuarios", "productos", "clientes", "rutas", "prospectos", "cortes").forEach { s.arr(it) }
        listOf("empresa", "config", "sesiones", "operaciones").forEach { s.def(it, JSONObject()) }
        s.list("productos").forEach { p ->
            p.def("permite_venta_caja", false).def("unidades_por_caja", 1).def("precio_caja", p.optDouble("precio", 0.0) * p.optInt("unidades_por_caja", 1))
        }
        s.list("clientes").forEach { it.def("inventario", JSONObject()) }
        s.list("rutas").forEach { r ->
            r.def("estado", "pendiente").def("notas", "")
            if (r.has("dia")) r.put("fecha", LocalDate.now().plusDays(r.optLong("dia")).toString())
            listOf("paradas", "carga", "visitas", "incidencias", "ubicaciones").forEach { r.arr(it) }
            r.list("paradas").forEach { it.def("estado", "pendiente").def("qr_requerido", true) }
        }
        return s
    }
}

internal class StubError(val status: Int, message: String) : Exception(message)

internal fun fail(status: Int, message: String): Nothing = throw StubError(status, message)

private val S: JSONObject get() = StubServer.state

private fun dispatch(action: String, body: JSONObject, token: String): JSONObject {
    if (action == "login") return login(body)
    val sessions = S.getJSONObject("sesiones")
    val user = S.list("usuarios").byId(sessions.optInt(token)).takeIf { token.isNotBlank() }
        ?: fail(401, "Tu sesión no es válida. Inicia sesión de nuevo.")
    // Every queued operation carries offline_operation_uuid (inside "visita" for a synced visit);
    // a repeated one is answered ok without applying it again.
    val uuid = body.optString("offline_operation_uuid")
        .ifBlank { body.optJSONObject("visita")?.optString("offline_operation_uuid").orEmpty() }
    val applied = S.getJSONObject("operaciones")
    if (uuid.isNotBlank() && applied.has(uuid)) {
        return obj("ok" to true, "data" to obj("duplicada" to true, "offline_operation_uuid" to uuid))
    }
    if (action.startsWith("admin_") && user.optString("rol") !in setOf("admin", "almacen")) {
        fail(403, "No tienes permiso para esta acción.")
    }
    val routeId = body.optInt("ruta_id")
    val data = when (action) {
        "logout" -> obj("sesion_cerrada" to (sessions.remove(token) != null))
        "bootstrap" -> bootstrap(user)
        "descargar_ruta_offline" -> routePackage(driverRoute(user, routeId), user)
        "reportar_ubicaciones" -> reportLocations(user, body)
        "iniciar_ruta" -> startRoute(driverRoute(user, routeId))
        "verificar_cliente_qr" -> verifyQr(user, body)
        "preparar_visita_v2" -> prepareVisit(user, body)
        "sincronizar_visita_offline_v2" -> syncVisit(user, body)
        "reportar_incidencia_parada" -> reportIncident(user, body)
        "cerrar_ruta" -> closeByDriver(driverRoute(user, routeId))
        "registrar_prospecto" -> obj("prospecto_id" to newProspect(user, body).id)
        "registrar_prospecto_con_venta_offline" -> prospectWithSale(user, body)
        "listar_prospectos" -> listProspects(user)
        "preparar_venta_prospecto" -> prepareProspectSale(user, body)
        "admin_seguimiento_ruta" -> tracking(route(routeId))
        "admin_cerrar_ruta_con_pendientes" -> closeWithPending(route(routeId), body)
        "admin_programar_ruta" -> programRoute(user, body)
        "admin_detalle_ruta" -> loadDetail(route(routeId))
        "admin_cargar_ruta" -> loadRoute(route(routeId), body)
        "admin_detalle_cierre" -> cutDetail(body)
        "admin_confirmar_cierre" -> confirmCut(body)
        "admin_etiquetas_termicas" -> labels()
        else -> fail(400, "Acción no reconocida: $action")
    }
    if (uuid.isNotBlank()) applied.put(uuid, action)
    val reply = obj("ok" to true, "data" to data)
    // These two are read at the top level by the app.
    if (action == "admin_programar_ruta" || action == "reportar_ubicaciones") reply.merge(data)
    return reply
}

private fun login(body: JSONObject): JSONObject {
    val email = body.optString("email").trim()
    val password = body.optString("password")
    if (email.isBlank() || password.isBlank()) fail(400, "Captura correo y contraseña.")
    val user = S.list("usuarios").firstOrNull {
        it.optString("email").equals(email, ignoreCase = true) && it.optString("password") == password
    } ?: fail(400, "Correo o contraseña incorrectos.")
    val token = UUID.randomUUID().toString().replace("-", "")
    S.getJSONObject("sesiones").put(token, user.id)
    return obj(
        "ok" to true, "token" to token, "user" to userJson(user),
        "config" to S.opt("config"), "empresa" to S.opt("empresa"),
    )
}

internal fun userJson(user: JSONObject) = pick(user, "id", "nombre", "rol", "email")

internal fun route(id: Int): JSONObject = S.list("rutas").byId(id) ?: fail(404, "La ruta no existe.")

internal fun driverRoute(user: JSONObject, id: Int): JSONObject = route(id).also {
    if (it.optInt("repartidor_id") != user.id) fail(403, "La ruta no pertenece a tu usuario.")
}

internal fun userName(id: Int) = S.list("usuarios").byId(id)?.optString("nombre").orEmpty()

internal fun JSONObject.list(key: String): List<JSONObject> =
    optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()

internal fun JSONObject.arr(key: String): JSONArray = optJSONArray(key) ?: JSONArray().also { put(key, it) }

internal fun JSONObject.def(key: String, value: Any): JSONObject = apply { if (!has(key)) put(key, value) }

internal fun JSONObject.merge(other: JSONObject): JSONObject = apply { other.keys().forEach { put(it, other.get(it)) } }

internal val JSONObject.id get() = optInt("id")

internal val JSONObject.status: String get() = optString("estado")

internal fun List<JSONObject>.byId(id: Int) = firstOrNull { it.id == id }

internal fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

internal fun jarr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }

internal fun pick(src: JSONObject, vararg keys: String) = JSONObject().apply { keys.forEach { if (src.has(it)) put(it, src.get(it)) } }

internal fun copy(o: JSONObject) = JSONObject(o.toString())

internal fun nextId(items: List<JSONObject>) = (items.maxOfOrNull { it.id } ?: 0) + 1

internal fun cents(value: Double) = Math.round(value * 100.0) / 100.0

internal fun today() = LocalDate.now().toString()

internal fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

internal fun sha256(text: String) =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
