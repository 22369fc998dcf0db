/*
 * Holds the shared 1.dp border stroke drawn around person photos.
 */
package com.mitato.android.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object HexBorders {
    val personPhoto = BorderStroke(1.dp, Color(0xFF242424))
}
