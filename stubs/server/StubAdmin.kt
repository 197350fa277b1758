// Stand-in of the app's company server (see StubServer.kt): bootstrap per role and the admin and
// warehouse actions — route overview and tracking, programming, truck loads, closures and the
// warehouse count, thermal labels — each built from the server state.
package com.ralderel.rutapan.stubserver

import java.time.LocalDate
import kotlin.math.max
import org.json.JSONObject

private val S: JSONObject get() = StubServer.state
private val OPERATIONAL = setOf("pendiente", "en_proceso", "cierre_pendiente")

internal fun adminRow(r: JSONObject): JSONObject = summary(r).merge(routeHeader(r))
    .put("repartidor", userName(r.optInt("repartidor_id")))
    .put("cliente_ids", jarr(r.list("paradas").sortedBy { it.optInt("orden") }.map { it.optInt("cliente_id") }))

internal fun bootstrap(user: JSONObject): JSONObject {
    val data = obj("empresa" to S.opt("empresa"), "config" to S.opt("config"), "usuario" to userJson(user))
    val routes = S.list("rutas")
    if (user.optString("rol") == "repartidor") {
        val mine = routes.filter { it.optInt("repartidor_id") == user.id }
        // The route to work now: the one in progress, else today's pending one, else one at the warehouse.
        val route = mine.firstOrNull { it.status == "en_proceso" }
            ?: mine.firstOrNull { it.status == "pendiente" && it.optString("fecha") == today() }
            ?: mine.firstOrNull { it.status == "cierre_pendiente" }
        return data.put("ruta", route?.let { routeHeader(it) } ?: JSONObject.NULL)
            .put("cierre_pendiente", mine.firstNotNullOfOrNull { closureFor(it) } ?: JSONObject.NULL)
            .put("resumen", summary(route ?: JSONObject()))
            .put("inventario", jarr(route?.let { inventory(it) }.orEmpty()))
            .put("movimientos_dia", jarr(route?.let { movements(it) }.orEmpty()))
    }
    return data
        .put("rutas", jarr(routes.filter { it.status in OPERATIONAL || it.optString("fecha") == today() }.map { adminRow(it) }))
        .put("alertas_rutas", jarr(routes.filter { it.status in OPERATIONAL && it.optString("fecha") < today() }.map { adminRow(it) }))
        .put("cierres_pendientes", jarr(S.list("cortes").filter { it.status == "pendiente" }.map { cutJson(it) }))
        .put("historial_reciente", jarr(routes.filter { it.status in setOf("finalizada", "cancelada") }
            .sortedByDescending { it.optString("fecha") }.take(20).map { adminRow(it) }))
        .put("repartidores", jarr(S.list("usuarios").filter { it.optString("rol") == "repartidor" }.map { userJson(it) }))
        .put("clientes", S.arr("clientes")).put("productos", S.arr("productos"))
}

internal fun tracking(r: JSONObject): JSONObject {
    val visits = r.list("visitas")
    val stops = r.list("paradas").associateBy { it.id }
    fun byProduct(key: String) = jarr(visits.flatMap { it.list(key) }.groupBy { it.optInt("producto_id") }.values.map { lines ->
        copy(lines.first()).put("cantidad", lines.sumOf { it.optInt("cantidad") }).put("subtotal", cents(lines.sumOf { it.optDouble("subtotal") }))
    })
    return obj(
        "ruta" to adminRow(r), "resumen" to summary(r),
        "productos_vendidos" to byProduct("items_vendidos"), "productos_retirados" to byProduct("items_retirados"),
        "productos_reemplazados" to byProduct("items_reemplazados"), "productos_sin_reemplazar" to byProduct("items_sin_reemplazar"),
        "incidencias" to r.arr("incidencias"),
        "visitas" to jarr(visits.map { v ->
            copy(v).merge(pick(stops[v.optInt("parada_id")] ?: JSONObject(), "orden", "incidencia_intentos", "incidencia_ultimo_motivo", "incidencia_ultima_observacion"))
        }),
        "movimientos" to jarr(movements(r)),
    )
}

