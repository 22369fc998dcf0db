package com.mitato.android.feature.detail

class PreferredVariantComparator(
    private val preferredVariant: String,
) : Comparator<String> {
    /**
     * The preferred variant sorts first. All other pairs compare equal, so a stable sort keeps
     * their order.
     */
    override fun compare(a: String, b: String): Int {
        val outsidePreference =
            compareValues(
                if (a == preferredVariant) 0 else 1,
                if (b == preferredVariant) 0 else 1,
            )
        return outsidePreference
    }
}
