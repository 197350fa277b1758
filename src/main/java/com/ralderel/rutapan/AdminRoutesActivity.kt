/*
 * Shows an admin screen that lists delivery routes from the "bootstrap" response, with an alerts
 * section, one card per route, and actions that depend on each route's state. Control runs from
 * onResume to load, then render, then routeCard for each route. Card buttons open the tracking or
 * goods-load screens, or open the forced-close dialog, which posts the closure, may open the
 * warehouse count and then reloads. The only state kept is root, which render empties and refills
 * on every load.
 */
package com.ralderel.rutapan

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

class AdminRoutesActivity : BaseActivity() {
    /**
     * Assigned in onCreate, which runs before onResume calls load, so render always finds it set.
     */
    private lateinit var root: LinearLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.vertical(this)
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.admin(this, "rutas")))
    }

    /**
     * Reloading on every resume means that returning from the tracking, load or warehouse-count
     * screens shows the current server state.
     */
    override fun onResume() { super.onResume(); load() }

    /**
     * Sends "bootstrap" with no body and hands the response's "data" object to render;
     * getJSONObject throws if "data" is absent.
     */
    private fun load() = runApi {
        render(api.post("bootstrap").getJSONObject("data"))
    }

    private fun render(data: JSONObject) {
        // Clearing first makes each load replace the screen instead of stacking duplicate cards.
        root.removeAllViews()
        root.addView(Ui.title(this, "Rutas y seguimiento"))
        root.addView(Ui.muted(this, "Consulta cada repartidor, avance de visitas, comprobaciones QR, producto y dinero por separado."))

        // The alerts header and cards appear only when this array has entries.
        val alerts = data.array("alertas_rutas")
        if (alerts.isNotEmpty()) {
            root.addView(Ui.sectionLabel(this, "Alertas sin cierre"))
            for (alert in alerts) root.addView(Ui.highlightedCard(this, Ui.vertical(this, 8).apply {
                addView(Ui.subtitle(this@AdminRoutesActivity, alert.optString("nombre", "Ruta")))
                addView(Ui.text(this@AdminRoutesActivity, alert.optString("fecha") + " · " + alert.optString("repartidor")))
                // Underscores become spaces, so "en_proceso" displays as "en proceso". Alerts
                // always pass false here, while routeCard passes true only for "finalizada".
                addView(Ui.status(this@AdminRoutesActivity, alert.optString("estado").replace('_',' '), false))
            }))
        }

        root.addView(Ui.sectionLabel(this, "Rutas asignadas y activas"))
        val routes = data.array("rutas")
        // The empty message does not end the render; the refresh button below is still added.
        if (routes.isEmpty()) root.addView(Ui.empty(this, "No hay rutas activas o asignadas para hoy."))
        for (route in routes) {
            val config = data.optJSONObject("config")
            // A missing config object or flag yields false, so the card chooses its layout from
            // the per-route fields alone.
            val v2Active = config?.optBoolean("flujo_visita_v2_activo") == true
            root.addView(routeCard(route, v2Active))
        }
        root.addView(Ui.secondaryButton(this, "Actualizar rutas") { load() })
    }

    private fun routeCard(route: JSONObject, v2Active: Boolean): View {
        val box = Ui.vertical(this, 10)
        box.addView(Ui.subtitle(this, route.optString("nombre", "Ruta")))
        box.addView(Ui.text(this, route.optString("repartidor_nombre") + " · " + route.optString("fecha")))
        box.addView(Ui.status(this, route.optString("estado").replace('_',' '), route.optString("estado") == "finalizada"))

        // With 8 stops and 5 finished this gives 3. It can go negative if the finished count
        // exceeds the total.
        val pendientes = route.optInt("paradas") - route.optInt("paradas_finalizadas")
        // A server-sent "paradas_pendientes" wins. Otherwise the difference is floored at zero, so
        // 4 stops with 6 finished shows 0 rather than -2.
        val pendientesSeguros = route.optInt("paradas_pendientes", pendientes.coerceAtLeast(0))
        // QR verifications are shown against the total stop count, not against the finished stops.
        box.addView(Ui.text(this, "Paradas: ${route.optInt("paradas_finalizadas")}/${route.optInt("paradas")} · Pendientes: $pendientesSeguros · QR: ${route.optInt("qr_verificadas")}/${route.optInt("paradas")}"))
        val incidencias = route.optInt("incidencias")
        // The incidents line is added only for a positive count; a missing key reads as 0 and is
        // skipped.
        if (incidencias > 0) box.addView(Ui.status(this, "$incidencias incidencias registradas", false))

        // Integral-flow figures, falling back to the legacy fields when missing
        if (v2Active || route.has("venta_bruta") || route.has("valor_producto_retirado")) {
            // Each integral-flow field falls back to its legacy key. When both keys are missing,
            // the amount shows as zero.
            val ventaBruta = route.optDouble("venta_bruta", route.optDouble("ventas_total", 0.0))
            val retirado = route.optDouble("valor_producto_retirado", route.optDouble("cambios_total", 0.0))
            val reemplazado = route.optDouble("valor_producto_reemplazado", 0.0)
            // Unlike the amounts around it, this quantity has no legacy key, so older records show
            // 0.
            val noReemplazado = route.optInt("cantidad_sin_reemplazar")
            val deduccion = route.optDouble("deduccion_no_reemplazado", 0.0)
            val aCobrar = route.optDouble("importe_a_cobrar", route.optDouble("ventas_netas", 0.0))
            val efectivo = route.optDouble("efectivo_recibido", route.optDouble("efectivo", 0.0))
            val transferencia = route.optDouble("transferencia_recibida", route.optDouble("transferencia", 0.0))
            val credito = route.optDouble("credito_generado", route.optDouble("credito", 0.0))

            box.addView(Ui.sectionLabel(this, "Producto"))
            // Sold and withdrawn quantities fall back to the legacy "productos_vendidos" and
            // "productos_devueltos" counts.
            box.addView(Ui.text(this, "Venta nueva: ${route.optInt("cantidad_vendida", route.optInt("productos_vendidos"))} pzas · Retirado: ${route.optInt("cantidad_retirada", route.optInt("productos_devueltos"))} pzas"))
            box.addView(Ui.text(this, "Reemplazado: ${route.optInt("cantidad_reemplazada")} pzas · Sin reemplazar: $noReemplazado pzas"))
            box.addView(Ui.text(this, "Venta bruta: ${money(ventaBruta)} · Producto retirado: ${money(retirado)} · Reemplazado: ${money(reemplazado)}"))

            box.addView(Ui.sectionLabel(this, "Dinero"))
            box.addView(Ui.text(this, "Deducción no reemplazado: ${money(deduccion)} · A cobrar: ${money(aCobrar)}"))
            box.addView(Ui.amount(this, "Efectivo ${money(efectivo)} · Transferencia ${money(transferencia)} · Crédito ${money(credito)}"))
        } else {
            // Reached only when v2 is off and neither integral-flow amount key is present.
            box.addView(Ui.text(this, "Productos vendidos: ${route.optInt("productos_vendidos")} pzas · Movimientos históricos de cambio: ${route.optInt("productos_devueltos")} pzas"))
            box.addView(Ui.text(this, "Venta registrada: ${money(route.optDouble("ventas_total"))} · Valor histórico de cambios: ${money(route.optDouble("cambios_total"))}"))
            box.addView(Ui.muted(this, "Registro anterior al flujo integral; las cifras de producto y dinero pueden requerir auditoría."))
        }

        box.addView(Ui.button(this, "Ver seguimiento por visita") {
            // The route id travels as the "ruta_id" extra; a missing id is sent as 0.
            startActivity(Intent(this, AdminRouteTrackingActivity::class.java).putExtra("ruta_id", route.optInt("id")))
        })

        // Loading goods is offered only before the route starts, while its state is "pendiente".
        if (route.optString("estado") == "pendiente") {
            box.addView(Ui.secondaryButton(this, "Cargar mercancía") {
                startActivity(Intent(this, RouteLoadActivity::class.java).putExtra("ruta_id", route.optInt("id")))
            })
        }

        // Uses the same floored pending count as the text above, so the button never appears when
        // that count shows 0.
        if (route.optString("estado") == "en_proceso" && pendientesSeguros > 0) {
            box.addView(Ui.dangerButton(this, "Cerrar en bodega con paradas pendientes") {
                showForcedCloseDialog(route)
            })
        }
        return Ui.card(this, box)
    }

    private fun showForcedCloseDialog(route: JSONObject) {
        val box = Ui.vertical(this, 9)
        // Recomputes the pending count with the same rule as routeCard, because only the route
        // JSON is passed in.
        box.addView(Ui.text(this, "Ruta: ${route.optString("nombre", "Ruta")}\nPendientes: ${route.optInt("paradas_pendientes", (route.optInt("paradas") - route.optInt("paradas_finalizadas")).coerceAtLeast(0))} · Incidencias: ${route.optInt("incidencias")}"))
        val motivo = EditText(this).apply {
            hint = "Motivo del cierre en bodega"
            minLines = 3
        }
        box.addView(motivo)
        val excepcion = CheckBox(this).apply { text = "Confirmar excepcionalmente paradas sin evidencia" }
        box.addView(excepcion)
        box.addView(Ui.muted(this, "Las paradas pendientes se cerrarán como no entregadas. Después se abrirá el conteo normal de bodega."))
        AlertDialog.Builder(this)
            .setTitle("Cerrar ruta al regresar a bodega")
            .setView(box)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Continuar") { _, _ ->
            val razon = motivo.text?.toString()?.trim().orEmpty()
            // The reason is trimmed before the check. A blank reason only shows a toast, and the
            // dialog still closes, so the user must reopen it.
            if (razon.isBlank()) Ui.toast(this, "Captura el motivo del cierre.") else closeRouteWithPending(route.optInt("id"), razon, excepcion.isChecked)
        }.show()
    }

    private fun closeRouteWithPending(rutaId: Int, motivo: String, confirmarExcepcion: Boolean) = runApi {
        // The checkbox state is sent as "confirmar_sin_evidencia", together with the trimmed
        // reason.
        val body = JSONObject()
            .put("ruta_id", rutaId)
            .put("motivo", motivo)
            .put("confirmar_sin_evidencia", confirmarExcepcion)
        val data = api.post("admin_cerrar_ruta_con_pendientes", body).getJSONObject("data")
        Ui.toast(this, "Ruta enviada a conteo. Paradas cerradas: ${data.optInt("paradas_cerradas")}")
        val corteId = data.optInt("corte_id")
        // A missing or zero "corte_id" skips the warehouse count and only refreshes the list.
        if (corteId > 0) startActivity(Intent(this, WarehouseCountActivity::class.java).putExtra("corte_id", corteId))
        // Refreshes the list behind the opened screen. onResume reloads it again when the user
        // returns.
        load()
    }
}
