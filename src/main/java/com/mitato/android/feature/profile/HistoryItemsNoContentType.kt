package com.mitato.android.feature.profile

/**
 * Ignores whatever key it is given and always returns null.
 */
internal object HistoryItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(key: Any?): Nothing? = null
}
