package com.mitato.android.feature.player

/**
 * Ignores the item and always yields null, so all items share one content type.
 */
internal object SubtitleNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? =
        null
}
