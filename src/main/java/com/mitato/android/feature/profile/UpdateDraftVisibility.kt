/*
 * Wraps a ProfileViewModel as a one-argument callable that forwards each draft visibility string
 * to updateDraftVisibility.
 */
package com.mitato.android.feature.profile

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateDraftVisibility(
    viewModel: ProfileViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    ProfileViewModel::class.java,
    "updateDraftVisibility",
    "updateDraftVisibility(Ljava/lang/String;)V",
    0,
),
    (String) -> Any? {
    /**
     * The visibility string is passed on unchanged, and the receiver is the view model bound at
     * construction.
     */
    override fun invoke(visibility: String) {
        (receiver as ProfileViewModel).updateDraftVisibility(visibility)
    }
}
