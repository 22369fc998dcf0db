package com.mitato.android.feature.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mitato.android.core.download.DownloadRecord
import com.mitato.android.core.download.DownloadRepository
import kotlinx.coroutines.CoroutineScope

private class DownloadItemContent2(
    private val items: List<DownloadRecord>,
    private val scope: CoroutineScope,
    private val repository: DownloadRepository,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Keyed on scope, repository and item so that a row showing another record never keeps an
        // action bound to the old one.
        val pause = remember(scope, repository, item) { PauseDownloadAction(scope, repository, item) }
        val resume = remember(scope, repository, item) { ResumeDownloadAction(scope, repository, item) }
        val cancel = remember(scope, repository, item) { DeleteDownloadAction(scope, repository, item) }
        // Takes no scope, so a change of scope alone does not rebuild it.
        val open = remember(repository, item) { OpenDownloadAction(repository, item) }
        DownloadManagerRow(item, pause, resume, cancel, open)
    }
}
