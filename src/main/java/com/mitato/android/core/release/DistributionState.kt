/*
 * Pairs a distribution config with loaded, loading and failed flags, which are separate booleans
 * that all start false.
 */
package com.mitato.android.core.release

import com.mitato.android.core.model.AppDistributionConfig

data class DistributionState(
    val config: AppDistributionConfig = AppDistributionConfig(),
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val failed: Boolean = false,
)
