/*
 * Wraps a ContentRepository as a suspend (page, perPage) function, so callers can fetch comment
 * GIF pages without holding the repository.
 */
package com.mitato.android.feature.detail

import com.mitato.android.core.data.ContentRepository
import com.mitato.android.core.model.CommentGifPayload

/** Function reference to [ContentRepository.commentGifs]. */
private class CommentGifsReference(
    private val repository: ContentRepository
) : suspend (Int, Int) -> CommentGifPayload {
    override suspend operator fun invoke(page: Int, perPage: Int): CommentGifPayload {
        return repository.commentGifs(page, perPage)
    }
}
