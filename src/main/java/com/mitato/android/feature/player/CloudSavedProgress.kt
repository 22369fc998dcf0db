package com.mitato.android.feature.player

import com.mitato.android.core.model.CloudProgress
import com.mitato.android.core.model.PlaybackPayload
import com.mitato.android.core.model.TitleDetail

import java.util.concurrent.CancellationException

// Cancellation propagates; any other failure yields no saved progress.
private suspend fun PlayerViewModel.cloudSavedProgress(detail: TitleDetail, payload: PlaybackPayload): CloudProgress? = try {
    // Looks up by detail.id, whereas cloudSavedProgressForEpisode uses titleId.
    account.progressFor(detail.id, payload.mediaKey)
} catch (cancelled: CancellationException) {
    // Must stay before the Throwable catch, which would otherwise swallow cancellation.
    throw cancelled
} catch (_: Throwable) {
    null
}
