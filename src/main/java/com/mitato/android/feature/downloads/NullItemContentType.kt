/*
 * Content-type function that ignores its item and always returns null.
 */
package com.mitato.android.feature.downloads

private val NullItemContentType: (Any?) -> Any? = { null }
