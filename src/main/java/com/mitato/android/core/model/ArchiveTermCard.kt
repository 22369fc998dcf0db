/*
 * Serializable data holder where every property has a default, so kotlinx decoding accepts input
 * missing any key.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveTermCard(
    val id: Int = 0,
    val taxonomy: String = "",
    val name: String = "",
    val image: String = "",
    val count: Int = 0,
    val score: Long = 0,
    val target: AppMoreTarget = AppMoreTarget(),
)
