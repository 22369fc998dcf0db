/*
 * Holds the viewer's state for an item; kotlinx.serialization gives any field missing from the
 * input its declared default.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The release_progress key is decoded by ReleaseProgressSerializer into a string-keyed map.
 */
@Serializable
data class ViewerInfo(
    val authenticated: Boolean = false,
    val favorite: Boolean = false,
    val vote: Int = 0,
    val avatar: String = "",
    val notifications: Boolean = false,
    val progress: CloudProgress? = null,
    @SerialName("release_progress")
    @Serializable(with = ReleaseProgressSerializer::class)
    val releaseProgress: Map<String, CloudProgress> = emptyMap(),
)
