/*
 * Moves to the next story by passing the story list, the dismiss callback and the shared index
 * state to nextStory.
 */
package com.mitato.android.feature.home

import androidx.compose.runtime.MutableIntState
import com.mitato.android.core.model.StoryItem

internal class StoryNextAction(
    private val stories: List<StoryItem>,
    private val onDismiss: () -> Unit,
    private val currentIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        nextStory(stories = stories, onDismiss = onDismiss, currentIndex = currentIndex)
    }
}
