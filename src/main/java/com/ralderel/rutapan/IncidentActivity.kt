/*
 * Records why a route stop could not be completed and saves it offline, so that the driver can
 * move on without scanning the stop's QR code. onCreate reads the route, stop, client name and
 * prior attempt count from the intent, then render builds the form. The photo and GPS buttons fill
 * photoBase64 and the latitude, longitude and accuracy fields asynchronously, asking for a
 * permission first when it is missing and resuming through onRequestPermissionsResult. save checks
 * those fields, builds a JSON payload, hands it to offlineStore, schedules a sync and finishes
 * with RESULT_OK. The prior attempt count decides whether the warehouse-pending option is offered.
 */
package com.ralderel.rutapan

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import java.io.ByteArrayOutputStream
import java.util.UUID

import org.json.JSONObject

class IncidentActivity : BaseActivity() {
    private var routeId = 0
    private var stopId = 0
    private var clientName = ""
    /**
     * Read from the intent; any value of 1 or more shows the warehouse-pending checkbox, changes
     * the explanatory text and relabels the save button.
     */
    private var priorAttempts = 0
    /**
     * Latitude and longitude stay null until captureLocation gets a fix, and save refuses to
     * continue while either is null.
     */
    private var latitude: Double? = null
    private var longitude: Double? = null
    private var accuracy: Float? = null
    /**
     * JPEG bytes encoded as single-line Base64; when empty, save requires the no-photo explanation
     * instead.
     */
    private var photoBase64 = ""

    private lateinit var root: LinearLayout
    private lateinit var reasonSpinner: Spinner
    private lateinit var notes: TextInputEditText
    private lateinit var locationStatus: TextView
    private lateinit var photoPreview: ImageView
    private lateinit var noPhotoReason: TextInputEditText
    private lateinit var warehousePending: CheckBox
    private lateinit var saveButton: MaterialButton

    /**
     * Registered as a property initializer so it exists before the activity starts. A cancelled
     * capture yields a null bitmap, which leaves any earlier photo in place.
     */
    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
            if (bitmap != null) {
                photoBase64 = encodePhoto(bitmap)
                photoPreview.setImageBitmap(bitmap)
                photoPreview.visibility = View.VISIBLE
                Ui.toast(this, "Fotografía de evidencia lista.")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras fall back to 0 or an empty name.
        routeId = intent.getIntExtra("ruta_id", 0)
        stopId = intent.getIntExtra("parada_id", 0)
        clientName = intent.getStringExtra("cliente_nombre").orEmpty()
        priorAttempts = intent.getIntExtra("incidencia_intentos", 0)
        root = Ui.vertical(this)
        setContentView(Ui.scroll(this, root))
        render()
    }

