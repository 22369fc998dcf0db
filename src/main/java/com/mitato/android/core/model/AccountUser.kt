/*
 * Account profile model decoded with kotlinx.serialization, with snake_case JSON keys mapped to
 * camelCase properties. Every property has a default, so a missing key decodes to an empty or
 * neutral value.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults are not all empty: biographyStatus starts as "none", profileVisibility as "public", and
 * roleLabel as a fixed text label.
 */
@Serializable
data class AccountUser(
    val id: Int = 0,
    val username: String = "",
    val email: String = "",
    @SerialName("email_verified") val emailVerified: Boolean = false,
    val name: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("first_name") val firstName: String = "",
    @SerialName("last_name") val lastName: String = "",
    val nickname: String = "",
    val biography: String = "",
    @SerialName("biography_pending") val biographyPending: String = "",
    @SerialName("biography_status") val biographyStatus: String = "none",
    val phone: String = "",
    val telegram: String = "",
    @SerialName("birth_jy") val birthJy: Int = 0,
    @SerialName("birth_jm") val birthJm: Int = 0,
    @SerialName("birth_jd") val birthJd: Int = 0,
    val gender: String = "",
    val avatar: String = "",
    @SerialName("avatar_choice") val avatarChoice: String = "",
    @SerialName("avatar_options") val avatarOptions: List<AvatarOption> = emptyList(),
    @SerialName("profile_visibility") val profileVisibility: String = "public",
    @SerialName("public_sections") val publicSections: Map<String, Boolean> = emptyMap(),
    @SerialName("profile_completion") val profileCompletion: Int = 0,
    @SerialName("member_since") val memberSince: String = "",
    @SerialName("registered_at") val registeredAt: String = "",
    @SerialName("role_label") val roleLabel: String = "تازه‌وارد",
    @SerialName("identity_badges") val identityBadges: List<IdentityBadge> = emptyList(),
    @SerialName("honors_count") val honorsCount: Int = 0,
) {
    // Each ifBlank step also skips whitespace-only values. For example, displayName "  ", name "",
    // nickname "" and username "@user1" give "user1". A username of just "@" becomes blank and
    // falls through to the fixed label.
    fun resolvedName(): String = displayName.ifBlank { name }.ifBlank { nickname }.ifBlank { username.removePrefix("@") }.ifBlank { "کاربر" }
    // Returns avatar as it is, without consulting avatarChoice or avatarOptions.
    fun resolvedAvatarUrl(): String = avatar
}
