/*
 * Supplies WorkManager's configuration, logging at INFO and above. On each process start it passes
 * itself to OfflineSyncScheduler.enqueue, then ensurePeriodic.
 */
package com.ralderel.rutapan

import android.app.Application
import androidx.work.Configuration

class RutaPanApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.INFO)
            .build()

    override fun onCreate() {
        super.onCreate()
        OfflineSyncScheduler.enqueue(this)
        OfflineSyncScheduler.ensurePeriodic(this)
    }
}
