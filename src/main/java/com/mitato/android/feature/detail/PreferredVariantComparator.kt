package com.mitato.android.feature.detail

import java.util.Comparator

/**
 * Orders the preferred variant ahead of all others. [variantOf] reads the variant of an entry: the
 * id of a DownloadVariant, or a playback variant name itself.
 */
class PreferredVariantComparator<T>(
    private val preferredVariant: String?,
    private val variantOf: (T) -> String,
) : Comparator<T> {
    /**
     * The preferred id ranks 0 and all others 1. Ties return 0, so stable sorts keep their order.
     */
    override fun compare(o1: T, o2: T): Int {
        val firstRank = if (variantOf(o1) != preferredVariant) 1 else 0
        val secondRank = if (variantOf(o2) != preferredVariant) 1 else 0
        return firstRank.compareTo(secondRank)
    }
}
