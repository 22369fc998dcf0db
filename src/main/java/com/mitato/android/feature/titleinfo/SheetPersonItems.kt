package com.mitato.android.feature.titleinfo

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// One card per person, keyed and typed by the list defaults.
internal fun LazyListScope.sheetPersonItems(people: List<SheetPerson>) {
    // One card per entry; an empty list adds no items.
    items(people) { person -> SheetPersonCard(person) }
}
