package com.mitato.android.feature.detail

/**
 * Content type function giving every item a null content type, whatever its type.
 */
object PeopleRowNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
