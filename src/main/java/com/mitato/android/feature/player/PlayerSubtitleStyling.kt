/*
 * Styles the player's subtitle view from the user's appearance settings, ignoring any styling
 * embedded in the subtitle track.
 */
package com.mitato.android.feature.player

import android.content.Context
import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.mitato.android.R
import com.mitato.android.core.settings.PlayerSubtitleAppearance

internal fun PlayerView.applyMitatoSubtitleAppearance(
    context: Context,
    appearance: PlayerSubtitleAppearance,
) {
    val typeface = ResourcesCompat.getFont(context, R.font.iranyekanx_medium)
    // A shadow backdrop gives the text a black drop shadow; otherwise it gets a black outline.
    val edgeType = if (appearance.backdrop.shadow) CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW else CaptionStyleCompat.EDGE_TYPE_OUTLINE
    // Does nothing when the PlayerView has no subtitle view.
    subtitleView?.apply {
        setApplyEmbeddedStyles(false)
        setApplyEmbeddedFontSizes(false)
        // A window colour of 0 leaves the caption window transparent.
        setStyle(CaptionStyleCompat(appearance.tint.argb, appearance.backdrop.backgroundArgb, 0, edgeType, Color.BLACK, typeface))
        setFractionalTextSize(appearance.size.fraction)
        setPadding(0, 0, 0, 0)
        setBottomPaddingFraction(0.08f)
    }
}
