/*
 * Builds a form for registering a new prospect customer, takes one GPS fix, and on save either
 * starts a sale for the prospect or queues the prospect for background sync. onCreate builds the
 * layout through render, which stores the input views in lateinit fields that captureLocation and
 * save read later. captureLocation fills latitude, longitude and accuracy, and save will not build
 * its JSON payload until the first two are set. If the sell checkbox is ticked, save creates a
 * local prospect sale and opens SaleChangeActivity. Otherwise it queues a "registrar_prospecto"
 * operation, schedules sync, tries one immediate sync and finishes.
 */
package com.ralderel.rutapan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import java.util.UUID

import kotlinx.coroutines.launch

import org.json.JSONObject

class NewProspectActivity : BaseActivity() {
    /**
     * Set only in the success branch of captureLocation, all three together, so accuracy is
     * non-null whenever save gets past its coordinate check.
     */
    private var latitude: Double? = null
    private var longitude: Double? = null
    private var accuracy: Float? = null

    /**
     * Assigned in render; captureLocation and save assume render has already run, or these
     * lateinit reads throw.
     */
    private lateinit var root: LinearLayout
    private lateinit var name: TextInputEditText
    private lateinit var phone: TextInputEditText
    private lateinit var address: TextInputEditText
    private lateinit var reference: TextInputEditText
    private lateinit var notes: TextInputEditText
    private lateinit var type: Spinner
    private lateinit var locationStatus: TextView
    private lateinit var sellNow: CheckBox
    private lateinit var saveButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.vertical(this)
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.driver(this, "prospectos")))
        render()
    }

    private fun render() {
        // Clearing first lets render rebuild the form from scratch; each call replaces the view
        // references held in the fields.
        root.removeAllViews()
        root.addView(Ui.heroTitle(this, "Nuevo Cliente"))
        root.addView(Ui.eyebrow(this, "Registra un nuevo punto de venta en tu ruta"))

        root.addView(Ui.formLabel(this, "Nombre del negocio o cliente"))
        // The returned pair's second is kept as the editable input and its first is the view added
        // to the layout; the next three fields follow the same pattern.
        Ui.field(this, "Ej. Tienda La Victoria").apply { name = second; root.addView(first) }
        root.addView(Ui.formLabel(this, "Teléfono de contacto"))
        Ui.field(this, "Teléfono", InputType.TYPE_CLASS_PHONE).apply { phone = second; root.addView(first) }
        root.addView(Ui.formLabel(this, "Dirección de despacho"))
        Ui.field(this, "Dirección completa").apply { address = second; address.minLines = 2; root.addView(first) }
        root.addView(Ui.formLabel(this, "Referencia para llegar"))
        Ui.field(this, "Entre calles, color del local, etc.").apply { reference = second; reference.minLines = 2; root.addView(first) }

        root.addView(Ui.formLabel(this, "Tipo de establecimiento"))
        type = Spinner(this).apply {
            // The selected string is sent unchanged as "tipo" in save.
            adapter = ArrayAdapter(this@NewProspectActivity, android.R.layout.simple_spinner_dropdown_item, listOf("tienda", "restaurante", "domicilio", "otro"))
            setPadding(Ui.dp(this@NewProspectActivity, 12), Ui.dp(this@NewProspectActivity, 8), Ui.dp(this@NewProspectActivity, 12), Ui.dp(this@NewProspectActivity, 8))
        }
        root.addView(Ui.card(this, Ui.vertical(this, 0).apply { addView(type, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }))

        Ui.field(this, "Observaciones").apply { notes = second; notes.minLines = 2; root.addView(first) }

        root.addView(Ui.formLabel(this, "Ubicación GPS detectada"))
        root.addView(Ui.card(this, Ui.vertical(this, 8).apply {
            // Starts as a warning; captureLocation rewrites its text on every attempt and turns it
            // green only on success.
            locationStatus = Ui.warningStatus(this@NewProspectActivity, "Ubicación pendiente")
            addView(locationStatus)
            addView(Ui.muted(this@NewProspectActivity, "La coordenada se guarda en el teléfono y funciona también sin conexión."))
            addView(Ui.secondaryButton(this@NewProspectActivity, "Usar mi ubicación actual") { captureLocation() })
        }))

        sellNow = CheckBox(this).apply {
            text = "Vender producto al terminar el alta"
            textSize = 14f
            setTextColor(Color.parseColor("#111827"))
        }
        root.addView(Ui.card(this, Ui.vertical(this, 6).apply {
            addView(sellNow)
            addView(Ui.muted(this@NewProspectActivity, "Si no hay señal, el cliente y la venta quedarán guardados para sincronizar después."))
        }))

        saveButton = Ui.button(this, "Registrar Cliente") { save() }
        root.addView(saveButton)
        root.addView(Ui.secondaryButton(this, "Cancelar") { finish() })
    }

    private fun captureLocation() {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Returns without reading location; onRequestPermissionsResult matches code 240 and
            // calls captureLocation again once the permission is granted.
            ActivityCompat.requestPermissions(this, arrayOf(permission), 240)
            return
        }
        locationStatus.text = "Obteniendo ubicación precisa…"
        // Asks for a single fresh high-accuracy fix with no cancellation token; success can still
        // deliver a null location, which the first branch handles.
        LocationServices.getFusedLocationProviderClient(this)
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { location ->
                if (location == null) {
                    locationStatus.text = "No se obtuvo ubicación. Activa el GPS e inténtalo otra vez."
                } else {
                    latitude = location.latitude
                    longitude = location.longitude
                    accuracy = location.accuracy
                    locationStatus.text = "Ubicación capturada · precisión aproximada ${location.accuracy.toInt()} m"
                    locationStatus.setTextColor(Color.parseColor("#176B3A"))
                }
            }
            .addOnFailureListener { locationStatus.text = "No se pudo obtener la ubicación: ${it.message ?: "error de GPS"}" }
    }

    private fun save() {
        // Copied into locals so the null check below smart-casts them to non-null Doubles for the
        // JSON puts.
        val lat = latitude; val long = longitude
        if (name.text?.toString()?.trim().isNullOrBlank()) {
            Ui.toast(this, "Captura el nombre del negocio o cliente."); return
        }
        if (address.text?.toString()?.trim().isNullOrBlank()) {
            Ui.toast(this, "Captura la dirección."); return
        }
        if (lat == null || long == null) {
            Ui.toast(this, "Obtén la ubicación GPS antes de guardar."); return
        }
        // Disabled to block a second submit; it is re-enabled only when preparing the sale throws,
        // since every other path finishes the activity.
        saveButton.isEnabled = false
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // One UUID goes under both JSON keys and is also passed to queueOperation, so the queued
        // operation and its payload carry the same id.
        val operationUuid = UUID.randomUUID().toString()
        val prospect = JSONObject()
            .put("operacion_uuid", operationUuid)
            .put("offline_operation_uuid", operationUuid)
            .put("nombre", name.text?.toString()?.trim().orEmpty())
            .put("telefono", phone.text?.toString()?.trim().orEmpty())
            .put("direccion", address.text?.toString()?.trim().orEmpty())
            .put("referencia", reference.text?.toString()?.trim().orEmpty())
            .put("tipo", type.selectedItem.toString())
            .put("notas", notes.text?.toString()?.trim().orEmpty())
            .put("latitud", lat)
            .put("longitud", long)
            .put("precision_m", accuracy?.toDouble())
            .put("device_id", deviceId)

        // Sale path: the prospect is not queued here; the offline store builds the local records
        // and the sale screen takes over.
        if (sellNow.isChecked) {
            try {
                // optInt and optString on the result give 0 and an empty string for missing keys,
                // so the extras below are always present.
                val local = offlineStore.createLocalProspectSale(prospect)
                startActivity(Intent(this, SaleChangeActivity::class.java)
                    .putExtra("ruta_id", local.optInt("ruta_id"))
                    .putExtra("parada_id", local.optInt("parada_id"))
                    .putExtra("cliente_id", local.optInt("cliente_id"))
                    .putExtra("cliente_nombre", local.optString("cliente_nombre"))
                    .putExtra("local_prospect_uuid", local.optString("local_prospect_uuid"))
                    .putExtra("prospecto_json", prospect.toString())
                    .putExtra("is_change", false))
                // Finishing keeps Back on the sale screen from returning to this already-submitted
                // form.
                finish()
            } catch (e: Exception) {
                saveButton.isEnabled = true
                Ui.toast(this, e.message ?: "No se pudo preparar la venta offline.")
            }
            return
        }

        // The operation is stored locally before any network attempt, so the prospect is kept even
        // if the sync below fails.
        offlineStore.queueOperation("registrar_prospecto", prospect, 0, 0, operationUuid)
        OfflineSyncScheduler.enqueue(this)
        // Runs in lifecycleScope, so the coroutine is cancelled if the activity is destroyed
        // first. Success means the sync reports zero pending and zero failed operations; any
        // exception counts as not synced. Either way a toast explains the outcome and the activity
        // finishes.
        lifecycleScope.launch {
            val synced = try { OfflineSyncEngine.sync(this@NewProspectActivity).let { it.pendingOperations == 0 && it.failedOperations == 0 } } catch (_: Exception) { false }
            Ui.toast(this@NewProspectActivity, if (synced) "Cliente potencial guardado y sincronizado." else "Cliente potencial guardado en el teléfono. Se enviará automáticamente al recuperar internet.")
            finish()
        }
    }

    /**
     * Only request 240 is handled. An empty grant array, as when the request is interrupted, makes
     * firstOrNull return null, so it falls through to the denial toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 240 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) captureLocation()
        else if (requestCode == 240) Ui.toast(this, "La ubicación es necesaria para registrar el cliente potencial.")
    }
}
