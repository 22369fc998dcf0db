/*
 * Lifecycle states of a download record, serializable with kotlinx.serialization.
 */
package com.mitato.android.core.download

import kotlinx.serialization.Serializable

@Serializable
enum class DownloadStatus {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    PREPARING,
    COMPLETED,
    FAILED
}
