package com.mitato.android.feature.detail

import com.mitato.android.core.model.DownloadVariant
import java.util.Comparator

/** Orders the preferred variant ahead of all others. */
class PreferredVariantComparator<T>(
    private val preferredVariant: String?
) : Comparator<DownloadVariant> {
    /**
     * The preferred id ranks 0 and all others 1. Ties return 0, so stable sorts keep their order.
     */
    override fun compare(o1: DownloadVariant, o2: DownloadVariant): Int {
        val firstRank = if (o1.id != preferredVariant) 1 else 0
        val secondRank = if (o2.id != preferredVariant) 1 else 0
        return firstRank.compareTo(secondRank)
    }
}
