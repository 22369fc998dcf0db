package com.mitato.android.feature.detail

import com.mitato.android.core.model.EpisodeItem

/**
 * Returns null for every episode, so no explicit key is supplied.
 */
internal object EpisodeItemKeyDefault : (EpisodeItem) -> Any? {
    override fun invoke(item: EpisodeItem): Any? = null
}
