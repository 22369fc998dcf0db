/*
 * Shows a title's summary in a modal bottom sheet and asks `TitleInfoSheetViewModel` to load that
 * title when the sheet appears. Until the view model's state matches the requested id and is no
 * longer loading, the sheet shows a loader. After that it shows either the detail content or an
 * error with a retry. `TitleInfoContent` builds the content into one `LazyColumn`: score chips,
 * titles and a meta row, then up to eight deduplicated people, then the synopsis. Every branch
 * caps its height with the same `maxHeight`, worked out from the screen height. The small private
 * composables draw the dots, badges and chips the content reuses.
 */
package com.mitato.android.feature.titleinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.mitato.android.R
import com.mitato.android.core.model.TitleDetail
import com.mitato.android.core.network.errorPresentation
import com.mitato.android.ui.components.MitaToLoader
import com.mitato.android.ui.components.formatRuntimeText
import com.mitato.android.ui.theme.HexBorders
import com.mitato.android.ui.theme.HexRadius
import com.mitato.android.ui.theme.lahzehFontFamily

/**
 * Both badge images are loaded through Coil's `AsyncImage` from the app's asset folder by these
 * URIs, not from drawable resources.
 */
private const val SHEET_HEX_BADGE_ASSET = "file:///android_asset/hero_hex_badge.png"
private const val SHEET_IMDB_BADGE_ASSET = "file:///android_asset/hero_imdb_badge.png"

/**
 * Composes nothing when `titleId` is null or not positive, so no sheet opens and `load` is never
 * called; otherwise it loads on entry and chooses one of three bodies from the state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TitleInfoSheet(
    titleId: Int?,
    onDismiss: () -> Unit,
    viewModel: TitleInfoSheetViewModel = viewModel(),
) {
    // This return comes before state collection and the effect, so an invalid id never reaches the
    // view model.
    if (titleId == null || titleId <= 0) return

    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on `titleId`, so the load runs once per id and runs again when the caller passes a
    // different id while the sheet is shown.
    LaunchedEffect(titleId) {
        viewModel.load(titleId)
    }

    val configuration = LocalConfiguration.current
    // Caps every body at 70% of the screen minus 52dp; for example, an 800dp-tall screen gives 560
    // − 52 = 508dp.
    val maxHeight = (configuration.screenHeightDp * 0.70f).dp - 52.dp

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        containerColor = Color(0xFF151515),
        contentColor = Color.White,
    ) {
        val detail = state.detail
        // Comparing `state.titleId` with the requested id keeps the previous title's detail or
        // error from flashing while the new load has not yet updated the state.
        if (state.titleId != titleId || state.loading) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 220.dp, max = maxHeight),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MitaToLoader(size = 34.dp)
            }
        } else if (detail != null) {
            TitleInfoContent(
                detail = detail,
                maxHeight = maxHeight,
            )
        } else {
            // Remembered per view model and id, so the click lambda keeps one identity across
            // recompositions; it calls `load` with `force = true`, unlike the effect's call.
            val retryLoad = remember(viewModel, titleId) {
                {
                    viewModel.load(
                        titleId = titleId,
                        force = true,
                    )
                }
            }
            // `errorPresentation` turns the stored error into the title and message shown below.
            val presentation = errorPresentation(state.error)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight)
                    .padding(start = 22.dp, top = 28.dp, end = 22.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = presentation.title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = presentation.message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                // `clickable` sits before `padding`, so the padded area around the retry label
                // also reacts to taps.
                Text(
                    text = "تلاش دوباره",
                    modifier = Modifier
                        .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(HexRadius.medium))
                        .clickable(onClick = retryLoad)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Lays out the loaded detail as a `LazyColumn` held within `maxHeight`; the header item is always
 * present, while the people and synopsis items appear only when they have data.
 */
