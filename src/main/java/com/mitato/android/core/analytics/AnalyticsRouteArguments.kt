/*
 * Route arguments for AnalyticsDestination.from. A zero id or an empty string means the argument
 * is absent.
 */
package com.mitato.android.core.analytics

data class AnalyticsRouteArguments(
    val titleId: Int = 0,
    val personId: Int = 0,
    val userId: Int = 0,
    val listId: Int = 0,
    val termId: Int = 0,
    val taxonomy: String = "",
    val contentType: String = "",
    val title: String = "",
    val section: String = "",
)
