/*
 * Reads codes from the back camera and acts on the first non-blank value it finds. In the default
 * client mode only QR codes are read. A value starting with RUTAPAN|CLIENTE| is validated through
 * offlineStore first, and through a network post when that throws IllegalStateException; a
 * confirmed visit sets RESULT_OK and finishes. In "product" mode a selector bar stores QR, BARCODE
 * or BOTH in ScannerPreferences and restarts the camera with a matching scanner, and the raw value
 * goes back to the caller as "scanned_value". The processing flag lets only one value be handled
 * at a time, and it is cleared again on the paths that keep the screen open.
 */
package com.ralderel.rutapan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationServices
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.json.JSONObject

class QrScannerActivity : BaseActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var guideView: BarcodeGuideView
    private lateinit var instructionView: TextView
    private var selectorBar: LinearLayout? = null
    private var routeId = 0
    private var stopId = 0
    /**
     * False means the analyzer may accept a result. It is flipped to true with compareAndSet, so
     * two success callbacks cannot both act on a value.
     */
    private val processing = AtomicBoolean(false)
    /**
     * Runs the frame analyzer off the main thread with one worker, so frames are analysed one
     * after another; it is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Any value other than "product", including a missing extra, behaves as client mode.
     */
    private var scanMode = "client"
    /**
     * Replaced on every startCamera call; the old instance is closed before replacement and again
     * in onDestroy.
     */
    private var barcodeScanner: BarcodeScanner? = null
    private val scannerPrefs by lazy { ScannerPreferences(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both ids default to 0 when the extras are absent and are passed unchanged to offline and
        // online validation.
        routeId = intent.getIntExtra("ruta_id", 0)
        stopId = intent.getIntExtra("parada_id", 0)
        scanMode = intent.getStringExtra("mode") ?: "client"

        val root = FrameLayout(this)
        previewView = PreviewView(this)
        root.addView(previewView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Starts hidden; updateScannerPresentation shows it only for the BARCODE product format.
        guideView = BarcodeGuideView(this).apply { visibility = View.GONE }
        root.addView(guideView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // In client mode selectorBar stays null, which makes renderProductSelector return early.
        if (scanMode == "product") {
            selectorBar = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(Ui.dp(this@QrScannerActivity, 12), Ui.dp(this@QrScannerActivity, 10), Ui.dp(this@QrScannerActivity, 12), Ui.dp(this@QrScannerActivity, 10))
                setBackgroundColor(Color.argb(179, 0, 0, 0))
            }
            root.addView(
                selectorBar,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP)
            )
            renderProductSelector()
        }

        instructionView = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = android.view.Gravity.CENTER
            setBackgroundColor(Color.argb(153, 0, 0, 0))
            setPadding(
                Ui.dp(this@QrScannerActivity, 16),
                Ui.dp(this@QrScannerActivity, 20),
                Ui.dp(this@QrScannerActivity, 16),
                Ui.dp(this@QrScannerActivity, 20)
            )
        }
        root.addView(
            instructionView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM
            )
        )

        // Must run after guideView and instructionView are assigned, because the product branch
        // reads both without an initialization check.
        updateScannerPresentation()
        setContentView(root)
        // Request code 90 must match the check in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera()
        else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 90)
    }

    private fun renderProductSelector() {
        val bar = selectorBar ?: return
        // Rebuilt on each format change, so the buttons' selected state is taken from the newly
        // stored preference.
        bar.removeAllViews()
        bar.addView(
            TextView(this).apply {
                text = "Qué deseas escanear"
                setTextColor(Color.WHITE)
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                gravity = android.view.Gravity.CENTER
                setPadding(0, 0, 0, Ui.dp(this@QrScannerActivity, 6))
            }
        )
        val row = Ui.horizontal(this, 6)
        // Each pair maps a stored value to its label; the stored value is what
        // createBarcodeScanner and updateScannerPresentation compare against.
        listOf("QR" to "QR", "BARCODE" to "Código", "BOTH" to "Ambos").forEach { (value, label) ->
            val button = Ui.compactButton(this, label, scannerPrefs.productScanFormat == value) {
                // Tapping the option that is already selected does nothing.
                if (scannerPrefs.productScanFormat != value) {
                    scannerPrefs.productScanFormat = value
                    // Clears the gate so the restarted pipeline can accept a result even if a
                    // value was locked when the format changed.
                    processing.set(false)
                    renderProductSelector()
                    updateScannerPresentation()
                    // Restarting rebuilds the scanner with the new formats; startCamera unbinds
                    // the previous use cases first.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        startCamera()
                    }
                }
            }
            // Zero width with weight 1 splits the row equally among the three buttons.
            button.layoutParams = LinearLayout.LayoutParams(0, Ui.dp(this, 38), 1f)
            row.addView(button)
        }
        bar.addView(row)
    }

    /**
     * The client branch checks isInitialized and tolerates missing views; the product branch does
     * not.
     */
    private fun updateScannerPresentation() {
        if (scanMode != "product") {
            if (::guideView.isInitialized) guideView.visibility = View.GONE
            if (::instructionView.isInitialized) {
                instructionView.text = "Apunta al QR colocado en el local del cliente\nFunciona aunque no haya internet"
            }
            return
        }
        val format = scannerPrefs.productScanFormat
        // Example: "BOTH" hides the guide and shows the generic text. Any unrecognised stored
        // value also takes the else text.
        guideView.visibility = if (format == "BARCODE") View.VISIBLE else View.GONE
        instructionView.text = when (format) {
            "QR" -> "Centra el QR del producto"
            "BARCODE" -> "Alinea el código de barras dentro del recuadro\ny haz coincidir las barras con la línea roja"
            else -> "Escanea el QR o el código de barras del producto"
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Denial, or an empty grantResults from a cancelled request, closes the activity.
        if (requestCode == 90 && grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED) startCamera() else finish()
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so unbinding, scanner replacement and binding
        // all happen on the main thread.
        future.addListener({
            val provider = future.get()
            // Unbinding first keeps a restart after a format change from binding a second preview
            // and analysis pair.
            provider.unbindAll()
            barcodeScanner?.close()
            barcodeScanner = createBarcodeScanner()
            val preview = Preview.Builder().build().apply { setSurfaceProvider(previewView.surfaceProvider) }
            // KEEP_ONLY_LATEST drops frames that arrive while one is being analysed, so results do
            // not lag behind the camera.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(executor) { imageProxy ->
                val media = imageProxy.image
                // Frames are closed unprocessed while a value is being handled, because CameraX
                // delivers no new frames until each proxy is closed.
                if (media == null || processing.get()) {
                    imageProxy.close()
                    return@setAnalyzer
                }
                val image = InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees)
                val scanner = barcodeScanner ?: run {
                    imageProxy.close()
                    return@setAnalyzer
                }
                // The proxy is closed in the complete listener after success or failure, because
                // the InputImage wraps the proxy's media image.
                scanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        val value = barcodes.firstOrNull { !it.rawValue.isNullOrBlank() }?.rawValue
                        // Only the first frame to win compareAndSet proceeds, even when several
                        // frames decode a value.
                        if (!value.isNullOrBlank() && processing.compareAndSet(false, true)) {
                            if (scanMode == "product") {
                                setResult(RESULT_OK, Intent().putExtra("scanned_value", value))
                                finish()
                                return@addOnSuccessListener
                            }
                            // A QR code without the client prefix releases the gate at once, so
                            // scanning continues.
                            if (value.startsWith("RUTAPAN|CLIENTE|")) verify(value) else processing.set(false)
                        }
                    }
                    .addOnCompleteListener { imageProxy.close() }
            }
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Client mode always gets QR only. In product mode QR gives QR only, BARCODE gives the nine
     * linear formats, and BOTH or any other stored value gives QR plus those nine.
     */
    private fun createBarcodeScanner(): BarcodeScanner {
        val options = if (scanMode != "product") {
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build()
        } else when (scannerPrefs.productScanFormat) {
            "QR" -> BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build()
            "BARCODE" -> BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_CODE_128,
                    Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_EAN_8,
                    Barcode.FORMAT_UPC_E,
                    Barcode.FORMAT_UPC_A,
                    Barcode.FORMAT_ITF,
                    Barcode.FORMAT_CODE_39,
                    Barcode.FORMAT_CODE_93,
                    Barcode.FORMAT_CODABAR
                ).build()
            else -> BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_QR_CODE,
                    Barcode.FORMAT_CODE_128,
                    Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_EAN_8,
                    Barcode.FORMAT_UPC_E,
                    Barcode.FORMAT_UPC_A,
                    Barcode.FORMAT_ITF,
                    Barcode.FORMAT_CODE_39,
                    Barcode.FORMAT_CODE_93,
                    Barcode.FORMAT_CODABAR
                ).build()
        }
        return BarcodeScanning.getClient(options)
    }

    /**
     * Location is requested only when fine location is granted. Without it, or when the request
     * fails, validation runs with a null location.
     */
    private fun verify(raw: String) {
        val client = LocationServices.getFusedLocationProviderClient(this)
        val deliver: (Location?) -> Unit = { location -> validateLocally(raw, location) }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            client.lastLocation.addOnSuccessListener(deliver).addOnFailureListener { deliver(null) }
        } else deliver(null)
    }

    /**
     * The exception type picks the outcome. IllegalArgumentException rejects the code and keeps
     * the scanner open. IllegalStateException falls back to online verification and carries its
     * message, which is shown if that attempt also fails.
     */
    private fun validateLocally(raw: String, location: Location?) {
        // orEmpty gives an empty string when ANDROID_ID is null.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        try {
            val data = offlineStore.validateQrOffline(routeId, stopId, raw, location, deviceId)
            // Both enqueues a scheduled sync and starts an immediate one tied to this activity's
            // lifecycle scope.
            OfflineSyncScheduler.enqueue(this)
            lifecycleScope.launch {
                // Background sync is best-effort; failures are ignored.
                try {
                    OfflineSyncEngine.sync(this@QrScannerActivity)
                } catch (_: Exception) {
                }
            }
            // optString returns an empty string for a missing name, so the toast still appears.
            Ui.toast(this, "Visita confirmada: ${data.optString("cliente_nombre")}")
            setResult(RESULT_OK)
            finish()
        } catch (error: IllegalArgumentException) {
            // Releases the gate so the user can scan another code.
            processing.set(false)
            Ui.toast(this, error.message ?: "El QR no corresponde al cliente.")
        } catch (error: IllegalStateException) {
            verifyOnline(raw, location, deviceId, error.message.orEmpty())
        }
    }

    private fun verifyOnline(raw: String, location: Location?, deviceId: String, localError: String) {
        // The first argument to runApi clears the gate and shows the offline error message when
        // there is one.
        runApi({ processing.set(false); if (localError.isNotBlank()) Ui.toast(this, localError) }) {
            val payload = JSONObject()
                .put("ruta_id", routeId)
                .put("parada_id", stopId)
                .put("qr", raw)
                .put("device_id", deviceId)
            // Coordinates and accuracy are added only when a location was obtained.
            location?.let {
                payload.put("latitud", it.latitude).put("longitud", it.longitude).put("precision_m", it.accuracy)
            }
            // getJSONObject throws when the response lacks a "data" object.
            val data = api.post("verificar_cliente_qr", payload).getJSONObject("data")
            Ui.toast(this, "Visita confirmada: ${data.optString("cliente_nombre")}")
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Closes the scanner and stops the analyzer thread before the base class tears down.
     */
    override fun onDestroy() {
        barcodeScanner?.close()
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Draws a centred rounded box with a red horizontal line at its middle, to help the user align
     * a linear barcode.
     */
    private class BarcodeGuideView(context: android.content.Context) : View(context) {
        private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = dp(3f)
        }
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.RED
            style = Paint.Style.STROKE
            strokeWidth = dp(2.5f)
        }

        /**
         * Converts dp to pixels with the screen density; for example, 3 dp at density 2.0 gives 6
         * px.
         */
        private fun dp(value: Float): Float = value * resources.displayMetrics.density

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // The local width and height shadow the view's size, which is read through this.
            // Example: a 1080×1920 view gives a 907.2×460.8 box with left 86.4 and top 729.6.
            val width = width * 0.84f
            val height = height * 0.24f
            val left = (this.width - width) / 2f
            val top = (this.height - height) / 2f
            val right = left + width
            val bottom = top + height
            val radius = dp(14f)
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, borderPaint)
            val centerY = (top + bottom) / 2f
            // The line is inset 12 dp from each side so it stays inside the rounded corners.
            canvas.drawLine(left + dp(12f), centerY, right - dp(12f), centerY, linePaint)
        }
    }
}