    private fun render() {
        root.addView(Ui.title(this, "Cliente no disponible"))
        root.addView(Ui.highlightedCard(this, Ui.vertical(this, 8).apply {
            addView(Ui.subtitle(this@IncidentActivity, clientName.ifBlank { "Parada de ruta" }))
            addView(Ui.text(this@IncidentActivity, "Registra evidencia para continuar sin escanear el QR."))
            addView(Ui.muted(this@IncidentActivity, "La parada se moverá al final de la ruta. Intentos anteriores: $priorAttempts."))
        }))

        root.addView(Ui.sectionLabel(this, "Motivo"))
        // Entries are listed in the same order as the codes in reasonCode, because the code is
        // looked up by the selected position.
        reasonSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@IncidentActivity,
                android.R.layout.simple_spinner_dropdown_item,
                listOf(
                    "Tienda cerrada",
                    "Cliente ausente",
                    "QR dañado o no visible",
                    "Acceso bloqueado",
                    "Solicita reprogramación",
                    "Otro motivo",
                )
            )
        }
        root.addView(reasonSpinner)

        val (notesLayout, notesInput) = Ui.field(this, "Describe lo ocurrido")
        notesInput.minLines = 3
        notes = notesInput
        root.addView(notesLayout)

        root.addView(Ui.sectionLabel(this, "Ubicación GPS"))
        locationStatus = Ui.status(this, "Ubicación pendiente", false)
        root.addView(locationStatus)
        root.addView(Ui.button(this, "Capturar ubicación actual") { captureLocation() })

        root.addView(Ui.sectionLabel(this, "Evidencia fotográfica"))
        photoPreview = ImageView(this).apply {
            visibility = View.GONE
            adjustViewBounds = true
            // Caps the preview at 280 dp converted to pixels, for example 560 px at a density of
            // 2.0.
            maxHeight = (280 * resources.displayMetrics.density).toInt()
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        root.addView(photoPreview)
        root.addView(Ui.button(this, "Tomar foto de la fachada") { requestPhoto() })
        val (reasonLayout, noPhotoInput) = Ui.field(this, "Si no pudiste tomar foto, explica por qué")
        noPhotoInput.minLines = 2
        noPhotoReason = noPhotoInput
        root.addView(reasonLayout)

        // With no prior attempts the box is hidden, is never added to the layout and stays
        // unchecked, so save sends "reintentar". With one or more attempts it starts checked, and
        // the user can clear it.
        warehousePending = CheckBox(this).apply {
            text = "Dejar pendiente para cierre en bodega"
            textSize = 15f
            isChecked = priorAttempts >= 1
            isEnabled = priorAttempts >= 1
            visibility = if (priorAttempts >= 1) View.VISIBLE else View.GONE
        }
        root.addView(Ui.highlightedCard(this, Ui.vertical(this, 7).apply {
            if (priorAttempts >= 1) addView(warehousePending)
            addView(
                Ui.muted(
                    this@IncidentActivity,
                    if (priorAttempts >= 1) {
                        "Ya hubo un intento previo. Puedes dejar esta parada para que el administrador la cierre al regresar a bodega."
                    } else {
                        "Este primer intento moverá la parada al final para volver a visitarla antes de regresar a bodega."
                    }
                )
            )
        }))

        saveButton = Ui.button(
            this,
            if (priorAttempts >= 1) "Guardar incidencia y continuar" else "Mover al final de la ruta"
        ) { save() }
        root.addView(saveButton)
        root.addView(Ui.secondaryButton(this, "Cancelar") { finish() })
    }

    private fun reasonCode(): String {
        val codes = listOf(
            "tienda_cerrada",
            "cliente_ausente",
            "qr_no_visible",
            "acceso_bloqueado",
            "reprogramar",
            "otro",
        )
        // Maps the spinner position to a code. An invalid position such as -1 (nothing selected)
        // or an out-of-range index falls back to "otro".
        return codes.getOrElse(reasonSpinner.selectedItemPosition) { "otro" }
    }

    private fun requestPhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 291 is matched in onRequestPermissionsResult, which calls requestPhoto
            // again once access is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 291)
            return
        }
        // TakePicturePreview takes no input, so null is passed.
        cameraLauncher.launch(null)
    }

    private fun captureLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 292)
            return
        }
        locationStatus.text = "Obteniendo ubicación precisa…"
        // The lint warning is suppressed because the permission was checked just above.
        @Suppress("MissingPermission")
        LocationServices.getFusedLocationProviderClient(this)
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { location ->
                if (location == null) {
                    // When no fix is obtained, earlier coordinates, if any, are kept.
                    locationStatus.text = "No fue posible obtener la ubicación. Activa el GPS e inténtalo otra vez."
                    return@addOnSuccessListener
                }
                latitude = location.latitude
                longitude = location.longitude
                accuracy = location.accuracy
                locationStatus.text = "Ubicación capturada · precisión aproximada ${location.accuracy.toInt()} m"
                locationStatus.setTextColor(Color.parseColor("#176B3A"))
            }
            .addOnFailureListener { error ->
                locationStatus.text = "Error de GPS: ${error.message ?: "sin ubicación"}"
            }
    }

    private fun save() {
        val observations = notes.text?.toString()?.trim().orEmpty()
        val noPhotoText = noPhotoReason.text?.toString()?.trim().orEmpty()
        val lat = latitude
        val lng = longitude
        // Checks run in order (notes, then GPS, then photo or reason), and only the first failure
        // is reported.
        when {
            observations.isBlank() -> {
                Ui.toast(this, "Describe lo ocurrido.")
                return
            }
            lat == null || lng == null -> {
                Ui.toast(this, "Captura la ubicación GPS.")
                return
            }
            photoBase64.isBlank() && noPhotoText.isBlank() -> {
                Ui.toast(this, "Toma una fotografía o explica por qué no fue posible.")
                return
            }
        }
        // Disabled while saving so that repeated taps do not submit the incident again; the catch
        // block re-enables it.
        saveButton.isEnabled = false
        // Each call to save generates a new operation UUID.
        val payload = JSONObject()
            .put("operacion_uuid", UUID.randomUUID().toString())
            .put("ruta_id", routeId)
            .put("parada_id", stopId)
            .put("motivo", reasonCode())
            .put("observaciones", observations)
            .put(
                "accion_incidencia",
                if (warehousePending.isChecked) "pendiente_bodega" else "reintentar"
            )
            .put("latitud", lat)
            .put("longitud", lng)
            .put("precision_m", accuracy?.toDouble())
            .put("foto_base64", photoBase64)
            .put("sin_foto_motivo", noPhotoText)
            .put("device_id", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty())
            .put("version_app", BuildConfig.VERSION_NAME)

        try {
            // The local store returns a JSON response. optBoolean treats a missing
            // "incidencia_requiere_bodega" flag as false, which selects the moved-to-end message.
            val response = offlineStore.reportIncidentLocally(payload)
            OfflineSyncScheduler.enqueue(this)
            Ui.toast(
                this,
                if (response.optBoolean("incidencia_requiere_bodega")) {
                    "Incidencia guardada. El administrador podrá cerrar esta parada en bodega."
                } else {
                    "Incidencia guardada. La parada se movió al final de la ruta."
                }
            )
            syncOfflineNow()
            // Tells the calling screen that the incident was recorded before this screen closes.
            setResult(RESULT_OK)
            finish()
        } catch (error: Exception) {
            // Any exception from storing, scheduling or syncing ends up here, and the button is
            // re-enabled so the user can try again.
            saveButton.isEnabled = true
            Ui.toast(this, error.message ?: "No fue posible guardar la incidencia.")
        }
    }

    private fun encodePhoto(source: Bitmap): String {
        val maxSide = 960
        // Scales so that the longer side is at most 960 px. For example, 1280×720 gives a ratio of
        // 0.75 and an output of 960×540. A ratio of 1 keeps smaller images unchanged.
        val ratio = minOf(1f, maxSide.toFloat() / maxOf(source.width, source.height))
        val output = if (ratio < 1f) {
            Bitmap.createScaledBitmap(
                source,
                (source.width * ratio).toInt().coerceAtLeast(1),
                (source.height * ratio).toInt().coerceAtLeast(1),
                true
            )
        } else source
        val stream = ByteArrayOutputStream()
        // JPEG quality of 72 keeps the payload small for offline storage and sync.
        output.compress(Bitmap.CompressFormat.JPEG, 72, stream)
        // Only the scaled copy is recycled, because the camera callback still shows the source
        // bitmap in photoPreview after encoding.
        if (output !== source) output.recycle()
        // NO_WRAP leaves no line breaks in the string placed in the JSON.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // firstOrNull treats an empty result array, as when the request is interrupted, as a
            // denial. A grant re-runs the original action, so the user does not need to tap again.
            291 -> if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                requestPhoto()
            } else {
                Ui.toast(this, "La cámara ayuda a justificar la incidencia.")
            }

            // Request code 292 matches captureLocation; on a grant the location request starts
            // immediately.
            292 -> if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                captureLocation()
            } else {
                Ui.toast(this, "La ubicación es obligatoria para continuar sin QR.")
            }
        }
    }
}
