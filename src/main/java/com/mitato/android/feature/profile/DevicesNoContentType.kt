package com.mitato.android.feature.profile

// Default lazy list content type: every item gets none.
internal object DevicesNoContentType : (Any) -> Nothing? {
    /**
     * The argument is ignored, and the Any type fits every list.
     */
    override fun invoke(item: Any): Nothing? = null
}
