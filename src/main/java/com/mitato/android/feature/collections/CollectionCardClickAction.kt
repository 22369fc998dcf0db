/*
 * Builds a reusable click callback for one card that hides the soft keyboard, when there is one,
 * before passing the card to onCollection.
 */
package com.mitato.android.feature.collections

import androidx.compose.ui.platform.SoftwareKeyboardController

import com.mitato.android.core.model.CollectionCard

internal class CollectionCardClickAction(
    private val keyboard: SoftwareKeyboardController?,
    private val onCollection: (CollectionCard) -> Unit,
    private val card: CollectionCard,
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        onCollection(card)
    }
}
