/*
 * A no-argument callback that hands the held list summary's id to onList when invoked.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.UserListSummary

internal class UserListOpenAction(
    private val onList: (Int) -> Unit,
    private val list: UserListSummary,
) : () -> Unit {
    override fun invoke() {
        onList(list.id)
    }
}
