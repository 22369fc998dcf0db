package com.mitato.android.feature.profile

import androidx.compose.runtime.MutableState

/** Stores the id of the title whose info should be shown. */
internal class UserListDetailInfoTitleSetter(
    private val infoTitleId: MutableState<Int?>,
) : (Int) -> Unit {
    /**
     * The write goes through setUserListDetailInfoTitleId rather than assigning infoTitleId
     * directly.
     */
    override fun invoke(id: Int) {
        setUserListDetailInfoTitleId(infoTitleId, id)
    }
}
