/*
 * Fixed dp sizes for the detail hero area: its height, its paddings, and the sizes and gap of its
 * action buttons.
 */
package com.mitato.android.feature.detail

import androidx.compose.ui.unit.dp

internal object DetailHeroTokens {
    val Height = 620.dp
    val HorizontalPadding = 18.dp
    val BottomPadding = 58.dp
    val ActionHeight = 38.dp
    val RoundActionSize = 38.dp
    val PrimaryPlayWidth = 132.dp
    val SecondaryActionHeight = 34.dp
    val SecondaryActionWidth = 62.dp
    val ActionGap = 6.dp
}
