/*
 * Binds one download record to an open request, made directly on the calling thread whenever the
 * object is invoked.
 */
package com.mitato.android.feature.downloads

import com.mitato.android.core.download.DownloadRecord
import com.mitato.android.core.download.DownloadRepository

internal class OpenDownloadAction(private val repository: DownloadRepository, private val record: DownloadRecord) :
    () -> Unit {
    override fun invoke() {
        repository.open(record.id)
    }
}
