package com.mitato.android.navigation

import android.content.Context
import com.mitato.android.core.analytics.AnalyticsDestination
import com.mitato.android.core.analytics.ForegroundAnalytics
import com.mitato.android.core.analytics.HexaAnalytics

private suspend fun recordPageView(
    analytics: ForegroundAnalytics,
    context: Context,
    destination: AnalyticsDestination
) {
    // The page call runs with analytics as receiver. It gets the application context, not the
    // caller's context.
    analytics.run {
        HexaAnalytics.page(context.applicationContext, destination.page, destination.title)
    }
}
