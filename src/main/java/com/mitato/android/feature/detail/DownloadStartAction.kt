/*
 * Starts a download of the source, labelled with the group label and quality joined by a space:
 * "Video" and "720p" give "Video 720p".
 */
package com.mitato.android.feature.detail

import com.mitato.android.core.model.MediaSource

internal class DownloadStartAction(
    private val onDownload: (MediaSource, String) -> Unit,
    private val source: MediaSource,
    private val group: DownloadGroup,
) : () -> Unit {
    override fun invoke() {
        onDownload(source, "${group.label} ${source.quality}")
    }
}
