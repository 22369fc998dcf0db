package com.mitato.android.core.model

import kotlinx.serialization.Serializable

/** A person's profile together with their work totals and credited works. */
@Serializable
data class PersonPayload(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val taxonomy: String = "",
    val image: String = "",
    val description: String = "",
    val counts: PersonCounts = PersonCounts(),
    val works: List<TitleCard> = emptyList(),
)
