/*
 * Serializable holder for the reauth_required flag, mapped to reauthRequired and false when the
 * key is absent.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordChangePayload(
    @SerialName("reauth_required") val reauthRequired: Boolean = false,
)
