/*
 * Shared Compose building blocks for the app's screens: back buttons, an animated logo loader,
 * loading and error states, section headers, and poster cards with a horizontal carousel. The logo
 * loader drives several Animatable values from one LaunchedEffect and reads them during layer and
 * draw passes to reveal slices of a single brand image. The carousel measures its width with
 * BoxWithConstraints and gives every PosterCard the same width. Back buttons and the poster rank
 * layout pin their placement with LTR or absolute alignment, so it does not follow the ambient
 * layout direction.
 */
package com.mitato.android.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mitato.android.R
import com.mitato.android.core.model.TitleCard
import com.mitato.android.core.network.errorPresentation
import com.mitato.android.ui.theme.HexRadius
import com.mitato.android.ui.theme.HexSpacing
import com.mitato.android.ui.theme.HexYellow
import kotlinx.coroutines.delay
import kotlin.math.ceil

/**
 * The carousel divides its usable width by this fractional count, so three posters fit fully and a
 * fifth of a fourth one peeks in at the edge.
 */
const val POSTER_CAROUSEL_VISIBLE_ITEMS = 3.2f
const val POSTER_GRID_COLUMNS = 3

@Composable
fun MitatoBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Children are laid out as LTR whatever the surrounding layout direction is, so the button
    // looks the same on RTL screens.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.48f))
                .clickable(onClick = onClick)
        ) {
            // The description is set on the icon, and the whole circular Box is the click target.
            Icon(
                painterResource(R.drawable.ic_back),
                contentDescription = "بازگشت",
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        }
    }
}

@Composable
fun TopLeftBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // With LTR forced, Arrangement.Start puts the button at the left edge of a full-width row,
    // even under an RTL parent.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            MitatoBackButton(onClick = onClick)
        }
    }
}

@Composable
fun MitatoLogoLoader(
    modifier: Modifier = Modifier,
    width: Dp = 136.dp,
    onFinished: (() -> Unit)? = null
) {
    // Each value is an alpha or progress from 0 to 1. The eye segment starts at 1, so it is
    // visible from the first frame, while the others start hidden.
    val eyeAlpha = remember { Animatable(1f) }
    val ghostAlpha = remember { Animatable(0f) }
    val xAlpha = remember { Animatable(0f) }
    val dlAlpha = remember { Animatable(0f) }
    val yellowReveal = remember { Animatable(0f) }

    // The vertical offset is converted to pixels once, because graphicsLayer translation works in
    // pixels.
    val riseDistance = with(LocalDensity.current) { 7.dp.toPx() }

    // Reveal the white segments one after another, then sweep the yellow mark in from the right.
    LaunchedEffect(Unit) {
        delay(35)
        ghostAlpha.animateTo(1f, tween(175, easing = FastOutSlowInEasing))
        delay(24)
        xAlpha.animateTo(1f, tween(175, easing = FastOutSlowInEasing))
        delay(24)
        dlAlpha.animateTo(1f, tween(175, easing = FastOutSlowInEasing))
        delay(80)
        yellowReveal.animateTo(1f, tween(560, easing = FastOutSlowInEasing))
        // This is called only after the yellow sweep's animateTo returns, which is the end of the
        // whole sequence.
        onFinished?.invoke()
    }

    Box(
        modifier = modifier.width(width).aspectRatio(48f / 19f),
        contentAlignment = Alignment.Center
    ) {
        // The slice bounds overlap slightly, for example 0.245 to 0.255, so no gap shows between
        // neighbouring segments.
        MitatoSegment(eyeAlpha.value, 0.060f, 0.255f, riseDistance)
        MitatoSegment(ghostAlpha.value, 0.245f, 0.415f, riseDistance)
        MitatoSegment(xAlpha.value, 0.405f, 0.585f, riseDistance)
        MitatoSegment(dlAlpha.value, 0.575f, 0.945f, riseDistance)
        MitatoBrandMark(
            tint = HexYellow,
            modifier = Modifier.fillMaxSize().drawWithContent {
                // As the reveal goes from 0 to 1, the clip's left edge moves from the right edge
                // to 0. At 0.5 on a 136dp box, only the part from 68dp onward is drawn.
                val revealLeft = size.width * (1f - yellowReveal.value)
                clipRect(left = revealLeft, top = 0f, right = size.width, bottom = size.height) {
                    this@drawWithContent.drawContent()
                }
            }
        )
    }
}

