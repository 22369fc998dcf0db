/*
 * Wraps a response payload with its success flag, paging metadata and error.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiEnvelope<T>(
  val ok: Boolean = false,
  val data: T? = null,
  val meta: PageMeta? = null,
  val error: ApiError? = null,
)
