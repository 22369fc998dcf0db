/*
 * Serializable page of comment GIFs with paging metadata, where absent keys decode to their
 * defaults.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentGifPayload(
    val items: List<CommentGif> = emptyList(),
    val pagination: PageMeta = PageMeta(),
)
