// Stand-in for play-services-location (its fused client gives no location off a Google Play device):
// the fused client hands the work to the platform's LocationManager, GPS provider, through androidx's
// LocationManagerCompat, with play-services Tasks as results. Only the members the app calls.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(internal val platform: LocationRequestCompat) {
    // The priority values match LocationRequestCompat's qualities.
    class Builder(priority: Int, intervalMillis: Long) {
        private val platform = LocationRequestCompat.Builder(intervalMillis).setQuality(priority)

        fun setMinUpdateIntervalMillis(millis: Long) = apply { platform.setMinUpdateIntervalMillis(millis) }
        fun setMaxUpdateDelayMillis(millis: Long) = apply { platform.setMaxUpdateDelayMillis(millis) }
        // GPS gives no coarse first fix to wait past.
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun build() = LocationRequest(platform.build())
    }
}

class LocationResult internal constructor(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListenerCompat>()

    val lastLocation: Task<Location?>
        get() = task { manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }

    // Every priority is served by the GPS provider; the task gets null when no fix comes in time.
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        val result = TaskCompletionSource<Location?>()
        val signal = CancellationSignal()
        cancellationToken?.onCanceledRequested { signal.cancel() }
        try {
            LocationManagerCompat.getCurrentLocation(
                manager, LocationManager.GPS_PROVIDER, signal, ContextCompat.getMainExecutor(context)
            ) { result.trySetResult(it) }
        } catch (error: SecurityException) {
            result.setException(error)
        }
        return result.task
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> = task {
        removeUpdates(callback)
        val listener = object : LocationListenerCompat {
            override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))
            override fun onLocationChanged(locations: MutableList<Location>) = callback.onLocationResult(LocationResult(locations))
        }
        LocationManagerCompat.requestLocationUpdates(manager, LocationManager.GPS_PROVIDER, request.platform, listener, looper)
        listeners[callback] = listener
        null
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> = task { removeUpdates(callback); null }

    private fun removeUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { LocationManagerCompat.removeUpdates(manager, it) }
    }

    // A missing location permission fails the task, as the fused client does.
    private fun <T> task(block: () -> T): Task<T> = try {
        Tasks.forResult(block())
    } catch (error: SecurityException) {
        Tasks.forException(error)
    }
}
