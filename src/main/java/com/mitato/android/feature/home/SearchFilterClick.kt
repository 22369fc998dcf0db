/*
 * A click handler for a search filter chip that reports the filter id only when that chip is not
 * already selected.
 */
package com.mitato.android.feature.home

import com.mitato.android.core.model.SearchFilterOption

internal class SearchFilterClick(
    private val selected: Boolean,
    private val onSelect: (String) -> Unit,
    private val filter: SearchFilterOption,
) : () -> Unit {
    override fun invoke() {
        if (!selected) onSelect(filter.id)
    }
}
