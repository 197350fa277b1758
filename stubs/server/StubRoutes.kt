// Stand-in of the app's company server (see StubServer.kt): the driver's side — the offline route
// package and preparations, route start and close, QR checks, visits, incidents, locations and
// prospects, each worked on the server state.
package com.ralderel.rutapan.stubserver

import java.time.LocalDateTime
import java.time.YearMonth
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

private val S: JSONObject get() = StubServer.state
private val FINISHED = setOf("entregado", "no_entregado", "parcial")
private val MONEY_KEYS = listOf(
    "venta_bruta", "valor_producto_retirado", "valor_producto_reemplazado", "deduccion_no_reemplazado",
    "descuento_cambio_desde_caja", "importe_a_cobrar", "efectivo_recibido", "transferencia_recibida",
    "credito_generado", "saldo_favor_generado", "saldo_favor_aplicado", "total_recibido",
)

internal fun finished(stop: JSONObject) = stop.status in FINISHED

internal fun client(id: Int): JSONObject = S.list("clientes").byId(id) ?: fail(404, "El cliente no existe.")

internal fun product(id: Int) = S.list("productos").byId(id)

internal fun clientQr(c: JSONObject) = "RUTAPAN|CLIENTE|${c.id}|C%04d".format(c.id)

private fun stopOf(route: JSONObject, id: Int) = route.list("paradas").byId(id) ?: fail(404, "La parada no pertenece a la ruta.")

private fun driverActive(user: JSONObject) = S.list("rutas").firstOrNull {
    it.optInt("repartidor_id") == user.id && it.status == "en_proceso"
}

/** A stop that needs a QR waits while a QR stop with a lower orden is unfinished. */
private fun locked(route: JSONObject, stop: JSONObject) = stop.optBoolean("qr_requerido") && !finished(stop) &&
    route.list("paradas").any { it.optBoolean("qr_requerido") && !finished(it) && it.optInt("orden") < stop.optInt("orden") }

private fun checkOrder(route: JSONObject, stop: JSONObject) {
    if (locked(route, stop)) fail(422, "Debes finalizar primero las paradas anteriores de la ruta.")
}

internal fun routeHeader(r: JSONObject) = pick(r, "id", "nombre", "estado", "fecha", "notas", "repartidor_id")
    .put("repartidor_nombre", userName(r.optInt("repartidor_id")))

internal fun addStop(route: JSONObject, clientId: Int, prospectId: Int): JSONObject {
    val stop = obj(
        "id" to nextId(S.list("rutas").flatMap { it.list("paradas") }), "cliente_id" to clientId, "estado" to "pendiente",
        "orden" to (route.list("paradas").maxOfOrNull { it.optInt("orden") } ?: 0) + 1, "qr_requerido" to true, "prospecto_id" to prospectId,
    )
    // A stop for a prospect is an on-the-spot geo-referenced sign-up: no QR to scan.
    if (prospectId > 0) stop.put("qr_requerido", false).put("qr_verificado", true).put("estado", "llegue")
        .put("validacion_tipo", "alta_georreferenciada")
    route.arr("paradas").put(stop)
    return stop
}

private fun clientInfo(stop: JSONObject): JSONObject {
    val c = client(stop.optInt("cliente_id"))
    val qr = stop.optBoolean("qr_requerido")
    return pick(c, "telefono", "direccion", "latitud", "longitud", "credito_permitido")
        .put("parada_id", stop.id).put("cliente_id", c.id).put("nombre", c.optString("nombre"))
        .put("cliente_nombre", c.optString("nombre")).put("qr_requerido", qr)
        .put("qr_offline_sha256", if (qr) sha256(clientQr(c)) else "")
}

private fun stopJson(route: JSONObject, stop: JSONObject): JSONObject {
    val lock = locked(route, stop)
    val qr = stop.optBoolean("qr_requerido")
    val verified = stop.optBoolean("qr_verificado")
    return clientInfo(stop).merge(stop).put("bloqueada_por_orden", lock)
        .put("permite_escanear", qr && !verified && !lock).put("permite_operar", !lock && (!qr || verified))
}

