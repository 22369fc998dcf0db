package com.mitato.android.feature.profile

// Returns null for every item.
object UserListDetailRowNoContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows null as the only possible result.
     */
    override fun invoke(ignored: Any?): Nothing? = null
}
