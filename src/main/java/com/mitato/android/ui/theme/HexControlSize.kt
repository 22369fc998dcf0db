/*
 * Shared control sizing: 33.dp height, 10.sp text on 16.sp lines, 9.dp corners, padding and gap.
 */
package com.mitato.android.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object HexControlSize {
    val height = 33.dp
    val text = 10.sp
    val lineHeight = 16.sp
    val radius = 9.dp
    val horizontalPadding = 10.dp
    val gap = 6.dp
}