internal fun productLine(p: JSONObject): JSONObject {
    val month = YearMonth.now().toString()
    return pick(p, "codigo_barras", "categoria", "precio", "permite_venta_caja", "unidades_por_caja", "precio_caja")
        .put("producto_id", p.id).put("producto_nombre", p.optString("nombre")).put("precio_unitario", p.optDouble("precio"))
        .put("precio_unitario_catalogo", p.optDouble("precio")).put("precio_caja_catalogo", p.optDouble("precio_caja"))
        .put("promociones", jarr(p.list("promociones").map { copy(it).put("mes", month) }))
}

/** The truck: loaded, sold, replaced and withdrawn pieces per product, and what remains. */
internal fun inventory(route: JSONObject): List<JSONObject> = route.list("carga").mapNotNull { row ->
    val p = product(row.optInt("producto_id")) ?: return@mapNotNull null
    productLine(p).merge(row).put("cantidad_restante", max(0, row.optInt("cantidad_cargada") - row.optInt("cantidad_vendida") - row.optInt("cantidad_reemplazada")))
}

internal fun preparation(route: JSONObject, stop: JSONObject): JSONObject {
    val c = client(stop.optInt("cliente_id"))
    val stock = c.optJSONObject("inventario") ?: JSONObject()
    val truck = inventory(route).associateBy { it.optInt("producto_id") }
    val products = S.list("productos").map { p ->
        productLine(p).put("cantidad_camioneta", truck[p.id]?.optInt("cantidad_restante") ?: 0)
            .put("cantidad_cliente", stock.optInt(p.id.toString()))
    }
    return obj(
        "ya_registrada" to finished(stop), "ruta_id" to route.id, "parada_id" to stop.id,
        "cliente_id" to c.id, "cliente_nombre" to c.optString("nombre"),
        "credito_permitido" to c.optBoolean("credito_permitido"), "saldo_favor_disponible" to c.optDouble("saldo_favor", 0.0),
        "ventas_suman_inventario_cliente" to true, "productos" to jarr(products),
    )
}

/** Totals of the route, computed from its stops, visits and incidents. */
internal fun summary(route: JSONObject): JSONObject {
    val visits = route.list("visitas")
    val stops = route.list("paradas")
    val done = stops.count { finished(it) }
    val s = obj("flujo_version" to "v2")
    MONEY_KEYS.forEach { key -> s.put(key, cents(visits.sumOf { it.optDouble(key, 0.0) })) }
    fun pieces(key: String) = visits.sumOf { v -> v.list("items").sumOf { it.optInt(key) } }
    return s.put("visitas_realizadas", visits.size)
        .put("entregadas", stops.count { it.status in setOf("entregado", "parcial") })
        .put("no_entregadas", stops.count { it.status == "no_entregado" })
        .put("pendientes", stops.size - done).put("paradas", stops.size).put("paradas_finalizadas", done)
        .put("paradas_pendientes", stops.size - done).put("qr_verificadas", stops.count { it.optBoolean("qr_verificado") })
        .put("incidencias", route.list("incidencias").size)
        .put("cantidad_vendida", pieces("cantidad_venta_nueva")).put("cantidad_retirada", pieces("cantidad_retirada_cliente"))
        .put("cantidad_reemplazada", pieces("cantidad_reemplazada")).put("cantidad_sin_reemplazar", pieces("cantidad_sin_reemplazar"))
}

internal fun movements(route: JSONObject): List<JSONObject> = route.list("visitas").map { v ->
    copy(v).put("tipo", "visita").put("efectivo", v.optDouble("efectivo_recibido"))
        .put("transferencia", v.optDouble("transferencia_recibida")).put("credito", v.optDouble("credito_generado"))
}

