/*
 * Runs one LearningCloudSync advance as a WorkManager job on the IO dispatcher and maps the
 * outcome to a work result; any exception other than cancellation ends the job as a failure
 * without retry.
 */
package com.melvovan.privatefinance.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LearningSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        try {
            val advanced = LearningCloudSync(applicationContext).advance()
            // Retry while sync has not advanced, giving up after 10 attempts.
            if (advanced || runAttemptCount >= 10) Result.success() else Result.retry()
        } catch (error: CancellationException) {
            // Rethrown so that cancellation still stops the coroutine.
            throw error
        } catch (_: Exception) {
            Result.failure()
        }
    }
}
