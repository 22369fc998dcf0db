/*
 * Binds one download record to a resume request, launched as a new coroutine on the given scope on
 * every invocation.
 */
package com.mitato.android.feature.downloads

import com.mitato.android.core.download.DownloadRecord
import com.mitato.android.core.download.DownloadRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResumeDownloadAction(private val scope: CoroutineScope, private val repository: DownloadRepository, private val record: DownloadRecord) :
    () -> Unit {
    override fun invoke() {
        // Errors from resume surface in the scope, not to the invoking caller.
        scope.launch { repository.resume(record.id) }
    }
}
