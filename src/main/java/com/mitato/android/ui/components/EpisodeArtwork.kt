/*
 * Draws an episode's artwork in a centered box. A dark gradient with the episode number in faint
 * text stays until Coil reports a successful load. The loaded image is then drawn on top, cropped
 * to fill the box. A blank image string gives no image at all, so the placeholder stays.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import java.math.BigDecimal

@Composable
fun EpisodeArtwork(
    image: String,
    episode: Double,
    title: String,
    modifier: Modifier = Modifier
) {
    // ifBlank turns an empty or whitespace-only string into null, so the Image below is skipped
    // and only the placeholder shows.
    val imageUrl = image.ifBlank { null }
    val imagePainter = rememberAsyncImagePainter(imageUrl)

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Placeholder with the episode number until the image has loaded
        if (imagePainter.state !is AsyncImagePainter.State.Success) {
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFF303642), Color(0xFF1C232E), Color(0xFF15191F))
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // BigDecimal avoids Double's text form: 12.0 becomes "12", 12.5 stays "12.5", and
                // large values come out without exponent notation.
                val episodeLabel = BigDecimal.valueOf(episode).stripTrailingZeros().toPlainString()
                // A label longer than three characters, such as "12.5" or "1000", drops from 64 to
                // 44 sp; "12" keeps 64 sp.
                val episodeFontSize = if (episodeLabel.length > 3) 44.sp else 64.sp
                Text(
                    text = episodeLabel,
                    color = Color.White.copy(alpha = 0.11f),
                    fontSize = episodeFontSize,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.SansSerif,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = TextStyle(
                        lineHeight = episodeFontSize,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }
        }
        // The Image is emitted after the placeholder in the same Box, so a loaded picture is drawn
        // over it.
        if (imageUrl != null) {
            Image(
                painter = imagePainter,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
