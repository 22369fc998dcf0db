/*
 * Holds one honor record decoded with kotlinx.serialization, mapping the snake_case JSON keys to
 * camelCase properties through SerialName.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes: strings become empty,
 * numbers zero, earned false and source "auto".
 */
@Serializable
data class HonorItem(
    val id: Int = 0,
    val type: String = "",
    val slug: String = "",
    val name: String = "",
    val description: String = "",
    @SerialName("icon_url") val iconUrl: String = "",
    @SerialName("plaque_url") val plaqueUrl: String = "",
    val priority: Int = 0,
    @SerialName("condition_label") val conditionLabel: String = "",
    @SerialName("period_start") val periodStart: String = "",
    @SerialName("period_end") val periodEnd: String = "",
    val source: String = "auto",
    @SerialName("granted_at") val grantedAt: String = "",
    val earned: Boolean = false
)
