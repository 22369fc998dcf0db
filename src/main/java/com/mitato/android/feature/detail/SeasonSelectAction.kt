/*
 * A click handler that passes its fixed season number to onSeason when invoked.
 */
package com.mitato.android.feature.detail

internal class SeasonSelectAction(
    private val onSeason: (Int) -> Unit,
    private val season: Int,
) : () -> Unit {
    override fun invoke() {
        onSeason(season)
    }
}
