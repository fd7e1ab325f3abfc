package com.weltarex.calllog

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.assistant.FieldRouteSessions

/**
 * Sends the recorded field-route points that the server has not acknowledged yet; WorkManager
 * retries the run when the upload did not finish.
 */
class FieldRouteUploadWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result =
        if (FieldRouteSessions.uploadPending(applicationContext)) Result.success() else Result.retry()
}