internal fun cutJson(cut: JSONObject): JSONObject {
    val r = route(cut.optInt("ruta_id"))
    val s = summary(r)
    return pick(cut, "estado", "motivo").put("corte_id", cut.id).put("ruta_id", r.id).put("ruta_nombre", r.optString("nombre"))
        .put("fecha", r.optString("fecha")).put("repartidor_nombre", userName(r.optInt("repartidor_id")))
        .put("efectivo_esperado", s.optDouble("efectivo_recibido")).put("efectivo_recibido", s.optDouble("efectivo_recibido"))
}

internal fun closureFor(route: JSONObject) = S.list("cortes")
    .firstOrNull { it.optInt("ruta_id") == route.id && it.status == "pendiente" }?.let { cutJson(it) }

/** Sends the route to the warehouse count: cierre_pendiente with a pending corte. */
internal fun closeRoute(route: JSONObject, reason: String): JSONObject {
    route.put("estado", "cierre_pendiente").put("cerrada_en", now())
    val cut = obj("id" to nextId(S.list("cortes")), "ruta_id" to route.id, "estado" to "pendiente", "motivo" to reason, "creado_en" to now())
    S.arr("cortes").put(cut)
    return cutJson(cut)
}

internal fun routePackage(route: JSONObject, user: JSONObject): JSONObject {
    val stops = route.list("paradas").sortedBy { it.optInt("orden") }
    val clients = JSONObject()
    val preparations = JSONObject()
    stops.forEach {
        clients.put(it.id.toString(), clientInfo(it))
        preparations.put(it.id.toString(), preparation(route, it))
    }
    val paradas = stops.map { stopJson(route, it) }
    return obj(
        "empresa" to S.opt("empresa"), "ruta" to routeHeader(route), "user" to userJson(user), "config" to S.opt("config"),
        "paradas" to jarr(paradas), "paradas_pendientes" to jarr(paradas.filter { it.status !in FINISHED }),
        "clientes_offline" to clients, "preparaciones_offline" to preparations, "inventario" to jarr(inventory(route)),
        "resumen" to summary(route), "visitas_realizadas" to route.arr("visitas"), "movimientos_dia" to jarr(movements(route)),
        "cierre_pendiente" to closureFor(route),
    )
}

internal fun startRoute(route: JSONObject): JSONObject {
    when (route.status) {
        "pendiente" -> if (route.optString("fecha") != today()) fail(422, "La ruta no corresponde al día de hoy.")
            else route.put("estado", "en_proceso").put("iniciada_en", now())
        "en_proceso", "cierre_pendiente" -> Unit
        else -> fail(400, "La ruta ya fue cerrada.")
    }
    return routeHeader(route)
}

/** Visits need a started route; a synced visit also starts today's pending route. */
private fun ensureWorking(route: JSONObject, autoStart: Boolean) {
    when (route.status) {
        "en_proceso" -> Unit
        "pendiente" -> if (autoStart && route.optString("fecha") == today()) startRoute(route)
            else fail(422, "La ruta no está activa; iníciala primero.")
        else -> fail(400, "La ruta ya fue enviada a bodega o cerrada.")
    }
}

internal fun closeByDriver(route: JSONObject): JSONObject = when (route.status) {
    "en_proceso" -> {
        if (route.list("paradas").any { !finished(it) }) fail(422, "Finaliza primero todas las paradas de la ruta.")
        closeRoute(route, "Enviada a bodega por el repartidor")
    }
    "pendiente" -> fail(422, "La ruta no está activa; iníciala primero.")
    else -> closureFor(route) ?: routeHeader(route)
}

private fun checkQr(stop: JSONObject, payload: JSONObject) {
    if (payload.optString("qr") != clientQr(client(stop.optInt("cliente_id")))) {
        fail(400, "El QR no corresponde al cliente de esta parada.")
    }
}

