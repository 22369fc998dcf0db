/*
 * Maps a list index to the key that the key function gives the account device there.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.AccountDevice

internal class DevicesKeys(
    private val key: (AccountDevice) -> Any,
    private val items: List<AccountDevice>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
