/*
 * Spacing scale from 4.dp to 48.dp; screen and section repeat the md (16.dp) and lg (24.dp)
 * values.
 */
package com.mitato.android.ui.theme

import androidx.compose.ui.unit.dp

object HexSpacing {
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp
    val xxl = 48.dp
    val screen = 16.dp
    val section = 24.dp
}
