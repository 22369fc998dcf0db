package com.mitato.android.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Item content showing one row of lists in [ProfessionalProfileHome]. */
internal fun professionalProfileHomeListItem(
    items: List<List<MyList>>,
    onList: (MyList) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { innerIndex ->
    val row = items[innerIndex]
    ProfileListRow(row, onList)
}