// Draws only the horizontal slice [left, right] (fractions of the width) of the brand mark.
@Composable
private fun MitatoSegment(progress: Float, left: Float, right: Float, riseDistance: Float) {
    MitatoBrandMark(
        tint = Color.White,
        modifier = Modifier.fillMaxSize().graphicsLayer {
            // At progress 0 the slice is invisible, shifted up by riseDistance and scaled to
            // 0.985. At progress 1 it is fully opaque, unshifted and at scale 1.
            alpha = progress
            translationY = -riseDistance * (1f - progress)
            val reveal = 0.985f + (progress * 0.015f)
            scaleX = reveal
            scaleY = reveal
        }.drawWithContent {
            // The bounds are fractions of the full image width, so every segment clips the same
            // full-size image and the slices line up.
            val segmentLeft = size.width * left
            val segmentRight = size.width * right
            clipRect(left = segmentLeft, top = 0f, right = segmentRight, bottom = size.height) {
                this@drawWithContent.drawContent()
            }
        }
    )
}

@Composable
private fun MitatoBrandMark(tint: Color, modifier: Modifier = Modifier) {
    // Tinting with ColorFilter lets one drawable serve as both the white segments and the yellow
    // sweep.
    Image(
        painterResource(R.drawable.mitato_brand_logo),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(tint)
    )
}

@Composable
fun MitatoStartupLoader(modifier: Modifier = Modifier, onFinished: () -> Unit) {
    Box(
        modifier = modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Fills the screen with black behind the logo and passes onFinished through, so it fires
        // when the logo animation finishes.
        MitatoLogoLoader(width = 136.dp, onFinished = onFinished)
    }
}

@Composable
fun FullPageLoading(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        MitaToLoader(size = 48.dp)
    }
}

