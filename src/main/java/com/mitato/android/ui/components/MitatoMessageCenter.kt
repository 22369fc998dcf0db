/*
 * Process-wide channel for user-facing text: show trims input, drops blank text and pushes the
 * rest to a shared flow read through messages.
 */
package com.mitato.android.ui.components

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

object MitatoMessageCenter {
    private val events = MutableSharedFlow<String>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    internal val messages: MutableSharedFlow<String> = events

    fun show(message: String?) {
        val normalized = message?.trim().orEmpty()
        if (normalized.isEmpty()) return
        // Never suspends; past 16 buffered messages the oldest is dropped.
        events.tryEmit(normalized)
    }
}