private fun markQr(stop: JSONObject, payload: JSONObject) {
    stop.put("qr_verificado", true).put("validacion_tipo", "qr").put("qr_verificado_en", now())
    if (stop.status in setOf("pendiente", "en_camino")) stop.put("estado", "llegue")
    if (payload.has("latitud")) stop.put("qr_latitud", payload.opt("latitud")).put("qr_longitud", payload.opt("longitud"))
}

internal fun verifyQr(user: JSONObject, body: JSONObject): JSONObject {
    val route = driverRoute(user, body.optInt("ruta_id"))
    val stop = stopOf(route, body.optInt("parada_id"))
    if (route.status !in setOf("pendiente", "en_proceso")) fail(400, "La ruta ya no admite validaciones de clientes.")
    checkQr(stop, body)
    checkOrder(route, stop)
    markQr(stop, body)
    return pick(stop, "estado", "qr_verificado").put("parada_id", stop.id).put("cliente_id", stop.optInt("cliente_id"))
        .put("cliente_nombre", client(stop.optInt("cliente_id")).optString("nombre"))
}

internal fun prepareVisit(user: JSONObject, body: JSONObject): JSONObject {
    val route = driverRoute(user, body.optInt("ruta_id"))
    val stop = stopOf(route, body.optInt("parada_id"))
    if (!finished(stop)) return preparation(route, stop)
    val visit = route.list("visitas").lastOrNull { it.optInt("parada_id") == stop.id }
        ?: obj("cliente_nombre" to client(stop.optInt("cliente_id")).optString("nombre"), "estado" to stop.status)
    return obj("ya_registrada" to true, "visita" to visit)
}

internal fun syncVisit(user: JSONObject, body: JSONObject): JSONObject {
    val visit = body.optJSONObject("visita") ?: fail(400, "Falta la visita.")
    val route = driverRoute(user, visit.optInt("ruta_id"))
    return applyVisit(route, stopOf(route, visit.optInt("parada_id")), visit, body.optJSONObject("qr_validacion"))
}

private fun promotion(p: JSONObject, units: Int, base: Double): Double {
    if (units <= 0 || base <= 0.0) return 0.0
    return p.list("promociones").filter { units >= it.optInt("cantidad_minima", 1) }.maxOfOrNull { rule ->
        val value = rule.optDouble("valor_descuento", 0.0)
        cents(min(base, if (rule.optString("tipo_descuento") == "porcentaje") min(100.0, value) * base / 100.0 else value * units))
    } ?: 0.0
}

/**
 * Records a visit at catalog prices: the truck, the client's stock and balance follow its items,
 * the stop ends entregado or no_entregado.
 */
