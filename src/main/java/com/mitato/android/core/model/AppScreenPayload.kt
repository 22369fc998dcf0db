/*
 * Serializable screen model; any field missing from decoded input takes the default shown, such as
 * screen "home".
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AppScreenPayload(
    val screen: String = "home",
    val version: Int = 1,
    val draft: Boolean = false,
    val blocks: List<AppBlock> = emptyList(),
)
