/*
 * Overlay states for gesture seeking: nothing shown, forward, or back.
 */
package com.mitato.android.feature.player

internal enum class GestureHud { NONE, SEEK_FORWARD, SEEK_BACK }
