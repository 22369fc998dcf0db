/*
 * Serializable model of one selectable avatar and the pack it belongs to.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when the JSON omits fields.
 */
@Serializable
data class AvatarOption(
    val id: String = "",
    val label: String = "",
    val url: String = "",
    val group: String = "",
    @SerialName("pack_name") val packName: String = "",
    @SerialName("pack_id") val packId: Int = 0,
)
