/*
 * Holds screen state for a public user profile; defaults start loading, with no profile and no
 * error.
 */
package com.mitato.android.feature.profile

import com.mitato.android.core.model.PublicUserProfilePayload

data class PublicUserProfileUiState(
  val loading: Boolean = true,
  val profile: PublicUserProfilePayload? = null,
  val error: String? = null,
)
