/*
 * Queues a one-time background job that hands a finished download's title id and media key to
 * DownloadActivitySyncWorker. The job waits for a network connection and retries with exponential
 * backoff starting at 30 seconds.
 */
package com.mitato.android.core.download

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object DownloadActivityReporter {
    fun enqueue(context: Context, record: DownloadRecord) {
        // Records the worker would reject are dropped here without queuing anything.
        if (record.titleId <= 0 || record.mediaKey.isBlank()) return
        val request = OneTimeWorkRequest.Builder(DownloadActivitySyncWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putInt(DownloadActivitySyncWorker.KEY_POST_ID, record.titleId)
                    .putString(DownloadActivitySyncWorker.KEY_MEDIA_KEY, record.mediaKey)
                    .build(),
            )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // For titleId 12 and mediaKey "hd" the name ends in "-12-hd"; with KEEP, a new request is
        // ignored while unfinished work with that name exists.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "mitato-download-activity-${record.titleId}-${record.mediaKey}",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
