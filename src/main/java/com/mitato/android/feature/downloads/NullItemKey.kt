/*
 * Key function that ignores its item and always returns null.
 */
package com.mitato.android.feature.downloads

private val NullItemKey: (Any?) -> Any? = { null }
