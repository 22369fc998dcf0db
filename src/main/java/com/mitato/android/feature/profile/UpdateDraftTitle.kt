/*
 * Wraps a ProfileViewModel as a one-argument callable that forwards each new draft title string to
 * updateDraftTitle.
 */
package com.mitato.android.feature.profile

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateDraftTitle(
    viewModel: ProfileViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    ProfileViewModel::class.java,
    "updateDraftTitle",
    "updateDraftTitle(Ljava/lang/String;)V",
    0,
),
    (String) -> Any? {
    /**
     * The title is passed on unchanged, and the receiver is the view model bound at construction.
     */
    override fun invoke(title: String) {
        (receiver as ProfileViewModel).updateDraftTitle(title)
    }
}