private fun applyVisit(route: JSONObject, stop: JSONObject, visit: JSONObject, qr: JSONObject?): JSONObject {
    ensureWorking(route, autoStart = true)
    if (finished(stop)) fail(400, "La parada ya tiene una visita registrada.")
    checkOrder(route, stop)
    if (qr != null) { checkQr(stop, qr); markQr(stop, qr) }
    val c = client(stop.optInt("cliente_id"))
    val stock = c.getJSONObject("inventario")
    val lines = JSONArray()
    val groups = listOf("items_vendidos", "items_retirados", "items_reemplazados", "items_sin_reemplazar").associateWith { JSONArray() }
    var beforePromotion = 0.0; var promotions = 0.0; var gross = 0.0; var retired = 0.0; var replaced = 0.0
    var deduction = 0.0; var boxDiscount = 0.0
    visit.list("items").forEach { item ->
        val id = item.optInt("producto_id")
        val p = product(id) ?: fail(400, "Producto inválido en la visita.")
        val price = p.optDouble("precio")
        val perBox = if (p.optBoolean("permite_venta_caja") && p.optInt("unidades_por_caja") > 1) p.optInt("unidades_por_caja") else 1
        val boxes = if (perBox > 1) item.optInt("cantidad_venta_cajas") else 0
        val loose = item.optInt("cantidad_venta_unidades_sueltas", item.optInt("cantidad_venta_nueva"))
        val fromBox = if (item.optString("modo_cambio_caja") == "caja_vendida_cubre_cambio") item.optInt("cantidad_reemplazada_desde_caja_vendida") else 0
        val units = max(0, boxes * perBox + loose - fromBox)
        val out = item.optInt("cantidad_retirada_cliente")
        val back = item.optInt("cantidad_reemplazada")
        val without = max(0, out - back)
        val row = route.list("carga").firstOrNull { it.optInt("producto_id") == id }
            ?: obj("producto_id" to id, "cantidad_cargada" to 0, "cantidad_vendida" to 0, "cantidad_reemplazada" to 0, "cantidad_retirada" to 0)
                .also { route.arr("carga").put(it) }
        val left = row.optInt("cantidad_cargada") - row.optInt("cantidad_vendida") - row.optInt("cantidad_reemplazada")
        if (units + back > left) fail(422, "La camioneta no tiene suficiente ${p.optString("nombre")}.")
        val lineBefore = cents(boxes * p.optDouble("precio_caja") + loose * price)
        val lineBox = cents(fromBox * p.optDouble("precio_caja") / perBox)
        val linePromotion = promotion(p, units, max(0.0, lineBefore - lineBox))
        val lineGross = cents(max(0.0, lineBefore - linePromotion))
        beforePromotion += lineBefore; promotions += linePromotion; gross += lineGross; boxDiscount += lineBox
        retired += out * price; replaced += back * price; deduction += without * price
        row.put("cantidad_vendida", row.optInt("cantidad_vendida") + units)
            .put("cantidad_reemplazada", row.optInt("cantidad_reemplazada") + back)
            .put("cantidad_retirada", row.optInt("cantidad_retirada") + out)
        stock.put(id.toString(), max(0, item.optInt("cantidad_cliente_antes") - out + back + units))
        lines.put(copy(item).put("producto_nombre", p.optString("nombre")).put("permite_venta_caja", perBox > 1)
            .put("unidades_por_caja", perBox).put("precio_unitario", price).put("precio_caja", p.optDouble("precio_caja"))
            .put("cantidad_venta_nueva", units).put("cantidad_sin_reemplazar", without)
            .put("importe_descuento_promocion", linePromotion).put("subtotal_venta", lineGross))
        listOf(units to lineGross, out to out * price, back to back * price, without to without * price)
            .zip(groups.values).forEach { (line, group) ->
                if (line.first > 0) group.put(obj("producto_id" to id, "producto_nombre" to p.optString("nombre"), "cantidad" to line.first,
                    "subtotal" to cents(line.second), "permite_venta_caja" to (perBox > 1), "unidades_por_caja" to perBox))
            }
    }
    gross = cents(gross)
    val credit = cents(deduction + boxDiscount)
    val subtotal = cents(max(0.0, gross - credit))
    val generated = cents(max(0.0, credit - gross))
    val applied = cents(minOf(max(0.0, visit.optDouble("saldo_favor_aplicado", 0.0)), c.optDouble("saldo_favor", 0.0), subtotal))
    val cash = visit.optDouble("efectivo_recibido", 0.0)
    val transfer = visit.optDouble("transferencia_recibida", 0.0)
    val onCredit = visit.optDouble("credito_generado", 0.0)
    c.put("saldo_favor", cents(c.optDouble("saldo_favor", 0.0) - applied + generated))
        .put("saldo_pendiente", cents(c.optDouble("saldo_pendiente", 0.0) + onCredit))
    val delivered = visit.optString("resultado") != "no_entregada"
    stop.put("estado", if (delivered) "entregado" else "no_entregado").put("hora_entrega", now())
        .put("motivo_no_entrega", visit.optString("motivo_no_entrega"))
    val visits = route.arr("visitas")
    val folio = "RP-%d-%04d".format(route.id, visits.length() + 1)
    val record = pick(visit, "operacion_uuid", "notas", "motivo_no_entrega", "referencia_transferencia")
        .put("id", nextId(S.list("rutas").flatMap { it.list("visitas") })).put("folio", folio)
        .put("parada_id", stop.id).put("cliente_id", c.id)
        .put("cliente_nombre", c.optString("nombre")).put("orden", stop.optInt("orden")).put("estado", stop.status)
        .put("qr_verificado", stop.optBoolean("qr_verificado"))
        .put("validacion_tipo", stop.optString("validacion_tipo")).put("creado_en", now())
        .put("fecha_recibo", LocalDateTime.now().withNano(0).toString()).put("items", lines)
    mapOf(
        "subtotal_venta_antes_promocion" to beforePromotion, "importe_descuento_promociones" to promotions, "venta_bruta" to gross,
        "subtotal_venta_bruta" to gross, "valor_producto_retirado" to retired, "valor_producto_reemplazado" to replaced,
        "deduccion_no_reemplazado" to deduction, "importe_deduccion_no_reemplazado" to deduction, "descuento_cambio_desde_caja" to boxDiscount,
        "importe_descuento_cambio_desde_caja" to boxDiscount, "saldo_favor_aplicado" to applied, "saldo_favor_generado" to generated,
        "importe_a_cobrar" to subtotal - applied, "efectivo_recibido" to cash, "transferencia_recibida" to transfer,
        "credito_generado" to onCredit, "total_recibido" to cash + transfer,
    ).forEach { (key, amount) -> record.put(key, cents(amount)) }
    groups.forEach { (key, group) -> record.put(key, group) }
    visits.put(record)
    S.list("prospectos").byId(stop.optInt("prospecto_id"))?.takeIf { delivered }
        ?.put("estado", "convertido_con_venta")?.put("venta_folio", folio)
    return record
}

