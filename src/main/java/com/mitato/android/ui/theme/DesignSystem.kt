/*
 * Builds the Material 3 shape and type scales for the theme from HexRadius and the lahzeh font
 * resources. hexTextStyle produces every text style, and MitatoTheme passes HexShapes and
 * HexTypography to MaterialTheme. Top-level properties initialize in textual order, so
 * lahzehFontFamily must stay above HexTypography, or the styles would read it before it is set.
 */
package com.mitato.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.mitato.android.R

/**
 * The Material slots sit one step up the radius scale: medium, which cards use, gets
 * HexRadius.card (16.dp) rather than HexRadius.medium (12.dp).
 */
val HexShapes = Shapes(
    extraSmall = RoundedCornerShape(HexRadius.small),
    small = RoundedCornerShape(HexRadius.medium),
    medium = RoundedCornerShape(HexRadius.card),
    large = RoundedCornerShape(HexRadius.large),
    extraLarge = RoundedCornerShape(HexRadius.sheet),
)

/**
 * Three font files serve six weights. Medium and SemiBold share lahzeh_medium, and Bold, ExtraBold
 * and Black share lahzeh_bold, so every weight HexTypography asks for has an exact entry.
 */
val lahzehFontFamily = FontFamily(
    Font(R.font.lahzeh_regular, FontWeight.Normal),
    Font(R.font.lahzeh_medium, FontWeight.Medium),
    Font(R.font.lahzeh_medium, FontWeight.SemiBold),
    Font(R.font.lahzeh_bold, FontWeight.Bold),
    Font(R.font.lahzeh_bold, FontWeight.ExtraBold),
    Font(R.font.lahzeh_bold, FontWeight.Black),
)

/**
 * The arguments are font size, line height and weight. For example, displaySmall is 30.sp text on
 * a 40.sp line at Black weight, which draws with lahzeh_bold.
 */
val HexTypography = Typography(
    displaySmall = hexTextStyle(30.sp, 40.sp, FontWeight.Black),
    headlineLarge = hexTextStyle(24.sp, 34.sp, FontWeight.Black),
    headlineMedium = hexTextStyle(20.sp, 29.sp, FontWeight.Bold),
    titleLarge = hexTextStyle(18.sp, 27.sp, FontWeight.Bold),
    titleMedium = hexTextStyle(15.sp, 23.sp, FontWeight.Bold),
    titleSmall = hexTextStyle(13.sp, 21.sp, FontWeight.SemiBold),
    bodyLarge = hexTextStyle(14.sp, 24.sp, FontWeight.Normal),
    bodyMedium = hexTextStyle(13.sp, 22.sp, FontWeight.Normal),
    bodySmall = hexTextStyle(11.sp, 18.sp, FontWeight.Normal),
    labelLarge = hexTextStyle(12.sp, 20.sp, FontWeight.Bold),
    labelMedium = hexTextStyle(11.sp, 18.sp, FontWeight.SemiBold),
    labelSmall = hexTextStyle(9.5.sp, 16.sp, FontWeight.Medium),
)

/**
 * Every style shares lahzehFontFamily and differs only in size, line height and weight.
 */
private fun hexTextStyle(fontSize: TextUnit, lineHeight: TextUnit, fontWeight: FontWeight) = TextStyle(
    fontFamily = lahzehFontFamily,
    fontSize = fontSize,
    lineHeight = lineHeight,
    fontWeight = fontWeight,
)