@Composable
fun ErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // The presentation is recomputed only when the message string changes, not on every
    // recomposition.
    val presentation = remember(message) { errorPresentation(message) }
    Column(
        modifier
            .background(Color.Black)
            .padding(horizontal = HexSpacing.xl, vertical = HexSpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            painterResource(R.drawable.mitato_connection_error),
            contentDescription = null,
            modifier = Modifier.size(236.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.height(4.dp))
        Text(presentation.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(7.dp))
        Text(
            presentation.message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
        Spacer(Modifier.height(18.dp))
        // Clipping before background and clickable keeps both the fill and the touch ripple inside
        // the rounded shape.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(HexRadius.medium))
                .background(MaterialTheme.colorScheme.primary)
                .clickable(onClick = onRetry)
                .padding(horizontal = 24.dp, vertical = 11.dp),
            contentAlignment = Alignment.Center
        ) {
            // A fixed near-black is used instead of a theme color for the label on the
            // primary-colored button.
            Text("تلاش دوباره", color = Color(0xFF111111), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun HexSectionTitle(
    title: String,
    showMore: Boolean,
    onMore: () -> Unit = {},
    horizontalPadding: Dp = 12.dp
) {
    // The row is clickable only when showMore is true. Otherwise onMore is never called and the
    // title is not a touch target.
    Row(
        modifier = Modifier
            .padding(horizontal = horizontalPadding)
            .clickable(enabled = showMore, onClick = onMore),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The chevron is shown only together with the enabled click, so an arrow always means the
        // header is tappable.
        if (showMore) {
            Icon(
                painterResource(R.drawable.ic_back),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White.copy(alpha = 0.72f)
            )
        }
    }
}

@Composable
fun PosterCarousel(
    items: List<TitleCard>,
    onTitle: (Int) -> Unit,
    onInfo: (Int) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: Dp = 12.dp,
    spacing: Dp = 9.dp
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Size items so that POSTER_CAROUSEL_VISIBLE_ITEMS posters fit the visible width.
        val visibleItems = ceil(POSTER_CAROUSEL_VISIBLE_ITEMS).toInt()
        val totalSpacing = spacing * (visibleItems - 1).toFloat()
        // For example, with maxWidth 360dp, 12dp padding and 9dp spacing: 360 - 24 - 27 = 309dp,
        // and 309 / 3.2 ≈ 96.6dp per poster. Narrow screens are held at the 82dp floor, so the row
        // then scrolls with fewer posters in view.
        val gridSpace = maxWidth - contentPadding * 2f - totalSpacing
        val itemWidth = (gridSpace / POSTER_CAROUSEL_VISIBLE_ITEMS).coerceAtLeast(82.dp)
        LazyRow(
            contentPadding = PaddingValues(horizontal = contentPadding),
            horizontalArrangement = Arrangement.spacedBy(spacing)
        ) {
            // Keys come from the title id, so the ids in one list must be unique, or LazyRow
            // throws on a duplicate key.
            items(items, key = { it.id }) { item ->
                PosterCard(
                    item = item,
                    onClick = { onTitle(item.id) },
                    onInfo = { onInfo(item.id) },
                    modifier = Modifier.width(itemWidth)
                )
            }
        }
    }
}

@Composable
fun PosterCard(
    item: TitleCard,
    onClick: () -> Unit,
    onInfo: () -> Unit,
    modifier: Modifier = Modifier,
    rank: Int? = null
) {
    // One shape object is shared by clip and border, so the outline follows the clipped corners.
    val posterShape = RoundedCornerShape(HexRadius.card)
    // A rank outside 1..250 (for example 0, a negative number or 251) is treated as null, and no
    // rank badge is drawn.
    val validRank = rank?.takeIf { it in 1..250 }
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(posterShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(0.8.dp, Color.White.copy(alpha = 0.3f), posterShape)
        ) {
            AsyncImage(
                model = item.poster.ifBlank { item.backdrop },
                contentDescription = item.titleFa.ifBlank { item.titleEn },
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            MiniImdbBadge(
                item.imdb,
                Modifier.align(Alignment.TopStart).padding(5.dp)
            )
            if (validRank != null) {
                Box(
                    modifier = Modifier
                        .align(AbsoluteAlignment.BottomRight)
                        .padding(7.dp)
                        .sizeIn(minWidth = 24.dp, minHeight = 24.dp)
                        .background(Color.White, RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                        .clearAndSetSemantics { contentDescription = "رتبه $validRank" },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = validRank.toString(),
                        color = Color.Black,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1
                    )
                }
            }
            Box(
                modifier = Modifier
                    .align(if (validRank != null) AbsoluteAlignment.BottomLeft else Alignment.BottomEnd)
                    .padding(7.dp)
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .border(1.dp, Color.White.copy(alpha = 0.14f), CircleShape)
                    .clickable(onClick = onInfo),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painterResource(R.drawable.ic_info),
                    "اطلاعات",
                    modifier = Modifier.size(13.dp),
                    tint = Color.White
                )
            }
        }
        Text(
            text = item.titleFa.ifBlank { item.titleEn },
            fontSize = 9.8.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = listOfNotNull(item.titleEn.takeIf { it.isNotBlank() }, item.year.takeIf { it.isNotBlank() }).joinToString("  "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 8.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun RoundImage(url: String, contentDescription: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so a size it sets takes precedence over the
    // 72dp default. The circle clip is applied before the placeholder background.
    MitatoAvatarImage(
        url = url,
        contentDescription = contentDescription,
        modifier = modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
    )
}
