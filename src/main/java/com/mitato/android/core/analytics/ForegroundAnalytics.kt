package com.mitato.android.core.analytics

class ForegroundAnalytics {
    private var reported = false

    // Invokes the report only the first time; later calls are ignored.
    fun run(page: () -> Unit) {
        // A report that throws leaves the flag unset, so the next call retries it.
        if (reported) return
        page()
        reported = true
    }
}
