/*
 * Handles story playback errors by logging the error code and HTTP status, then putting a failure
 * message into shared Compose state.
 */
package com.mitato.android.feature.home

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.mitato.android.core.network.httpStatusCode
import com.mitato.android.core.network.playbackFailureMessage

class StoryPlayerErrorListener internal constructor(
    private val videoError: MutableState<String?>,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        val http = error.httpStatusCode()
        // When there is no HTTP status, it is logged as 0.
        Log.w("MitaToPlayer", "story_failed code=${error.errorCode} http=${http ?: 0}")
        // Writing this state is how the failure reaches the code that reads videoError.
        videoError.value = playbackFailureMessage(error.errorCode, http)
    }
}
