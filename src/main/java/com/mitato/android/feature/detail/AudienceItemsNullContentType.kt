/*
 * Content-type function that gives every audience item the same null type.
 */
package com.mitato.android.feature.detail

internal object AudienceItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
