package com.mitato.android.feature.player

import com.mitato.android.core.format.formatEpisodeNumber
import com.mitato.android.core.model.EpisodeItem
import com.mitato.android.core.model.EpisodesPayload

/**
 * Keys join the season and the formatted episode number with a colon, so two numbers that format
 * alike share one key.
 */
internal fun episodeKey(season: Int, episode: Double): String =
    "$season:${formatEpisodeOrdinal(episode)}"

internal fun formatEpisodeOrdinal(value: Double): String = formatEpisodeNumber(value)

/**
 * Returns an empty list when no item matches; the stable sort keeps payload order among equal
 * episode numbers.
 */
internal fun EpisodesPayload.currentSeasonEpisodes(season: Int): List<EpisodeItem> =
    items.filter { episode -> episode.season == season }.sortedBy { it.episode }
