/*
 * Serializable term reference carrying an id, name and slug, each with a default.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TermRef(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
)
