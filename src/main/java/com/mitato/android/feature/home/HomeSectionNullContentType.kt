/*
 * A content-type function that gives null for any item passed in.
 */
package com.mitato.android.feature.home

object HomeSectionNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
