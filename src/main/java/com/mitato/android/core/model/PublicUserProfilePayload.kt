/*
 * Models a public user profile for kotlinx.serialization decoding and encoding.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to default-constructed objects, false or an
 * empty map rather than failing.
 */
@Serializable
data class PublicUserProfilePayload(
    val user: AccountUser = AccountUser(),
    @SerialName("is_private") val isPrivate: Boolean = false,
    @SerialName("is_self") val isSelf: Boolean = false,
    val sections: Map<String, Boolean> = emptyMap(),
    val counts: AccountCounts = AccountCounts(),
    val previews: PublicProfilePreviews = PublicProfilePreviews(),
    val honors: HonorsPayload = HonorsPayload(),
)
