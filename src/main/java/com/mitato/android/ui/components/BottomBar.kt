/*
 * Draws the bottom navigation: a circular profile button on the left and a rounded pill holding
 * one tab per RootTab entry, in a fixed-height row above the system navigation bar.
 * MitatoBottomBar receives the current route and the profile flag and passes them down. Each
 * BottomTab and the ProfileBubble work out their own selected look from those values and animate
 * toward it. Taps go back up only through the onTab and onProfile callbacks, so the caller owns
 * selection and must update selectedRoute or profileSelected for the highlight to move. While
 * profileSelected is true, no tab is highlighted.
 */
package com.mitato.android.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mitato.android.R
import com.mitato.android.navigation.RootTab
import com.mitato.android.ui.theme.HexMotion
import com.mitato.android.ui.theme.HexYellow

/**
 * BottomBarHeight is the row's inner height after its 7dp vertical padding, so the 54dp pill and
 * bubble are centered with 2dp to spare above and below. ProfileSize reuses MainPillHeight so both
 * share one height.
 */
private val BottomBarHeight = 58.dp
private val MainPillHeight = 54.dp
private val ProfileSize = MainPillHeight
private val OuterHorizontalPadding = 12.dp
private val ItemCornerRadius = 24.dp
/**
 * The capsule keeps this fixed size whatever the width of each weighted tab slot, and is centered
 * in it.
 */
private val SelectedCapsuleWidth = 64.dp
private val SelectedCapsuleHeight = 43.dp

/**
 * Stateless entry point: it draws selection from the two arguments and reports taps through the
 * callbacks.
 */
