/*
 * Passes the record's id to onResume, and does nothing if the record or its id is null.
 */
package com.mitato.android.feature.detail

import com.mitato.android.core.download.DownloadRecord

internal class DownloadResumeAction(
    private val record: DownloadRecord?,
    private val onResume: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        record?.id?.let(onResume)
    }
}
