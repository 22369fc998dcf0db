/*
 * Runs the detail and playback requests concurrently and returns both results once each has
 * finished.
 */
package com.mitato.android.feature.player

import com.mitato.android.core.model.PlaybackPayload
import com.mitato.android.core.model.TitleDetail
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun loadPlayerRequests(
    detail: suspend () -> TitleDetail,
    playback: suspend () -> PlaybackPayload,
): Pair<TitleDetail, PlaybackPayload> = coroutineScope {
    // Inside coroutineScope, a failure in either request cancels the other and is rethrown.
    val detailRequest = async { detail() }
    val playbackRequest = async { playback() }
    detailRequest.await() to playbackRequest.await()
}
