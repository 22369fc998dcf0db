package com.mitato.android.feature.player

import com.mitato.android.core.model.CloudProgress
import com.mitato.android.core.model.PlaybackPayload

import java.util.concurrent.CancellationException

// Cancellation propagates; any other failure yields no saved progress.
private suspend fun PlayerViewModel.cloudSavedProgressForEpisode(payload: PlaybackPayload): CloudProgress? = try {
    // Keyed by titleId, whereas cloudSavedProgress uses detail.id.
    account.progressFor(titleId, payload.mediaKey)
} catch (cancelled: CancellationException) {
    // Rethrown so a cancelled coroutine stops instead of reporting missing progress.
    throw cancelled
} catch (_: Throwable) {
    null
}
