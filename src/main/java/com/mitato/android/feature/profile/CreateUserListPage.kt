/*
 * Renders a two-step form for creating a user list. The first step edits the draft's title and
 * visibility. The second step searches for titles and toggles them into the draft. The page keeps
 * no state of its own: everything is read from ProfileUiState and every edit goes out through a
 * callback lambda. draft.selectingItems decides which step's rows the LazyColumn emits and what
 * the bottom button does. While listMutating is true, every input, chip, row and the button are
 * disabled. DraftTitleRow draws one poster row, used both for search results and for already
 * selected titles.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mitato.android.core.model.TitleCard
import com.mitato.android.ui.components.AccountChildTopBar
import com.mitato.android.ui.components.MitaToLoader

/**
 * onTitle, onVisibility and onNext serve the first step, onSearch, onToggle and onSubmit serve the
 * second, and onBack goes only to the top bar.
 */
@Composable
fun CreateUserListPage(
    state: ProfileUiState,
    onBack: () -> Unit,
    onTitle: (String) -> Unit,
    onVisibility: (String) -> Unit,
    onNext: () -> Unit,
    onSearch: (String) -> Unit,
    onToggle: (TitleCard) -> Unit,
    onSubmit: () -> Unit
) {
    val draft = state.listDraft
    val mutating = state.listMutating
    // imePadding on the outer Column lifts the whole page, including the bottom button, above the
    // on-screen keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
    ) {
        // The top bar title switches with the step, just like the step label below.
        AccountChildTopBar(
            if (draft.selectingItems) "افزودن عنوان به لیست" else "ساخت لیست جدید",
            onBack
        )
        // weight(1f) lets the list take whatever height is left, so the Button after it stays
        // pinned at the bottom instead of scrolling away.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Text(
                    if (draft.selectingItems) "مرحلهٔ ۲ از ۲ • انتخاب فیلم و سریال" else "مرحلهٔ ۱ از ۲ • نام و نمایش لیست",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp
                )
            }
            if (!draft.selectingItems) {
                item {
                    // When titleError is null, supportingText falls back to a fixed message. The
                    // same null check on titleError gates the first-step button further down.
                    OutlinedTextField(
                        value = draft.title,
                        onValueChange = onTitle,
                        Modifier.fillMaxWidth(),
                        enabled = !mutating,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp),
                        label = { Text("نام لیست", fontSize = 11.sp) },
                        placeholder = { Text("نام لیست را وارد کنید", fontSize = 11.sp) },
                        supportingText = {
                            Text(draft.titleError ?: "نام لیست آماده است", fontSize = 10.sp)
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        singleLine = true, shape = RoundedCornerShape(12.dp)
                    )
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The chip for a pair is selected when draft.visibility equals its raw
                        // value ("public" or "private"), and onVisibility receives that raw value,
                        // not the displayed label.
                        listOf("public" to "عمومی", "private" to "خصوصی").forEach { (v, t) ->
                            FilterChip(draft.visibility == v, { onVisibility(v) }, { Text(t, fontSize = 11.sp) }, enabled = !mutating)
                        }
                    }
                }
            } else {
                // The count comes from draft.items.size. The second-step button is gated by
                // draft.canSubmit, not by this text.
                item {
                    Text(draft.title, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "حداقل 4 عنوان انتخاب کنید • ${draft.items.size} انتخاب‌شده",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp
                    )
                }
                item {
                    OutlinedTextField(
                        value = state.listSearchQuery,
                        onValueChange = onSearch,
                        Modifier.fillMaxWidth(),
                        enabled = !mutating,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp),
                        placeholder = { Text("جستجوی فیلم یا سریال", fontSize = 11.sp) },
                        trailingIcon = {
                            if (state.listSearchLoading) MitaToLoader(Modifier, 18.dp)
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        singleLine = true, shape = RoundedCornerShape(12.dp)
                    )
                }
                // The retry button reruns onSearch with the unchanged current query.
                if (state.listSearchError != null) {
                    item {
                        TextButton({ onSearch(state.listSearchQuery) }) {
                            Text("${state.listSearchError} • تلاش دوباره", fontSize = 10.sp)
                        }
                    }
                }
                // The empty-result message needs all four conditions. For example, a query of " a
                // " trims to length 1, so no message shows even when the results list is empty.
                if (!state.listSearchLoading && state.listSearchError == null &&
                    state.listSearchQuery.trim().length >= 2 && state.listSearchResults.isEmpty()
                ) {
                    item {
                        Text(
                            "نتیجه‌ای پیدا نشد",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp
                        )
                    }
                }
                // The "result-" and "selected-" key prefixes let a title appear in both sections
                // of the same LazyColumn without a duplicate-key clash. With 99 items one more can
                // still be added. At 100, only rows already selected stay clickable.
                items(state.listSearchResults, key = { "result-${it.id}" }) { card ->
                    val selected = draft.items.any { it.id == card.id }
                    DraftTitleRow(
                        card,
                        selected,
                        // new titles can be added only below 100; selected ones stay removable
                        !mutating && (selected || draft.items.size < 100),
                        { onToggle(card) }
                    )
                }
                if (draft.items.isNotEmpty()) {
                    item {
                        Text("عنوان‌های انتخاب‌شده", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    // Rows in the selected section always pass selected = true, so tapping one
                    // asks onToggle to remove it.
                    items(draft.items, key = { "selected-${it.id}" }) { card ->
                        DraftTitleRow(card, true, !mutating) { onToggle(card) }
                    }
                }
            }
            // The draft error is shown last in either step.
            state.listDraftError?.let {
                item { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 11.sp) }
            }
        }
        // Both the action and the enabled rule depend on the step: the second step needs
        // canSubmit, while the first only needs titleError to be null. The large bottom padding
        // keeps the button clear of whatever sits below the page.
        Button(
            if (draft.selectingItems) onSubmit else onNext,
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 88.dp)
                .height(38.dp),
            enabled = !mutating && if (draft.selectingItems) draft.canSubmit else draft.titleError == null,
            shape = RoundedCornerShape(11.dp),
            contentPadding = PaddingValues(horizontal = 12.dp)
        ) {
            // While mutating, the saving label replaces both step labels.
            Text(
                if (mutating) "در حال ذخیره…" else if (draft.selectingItems) "ذخیره لیست" else "ساخت لیست و انتخاب عنوان‌ها",
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Shows one selectable title card. The border turns a faded primary colour when selected and a
 * faint outline otherwise. clip comes before clickable so the ripple follows the rounded corners.
 */
@Composable
private fun DraftTitleRow(
    card: TitleCard,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Surface(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(
            1.dp,
            if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
            else MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
        )
    ) {
        Row(
            Modifier
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The poster has no content description and is cropped to a fixed 38 by 56 dp frame.
            AsyncImage(
                card.poster,
                null,
                Modifier
                    .size(38.dp, 56.dp)
                    .clip(RoundedCornerShape(7.dp)),
                contentScale = ContentScale.Crop
            )
            Column(Modifier.weight(1f)) {
                // Falls back to titleEn when titleFa is blank.
                Text(
                    card.titleFa.ifBlank { card.titleEn },
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Only the type value "series" gets the series label. Any other type is labelled
                // as a film.
                Text(
                    "${if (card.type == "series") "سریال" else "فیلم"} • ${card.year}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 9.sp
                )
            }
            // The trailing action text reflects whether a tap will add the title or remove it.
            Text(
                if (selected) "حذف از انتخاب" else "افزودن",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 10.sp
            )
        }
    }
}
