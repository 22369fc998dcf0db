/*
 * Shows an advertisement image at full width, keeping the image's aspect ratio and opening the
 * ad's link when tapped. The ratio first comes from the ad's declared width and height. Once the
 * image loads, it is replaced with the loaded drawable's own size.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mitato.android.core.model.AppAdvertisement
import com.mitato.android.core.network.ExternalLinks

@Composable
fun AdvertisementBanner(
    ad: AppAdvertisement,
    modifier: Modifier = Modifier
) {
    // Nothing is drawn for an ad without an image.
    if (ad.image.isBlank()) return
    val context = LocalContext.current
    // Declared dimensions of 640 by 160 give 4.0, and zero or negative dimensions fall back to a
    // square ratio.
    val initialRatio = remember(ad.id, ad.width, ad.height) {
        if (ad.width > 0 && ad.height > 0) {
            ad.width.toFloat() / ad.height.toFloat()
        } else {
            1f
        }
    }
    // This is keyed on id and image, so a new ad starts again from its declared ratio instead of
    // the previous ad's measured one.
    var imageRatio by remember(ad.id, ad.image) {
        mutableFloatStateOf(initialRatio.coerceAtLeast(0.01f))
    }
    val shape = RoundedCornerShape(14.dp)
    // A blank url leaves the banner non-clickable.
    val clickableModifier = if (ad.url.isBlank()) {
        Modifier
    } else {
        Modifier.clickable {
            // Any failure while opening the link is caught, so a tap cannot crash the screen.
            runCatching { ExternalLinks.open(context, ad.url) }
        }
    }
    AsyncImage(
        model = ad.image,
        contentDescription = null,
        modifier = modifier
            .fillMaxWidth()
            .aspectRatioSafe(imageRatio)
            .clip(shape)
            .then(clickableModifier),
        onSuccess = { state ->
            val drawable = state.result.drawable
            val width = drawable.intrinsicWidth
            val height = drawable.intrinsicHeight
            if (width > 0 && height > 0) {
                // Drawables without an intrinsic size report -1, so the ratio is only updated when
                // both sides are positive.
                imageRatio = width.toFloat() / height.toFloat()
            }
        },
        contentScale = ContentScale.Fit
    )
}

/**
 * aspectRatio rejects non-positive values, so NaN, infinite, zero or negative ratios are replaced
 * with 1.
 */
private fun Modifier.aspectRatioSafe(ratio: Float): Modifier =
    aspectRatio(if (ratio.isFinite() && ratio > 0f) ratio else 1f)
