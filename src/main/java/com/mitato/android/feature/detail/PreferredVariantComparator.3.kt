package com.mitato.android.feature.detail

/**
 * Puts the preferred variant first; all others compare equal, so a stable sort keeps their order.
 */
private class PreferredVariantComparator(
    private val preferredVariant: String,
) : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        val left = if (o1 == preferredVariant) 0 else 1
        val right = if (o2 == preferredVariant) 0 else 1
        return compareValues(left, right)
    }
}
