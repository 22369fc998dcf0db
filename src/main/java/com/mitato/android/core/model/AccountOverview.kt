/*
 * Groups user, counts and honors; each falls back to its no-argument instance when the field is
 * absent.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountOverview(
    val user: AccountUser = AccountUser(),
    val counts: AccountCounts = AccountCounts(),
    val honors: HonorsPayload = HonorsPayload(),
)
