/*
 * Bundles a coroutine scope, list state, comments item index, authentication flag, login callback
 * and focus request state into one zero-argument action. Each time it is invoked, it passes all
 * six values unchanged to focusComments, so a caller can use it directly as a click handler.
 */
package com.mitato.android.feature.detail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal class CommentsFocusAction(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val commentsItemIndex: Int,
    private val authenticated: Boolean,
    private val onRequireLogin: () -> Unit,
    private val commentFocusRequest: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        focusComments(
            scope = scope,
            listState = listState,
            commentsItemIndex = commentsItemIndex,
            authenticated = authenticated,
            onRequireLogin = onRequireLogin,
            commentFocusRequest = commentFocusRequest,
        )
    }
}
