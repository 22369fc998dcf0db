/*
 * Opaque ARGB colour constants (0xFF alpha) that Theme.kt maps into the dark Material colour
 * scheme.
 */
package com.mitato.android.ui.theme

import androidx.compose.ui.graphics.Color

val HexYellow = Color(0xFFFCD535)
val HexBackground = Color(0xFF080808)
val HexSurface = Color(0xFF141414)
val HexSurfaceHigh = Color(0xFF232323)
val HexText = Color(0xFFF5F5F5)
val HexMuted = Color(0xFF9B9B9B)
val HexError = Color(0xFFFF6B6B)
