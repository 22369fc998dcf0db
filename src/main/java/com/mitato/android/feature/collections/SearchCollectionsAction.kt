/*
 * Text callback that forwards each value it receives to the view model's search.
 */
package com.mitato.android.feature.collections

private class SearchCollectionsAction(
    private val viewModel: CollectionsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.search(value)
    }
}
