package com.mitato.android.core.analytics

import kotlinx.coroutines.awaitCancellation

class ForegroundAnalytics {
    private var reported = false

    // Invokes the report once per foreground stay: the call then waits until the caller's
    // repeatOnLifecycle block is cancelled on leaving STARTED, and clears the flag, so coming back
    // counts as a new view while repeated calls within one stay are ignored.
    suspend fun run(report: () -> Unit) {
        // A report that throws leaves the flag unset, so the next call retries it.
        if (reported) return
        report()
        reported = true
        try {
            awaitCancellation()
        } finally {
            reported = false
        }
    }
}
