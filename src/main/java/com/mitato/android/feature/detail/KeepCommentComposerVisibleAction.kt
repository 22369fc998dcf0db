/*
 * Zero-argument action that calls keepCommentComposerVisible with its stored scope, list state and
 * comments item index. The three values then travel together as a single callback.
 */
package com.mitato.android.feature.detail

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class KeepCommentComposerVisibleAction(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val commentsItemIndex: Int,
) : () -> Unit {
    override fun invoke() {
        keepCommentComposerVisible(scope, listState, commentsItemIndex)
    }
}
