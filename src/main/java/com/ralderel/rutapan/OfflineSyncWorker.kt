/*
 * Runs one offline sync pass in the background and turns its outcome into a WorkManager result;
 * only a 401 ApiException fails permanently, while other exceptions retry.
 */
package com.ralderel.rutapan

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class OfflineSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        try {
            val result = OfflineSyncEngine.sync(applicationContext)

            when {
                // Once runAttemptCount reaches 8, a transient error reports success instead of
                // retrying.
                result.transientError && runAttemptCount < 8 -> Result.retry()
                else -> Result.success()
            }
        } catch (exception: ApiException) {
            if (exception.status == 401) Result.failure() else Result.retry()
        } catch (exception: Exception) {
            Result.retry()
        }
}
