/*
 * Player menu panels, from MAIN through quality, subtitle, audio, speed and display.
 */
package com.mitato.android.feature.player

internal enum class PlayerPanel { MAIN, QUALITY, QUALITY_ADVANCED, SUBTITLE, AUDIO, SPEED, MORE, DISPLAY }
