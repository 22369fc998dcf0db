package com.mitato.android.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * لمبداهای composable ثابتِ فایل `AppUpdateCard.kt` که یک بار ساخته و بین فراخوانی‌ها دوباره استفاده می‌شوند.
 */
// Not named ComposableSingletons$AppUpdateCardKt: the Compose compiler generates a class of that
// JVM name for AppUpdateCard.kt's own static lambdas, and the two would clash.
internal object AppUpdateCardSingletons {
    /**
     * Captures no state, so this one instance is reused on every recomposition.
     */
    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text("بعداً")
    }
}
