/*
 * Builds the driver's settings screen, showing the offline sync queue, location and battery
 * permission state, thermal printer preferences and the app version. `onCreate` creates the `root`
 * container and scaffold once. `onResume` calls `render`, which empties and refills `root`, so
 * returning from system settings or the printer screen shows current state. `render` reads
 * `session`, `offlineStore` and a fresh `ThermalPrinterPreferences` on every pass. The sync
 * buttons pass `render` as the callback to `syncOfflineNow`, so the card is redrawn after a sync
 * finishes.
 */
package com.ralderel.rutapan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.LinearLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class DriverSettingsActivity : BaseActivity() {

    /**
     * Created once in `onCreate`; `render` clears and refills it, so it must be initialized before
     * the first `onResume`.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.vertical(this)
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.driver(this, "config")))
    }

    override fun onResume() {
        super.onResume()
        // Rendering here rather than in `onCreate` lets permission, battery or printer changes
        // made on other screens appear when the user comes back.
        render()
    }

    private fun render() {
        // Without clearing, each resume would append a second full set of cards.
        root.removeAllViews()
        root.addView(Ui.heroTitle(this, "Configuración"))
        root.addView(Ui.eyebrow(this, "Panel de control y preferencias"))

        // Perfil
        val profileCard = Ui.vertical(this, 6)
        val name = session.userName.ifBlank { "Repartidor" }
        profileCard.addView(Ui.subtitle(this, name).apply { setPadding(0,0,0,0) })
        profileCard.addView(Ui.muted(this, "RutaPan Repartidor · v${BuildConfig.VERSION_NAME}"))
        root.addView(Ui.card(this, profileCard))

        // Sistema / Sincronizacion
        root.addView(Ui.sectionLabel(this, "Datos y sistema"))
        val failed = offlineStore.failedCount()
        val pendingTotal = offlineStore.pendingCount()
        // Failed operations are taken out of the pending total. For example, 5 pending with 2
        // failed shows 3. If failed ever exceeds the total, the result is clamped to 0 instead of
        // going negative.
        val pendingNow = (pendingTotal - failed).coerceAtLeast(0)
        val gps = offlineStore.locationCount()
        val syncCard = Ui.vertical(this, 4)
        // The "PENDIENTE" tag is shown when any of the three counts is non-zero. When all are
        // zero, an empty status is passed.
        syncCard.addView(Ui.infoRow(this, "Sincronización de Ruta", "Operaciones $pendingNow · GPS $gps", if (failed == 0 && pendingTotal == 0 && gps == 0) "" else "PENDIENTE"))
        if (failed > 0) {
            syncCard.addView(Ui.divider(this))
            val reason = offlineStore.lastFailedError()
            syncCard.addView(Ui.warningStatus(this, "$failed operación(es) con error"))
            if (reason.isNotBlank()) syncCard.addView(Ui.muted(this, reason))
            syncCard.addView(Ui.secondaryButton(this, "Reintentar errores") {
                // `retryFailed` runs before both sync paths start, so the scheduled job and the
                // immediate sync act on the store after that change.
                offlineStore.retryFailed()
                OfflineSyncScheduler.enqueue(this)
                syncOfflineNow { render() }
            })
        }
        syncCard.addView(Ui.button(this, "Sincronizar ahora") { syncOfflineNow { render() } })
        root.addView(Ui.card(this, syncCard))

        // GPS y segundo plano
        root.addView(Ui.sectionLabel(this, "GPS y segundo plano"))
        val gpsPermissionCard = Ui.vertical(this, 5)
        gpsPermissionCard.addView(Ui.infoRow(this, "Ubicación", locationStatus()))
        // Below API 29, `hasBackgroundLocation` always returns true, so this row and the matching
        // button are limited to 29 and above.
        if (Build.VERSION.SDK_INT >= 29) gpsPermissionCard.addView(Ui.infoRow(this, "GPS en segundo plano", backgroundStatus()))
        gpsPermissionCard.addView(Ui.infoRow(this, "Uso de batería", batteryStatus()))
        gpsPermissionCard.addView(Ui.muted(this, "Frecuencia GPS durante ruta activa: cada ${session.gpsPulseSeconds} segundos."))
        if (!hasFineLocation()) gpsPermissionCard.addView(Ui.button(this, "Permitir ubicación") { requestFineLocation() })
        if (Build.VERSION.SDK_INT >= 29 && !hasBackgroundLocation()) gpsPermissionCard.addView(Ui.button(this, "Permitir GPS en segundo plano") { openBackgroundLocationSettings() })
        // The battery button appears only when `isBatteryUnrestricted` is false, which also covers
        // the case where `PowerManager` is unavailable.
        if (!isBatteryUnrestricted()) gpsPermissionCard.addView(Ui.secondaryButton(this, "Abrir configuración de batería") { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) })
        gpsPermissionCard.addView(Ui.secondaryButton(this, "Permisos de RutaPan") { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) })
        root.addView(Ui.card(this, gpsPermissionCard))

        // Impresora
        root.addView(Ui.sectionLabel(this, "Impresora térmica 50 mm"))
        // Read fresh on each render, so edits made in `PrinterSettingsActivity` show up after
        // returning.
        val printerPrefs = ThermalPrinterPreferences(this)
        val printerCard = Ui.vertical(this, 5)
        printerCard.addView(Ui.infoRow(this, "Impresora", status = printerPrefs.deviceName.ifBlank { "Sin configurar" }))
        printerCard.addView(Ui.infoRow(this, "Modo recibos", status = if (printerPrefs.continuousReceipts) "Continuo" else "Con salto"))
        printerCard.addView(Ui.button(this, "Configurar impresora") { startActivity(Intent(this, PrinterSettingsActivity::class.java)) })
        root.addView(Ui.card(this, printerCard))

        root.addView(Ui.sectionLabel(this, "Aplicación"))
        val appCard = Ui.vertical(this, 2)
        appCard.addView(Ui.infoRow(this, "Versión instalada", status = BuildConfig.VERSION_NAME))
        appCard.addView(Ui.muted(this, "La sincronización automática se activa al recuperar internet y mantiene la ruta disponible sin conexión."))
        root.addView(Ui.card(this, appCard))
    }

    private fun hasFineLocation(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Before API 29 there is no separate background-location permission, so foreground access is
     * treated as enough.
     */
    private fun hasBackgroundLocation(): Boolean = Build.VERSION.SDK_INT < 29 ||
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    private fun requestFineLocation() {
        // No result callback is handled in this class; the status row updates on the next
        // `render`.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            410
        )
    }

    private fun openBackgroundLocationSettings() {
        // Only reached on API 29 or higher. On exactly 29 the background permission can be
        // requested in-app. On later versions Android requires the user to grant it from the app's
        // settings page, so the else branch opens that page with a toast naming the option to
        // pick.
        if (Build.VERSION.SDK_INT == 29) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                411
            )
        } else {
            Ui.toast(this, "En Ubicación selecciona Permitir todo el tiempo.")
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }

    /**
     * If the system service is missing, the app is treated as unrestricted, and the battery button
     * is hidden.
     */
    private fun isBatteryUnrestricted(): Boolean =
        getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(packageName)
            ?: true

    private fun locationStatus(): String =
        if (hasFineLocation()) "Ubicación precisa permitida"
        else "Falta permiso de ubicación"

    private fun backgroundStatus(): String =
        if (hasBackgroundLocation()) "GPS permitido en segundo plano"
        else "GPS limitado al uso visible de la app"

    private fun batteryStatus(): String =
        if (isBatteryUnrestricted()) "Batería sin restricción para RutaPan"
        else "Android puede pausar RutaPan para ahorrar batería"
}
