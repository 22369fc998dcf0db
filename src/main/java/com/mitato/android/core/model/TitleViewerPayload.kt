/*
 * Serializable bundle of an id, viewer details and an optional interaction, each defaulted when
 * absent.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TitleViewerPayload(
    val id: Int = 0,
    val viewer: ViewerInfo = ViewerInfo(),
    val interaction: InteractionInfo? = null
)
