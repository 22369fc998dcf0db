/*
 * Serializable record of a distribution config fetch; with nothing set, the config is null and
 * both timestamps are zero.
 */
package com.mitato.android.core.release

import com.mitato.android.core.model.AppDistributionConfig
import kotlinx.serialization.Serializable

@Serializable
data class DistributionSnapshot(
    val config: AppDistributionConfig? = null,
    val fetchedAt: Long = 0L,
    val attemptedAt: Long = 0L,
)