internal fun reportIncident(user: JSONObject, body: JSONObject): JSONObject {
    val route = driverRoute(user, body.optInt("ruta_id"))
    val stop = stopOf(route, body.optInt("parada_id"))
    if (route.status != "en_proceso") fail(422, "La ruta no está activa; iníciala primero.")
    if (finished(stop)) fail(400, "La parada ya fue finalizada.")
    checkOrder(route, stop)
    val attempt = stop.optInt("incidencia_intentos") + 1
    // The first incident always retries later; from the second one the driver's choice applies.
    val action = if (attempt < 2) "reintentar" else body.optString("accion_incidencia", "reintentar")
    val reason = body.optString("motivo", "otro")
    stop.put("orden", (route.list("paradas").maxOfOrNull { it.optInt("orden") } ?: 0) + 1)
        .put("incidencia_intentos", attempt).put("incidencia_estado", action)
        .put("incidencia_requiere_bodega", action == "pendiente_bodega").put("incidencia_ultimo_motivo", reason)
        .put("incidencia_ultima_observacion", body.optString("observaciones"))
    val photo = body.optString("foto_base64")
    route.arr("incidencias").put(
        pick(body, "observaciones", "latitud", "longitud", "precision_m", "sin_foto_motivo")
            .put("id", nextId(route.list("incidencias"))).put("parada_id", stop.id)
            .put("cliente_nombre", client(stop.optInt("cliente_id")).optString("nombre")).put("intento", attempt).put("motivo", reason)
            .put("motivo_etiqueta", reason.replace('_', ' ').replaceFirstChar { it.uppercase() }).put("accion", action)
            .put("foto_url", if (photo.isBlank()) "" else "data:image/jpeg;base64,$photo").put("created_at", now()),
    )
    return pick(stop, "orden", "incidencia_intentos", "incidencia_estado", "incidencia_requiere_bodega").put("parada_id", stop.id)
}

