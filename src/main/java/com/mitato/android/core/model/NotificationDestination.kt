/*
 * Decodes where a notification leads from JSON; snake_case keys map to the properties, and absent
 * fields fall back to type "none" and the declared defaults.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationDestination(
    val type: String = "none",
    @SerialName("title_id")
    val titleId: Int = 0,
    val url: String = "",
    @SerialName("native_target")
    val nativeTarget: NotificationNativeTarget = NotificationNativeTarget(),
)
