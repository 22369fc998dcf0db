/*
 * Fixed dp sizes for the auth forms: horizontal padding, field and button heights, corner radii
 * and gaps.
 */
package com.mitato.android.feature.profile

import androidx.compose.ui.unit.dp

internal object AuthUiTokens {
    val LandingHorizontalPadding = 42.dp
    val FormHorizontalPadding = 34.dp
    val FieldHeight = 52.dp
    val FieldRadius = 24.dp
    val FieldGap = 10.dp
    val ButtonHeight = 50.dp
    val ButtonRadius = 17.dp
    val FormBottomPadding = 32.dp
}
