/*
 * Corner radii: small through sheet feed HexShapes, and pill's 999.dp is large enough to round the
 * ends fully.
 */
package com.mitato.android.ui.theme

import androidx.compose.ui.unit.dp

object HexRadius {
    val small = 8.dp
    val medium = 12.dp
    val card = 16.dp
    val large = 20.dp
    val sheet = 28.dp
    val pill = 999.dp
}
