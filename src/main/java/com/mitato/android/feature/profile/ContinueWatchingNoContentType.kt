package com.mitato.android.feature.profile

// Default lazy list content type: every item gets none.
internal object ContinueWatchingNoContentType : (Any) -> Nothing? {
    /**
     * Because it accepts Any, this single object fits any item list's content type slot.
     */
    override fun invoke(item: Any): Nothing? = null
}
