/*
 * Base activity that gives subclasses an API client, a session store and an offline route store,
 * plus three helpers that launch coroutines on lifecycleScope. runApi and loadDriverData handle a
 * 401 the same way: they clear the session, open LoginActivity, finish every activity in the task
 * affinity and then show the error message in a toast. syncOfflineNow pushes queued offline work
 * right away. If that attempt throws, it hands the work to the background scheduler instead.
 */
package com.ralderel.rutapan

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Each helper is created lazily, on first use, so it gets the activity as its context only
     * after the activity exists.
     */
    protected val api by lazy { ApiClient(this) }
    protected val session by lazy { SessionStore(this) }
    protected val offlineStore by lazy { OfflineRouteStore(this) }

    protected fun runApi(onError: ((Exception) -> Unit)? = null, block: suspend () -> Unit) {
        lifecycleScope.launch {
            try {
                block()
            } catch (error: ApiException) {
                // onError runs before the 401 redirect and before the toast, so callers can reset
                // their UI state first.
                onError?.invoke(error)
                if (error.status == 401) {
                    session.clear()
                    startActivity(Intent(this@BaseActivity, LoginActivity::class.java))
                    finishAffinity()
                }
                Ui.toast(this@BaseActivity, error.message)
            } catch (error: Exception) {
                onError?.invoke(error)
                // Failures that are not ApiException never redirect, and an exception with no
                // message falls back to the fixed text.
                Ui.toast(this@BaseActivity, error.message ?: "Error inesperado")
            }
        }
    }

    protected fun loadDriverData(
        onProgress: ((Int, String) -> Unit)? = null,
        render: (JSONObject, Boolean) -> Unit
    ) {
        lifecycleScope.launch {
            try {
                // A new OfflineRouteManager is built on every call, and result.offline is passed
                // through unchanged as render's second argument.
                val result = OfflineRouteManager(this@BaseActivity).load(api, onProgress)
                render(result.data, result.offline)
            } catch (error: ApiException) {
                if (error.status == 401) {
                    session.clear()
                    startActivity(Intent(this@BaseActivity, LoginActivity::class.java))
                    finishAffinity()
                }
                Ui.toast(this@BaseActivity, error.message)
            } catch (error: Exception) {
                Ui.toast(this@BaseActivity, error.message ?: "No fue posible cargar la ruta.")
            }
        }
    }

    protected fun syncOfflineNow(after: (() -> Unit)? = null) {
        lifecycleScope.launch {
            try {
                try {
                    val result = OfflineSyncEngine.sync(this@BaseActivity)
                    when {
                        // Synced items take priority over failures. For example, 0 synced with 2
                        // failed shows the review message, and all counts at zero show no toast.
                        result.syncedOperations > 0 || result.syncedLocations > 0 -> {
                            Ui.toast(this@BaseActivity, "Sincronización completada: ${result.syncedOperations} operaciones y ${result.syncedLocations} ubicaciones.")
                        }

                        result.failedOperations > 0 -> {
                            Ui.toast(this@BaseActivity, "Hay ${result.failedOperations} operación(es) que requieren revisión. Las demás ya pueden seguir sincronizando.")
                        }
                    }
                } catch (_: Exception) {
                    // Immediate sync failed; leave it to the background scheduler.
                    OfflineSyncScheduler.enqueue(this@BaseActivity)
                }
            } finally {
                // The finally block runs after is called whether sync succeeded, failed quietly or
                // was queued, so callers can always end their waiting state.
                after?.invoke()
            }
        }
    }
}
