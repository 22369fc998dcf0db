/*
 * Wraps a ProfileViewModel as a one-argument callable that forwards each search query string to
 * its searchListItems.
 */
package com.mitato.android.feature.profile

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ListDetailSearchAction(
    viewModel: ProfileViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    ProfileViewModel::class.java,
    "searchListItems",
    "searchListItems(Ljava/lang/String;)V",
    0,
),
    (String) -> Any? {
    /**
     * Arity 1 in the superclass matches this single query parameter, which is passed on unchanged.
     */
    override fun invoke(query: String) {
        (receiver as ProfileViewModel).searchListItems(query)
    }
}
