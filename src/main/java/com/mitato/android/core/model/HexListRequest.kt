/*
 * Serializable request holding a page number, which defaults to 1 when left unset.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HexListRequest(val page: Int = 1)
