package com.mitato.android.feature.profile

/** Default content type for the items of [ProfilePosterPreview]: none. */
internal object ProfilePosterPreviewDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item, including null.
     */
    override fun invoke(item: Any?): Any? = null
}
