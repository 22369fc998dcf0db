package com.mitato.android.feature.profile

// Returns null for every item.
object UserListDetailSearchNoContentType : (Any?) -> Nothing? {
    /**
     * Whatever the item, the Nothing? result can only be null.
     */
    override fun invoke(ignored: Any?): Nothing? = null
}
