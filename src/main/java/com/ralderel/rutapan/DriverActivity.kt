/*
 * Builds the driver's home panel, refreshing it on every resume. Loading shows a progress card,
 * then render draws the screen from the driver data: route summary, truck stock, offline sync
 * status, the route action, printing and a closing card. render stores the route id, state and
 * date in fields, and startRouteOfflineFirst and manageTracking read them, so they rely on render
 * having run first. Starting a route is queued locally before any network sync, and the tracking
 * service is started or stopped to match the route state.
 */
package com.ralderel.rutapan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import org.json.JSONObject

class DriverActivity : BaseActivity() {
    private lateinit var root: LinearLayout
    /**
     * Together with routeState and routeDate, written only when render finds an operational route;
     * until then they hold these defaults.
     */
    private var routeId = 0
    private var routeState = ""
    private var routeDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.vertical(this)
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.driver(this, "panel")))
        // Permissions are requested once at creation, not on every resume.
        requestBasePermissions()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here refreshes the panel after returning from settings, the active route
        // screen or the printer setup.
        load()
    }

    private fun requestBasePermissions() {
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.CAMERA)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        // Only the permissions still missing are requested under request code 80, and nothing is
        // requested when all are granted.
        if (permissions.isNotEmpty()) ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 80)
    }

    private fun load() {
        // Clearing first keeps repeated loads from stacking loading cards.
        root.removeAllViews()
        val (loadingCard, progress, status) = Ui.progressCard(
            this,
            "Revisando información guardada…"
        )
        root.addView(loadingCard)
        // The bar value is clamped to 0–100, but the text shows the raw value. On completion the
        // GPS pulse becomes the config value, or 60 when the config has no such key. The session
        // value is kept only when the config object itself is absent.
        loadDriverData(
            onProgress = { value, message ->
                progress.progress = value.coerceIn(0, 100)
                status.text = "$value% · $message"
            }
        ) { data, offline ->
            session.gpsPulseSeconds = data.optJSONObject("config")?.optInt("gps_pulse_seconds", 60)
                ?: session.gpsPulseSeconds
            render(data, offline)
        }
    }

    private fun render(data: JSONObject, offline: Boolean) {
        // Removes the loading card before the panel is built.
        root.removeAllViews()

        // Absorbe la identidad del negocio.
        BusinessIdentity.absorb(data, session)

        // Saludo de cabecera.
        val header = Ui.horizontal(this, 10)
        header.addView(Ui.vertical(this, 0).apply {
            addView(Ui.eyebrow(this@DriverActivity, "Buenos días,"))
            addView(Ui.heroTitle(this@DriverActivity, session.userName.ifBlank { "Repartidor" }))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(Ui.compactButton(this, "Configuración") {
            startActivity(Intent(this, DriverSettingsActivity::class.java))
        })
        root.addView(header)

        // A route that RoutePolicy rejects for its state and date is handled exactly like having
        // no route.
        val ruta = data.optJSONObject("ruta")?.takeIf {
            RoutePolicy.isOperational(it.optString("estado"), it.optString("fecha"))
        }
        if (ruta == null) {
            // Clearing the active route and stopping the service keeps GPS from running for a
            // route that is no longer operational.
            session.activeRouteId = 0
            stopService(Intent(this, TrackingService::class.java))
            root.addView(Ui.sectionLabel(this, "Ruta de hoy"))
            root.addView(Ui.empty(this, "No tienes una ruta asignada para hoy."))
            root.addView(Ui.secondaryButton(this, "Actualizar información") { load() })
            root.addView(logoutButton())
            return
        }

        routeId = ruta.optInt("id")
        routeState = ruta.optString("estado")
        routeDate = ruta.optString("fecha")
        val summary = data.optJSONObject("resumen") ?: JSONObject()
        val stops = data.array("paradas")
        val totalStops = stops.size
        // Not-delivered stops count as visited. With 10 stops, 4 delivered and 1 not delivered,
        // visitedStops is 5.
        val visitedStops = summary.optInt("entregadas") + summary.optInt("no_entregadas")
        // A missing "pendientes" falls back to total minus visited, floored at 0, so that example
        // gives 5.
        val pendingStops = summary.optInt("pendientes", (totalStops - visitedStops).coerceAtLeast(0))
        // Integer division truncates, so 3 of 7 stops gives 42.
        val percent = if (totalStops > 0) (visitedStops * 100 / totalStops).coerceIn(0, 100) else 0
        // Coverage is computed once and feeds both the sync card and the start-route decision.
        val offlineCoverage = offlineStore.offlineCoverage(routeId)

        // Tarjeta principal de la ruta del día.
        root.addView(Ui.card(this, Ui.infoRow(
            this,
            "Ruta de hoy: " + ruta.optString("nombre", "Ruta"),
            ruta.optString("fecha"),
            routeState.replace('_', ' ')
        )))

        // Métricas del día: visitados / pendientes / total de ventas.
        val v2 = summary.optString("flujo_version") == "v2"
        // The v2 flow reports the gross sale field, while older summaries use "total".
        val totalVentas = summary.optDouble(if (v2) "venta_bruta" else "total")
        root.addView(Ui.sectionLabel(this, "Resumen del día"))
        root.addView(Ui.horizontal(this, 8).apply {
            addView(Ui.metricTile(this@DriverActivity, "Visitados", visitedStops.toString(), "#D9F8EA", "#12BE7A"), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.metricTile(this@DriverActivity, "Pendientes", pendingStops.toString(), "#FFE1E1", "#FF4D4F"), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.metricTile(this@DriverActivity, "Total ventas", money(totalVentas), "#DDEAFF", "#2E68EE"), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })

        // Estado del camión + progreso de la ruta.
        val inventario = data.array("inventario")
        // Loaded stock includes reloads. With 40 loaded, 10 reloaded and 15 sold, vendidoPct is
        // 15*100/50 = 30.
        val cargado = inventario.sumOf { it.optInt("cantidad_cargada") + it.optInt("cantidad_recargada") }
        val vendido = inventario.sumOf { it.optInt("cantidad_vendida") }
        val vendidoPct = if (cargado > 0) (vendido * 100 / cargado).coerceIn(0, 100) else 0
        root.addView(Ui.sectionLabel(this, "Estado del camión"))
        root.addView(Ui.progressBlock(this, "Carga vendida", "$vendido/$cargado unids", vendidoPct, "$vendidoPct% completado"))
        root.addView(Ui.progressBlock(this, "Progreso de ruta", "$visitedStops/$totalStops clientes", percent, "$percent% completado", true))

        val pending = offlineStore.pendingCount()
        val failed = offlineStore.failedCount()
        // Failed operations are subtracted from the pending count, floored at 0. With 5 pending
        // and 2 failed, 3 are shown as still to send.
        val retryable = (pending - failed).coerceAtLeast(0)
        val locations = offlineStore.locationCount()
        // The sync card appears only when offline, when work or GPS points are queued, or when
        // offline preparation is incomplete.
        if (offline || pending > 0 || locations > 0 || !offlineCoverage.complete) {
            root.addView(Ui.sectionLabel(this, "Sincronización"))
            val sync = Ui.vertical(this, 8)
            sync.addView(
                if (!offline && failed == 0 && retryable == 0 && locations == 0 && offlineCoverage.complete) {
                    Ui.status(this, "Datos al día", true)
                } else {
                    Ui.warningStatus(
                        this,
                        if (offline) "Trabajando sin conexión" else "Hay datos por sincronizar"
                    )
                }
            )
            sync.addView(Ui.muted(
                this,
                "Por enviar: $retryable · con error: $failed · GPS: $locations"
            ))
            if (!offlineCoverage.complete) {
                sync.addView(Ui.muted(
                    this,
                    "La preparación offline aún no está completa."
                ))
            }
            if (failed > 0) {
                val lastError = offlineStore.lastFailedError()
                if (lastError.isNotBlank()) sync.addView(Ui.muted(this, "Último error: $lastError"))
            }
            sync.addView(Ui.secondaryButton(this, "Sincronizar ahora") {
                // Failed operations are requeued first, so the scheduled job and the immediate
                // sync both pick them up. The panel reloads when the sync finishes.
                offlineStore.retryFailed()
                OfflineSyncScheduler.enqueue(this)
                syncOfflineNow { load() }
            })
            root.addView(Ui.card(this, sync))
        }

        // Acción principal de la ruta.
        root.addView(Ui.sectionLabel(this, "Acción de ruta"))
        // Only a pending route can be started from here. Any other operational state opens the
        // active route screen.
        if (routeState == "pendiente") {
            // A pending route dated another day still passes as operational, but it cannot be
            // started.
            if (!RoutePolicy.canStart(routeState, routeDate)) {
                root.addView(Ui.warningStatus(this, "Esta ruta no corresponde al día de hoy"))
                root.addView(Ui.muted(
                    this,
                    "Actualiza la información. Una ruta pendiente de otra fecha no puede iniciarse desde Android."
                ))
            } else if (offlineCoverage.complete) {
                root.addView(Ui.button(this, "Iniciar ruta") { startRouteOfflineFirst() })
            } else {
                val preparing = Ui.vertical(this, 8)
                preparing.addView(Ui.warningStatus(this, "Preparación offline incompleta"))
                preparing.addView(Ui.muted(
                    this,
                    "Conéctate y sincroniza antes de iniciar para descargar clientes, QR, productos e inventarios."
                ))
                root.addView(Ui.card(this, preparing))
            }
        } else {
            root.addView(Ui.button(
                this,
                if (pendingStops > 0) "Continuar ruta" else "Revisar cierre de ruta"
            ) { startActivity(Intent(this, ActiveRouteActivity::class.java)) })
        }

        // Printing is offered once no stops remain, or while the route awaits closing.
        if (pendingStops == 0 || routeState == "cierre_pendiente") {
            root.addView(Ui.secondaryButton(this, "Imprimir desglose final 50 mm") {
                val preferences = ThermalPrinterPreferences(this)
                // Without a configured printer the driver is sent to printer settings instead of
                // printing.
                if (!preferences.configured) {
                    Ui.toast(this, "Configura primero la impresora térmica.")
                    startActivity(Intent(this, PrinterSettingsActivity::class.java))
                } else {
                    // Printing runs in a coroutine, and any exception becomes a toast with its
                    // message or a generic text.
                    lifecycleScope.launch {
                        try {
                            ThermalPrinterManager(this@DriverActivity).printRouteSummary(
                                data,
                                session.userName
                            )
                            Ui.toast(this@DriverActivity, "Desglose enviado a la impresora.")
                        } catch (e: Exception) {
                            Ui.toast(
                                this@DriverActivity,
                                e.message ?: "No fue posible imprimir el desglose."
                            )
                        }
                    }
                }
            })
        }

        val cierre = data.optJSONObject("cierre_pendiente")
        if (cierre != null) {
            val box = Ui.vertical(this, 8)
            box.addView(Ui.subtitle(this, "Ruta entregada a bodega"))
            box.addView(Ui.infoRow(
                this,
                "Efectivo esperado",
                value = money(cierre.optDouble("efectivo_esperado", cierre.optDouble("dinero_esperado")))
            ))
            box.addView(Ui.muted(this, "Esperando conteo y confirmación del administrador."))
            root.addView(Ui.card(this, box))
        }
        // Runs last so that it sees the route fields set above.
        manageTracking()
    }

    private fun startRouteOfflineFirst() {
        // Checks the stored state and date again at tap time, using the same policy.
        if (!RoutePolicy.canStart(routeState, routeDate)) {
            Ui.toast(
                this,
                "Esta ruta no puede iniciarse porque no corresponde a una ruta pendiente de hoy."
            )
            return
        }
        // Queuing the start locally before any network call records it even without a connection.
        // The route is then marked started, made the active route and handed to the background
        // scheduler.
        offlineStore.queueOperation("iniciar_ruta", JSONObject().put("ruta_id", routeId), routeId)
        offlineStore.markRouteStarted(routeId)
        session.activeRouteId = routeId
        OfflineSyncScheduler.enqueue(this)
        // Sincroniza de inmediato y recarga el panel al terminar.
        syncOfflineNow { load() }
    }

    private fun manageTracking() {
        // An "en_proceso" route without fine location matches neither branch, so the service and
        // the active route id are left as they were.
        if (routeState == "en_proceso" && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            session.activeRouteId = routeId
            ContextCompat.startForegroundService(
                this,
                Intent(this, TrackingService::class.java)
                    .putExtra("ruta_id", routeId)
                    .putExtra("gps_interval_seconds", session.gpsPulseSeconds)
            )
        } else if (routeState != "en_proceso") {
            // Any other state clears the active route and stops tracking.
            session.activeRouteId = 0
            stopService(Intent(this, TrackingService::class.java))
        }
    }

    private fun logoutButton(): MaterialButton = Ui.secondaryButton(this, "Cerrar sesión") {
        // The session is cleared, tracking stopped and the login screen opened only after the
        // logout post returns inside this block. finishAffinity then closes the activity stack.
        runApi {
            api.post("logout")
            session.clear()
            stopService(Intent(this, TrackingService::class.java))
            startActivity(Intent(this, LoginActivity::class.java))
            finishAffinity()
        }
    }
}
