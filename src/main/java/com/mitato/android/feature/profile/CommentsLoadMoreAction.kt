/*
 * Wraps a ProfileViewModel as a no-argument callable that asks it to load more comments on every
 * invoke.
 */
package com.mitato.android.feature.profile

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CommentsLoadMoreAction(
    viewModel: ProfileViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    ProfileViewModel::class.java,
    "loadMoreComments",
    "loadMoreComments()V",
    0,
),
    () -> Any? {
    /**
     * The cast relies on the receiver being the view model bound in the constructor.
     */
    override fun invoke() {
        (receiver as ProfileViewModel).loadMoreComments()
    }
}
