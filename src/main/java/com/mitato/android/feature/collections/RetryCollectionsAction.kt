/*
 * Callback that asks the view model to retry on each invocation.
 */
package com.mitato.android.feature.collections

private class RetryCollectionsAction(
    private val viewModel: CollectionsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
