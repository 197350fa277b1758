/*
 * Runs a foreground service that requests high-accuracy location fixes for one route and posts
 * each fix to the backend. onStartCommand takes the route and cadence from the intent or from
 * SessionStore, then shows the ongoing notification. startUpdates then registers the shared
 * callback on the main looper. Each fix is sent from a coroutine on the IO dispatcher. The reply's
 * list of active routes decides whether tracking goes on, and a failed post queues the fix offline
 * and schedules a sync. onDestroy unregisters the callback and cancels the scope.
 */
package com.ralderel.rutapan

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class TrackingService : Service() {
    companion object {
        private const val CHANNEL_ID = "rutapan_tracking"
        private const val NOTIFICATION_ID = 301
    }

    private lateinit var session: SessionStore
    private lateinit var fused: FusedLocationProviderClient
    /**
     * SupervisorJob keeps one failed upload from cancelling the other coroutines launched in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var intervalMs: Long = 60_000L
    private var routeId: Int = 0

    override fun onCreate() {
        super.onCreate()
        session = SessionStore(this)
        fused = LocationServices.getFusedLocationProviderClient(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An extra of 0 or less, or a null intent after a sticky restart, falls back to the route
        // stored in the session.
        routeId = intent?.getIntExtra("ruta_id", 0)?.takeIf { it > 0 } ?: session.activeRouteId
        val cadence = intent?.getIntExtra("gps_interval_seconds", session.gpsPulseSeconds) ?: session.gpsPulseSeconds
        // Seconds are clamped to 30..900 before conversion, so a cadence of 10 becomes 30_000 ms
        // and 3600 becomes 900_000 ms.
        intervalMs = cadence.coerceIn(30, 900) * 1000L

        if (routeId <= 0 || session.token.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Persisting the route lets a START_STICKY restart, which delivers a null intent, resume
        // tracking the same route.
        session.activeRouteId = routeId
        val openIntent = Intent(this, DriverActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, NOTIFICATION_ID, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("RutaPan · seguimiento activo")
            .setContentText("Ruta #$routeId · ubicación cada ${intervalMs / 1000} segundos")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        // The notification is posted before startUpdates checks the permission, so it appears even
        // when that check then stops the service.
        startForeground(NOTIFICATION_ID, notification)
        return if (startUpdates()) START_STICKY else START_NOT_STICKY
    }

    override fun onDestroy() {
        fused.removeLocationUpdates(callback)
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startUpdates(): Boolean {
        // Removing the callback first means a repeated start command registers it again with the
        // current interval.
        fused.removeLocationUpdates(callback)
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            stopSelf(); return false
        }
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(maxOf(intervalMs / 2, 15_000L))
            .setMaxUpdateDelayMillis(intervalMs * 2)
            .setWaitForAccurateLocation(false)
            .build()
        fused.requestLocationUpdates(request, callback, mainLooper)
        return true
    }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest fix in each batch is reported.
            val location = result.lastLocation ?: return
            if (routeId <= 0) return
            scope.launch {
                try {
                    val response = ApiClient(this@TrackingService).post(
                        "reportar_ubicaciones",
                        JSONObject().put("ubicaciones", JSONArray().put(JSONObject()
                            .put("ruta_id", routeId)
                            .put("latitud", location.latitude)
                            .put("longitud", location.longitude)
                            .put("precision_m", location.accuracy)
                            .put("velocidad_mps", location.speed)
                            .put("rumbo_grados", location.bearing)
                            .put("origen", "gps_auto")
                            .put("capturada_en_ms", location.time)
                        ))
                    )
                    val active = response.optJSONArray("rutas_activas")
                    // A missing rutas_activas array counts as inactive, as does an array without
                    // the current route id. Either way the stored route is cleared and the service
                    // stops.
                    val stillActive = active?.let { list -> (0 until list.length()).any { list.optInt(it) == routeId } } ?: false
                    if (!stillActive) {
                        session.activeRouteId = 0
                        stopSelf()
                    }
                } catch (_: Exception) {
                    // Guardar localmente y programar la sincronización pendiente.
                    OfflineRouteStore(this@TrackingService).queueLocation(routeId, location)
                    OfflineSyncScheduler.enqueue(this@TrackingService)
                }
            }
        }
    }

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID, "Seguimiento GPS de rutas", NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "Mantiene el GPS de RutaPan activo durante una ruta."
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }
}