@Composable
fun MitatoBottomBar(
    selectedRoute: String?,
    profileSelected: Boolean,
    profileAvatarUrl: String?,
    onTab: (RootTab) -> Unit,
    onProfile: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bar is always laid out left-to-right, even in RTL locales.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // navigationBarsPadding comes first, so the 12dp/7dp padding is added on top of the system
        // inset. height applies after padding, so it sets the inner content height.
        Row(
            modifier = modifier
                .navigationBarsPadding()
                .padding(horizontal = OuterHorizontalPadding, vertical = 7.dp)
                .fillMaxWidth()
                .height(BottomBarHeight),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The bubble has a fixed size, so it is measured before the weighted pill takes the
            // remaining width.
            ProfileBubble(
                avatarUrl = profileAvatarUrl,
                selected = profileSelected,
                onClick = onProfile,
            )
            // weight(1f) gives the pill all width left after the bubble and the 8dp gap. For
            // example, a 360dp-wide screen leaves 360 - 24 - 54 - 8 = 274dp.
            MainNavigationPill(
                selectedRoute = selectedRoute,
                profileSelected = profileSelected,
                onTab = onTab,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun MainNavigationPill(
    selectedRoute: String?,
    profileSelected: Boolean,
    onTab: (RootTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 50 is a percentage, so the corner radius is half the shorter side (27dp at 54dp height),
    // which gives a full capsule at any width.
    val shape = RoundedCornerShape(50)
    // shadow comes before clip so the shadow is not cut off. border comes after background so it
    // draws on top. The inner padding comes last so the tabs sit inside the border.
    Row(
        modifier = modifier
            .height(MainPillHeight)
            .shadow(
                elevation = 10.dp,
                shape = shape,
            )
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xEB303030),
                        Color(0xED1E1E1E),
                        Color(0xF0161616),
                    ),
                ),
            )
            .border(0.8.dp, Color.White.copy(alpha = 0.13f), shape)
            .padding(horizontal = 4.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tab is selected only when the profile is not selected and its route equals
        // selectedRoute exactly. Every entry gets an equal weighted slot.
        RootTab.entries.forEach { tab ->
            BottomTab(
                tab = tab,
                selected = !profileSelected && selectedRoute == tab.route,
                onClick = { onTab(tab) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun BottomTab(
    tab: RootTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All four animations are keyed on selected. The colors use HexMotion.Fast and the scale uses
    // HexMotion.Standard, so the slight grow runs on its own timing.
    val foreground by animateColorAsState(
        targetValue = if (selected) HexYellow else Color.White.copy(alpha = 0.72f),
        animationSpec = tween(durationMillis = HexMotion.Fast),
        label = "bottomTabForeground",
    )
    val surface by animateColorAsState(
        targetValue = if (selected) Color.White.copy(alpha = 0.11f) else Color.Transparent,
        animationSpec = tween(durationMillis = HexMotion.Fast),
        label = "bottomTabSurface",
    )
    val border by animateColorAsState(
        targetValue = if (selected) Color.White.copy(alpha = 0.09f) else Color.Transparent,
        animationSpec = tween(durationMillis = HexMotion.Fast),
        label = "bottomTabBorder",
    )
    // The scale is applied in graphicsLayer, so it changes only drawing, not measured size, and
    // neighbouring tabs do not shift.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.01f else 1f,
        animationSpec = tween(durationMillis = HexMotion.Standard),
        label = "bottomTabScale",
    )
    // remember keeps one interaction source across recompositions. With indication set to null, no
    // ripple is drawn, so the animated capsule is the only tap feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(ItemCornerRadius)
    // The outer box fills the slot's height and weighted width, so the whole slot is tappable, not
    // just the capsule.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The capsule is always laid out and is only transparent when unselected, so selecting a
        // tab changes colors and scale but not layout.
        Box(
            modifier = Modifier
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
                .width(SelectedCapsuleWidth)
                .height(SelectedCapsuleHeight)
                .clip(shape)
                .background(surface)
                .border(0.7.dp, border, shape)
                .padding(horizontal = 7.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Selection swaps the icon resource and grows it from 19dp to 20dp. The label text
                // doubles as the accessibility description.
                Icon(
                    painter = painterResource(if (selected) tab.selectedIcon else tab.icon),
                    contentDescription = tab.label,
                    modifier = Modifier.size(if (selected) 20.dp else 19.dp),
                    tint = foreground,
                )
                // The small font and tight lineHeight keep the content inside the capsule's 35dp
                // inner height (43dp minus 8dp padding): 20dp icon + 1dp gap + 8.2sp line.
                // maxLines = 1 stops long labels from wrapping.
                Text(
                    text = tab.label,
                    color = foreground,
                    fontSize = 7.6.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    lineHeight = 8.2.sp,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 1.dp),
                )
            }
        }
    }
}

@Composable
private fun ProfileBubble(
    avatarUrl: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This follows the same pattern as BottomTab. The ring width also switches from 0.8dp to 1.4dp
    // with selection, but without animation.
    val ring by animateColorAsState(
        targetValue = if (selected) HexYellow else Color.White.copy(alpha = 0.13f),
        animationSpec = tween(durationMillis = HexMotion.Fast),
        label = "profileRing",
    )
    val surfaceTint by animateColorAsState(
        targetValue = if (selected) HexYellow.copy(alpha = 0.10f) else Color.Transparent,
        animationSpec = tween(durationMillis = HexMotion.Fast),
        label = "profileSurfaceTint",
    )
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.02f else 1f,
        animationSpec = tween(durationMillis = HexMotion.Standard),
        label = "profileScale",
    )
    val interactionSource = remember { MutableInteractionSource() }
    // graphicsLayer comes before shadow and clip, so the shadow, ring and content all scale
    // together. clickable comes before the 5dp padding, so the full 54dp circle takes taps while
    // the avatar area is 44dp.
    Box(
        modifier = modifier
            .size(ProfileSize)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .shadow(
                elevation = 10.dp,
                shape = CircleShape,
            )
            .clip(CircleShape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xEE303030),
                        Color(0xF0181818),
                    ),
                ),
            )
            .border(
                width = if (selected) 1.4.dp else 0.8.dp,
                color = ring,
                shape = CircleShape,
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The tint fills the inner circle behind the avatar, and it is clipped to the same circle.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(surfaceTint),
            contentAlignment = Alignment.Center,
        ) {
            // avatarUrl is passed through unchanged, including null, so any fallback image is up
            // to MitatoAvatarImage.
            MitatoAvatarImage(
                url = avatarUrl,
                contentDescription = "پروفایل",
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
private fun DefaultAvatar(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.avatar_guest),
        contentDescription = "پروفایل مهمان",
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