/** Receives a route at the warehouse: its unfinished stops end no_entregado and the count opens. */
internal fun closeWithPending(r: JSONObject, body: JSONObject): JSONObject {
    val reason = body.optString("motivo").trim()
    if (reason.isBlank()) fail(422, "Captura el motivo del cierre.")
    if (r.status == "cierre_pendiente") closureFor(r)?.let { return it.put("paradas_cerradas", 0) }
    if (r.status != "en_proceso") fail(422, "Solo se puede cerrar en bodega una ruta en proceso.")
    val pending = r.list("paradas").filter { !finished(it) }
    // A stop with neither a visit nor an incident has no evidence: closing it needs the exception.
    if (!body.optBoolean("confirmar_sin_evidencia") && pending.any { it.optInt("incidencia_intentos") == 0 }) {
        fail(422, "Hay paradas sin visita ni incidencia; confirma el cierre sin evidencia.")
    }
    pending.forEach { it.put("estado", "no_entregado").put("motivo_no_entrega", "Cierre en bodega: $reason").put("hora_entrega", now()) }
    return closeRoute(r, reason).put("paradas_cerradas", pending.size)
}

internal fun programRoute(user: JSONObject, body: JSONObject): JSONObject {
    val driver = S.list("usuarios").byId(body.optInt("repartidor_id"))?.takeIf { it.optString("rol") == "repartidor" }
        ?: fail(422, "Selecciona un repartidor válido.")
    val date = runCatching { LocalDate.parse(body.optString("fecha")).toString() }.getOrNull() ?: fail(422, "La fecha no es válida.")
    val clients = body.optJSONArray("clientes")?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty()
    if (clients.isEmpty()) fail(422, "Selecciona al menos un cliente.")
    clients.forEach { client(it) }
    if (S.list("rutas").any { it.optInt("repartidor_id") == driver.id && it.optString("fecha") == date && it.status in OPERATIONAL }) {
        fail(409, "Ese repartidor ya tiene una ruta operativa para la fecha seleccionada.")
    }
    val r = obj(
        "id" to nextId(S.list("rutas")), "nombre" to body.optString("nombre").trim().ifBlank { "Ruta del día" },
        "repartidor_id" to driver.id, "fecha" to date, "estado" to "pendiente", "notas" to body.optString("notas"),
        "origen_tipo" to body.optString("origen_tipo", "manual"), "origen_id" to body.optInt("origen_id"), "creada_por" to user.id,
    )
    listOf("paradas", "carga", "visitas", "incidencias", "ubicaciones").forEach { r.arr(it) }
    S.arr("rutas").put(r)
    clients.forEach { addStop(r, it, 0) }
    return obj("ruta_id" to r.id)
}

internal fun loadDetail(r: JSONObject): JSONObject {
    val load = inventory(r).map { row ->
        val perBox = row.optInt("unidades_por_caja")
        val pieces = row.optInt("cantidad_cargada")
        pick(row, "producto_id", "producto_nombre", "cantidad_cargada", "permite_venta_caja", "unidades_por_caja").apply {
            if (row.optBoolean("permite_venta_caja") && perBox > 1) {
                put("cantidad_cajas_cargadas", pieces / perBox).put("cantidad_unidades_sueltas_cargadas", pieces % perBox)
            }
        }
    }
    return obj("ruta" to adminRow(r), "carga" to jarr(load))
}

