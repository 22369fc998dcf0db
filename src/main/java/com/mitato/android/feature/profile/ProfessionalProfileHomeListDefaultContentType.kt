package com.mitato.android.feature.profile

/** Default content type for the list rows: none. */
internal object ProfessionalProfileHomeListDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item, including null.
     */
    override fun invoke(item: Any?): Any? = null
}
