package com.mitato.android.navigation

import android.content.Context
import com.mitato.android.core.analytics.AnalyticsDestination
import com.mitato.android.core.analytics.ForegroundAnalytics
import com.mitato.android.core.analytics.HexaAnalytics

/**
 * Records a page view each time it is called. The NavHost calls it each time the screen returns to
 * STARTED, so it bypasses the once-only [ForegroundAnalytics.run] guard: coming back from the
 * background counts as a new view.
 */
internal suspend fun ForegroundAnalytics.track(
    context: Context,
    destination: AnalyticsDestination
) {
    // The page call gets the application context, not the caller's context.
    HexaAnalytics.page(context.applicationContext, destination.page, destination.title)
}
