/*
 * Holds one app release's details as a kotlinx.serialization record.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as status "hidden", both flags false,
 * versionCode 0 and empty strings.
 */
@Serializable
data class AppRelease(
    val status: String = "hidden",
    val ready: Boolean = false,
    val url: String = "",
    val versionName: String = "",
    val versionCode: Int = 0,
    val sha256: String = "",
    val fileSizeLabel: String = "",
    val releaseDate: String = "",
    val updateMessage: String = "",
    val mandatory: Boolean = false,
    val description: String = "",
)
