package com.mitato.android.feature.profile

/** Default content type for the comment cards: none. */
internal object ProfessionalProfileHomeDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null whatever item is passed, so all cards report alike.
     */
    override fun invoke(item: Any?): Any? = null
}
