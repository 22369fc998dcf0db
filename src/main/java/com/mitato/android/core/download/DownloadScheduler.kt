/*
 * Runs each download record as its own WorkManager job of MitatoDownloadWorker, keyed by a unique
 * name derived from the record id, so that enqueue and cancel address the same job. The wifi-only
 * preference is read on each enqueue, so a change only affects jobs queued afterwards.
 */
package com.mitato.android.core.download

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.mitato.android.core.settings.PlaybackDownloadPreferences

class DownloadScheduler(context: Context) {
    /**
     * The application context is used so that the scheduler never keeps an Activity alive.
     */
    private val appContext = context.applicationContext
    private val workManager = WorkManager.getInstance(appContext)
    private val preferences = PlaybackDownloadPreferences(appContext)

    fun enqueue(recordId: String) {
        // The tag equals the unique name, so the job can also be found by tag.
        val request = OneTimeWorkRequest.Builder(MitatoDownloadWorker::class.java)
            .setInputData(workDataOf(MitatoDownloadWorker.KEY_RECORD_ID to recordId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(
                        if (preferences.wifiOnlyDownloads) NetworkType.UNMETERED
                        else NetworkType.CONNECTED
                    )
                    .build()
            )
            .addTag(workName(recordId))
            .build()

        // REPLACE cancels any pending or running job for the same record and starts this request
        // in its place.
        workManager.enqueueUniqueWork(
            workName(recordId),
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun cancel(recordId: String) {
        // This does nothing if no work with that name exists.
        workManager.cancelUniqueWork(workName(recordId))
    }

    private fun workName(recordId: String): String = "mitato-download-${recordId}"
}
