/*
 * Wraps a ProfileViewModel as a one-argument callable that passes each TitleCard it receives to
 * toggleDraftItem.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.TitleCard
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleDraftItem(
    viewModel: ProfileViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    ProfileViewModel::class.java,
    "toggleDraftItem",
    "toggleDraftItem(Lcom/mitato/android/core/model/TitleCard;)V",
    0,
),
    (TitleCard) -> Any? {
    /**
     * Arity 1 in the superclass matches this single TitleCard parameter, and the cast relies on
     * the bound view model.
     */
    override fun invoke(item: TitleCard) {
        (receiver as ProfileViewModel).toggleDraftItem(item)
    }
}