@Composable
private fun TitleInfoContent(
    detail: TitleDetail,
    maxHeight: Dp,
) {
    // Takes the first structured country's name; when the list is empty or that name is blank, it
    // falls back to `countryText`.
    val country = detail.countries.firstOrNull()?.name.orEmpty().ifBlank { detail.countryText }
    // Items keep this order: type, genres, country, language, runtime. Only `type == "series"`
    // gets the series label; any other value is labelled as a film. For example, a series with
    // genres Drama and Crime, no country, language "Persian" and runtime "95" yields five items.
    val metaItems = buildList {
        add(if (detail.type == "series") "سریال" else "فیلم")
        // `take(2)` runs before the blank filter, so genres ["", "Drama", "Crime"] give only
        // "Drama", not two genres.
        addAll(detail.genres.take(2).map { it.name }.filter { it.isNotBlank() })
        if (country.isNotBlank()) add(country)
        if (detail.language.isNotBlank()) add(detail.language)
        if (detail.runtime.isNotBlank()) add(formatRuntimeText(detail.runtime))
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight),
        contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No chip when `imdb` is null. `"%.1f"` always prints one decimal (7.0 becomes
                    // "7.0") and formats with the default locale's digits and separator.
                    detail.imdb?.let { imdb ->
                        SheetScoreChip(
                            iconAsset = SHEET_IMDB_BADGE_ASSET,
                            value = "%.1f".format(imdb),
                        )
                    }
                    // The percent chip needs at least one interaction, so a title nobody has rated
                    // shows no "0%".
                    detail.interaction.percent.takeIf { detail.interaction.total > 0 }?.let { percent ->
                        SheetScoreChip(
                            iconAsset = SHEET_HEX_BADGE_ASSET,
                            value = "$percent%",
                        )
                    }
                }

                // The Persian title falls back to the English title when it is blank; two lines at
                // most, with an ellipsis.
                Text(
                    text = detail.titleFa.ifBlank { detail.titleEn },
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = TextStyle(
                        fontSize = 15.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = lahzehFontFamily,
                        lineHeight = 16.5.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                        lineHeightStyle = LineHeightStyle(
                            alignment = LineHeightStyle.Alignment.Center,
                            trim = LineHeightStyle.Trim.Both,
                        ),
                    ),
                )

                // The English line appears only when it adds something beyond `titleFa`; otherwise
                // the year, if any, stands alone on its own line.
                if (detail.titleEn.isNotBlank() && detail.titleEn != detail.titleFa) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = detail.titleEn,
                            color = Color.White.copy(alpha = 0.56f),
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            lineHeight = 12.sp,
                        )
                        if (detail.year.isNotBlank()) {
                            SheetMetaDot()
                            Text(
                                text = detail.year,
                                color = Color.White.copy(alpha = 0.56f),
                                fontSize = 10.sp,
                                maxLines = 1,
                                lineHeight = 12.sp,
                            )
                        }
                    }
                } else if (detail.year.isNotBlank()) {
                    Text(
                        text = detail.year,
                        color = Color.White.copy(alpha = 0.56f),
                        fontSize = 10.sp,
                        maxLines = 1,
                        lineHeight = 12.sp,
                    )
                }

                val ageRating = detail.ageRating
                // The whole meta row is skipped only when there are no meta items and no age
                // rating; it scrolls sideways rather than wrapping.
                if (metaItems.isNotEmpty() || ageRating.isNotBlank()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A dot goes between items and never before the first one.
                        metaItems.forEachIndexed { index, item ->
                            if (index > 0) SheetMetaDot()
                            Text(
                                text = item,
                                color = Color.White.copy(alpha = 0.66f),
                                fontSize = 9.5.sp,
                                maxLines = 1,
                                lineHeight = 11.sp,
                            )
                        }
                        if (ageRating.isNotBlank()) {
                            // Without meta items, the badge starts the row with no leading dot.
                            if (metaItems.isNotEmpty()) SheetMetaDot()
                            SheetAgeRatingBadge(ageRating)
                        }
                    }
                }
            }
        }

        // People are deduplicated by positive id, then by slug, then by lowercased name.
        val peopleItems = (detail.directors.map { SheetPerson(it, "کارگردان") } + detail.actors.map { SheetPerson(it, "بازیگر") })
            .distinctBy { person ->
                val key = person.person.id?.takeIf { it > 0 }?.toString()
                    ?: person.person.slug.takeIf { it.isNotBlank() }
                    ?: person.person.name.lowercase()
                // For example, a person with id 0 and slug "ali-x" is keyed by "ali-x", and one
                // with null id and a blank slug by the lowercased name. Directors are listed first
                // and `distinctBy` keeps the first match, so someone who both directs and acts
                // keeps the director role. The cap of eight applies after deduplication.
                key
            }
            .take(8)

        // When no directors or actors are left after deduplication, the section and its heading
        // are left out completely.
        if (peopleItems.isNotEmpty()) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "کارگردان و بازیگران",
                        color = Color.White.copy(alpha = 0.72f),
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    LazyRow(
                        contentPadding = PaddingValues(end = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The item key joins role, id, slug and name, so `LazyRow` can track each
                        // card across recompositions.
                        items(
                            items = peopleItems,
                            key = { "${it.role}-${it.person.id}-${it.person.slug}-${it.person.name}" },
                        ) { person ->
                            SheetPersonCard(person = person)
                        }
                    }
                }
            }
        }

        // Skipped when the synopsis is blank, so no empty text block takes up spacing.
        if (detail.synopsis.isNotBlank()) {
            item {
                Text(
                    text = detail.synopsis,
                    color = Color.White.copy(alpha = 0.82f),
                    fontSize = 11.5.sp,
                    lineHeight = 18.sp,
                )
            }
        }

        // An empty final item, padded by the navigation-bar inset, so the last content can scroll
        // clear of the system bar.
        item {
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}

