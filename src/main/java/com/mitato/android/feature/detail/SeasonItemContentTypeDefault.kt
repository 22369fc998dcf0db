package com.mitato.android.feature.detail

/**
 * Returns null for every season, so all seasons share one content type.
 */
internal object SeasonItemContentTypeDefault : (Int) -> Any? {
    override fun invoke(item: Int): Any? = null
}
