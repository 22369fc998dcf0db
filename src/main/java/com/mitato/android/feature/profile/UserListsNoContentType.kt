package com.mitato.android.feature.profile

// Returns null for every item.
object UserListsNoContentType : (Any?) -> Nothing? {
    /**
     * Any input, including null, maps to null; the argument is ignored.
     */
    override fun invoke(ignored: Any?): Nothing? = null
}