/**
 * Draws a 62dp-wide card: a 52dp circle with the person's photo, or a default profile icon when
 * the image URL is blank, then the name and role on one line each.
 */
@Composable
internal fun SheetPersonCard(person: SheetPerson) {
    Column(
        modifier = Modifier.width(62.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The border is drawn before the translucent circular fill, and the image inside is
        // clipped to the same circle.
        Box(
            modifier = Modifier
                .size(52.dp)
                .border(HexBorders.personPhoto, CircleShape)
                .background(Color.White.copy(alpha = 0.06f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (person.person.image.isNotBlank()) {
                AsyncImage(
                    model = person.person.image,
                    contentDescription = person.person.name,
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Has no content description; the fallback icon is decorative, since the name is
                // printed below it.
                Icon(
                    painter = painterResource(R.drawable.ic_profile_default),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color.White.copy(alpha = 0.34f),
                )
            }
        }
        Text(
            text = person.person.name,
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 9.sp,
        )
        Text(
            text = person.role,
            color = Color.White.copy(alpha = 0.46f),
            fontSize = 7.sp,
            maxLines = 1,
            lineHeight = 8.sp,
        )
    }
}

/**
 * A 2dp separator dot; the 999dp corner radius is larger than the box, so the shape comes out
 * fully round.
 */
@Composable
private fun SheetMetaDot() {
    Box(
        modifier = Modifier
            .size(2.dp)
            .background(Color.White.copy(alpha = 0.36f), RoundedCornerShape(999.dp)),
    )
}

/**
 * Shows the age rating as dark text on a small white rounded label, one line high.
 */
@Composable
private fun SheetAgeRatingBadge(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .background(Color.White, RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = Color(0xFF161616),
        fontSize = 8.8.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        lineHeight = 9.sp,
    )
}

/**
 * A pill with an asset icon drawn into a fixed 23×11dp box, followed by the score text; used for
 * both the IMDb score and the percent score.
 */
@Composable
private fun SheetScoreChip(
    iconAsset: String,
    value: String,
) {
    Row(
        modifier = Modifier
            .background(Color.White.copy(alpha = 0.045f), RoundedCornerShape(999.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = iconAsset,
            contentDescription = null,
            modifier = Modifier
                .width(23.dp)
                .height(11.dp),
        )
        Text(
            text = value,
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
