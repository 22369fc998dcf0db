/*
 * Holds the image URL lists for the landing, login and register screens, decoded with
 * kotlinx.serialization from snake_case JSON keys.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes: lists become empty and
 * version becomes 1.
 */
@Serializable
data class AuthAppearancePayload(
    @SerialName("landing_images") val landingImages: List<String> = emptyList(),
    @SerialName("login_images") val loginImages: List<String> = emptyList(),
    @SerialName("register_images") val registerImages: List<String> = emptyList(),
    val version: Int = 1,
)
