/*
 * Steps back to the previous story by passing the shared index state to previousStory.
 */
package com.mitato.android.feature.home

import androidx.compose.runtime.MutableIntState

internal class StoryPreviousAction(
    private val currentIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        previousStory(currentIndex)
    }
}
