/*
 * Wraps a ProfileViewModel as a no-argument callable that asks it to load more lists on each
 * invoke.
 */
package com.mitato.android.feature.profile

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ListsLoadMoreAction(
    viewModel: ProfileViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    ProfileViewModel::class.java,
    "loadMoreLists",
    "loadMoreLists()V",
    0,
),
    () -> Any? {
    /**
     * The cast relies on the receiver being the bound view model.
     */
    override fun invoke() {
        (receiver as ProfileViewModel).loadMoreLists()
    }
}
