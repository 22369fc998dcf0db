/*
 * Serializable pairing of a title card with its progress; both default to empty instances.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudProgressItem(
    val content: TitleCard = TitleCard(),
    val progress: CloudProgress = CloudProgress(),
)
