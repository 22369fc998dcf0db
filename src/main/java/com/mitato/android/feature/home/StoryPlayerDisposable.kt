/*
 * Cleans up the story video player when its effect is disposed: it saves the playback position,
 * detaches the listener and then releases the player.
 */
package com.mitato.android.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class StoryPlayerDisposable(
    private val storyPlayer: ExoPlayer?,
    private val listener: Player.Listener,
    private val savedVideoPosition: MutableLongState,
) : DisposableEffectResult {
    override fun dispose() {
        // Nothing happens when no player was created.
        storyPlayer?.let { player ->
            savedVideoPosition.longValue = player.currentPosition.coerceAtLeast(0L)
            player.removeListener(listener)
            player.release()
        }
    }
}
