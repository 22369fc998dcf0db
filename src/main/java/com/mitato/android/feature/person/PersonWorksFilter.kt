/*
 * Filter choices for a person's works, each pairing a label with a type value.
 */
package com.mitato.android.feature.person

enum class PersonWorksFilter(
    val label: String,
    val type: String?,
) {
    All("همه", null),
    Movies("فیلم", "movie"),
    Series("سریال", "series"),
}
