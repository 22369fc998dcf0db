package com.mitato.android.feature.detail

import com.mitato.android.core.model.EpisodeItem

/**
 * Returns null for every episode, so all episodes share one content type.
 */
internal object EpisodeItemContentTypeDefault : (EpisodeItem) -> Any? {
    override fun invoke(item: EpisodeItem): Any? = null
}
