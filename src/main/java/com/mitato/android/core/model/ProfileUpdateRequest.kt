/*
 * Holds the profile fields for an update as a kotlinx.serialization class; only name must be
 * given, and every other field has a default.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three birth integers and two visibility fields use snake_case keys through SerialName; the
 * birth values default to zero and visibility defaults to public.
 */
@Serializable
data class ProfileUpdateRequest(
    val name: String,
    val biography: String = "",
    val phone: String = "",
    val telegram: String = "",
    @SerialName("birth_jy") val birthJy: Int = 0,
    @SerialName("birth_jm") val birthJm: Int = 0,
    @SerialName("birth_jd") val birthJd: Int = 0,
    val gender: String = "",
    @SerialName("profile_visibility") val profileVisibility: String = "public",
    @SerialName("public_sections") val publicSections: Map<String, Boolean> = emptyMap(),
)
