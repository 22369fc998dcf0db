/*
 * A content-type function that returns null for every item.
 */
package com.mitato.android.feature.notifications

private val NullContentType: (Any?) -> Any? = { null }
