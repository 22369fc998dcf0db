/*
 * Maps a list index to the content type that contentType gives the account device at that index.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.AccountDevice

internal class DevicesContentTypes(
    private val contentType: (AccountDevice) -> Any?,
    private val items: List<AccountDevice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
