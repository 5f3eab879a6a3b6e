/*
 * Runs a single NtfyPoller poll on the IO dispatcher for WorkManager and reports success once
 * pollAndNotify returns.
 */
package com.melravel.lms

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NtfyWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        NtfyPoller.pollAndNotify(applicationContext)
        Result.success()
    }
}
