package com.mitato.android.feature.detail

/**
 * Returns null for every season, so no explicit key is supplied.
 */
internal object SeasonItemKeyDefault : (Int) -> Any? {
    override fun invoke(item: Int): Any? = null
}
