/*
 * Lists the root tabs, each with its route string, label, and drawable ids for its normal and
 * selected icons.
 */
package com.mitato.android.navigation

import com.mitato.android.R

enum class RootTab(
    val route: String,
    val label: String,
    val icon: Int,
    val selectedIcon: Int,
) {
    /**
     * Declaration order sets each ordinal and the order of entries, so Search comes first and Home
     * last.
     */
    Search("search", "جستجو", R.drawable.ic_nav_search, R.drawable.ic_nav_search_selected),
    Series("series", "سریال", R.drawable.ic_nav_series, R.drawable.ic_nav_series_selected),
    Movies("movies", "فیلم", R.drawable.ic_nav_movie, R.drawable.ic_nav_movie_selected),
    Home("home", "خانه", R.drawable.ic_nav_home, R.drawable.ic_nav_home_selected),
}
