package com.mitato.android.feature.profile

// Returns null for every item.
object PublicProfilePreviewCommentDefaultContentType : (Any?) -> Any? {
    /**
     * The argument is never read, so any input, including null, yields null.
     */
    override fun invoke(ignored: Any?): Any? = null
}
