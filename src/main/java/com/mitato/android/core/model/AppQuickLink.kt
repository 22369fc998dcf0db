/*
 * Serializable quick-link record pairing an id, label and image with a target.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class AppQuickLink(
    val id: String = "",
    val label: String = "",
    val image: String = "",
    val target: AppMoreTarget = AppMoreTarget(),
)
