/*
 * Reads the post id and media key from the input data, gets the account repository from the
 * application's container, and reports the completed download through it. The result decides
 * whether WorkManager stops the job or schedules another attempt.
 */
package com.mitato.android.core.download

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.mitato.android.MitatoApplication

class DownloadActivitySyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val postId = inputData.getInt(KEY_POST_ID, 0)
        val mediaKey = inputData.getString(KEY_MEDIA_KEY).orEmpty()
        // Bad input or a missing container returns failure, which WorkManager does not retry.
        if (postId <= 0 || mediaKey.isBlank()) return Result.failure()
        val container = (applicationContext as? MitatoApplication)?.container
            ?: return Result.failure()
        val accountRepository = container.accountRepository
        // A logged-out user ends the job as success, so nothing is reported.
        if (!accountRepository.isLoggedIn) return Result.success()
        return runCatching { accountRepository.recordCompletedDownload(postId, mediaKey) }
            .fold(
                onSuccess = { Result.success() },
                onFailure = {
                    if (accountRepository.isLoggedIn) Result.retry() else Result.success()
                },
            )
    }

    companion object {
        const val KEY_POST_ID = "post_id"
        const val KEY_MEDIA_KEY = "media_key"
    }
}
