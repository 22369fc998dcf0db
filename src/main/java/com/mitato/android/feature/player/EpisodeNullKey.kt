package com.mitato.android.feature.player

/**
 * Ignores the item and always yields null, giving no item its own key.
 */
internal object EpisodeNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? =
        null
}
