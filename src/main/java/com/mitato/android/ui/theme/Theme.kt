/*
 * Wraps app content in a right-to-left, dark Material 3 theme built from the Hex palette, shapes
 * and typography. Providers nest from the outside in: layout direction, then MaterialTheme, then
 * the ripple and default text style, then a full-size Surface. The Surface paints the background
 * and sets the content colour, so every descendant sees all of these.
 */
package com.mitato.android.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * darkColorScheme fills each slot not named here with Material's dark defaults; primary and
 * secondary are both yellow, with near-black content drawn on them.
 */
private val colors: ColorScheme = darkColorScheme(
    primary = HexYellow,
    onPrimary = Color(0xFF111111),
    secondary = HexYellow,
    onSecondary = Color(0xFF111111),
    background = HexBackground,
    onBackground = HexText,
    surface = HexSurface,
    onSurface = HexText,
    surfaceVariant = HexSurfaceHigh,
    onSurfaceVariant = HexMuted,
    error = HexError,
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MitatoTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        MaterialTheme(colorScheme = colors, shapes = HexShapes, typography = HexTypography) {
            // This sits inside MaterialTheme because MaterialTheme provides its own default text
            // style, which bodyMedium overrides here; a null ripple configuration turns ripples
            // off.
            CompositionLocalProvider(
                LocalRippleConfiguration provides null,
                LocalTextStyle provides HexTypography.bodyMedium,
            ) {
                // The onBackground content colour makes text and icons default to HexText unless
                // they set a colour.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                    contentColor = MaterialTheme.colorScheme.onBackground,
                    content = content,
                )
            }
        }
    }
}
