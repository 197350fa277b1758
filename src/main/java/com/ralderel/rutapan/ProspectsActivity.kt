/*
 * Shows the driver's list of new prospects, merging records from the server with ones still
 * pending on the phone. Each resume clears the layout, shows a loading line, then requests
 * "listar_prospectos" in a coroutine. On success, local pending prospects not already on the
 * server are added, and the list is rendered. On any failure except a 401, the screen renders in
 * offline mode with only the local prospects. The activeRoute field is set before every render and
 * decides the route card's text and whether sale buttons appear.
 */
package com.ralderel.rutapan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProspectsActivity : BaseActivity() {
    private lateinit var root: LinearLayout
    /**
     * Holds the server's "ruta_activa" or, failing that, the cached package route when its estado
     * is "en_proceso". Null means no route card details and no sale buttons.
     */
    private var activeRoute: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.vertical(this)
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.driver(this, "prospectos")))
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes a prospect registered in NewProspectActivity, or a
        // finished sale, show up on return.
        load()
    }

    private fun load() {
        root.removeAllViews()
        root.addView(Ui.heroTitle(this, "Clientes"))
        root.addView(Ui.eyebrow(this, "Cargando clientes nuevos y registros del teléfono…"))

        lifecycleScope.launch {
            // Local pending prospects are read before the request so both the success path and the
            // fallback paths can use them.
            val localProspects = offlineStore.localPendingProspects()
            try {
                val response = api.post("listar_prospectos")
                val data = response.getJSONObject("data")
                // A missing or null "ruta_activa" gives null from optJSONObject, so the cached
                // route is used instead.
                activeRoute = data.optJSONObject("ruta_activa") ?: cachedActiveRoute()
                appendLocalPending(data, localProspects)
                render(data, false)
            } catch (error: ApiException) {
                // A 401 clears the session, opens login and finishes every activity in the task.
                // Nothing is rendered.
                if (error.status == 401) {
                    session.clear()
                    startActivity(Intent(this@ProspectsActivity, LoginActivity::class.java))
                    finishAffinity()
                } else {
                    activeRoute = cachedActiveRoute()
                    render(localOnlyData(localProspects), true)
                }
            } catch (_: Exception) {
                activeRoute = cachedActiveRoute()
                render(localOnlyData(localProspects), true)
            }
        }
    }

    private fun cachedActiveRoute(): JSONObject? {
        // Returns null when there is no stored package, no "ruta" object, or its estado is
        // anything other than exactly "en_proceso".
        val routeJson = offlineStore.loadPackage()?.optJSONObject("ruta") ?: return null
        return routeJson.takeIf { it.optString("estado") == "en_proceso" }
    }

    /**
     * Builds the same shape as the server's "data" so render can treat both alike. activeRoute
     * must already be assigned, since render reads the field rather than this "ruta_activa" entry.
     */
    private fun localOnlyData(localProspects: List<JSONObject>): JSONObject {
        return JSONObject()
            .put("prospectos", JSONArray(localProspects))
            .put("ruta_activa", activeRoute ?: JSONObject.NULL)
    }

    /**
     * Mutates data in place. A local prospect is skipped when its lowercased
     * nombre|telefono|direccion key matches a server record. For example, "Ana", "555", "Centro"
     * gives "ana|555|centro".
     */
    private fun appendLocalPending(data: JSONObject, localProspects: List<JSONObject>) {
        if (localProspects.isEmpty()) return

        // When the server sent no array, a new one is attached to data so the appended items reach
        // render.
        val existing = data.optJSONArray("prospectos") ?: JSONArray().also { data.put("prospectos", it) }
        val seen = mutableSetOf<String>()
        for (index in 0 until existing.length()) {
            val item = existing.optJSONObject(index) ?: continue
            val key = listOf(item.optString("nombre"), item.optString("telefono"), item.optString("direccion"))
                .joinToString("|") { it.lowercase(Locale.getDefault()) }
            seen.add(key)
        }

        // Local items go after all server records, in the reverse of the order the store returned
        // them.
        localProspects.reversed().forEach { local ->
            val key = listOf(local.optString("nombre"), local.optString("telefono"), local.optString("direccion"))
                .joinToString("|") { it.lowercase(Locale.getDefault()) }
            if (key !in seen) {
                existing.put(local)
            }
        }
    }

    private fun render(data: JSONObject, offline: Boolean) {
        root.removeAllViews()
        root.addView(Ui.heroTitle(this, "Clientes"))
        root.addView(Ui.eyebrow(this, "Clientes nuevos y puntos de venta registrados en tu ruta"))

        // Offline mode always shows the sync card. Online, a card appears only when the store
        // still has pending items. Both buttons reload the screen after the sync attempt.
        if (offline) {
            root.addView(Ui.highlightedCard(this, Ui.vertical(this, 8).apply {
                addView(Ui.status(this@ProspectsActivity, "Modo sin conexión", true))
                addView(Ui.text(this@ProspectsActivity, "Mostrando los prospectos pendientes guardados en este teléfono. No perderás los registros ni las ventas capturadas offline."))
                addView(Ui.secondaryButton(this@ProspectsActivity, "Intentar sincronizar ahora") {
                    syncOfflineNow { load() }
                })
            }))
        } else if (offlineStore.pendingCount() > 0) {
            root.addView(Ui.highlightedCard(this, Ui.vertical(this, 8).apply {
                addView(Ui.status(this@ProspectsActivity, "Hay datos pendientes de sincronizar", false))
                addView(Ui.text(this@ProspectsActivity, "RutaPan continuará enviándolos automáticamente. Puedes forzar un intento desde aquí."))
                addView(Ui.secondaryButton(this@ProspectsActivity, "Sincronizar pendientes") {
                    syncOfflineNow { load() }
                })
            }))
        }

        // Copied to a local val so the null checks below can smart-cast the mutable property.
        val route = activeRoute
        root.addView(Ui.highlightedCard(this, Ui.vertical(this, 10).apply {
            addView(Ui.subtitle(this@ProspectsActivity, if (route != null) "Ruta activa disponible" else "Sin ruta iniciada"))
            // trimEnd drops the separator when fecha is empty, so "Ruta 1 · " becomes "Ruta 1".
            // The "Ruta" default applies only when nombre is absent.
            addView(Ui.text(this@ProspectsActivity,
                if (route != null) {
                    "${route.optString("nombre", "Ruta")} · ${route.optString("fecha")}"
                        .trimEnd(' ', '·')
                } else {
                    "Puedes registrar prospectos, pero para venderles sin internet necesitas haber iniciado y descargado una ruta con mercancía."
                }))
        }))

        root.addView(Ui.button(this, "Registrar Nuevo Cliente") {
            startActivity(Intent(this, NewProspectActivity::class.java))
        })

        val prospects = data.array("prospectos")
        root.addView(Ui.sectionLabel(this, "Mis registros recientes"))

        if (prospects.isEmpty()) {
            root.addView(Ui.empty(this, "Todavía no has registrado clientes potenciales."))
            return
        }

        for (prospect in prospects) {
            root.addView(prospectCard(prospect))
        }
    }

    /**
     * A prospect counts as local when local_operation_uuid is non-blank. Local records are always
     * shown as "potencial" and "pendiente", whatever their other fields hold.
     */
    private fun prospectCard(prospect: JSONObject): View {
        val content = Ui.vertical(this, 10)
        val offlineStatus = prospect.optString("offline_status")
        val isLocal = prospect.optString("local_operation_uuid").isNotBlank()
        val status = if (isLocal) "potencial" else prospect.optString("estado", "potencial")
        val reviewStatus = if (isLocal) "pendiente" else prospect.optString("revision_estado", "pendiente")

        content.addView(Ui.subtitle(this, prospect.optString("nombre")))
        if (isLocal) {
            // Only offline_status "failed" changes the label. It is also the only case that adds
            // the retry button below.
            val failed = offlineStatus == "failed"
            content.addView(Ui.status(this, if (failed) "Pendiente con error de sincronización" else "Guardado en el teléfono · pendiente de sincronizar", !failed))
            if (prospect.optBoolean("venta_pendiente")) content.addView(Ui.status(this, "Venta capturada offline", true))
            if (prospect.optString("offline_error").isNotBlank()) {
                content.addView(Ui.muted(this, "Detalle: ${prospect.optString("offline_error")}"))
            }
        } else {
            content.addView(Ui.status(this, statusLabel(status), status != "descartado"))
            content.addView(Ui.status(this, reviewLabel(reviewStatus), reviewStatus == "aprobado"))
        }
        if (prospect.optString("telefono").isNotBlank()) {
            content.addView(Ui.text(this, "Teléfono: ${prospect.optString("telefono")}"))
        }
        content.addView(Ui.text(this, prospect.optString("direccion")))
        if (prospect.optString("referencia").isNotBlank()) {
            content.addView(Ui.muted(this, "Referencia: ${prospect.optString("referencia")}"))
        }
        // optDouble gives NaN for a missing coordinate, which prints as "NaN".
        content.addView(Ui.muted(this, "Ubicación: ${formatCoordinate(prospect.optDouble("latitud"))}, ${formatCoordinate(prospect.optDouble("longitud"))}"))
        // Local records use offline_created_at as epoch milliseconds. Server records use creado_en
        // as sent. An empty result hides the line.
        val created = if (isLocal) formatOfflineDate(prospect.optLong("offline_created_at")) else prospect.optString("creado_en")
        if (created.isNotBlank()) {
            content.addView(Ui.muted(this, "Registrado: $created"))
        }
        if (prospect.optString("venta_folio").isNotBlank()) {
            content.addView(Ui.text(this, "Venta asociada: ${prospect.optString("venta_folio")}"))
        }

        content.addView(Ui.secondaryButton(this, "Abrir ubicación en mapa") {
            // The coordinates are repeated in q so map apps can drop a pin at the point.
            val uri = Uri.parse("geo:${prospect.optDouble("latitud")},${prospect.optDouble("longitud")}?q=${prospect.optDouble("latitud")},${prospect.optDouble("longitud")}")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        })

        // Only server records can be sold, and only with an active route, a state other than
        // converted-with-sale or discarded, and a review that is not rejected. For example, estado
        // "convertido" with review "pendiente" shows "Continuar venta".
        val canSellNow = !isLocal &&
            activeRoute != null &&
            status !in listOf("convertido_con_venta", "descartado") &&
            reviewStatus != "rechazado"
        if (canSellNow) {
            content.addView(Ui.button(this, if (status == "potencial") "Vender en esta visita" else "Continuar venta") {
                prepareSale(prospect)
            })
        }
        if (isLocal && offlineStatus == "failed") {
            content.addView(Ui.secondaryButton(this, "Reintentar sincronización") {
                // Failed operations are reset, background sync is queued, and an immediate sync is
                // tried, then the list reloads.
                offlineStore.retryFailed()
                OfflineSyncScheduler.enqueue(this)
                syncOfflineNow { load() }
            })
        }

        return Ui.card(this, content)
    }

    private fun prepareSale(prospect: JSONObject) {
        runApi {
            // The device's ANDROID_ID, or an empty string if null, is sent with the prospect id.
            // optInt gives 0 when "id" is absent.
            val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            val response = api.post("preparar_venta_prospecto", JSONObject()
                .put("prospecto_id", prospect.optInt("id"))
                .put("device_id", deviceId))
            val data = response.getJSONObject("data")
            // The server's ids for route, stop, client and prospect open the sale screen as a new
            // sale, not a change.
            startActivity(Intent(this, SaleChangeActivity::class.java)
                .putExtra("ruta_id", data.optInt("ruta_id"))
                .putExtra("parada_id", data.optInt("parada_id"))
                .putExtra("cliente_id", data.optInt("cliente_id"))
                .putExtra("cliente_nombre", data.optString("cliente_nombre"))
                .putExtra("prospecto_id", data.optInt("prospecto_id"))
                .putExtra("is_change", false))
        }
    }

    /**
     * Unknown states are shown with underscores turned into spaces, so "en_revision" becomes "en
     * revision".
     */
    private fun statusLabel(status: String): String {
        return when (status) {
            "potencial" -> "Cliente potencial"
            "convertido_con_venta" -> "Cliente con venta registrada"
            "convertido" -> "Registro operativo creado"
            "descartado" -> "Descartado"
            else -> status.replace('_', ' ')
        }
    }

    private fun reviewLabel(status: String): String {
        return when (status) {
            "pendiente" -> "Pendiente de visto bueno administrativo"
            "aprobado" -> "Aprobado como cliente habitual"
            "rechazado" -> "Alta rechazada por administración"
            else -> status.replace('_', ' ')
        }
    }

    /**
     * Locale.US keeps a decimal point on any device locale. Six decimals turn 19.4326 into
     * "19.432600".
     */
    private fun formatCoordinate(value: Double): String {
        return String.format(Locale.US, "%.6f", value)
    }

    private fun formatOfflineDate(value: Long): String {
        // Zero or a missing timestamp yields an empty string. Otherwise the output looks like
        // "05/03/2024 14:07" in device time.
        if (value <= 0) return ""
        return SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(value))
    }
}