/** Replaces the truck load of a pending route; the warehouse stock gives and takes the difference. */
internal fun loadRoute(r: JSONObject, body: JSONObject): JSONObject {
    if (r.status != "pendiente") fail(422, "Solo se puede cargar una ruta pendiente.")
    r.list("carga").forEach { row ->
        product(row.optInt("producto_id"))?.let { it.put("stock_bodega", it.optInt("stock_bodega") + row.optInt("cantidad_cargada")) }
    }
    val rows = body.list("items").mapNotNull { item ->
        val p = product(item.optInt("producto_id")) ?: fail(400, "Producto inválido en la carga.")
        val pieces = if (item.has("cantidad_cajas") || item.has("cantidad_unidades")) {
            item.optInt("cantidad_cajas") * p.optInt("unidades_por_caja") + item.optInt("cantidad_unidades")
        } else item.optInt("cantidad")
        if (pieces < 0 || pieces > p.optInt("stock_bodega")) fail(422, "No hay suficiente ${p.optString("nombre")} en bodega.")
        p.put("stock_bodega", p.optInt("stock_bodega") - pieces)
        if (pieces == 0) null else obj("producto_id" to p.id, "cantidad_cargada" to pieces, "cantidad_vendida" to 0,
            "cantidad_reemplazada" to 0, "cantidad_retirada" to 0)
    }
    r.put("carga", jarr(rows)).put("cargada_en", now())
    return obj("ruta_id" to r.id, "productos" to rows.size, "piezas" to rows.sumOf { it.optInt("cantidad_cargada") })
}

private fun cut(body: JSONObject) = S.list("cortes").byId(body.optInt("corte_id")) ?: fail(404, "El corte no existe.")

internal fun cutDetail(body: JSONObject): JSONObject {
    val cut = cut(body)
    val products = inventory(route(cut.optInt("ruta_id"))).map { row ->
        pick(row, "producto_id", "producto_nombre", "codigo_barras", "unidades_por_caja", "permite_venta_caja", "precio_unitario")
            .put("nombre", row.optString("producto_nombre")).put("esperado_no_vendido", row.optInt("cantidad_restante"))
            .put("producto_retirado_esperado", row.optInt("cantidad_retirada"))
    }
    return obj("corte" to cutJson(cut), "productos" to jarr(products))
}

/** Closes the count: missing pieces and cash become shortfalls, what came back returns to stock. */
internal fun confirmCut(body: JSONObject): JSONObject {
    val cut = cut(body)
    if (cut.status != "pendiente") fail(409, "Este corte ya fue confirmado.")
    val r = route(cut.optInt("ruta_id"))
    fun counts(key: String) = body.list(key).associate { it.optInt("producto_id") to it.optInt("cantidad") }
    val unsold = counts("no_vendido")
    val returned = counts("cambios_recibidos")
    var missing = 0.0
    inventory(r).forEach { row ->
        val id = row.optInt("producto_id")
        val short = max(0, row.optInt("cantidad_restante") - (unsold[id] ?: 0)) + max(0, row.optInt("cantidad_retirada") - (returned[id] ?: 0))
        missing += short * row.optDouble("precio_unitario")
        product(id)?.let { it.put("stock_bodega", it.optInt("stock_bodega") + (unsold[id] ?: 0)) }
    }
    val expected = summary(r).optDouble("efectivo_recibido")
    val reported = body.optDouble("dinero_reportado", 0.0)
    val deduction = body.optDouble("deduccion_aplicada", 0.0)
    val result = obj(
        "corte_id" to cut.id, "ruta_id" to r.id, "efectivo_esperado" to expected, "dinero_reportado" to reported,
        "deduccion_aplicada" to deduction, "faltante_efectivo" to cents(max(0.0, expected - reported - deduction)),
        "faltante_inventario" to cents(missing),
    )
    cut.merge(result).put("estado", "confirmado").put("confirmado_en", now()).put("observaciones", body.optString("observaciones"))
        .put("no_vendido", body.optJSONArray("no_vendido")).put("cambios_recibidos", body.optJSONArray("cambios_recibidos"))
    r.put("estado", "finalizada").put("finalizada_en", now())
    return result
}

internal fun labels(): JSONObject = obj(
    "productos" to jarr(S.list("productos").map { p ->
        pick(p, "id", "nombre", "codigo", "codigo_barras")
            .put("qr", "RUTAPAN|PRODUCTO|${p.optString("codigo")}|${p.id}|${p.optString("codigo_barras")}")
    }),
    "clientes" to jarr(S.list("clientes").map { c ->
        pick(c, "id", "nombre", "direccion").put("codigo", "C%04d".format(c.id)).put("codigo_barras", "").put("qr", clientQr(c))
    }),
)
