/*
 * Picks the media source to play. At startup it keeps the payload's primary source unless a fixed
 * quality can be met by a direct file, meaning one that is neither adaptive nor HLS. After a
 * runtime failure it picks among the remaining sources. Both paths share sourceAtPreferredQuality.
 */
package com.mitato.android.feature.player

import com.mitato.android.core.model.MediaSource
import com.mitato.android.core.model.PlayerPayload
import com.mitato.android.core.settings.PlaybackQuality

internal fun initialPlaybackSource(
    payload: PlayerPayload,
    sources: List<MediaSource>,
    quality: PlaybackQuality,
): MediaSource? {
    // Uses the first source when the primary is null or not in the list; the result is null only
    // if sources is empty.
    val payloadSelection = sources.firstOrNull { it.id == payload.primary?.id } ?: sources.firstOrNull()
    if (quality == PlaybackQuality.AUTO) return payloadSelection
    if (payloadSelection != null && payloadSelection.adaptive) return payloadSelection
    if (payloadSelection?.protocol.equals("hls", ignoreCase = true)) return payloadSelection
    return sourceAtPreferredQuality(sources, quality) ?: payloadSelection
}

internal fun preferredRuntimeFallback(
    sources: List<MediaSource>,
    excludedIds: Set<String>,
    quality: PlaybackQuality,
): MediaSource? {
    // Skips sources with blank URLs and any ids the caller excluded.
    val playableSources = sources.filter { it.url.isNotBlank() && it.id !in excludedIds }
    if (quality != PlaybackQuality.AUTO) {
        return sourceAtPreferredQuality(playableSources, quality) ?: playableSources.firstOrNull()
    }

    // In auto mode the order is 720, then 1080, then 480, then the first playable source; the
    // result is null when nothing playable remains.
    return playableSources.firstOrNull { it.height == 720 }
        ?: playableSources.firstOrNull { it.height == 1080 }
        ?: playableSources.firstOrNull { it.height == 480 }
        ?: playableSources.firstOrNull()
}

private fun sourceAtPreferredQuality(
    sources: List<MediaSource>,
    quality: PlaybackQuality,
): MediaSource? {
    val directSources = sources.filterNot { it.adaptive || it.protocol.equals("hls", ignoreCase = true) }
    // preferredHeight picks from the direct heights only; if no direct source matches, this
    // returns null and callers fall back.
    val height = quality.preferredHeight(directSources.map { it.height })
    return height?.let { target -> directSources.firstOrNull { it.height == target } }
}
