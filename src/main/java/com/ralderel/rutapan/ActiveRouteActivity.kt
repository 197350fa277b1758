/*
 * Renders the driver's current route from the data passed by loadDriverData, and rebuilds the
 * whole screen on every resume and after every sync. The route id, state and date that render
 * stores in fields are later read by the button handlers. Start, send-to-warehouse and empty-visit
 * actions do not call the server themselves. They queue an operation in offlineStore, update local
 * state, enqueue OfflineSyncScheduler, then call syncOfflineNow with load as its callback so the
 * screen redraws. Other actions open separate activities, passing the route and stop ids as
 * extras. While the route is "en_proceso", each render also starts TrackingService.
 */
package com.ralderel.rutapan

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Shows the driver's active route with its progress, offline state and pending stops. */
class ActiveRouteActivity : BaseActivity() {
    private lateinit var root: LinearLayout
    /**
     * routeId, routeState and routeDate are set only when render finds an operational route; if
     * none is found, they keep their earlier values.
     */
    private var routeId = 0
    private var routeState = ""
    private var routeDate = ""
    /**
     * Taken from the second argument of the loadDriverData callback; it is one of the conditions
     * for showing the offline card.
     */
    private var offlineMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.vertical(this)
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.driver(this, "ruta")))
    }
    /**
     * Reloading here redraws the stops after the scanner, incident or visit activities return.
     */
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        loadDriverData { data, offline ->
            offlineMode = offline
            render(data)
        }
    }

    private fun render(data: JSONObject) {
        // render runs many times per screen life, so the old views are removed first to avoid
        // showing each block twice.
        root.removeAllViews()
        BusinessIdentity.absorb(data, session)
        // A route that RoutePolicy.isOperational rejects for its state or date is treated the same
        // as a missing route.
        val ruta = data.optJSONObject("ruta")?.takeIf { RoutePolicy.isOperational(it.optString("estado"), it.optString("fecha")) }
        if (ruta == null) {
            root.addView(Ui.heroTitle(this, "Ruta"))
            root.addView(Ui.empty(this, "No hay una ruta asignada."))
            return
        }
        routeId = ruta.optInt("id")
        routeState = ruta.optString("estado")
        routeDate = ruta.optString("fecha")
        val pending = data.array("paradas_pendientes")
        val allStops = data.array("paradas")
        val summary = data.optJSONObject("resumen") ?: JSONObject()
        val completed = summary.optInt("entregadas") + summary.optInt("no_entregadas")
        // Visited stops count toward progress whether they were delivered or not. Example: 3
        // delivered plus 1 not delivered out of 10 stops gives 4*100/10 = 40. coerceIn caps the
        // value at 100 if the summary counts exceed the stop list, and an empty list yields 0
        // instead of dividing by zero.
        val progress = if (allStops.isNotEmpty()) (completed * 100 / allStops.size).coerceIn(0, 100) else 0
        val pendingSync = offlineStore.pendingCount(routeId)
        val failedSync = offlineStore.failedCount(routeId)
        val coverage = offlineStore.offlineCoverage(routeId)

        root.addView(Ui.heroTitle(this, ruta.optString("nombre", "Ruta de hoy")))
        root.addView(Ui.eyebrow(this, "${ruta.optString("fecha")} · ${routeState.replace('_', ' ')}"))
        root.addView(Ui.progressBlock(this, "Progreso de Ruta", "$completed/${allStops.size} clientes", progress, "$progress% completado", true))
        root.addView(Ui.secondaryButton(this, "Visitas realizadas") { startActivity(Intent(this, VisitedStopsActivity::class.java)) })
        // The card appears in offline mode or when anything is unsynced or the offline download is
        // incomplete. Being offline with full coverage and nothing pending shows only the status
        // line, with no sync button.
        if (offlineMode || pendingSync > 0 || failedSync > 0 || !coverage.complete) {
            root.addView(Ui.card(this, Ui.vertical(this, 7).apply {
                addView(if (coverage.complete) Ui.status(this@ActiveRouteActivity, "Ruta disponible sin internet", true) else Ui.warningStatus(this@ActiveRouteActivity, "Preparación offline incompleta"))
                addView(Ui.muted(this@ActiveRouteActivity, "Pendientes de sincronizar: $pendingSync${if (failedSync > 0) " · errores: $failedSync" else ""}"))
                // retryFailed runs first, then the sync, whose completion reloads this screen.
                if (pendingSync > 0 || failedSync > 0 || !coverage.complete) addView(Ui.secondaryButton(this@ActiveRouteActivity, "Sincronizar ruta") { offlineStore.retryFailed(); syncOfflineNow { load() } })
            }))
        }

        // "Iniciar ruta" appears only for a "pendiente" route that RoutePolicy.canStart accepts
        // and whose offline coverage is complete; otherwise a warning or hint is shown instead.
        if (routeState == "pendiente") {
            if (!RoutePolicy.canStart(routeState, routeDate)) {
                root.addView(Ui.warningStatus(this, "Esta ruta no corresponde al día de hoy"))
            } else if (coverage.complete) {
                root.addView(Ui.button(this, "Iniciar ruta") { startRoute() })
            } else {
                root.addView(Ui.muted(this, "Completa la descarga offline antes de iniciar."))
            }
        }

        root.addView(Ui.sectionLabel(this, "Paradas de hoy"))
        if (pending.isEmpty()) {
            root.addView(Ui.empty(this, "Todas las visitas están finalizadas."))
            // With no pending stops, an in-progress route offers the warehouse hand-off behind a
            // confirmation dialog, while "cierre_pendiente" shows a waiting card. Other states
            // show only the empty message.
            if (routeState == "en_proceso") root.addView(Ui.button(this, "Enviar ruta a conteo de bodega") {
                AlertDialog.Builder(this)
                    .setTitle("Enviar ruta a bodega")
                    .setMessage("La solicitud quedará guardada aunque no exista internet. Se enviará después de sincronizar todas las visitas anteriores.")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Enviar") { _, _ -> sendRouteToWarehouse() }
                    .show()
            }) else if (routeState == "cierre_pendiente") root.addView(Ui.card(this, Ui.vertical(this, 7).apply {
                addView(Ui.subtitle(this@ActiveRouteActivity, "Esperando cierre de bodega"))
                addView(Ui.muted(this@ActiveRouteActivity, "Los datos permanecen en el teléfono hasta que el administrador confirme el conteo."))
            }))
        } else pending.forEach { root.addView(stopCard(it)) }

        if (routeState == "en_proceso") {
            // Every render of an in-progress route stores it as the active route and starts the
            // foreground tracking service again. The GPS interval comes from the session.
            session.activeRouteId = routeId
            ContextCompat.startForegroundService(
                this,
                Intent(this, TrackingService::class.java)
                    .putExtra("ruta_id", routeId)
                    .putExtra("gps_interval_seconds", session.gpsPulseSeconds)
            )
        }
    }

    /**
     * Builds one pending-stop card: a header with order badge, name and optional address, then
     * validation and incident status, then only the action buttons the route state and stop flags
     * allow.
     */
    private fun stopCard(stop: JSONObject): View {
        val content = Ui.vertical(this, 8)
        val qrVerified = stop.optBoolean("qr_verificado")
        val validationType = stop.optString("validacion_tipo")
        val incidentAttempts = stop.optInt("incidencia_intentos")
        val incidentBlocked = stop.optBoolean("incidencia_requiere_bodega")
        content.addView(Ui.horizontal(this, 9).apply {
            addView(Ui.badge(this@ActiveRouteActivity, stop.optInt("orden").toString(), "#2E68EE", "#DDEAFF"))
            addView(Ui.vertical(this@ActiveRouteActivity, 0).apply {
                addView(Ui.subtitle(this@ActiveRouteActivity, stop.optString("cliente_nombre")).apply { setPadding(0, 0, 0, 0) })
                if (stop.optString("direccion").isNotBlank()) addView(Ui.muted(this@ActiveRouteActivity, stop.optString("direccion")))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
        // validacion_tipo is checked before qr_verificado, so its texts take precedence. The
        // boolean passed is qrVerified whichever text is chosen.
        content.addView(Ui.status(this, when {
            validationType == "alta_georreferenciada" -> "Alta georreferenciada validada"
            validationType == "qr_offline" -> "QR validado sin internet · pendiente de sincronizar"
            qrVerified -> "Visita validada por QR"
            else -> "QR pendiente"
        }, qrVerified))
        if (incidentAttempts > 0) {
            content.addView(Ui.status(this,
                if (incidentBlocked) "Incidencia pendiente para cierre en bodega" else "Incidencia registrada · intento $incidentAttempts", false))
            val lastReason = stop.optString("incidencia_ultimo_motivo").replace('_', ' ')
            if (lastReason.isNotBlank()) content.addView(Ui.muted(this, "Último motivo: $lastReason"))
        }

        // Scan and incident actions require an in-progress route and a stop that is neither
        // QR-verified nor blocked for the warehouse.
        if (routeState == "en_proceso" && !qrVerified && !incidentBlocked) {
            // A missing permite_escanear counts as true; an explicit false means an earlier visit
            // must be finished or justified first.
            if (stop.optBoolean("permite_escanear", true)) {
                content.addView(Ui.button(this, "Escanear QR del cliente") {
                    startActivity(Intent(this, QrScannerActivity::class.java)
                        .putExtra("ruta_id", routeId)
                        .putExtra("parada_id", stop.optInt("id")))
                })
                content.addView(Ui.secondaryButton(this, "Cliente no disponible / QR inaccesible") {
                    startActivity(Intent(this, IncidentActivity::class.java)
                        .putExtra("ruta_id", routeId)
                        .putExtra("parada_id", stop.optInt("id"))
                        .putExtra("cliente_nombre", stop.optString("cliente_nombre"))
                        .putExtra("incidencia_intentos", incidentAttempts))
                })
            } else content.addView(Ui.muted(this, "Finaliza o justifica primero la visita anterior."))
        } else if (incidentBlocked) {
            content.addView(Ui.muted(this, "Esta parada ya no bloquea las visitas siguientes. El administrador podrá cerrarla cuando la camioneta regrese a bodega."))
        }
        // These buttons depend only on permite_operar (false when absent) and the route state,
        // independent of the scan block above.
        if (routeState == "en_proceso" && stop.optBoolean("permite_operar")) {
            content.addView(Ui.button(this, "Registrar visita completa") { openVisit(stop) })
            content.addView(Ui.secondaryButton(this, "Finalizar visita sin movimientos") {
                confirmEmptyVisit(stop, false)
            })
            content.addView(Ui.dangerButton(this, "Marcar no entregado") {
                confirmEmptyVisit(stop, true)
            })
        }
        return Ui.card(this, content)
    }

    private fun startRoute() {
        // The state and date are checked again here, even though the button is rendered only when
        // canStart passes.
        if (!RoutePolicy.canStart(routeState, routeDate)) {
            Ui.toast(this, "No puedes iniciar una ruta pendiente de otra fecha."); return
        }
        val payload = JSONObject().put("ruta_id", routeId)
        // The start is queued, then marked locally and made the active route before any sync is
        // attempted.
        offlineStore.queueOperation("iniciar_ruta", payload, routeId)
        offlineStore.markRouteStarted(routeId)
        session.activeRouteId = routeId
        OfflineSyncScheduler.enqueue(this)
        syncOfflineNow { load() }
    }

    /**
     * Queues the close request, marks the route as sent locally, clears activeRouteId to 0 and
     * stops tracking before syncing, so the hand-off is recorded even without internet.
     */
    private fun sendRouteToWarehouse() {
        val payload = JSONObject().put("ruta_id", routeId)
        offlineStore.queueOperation("cerrar_ruta", payload, routeId)
        offlineStore.markRouteSentToWarehouse(routeId)
        session.activeRouteId = 0
        stopService(Intent(this, TrackingService::class.java))
        OfflineSyncScheduler.enqueue(this)
        Ui.toast(this, "Ruta guardada para entrega en bodega.")
        syncOfflineNow { load() }
    }

    private fun openVisit(stop: JSONObject) {
        startActivity(
            Intent(this, SaleChangeActivity::class.java)
                .putExtra("ruta_id", routeId)
                .putExtra("parada_id", stop.optInt("id"))
                .putExtra("cliente_id", stop.optInt("cliente_id"))
                .putExtra("cliente_nombre", stop.optString("cliente_nombre"))
        )
    }

    /**
     * Completes a visit without item-level movements, either as attended or as
     * not delivered; a not-delivered visit requires a reason.
     */
    private fun confirmEmptyVisit(stop: JSONObject, notDelivered: Boolean) {
        val input = EditText(this).apply {
            // The hint tells the driver whether the note is required; the check itself runs in the
            // positive-button handler.
            hint = if (notDelivered) "Motivo obligatorio de no entrega" else "Observaciones opcionales"
            minLines = 2
        }
        AlertDialog.Builder(this)
            .setTitle(if (notDelivered) "Marcar no entregado" else "Finalizar sin movimientos")
            .setMessage("${stop.optString("cliente_nombre")}\n\nLa visita quedará guardada en el teléfono y se sincronizará al recuperar internet.")
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Confirmar") { _, _ ->
                val notes = input.text?.toString()?.trim().orEmpty()
                // The standard positive button has already dismissed the dialog, so a blank reason
                // only shows a toast and the driver must reopen the dialog.
                if (notDelivered && notes.isBlank()) {
                    Ui.toast(this, "Captura el motivo de no entrega.")
                } else saveEmptyVisit(stop, notDelivered, notes)
            }
            .show()
    }

    /**
     * Builds a visit with no items and every money field at 0, both at the top level and in
     * offline_summary. The notes go to motivo_no_entrega for a not-delivered visit or to notas
     * otherwise, and the other field is left empty.
     */
    private fun saveEmptyVisit(stop: JSONObject, notDelivered: Boolean, notes: String) {
        val payload = JSONObject()
            .put("operacion_uuid", UUID.randomUUID().toString())
            .put("ruta_id", routeId)
            .put("parada_id", stop.optInt("id"))
            .put("cliente_id", stop.optInt("cliente_id"))
            .put("resultado", if (notDelivered) "no_entregada" else "atendida")
            .put("items", JSONArray())
            .put("saldo_favor_aplicado", 0)
            .put("efectivo_recibido", 0)
            .put("transferencia_recibida", 0)
            .put("credito_generado", 0)
            .put("motivo_no_entrega", if (notDelivered) notes else "")
            .put("notas", if (notDelivered) "" else notes)
            .put("device_id", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty())
            .put("version_app", BuildConfig.VERSION_NAME)
            .put("offline_summary", JSONObject()
                .put("subtotal_venta_bruta", 0)
                .put("valor_producto_retirado", 0)
                .put("valor_producto_reemplazado", 0)
                .put("importe_deduccion_no_reemplazado", 0)
                .put("importe_a_cobrar", 0)
                .put("efectivo_recibido", 0)
                .put("transferencia_recibida", 0)
                .put("credito_generado", 0)
                .put("saldo_favor_generado", 0))

        // The visit is queued with its stop id and its freshly generated operacion_uuid.
        offlineStore.queueOperation(
            "guardar_visita_v2",
            payload,
            routeId,
            stop.optInt("id"),
            payload.optString("operacion_uuid")
        )
        // The visit is applied to local data right after queueing, and the reload after sync then
        // shows the stop as visited.
        offlineStore.applyVisitLocally(payload)
        OfflineSyncScheduler.enqueue(this)
        Ui.toast(this, "Visita guardada en el teléfono.")
        syncOfflineNow { load() }
    }
}
