/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.mitato.android.feature.player

internal object AudioDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
