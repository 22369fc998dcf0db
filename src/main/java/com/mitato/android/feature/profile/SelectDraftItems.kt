/*
 * Wraps a ProfileViewModel as a no-argument callable that calls its selectDraftItems every time it
 * is invoked.
 */
package com.mitato.android.feature.profile

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectDraftItems(
    viewModel: ProfileViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    ProfileViewModel::class.java,
    "selectDraftItems",
    "selectDraftItems()V",
    0,
),
    () -> Any? {
    /**
     * The cast relies on the receiver being the view model bound in the constructor.
     */
    override fun invoke() {
        (receiver as ProfileViewModel).selectDraftItems()
    }
}
