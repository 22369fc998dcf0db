/*
 * Subscription state for one post, read from "post_id"; missing fields decode as 0 and false.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TitleNotificationSubscription(
    @SerialName("post_id")
    val postId: Int = 0,
    val subscribed: Boolean = false,
)