internal fun reportLocations(user: JSONObject, body: JSONObject): JSONObject {
    var received = 0
    body.list("ubicaciones").forEach { point ->
        S.list("rutas").byId(point.optInt("ruta_id"))
            ?.takeIf { it.optInt("repartidor_id") == user.id && it.status == "en_proceso" }
            ?.let { it.arr("ubicaciones").put(copy(point).put("recibida_en", now())); received++ }
    }
    val active = S.list("rutas").filter { it.optInt("repartidor_id") == user.id && it.status == "en_proceso" }
    return obj("recibidas" to received, "rutas_activas" to jarr(active.map { it.id }))
}

internal fun newProspect(user: JSONObject, source: JSONObject): JSONObject {
    val prospect = pick(source, "nombre", "telefono", "direccion", "referencia", "tipo", "notas", "latitud", "longitud", "precision_m", "operacion_uuid")
        .put("id", nextId(S.list("prospectos"))).put("estado", "potencial").put("revision_estado", "pendiente")
        .put("creado_en", now()).put("creado_por", user.id).put("venta_folio", "")
    S.arr("prospectos").put(prospect)
    return prospect
}

/** Turns a prospect into a client with a stop at the end of the route. */
private fun prospectStop(route: JSONObject, prospect: JSONObject): JSONObject {
    val clientId = prospect.optInt("cliente_id").takeIf { it > 0 } ?: pick(prospect, "nombre", "telefono", "direccion", "latitud", "longitud")
        .put("id", nextId(S.list("clientes"))).put("prospecto_id", prospect.id).put("inventario", JSONObject())
        .also { S.arr("clientes").put(it) }.id
    val stop = addStop(route, clientId, prospect.id)
    prospect.put("estado", "convertido").put("cliente_id", clientId).put("parada_id", stop.id).put("ruta_id", route.id)
    return stop
}

internal fun listProspects(user: JSONObject): JSONObject {
    val mine = S.list("prospectos").filter { user.optString("rol") != "repartidor" || it.optInt("creado_por") == user.id }
    return obj("prospectos" to jarr(mine.sortedByDescending { it.id }), "ruta_activa" to driverActive(user)?.let { routeHeader(it) })
}

internal fun prepareProspectSale(user: JSONObject, body: JSONObject): JSONObject {
    val prospect = S.list("prospectos").byId(body.optInt("prospecto_id")) ?: fail(404, "El cliente potencial no existe.")
    if (prospect.status in setOf("convertido_con_venta", "descartado")) fail(422, "Este cliente ya no admite una venta nueva.")
    val route = driverActive(user) ?: fail(422, "Inicia tu ruta para vender a un cliente nuevo.")
    val stop = route.list("paradas").firstOrNull { it.optInt("prospecto_id") == prospect.id && !finished(it) }
        ?: prospectStop(route, prospect)
    return obj(
        "ruta_id" to route.id, "parada_id" to stop.id, "cliente_id" to stop.optInt("cliente_id"),
        "cliente_nombre" to client(stop.optInt("cliente_id")).optString("nombre"), "prospecto_id" to prospect.id,
    )
}

/** A prospect signed up offline with a sale on a temporary stop: prospect, client, stop and visit. */
internal fun prospectWithSale(user: JSONObject, body: JSONObject): JSONObject {
    val visit = copy(body.optJSONObject("visita") ?: fail(400, "Falta la visita."))
    val route = driverRoute(user, visit.optInt("ruta_id"))
    ensureWorking(route, autoStart = false)
    val prospect = newProspect(user, body.optJSONObject("prospecto") ?: JSONObject())
    val stop = prospectStop(route, prospect)
    val record = applyVisit(route, stop, visit.put("parada_id", stop.id).put("cliente_id", stop.optInt("cliente_id")), null)
    return obj("prospecto_id" to prospect.id, "cliente_id" to stop.optInt("cliente_id"), "parada_id" to stop.id, "folio" to record.optString("folio"))
}
