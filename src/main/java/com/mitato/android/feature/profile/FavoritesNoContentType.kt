package com.mitato.android.feature.profile

// Default lazy grid content type: every item gets none.
internal object FavoritesNoContentType : (Any) -> Nothing? {
    /**
     * The argument is ignored, and the Any type fits every grid.
     */
    override fun invoke(item: Any): Nothing? = null
}
