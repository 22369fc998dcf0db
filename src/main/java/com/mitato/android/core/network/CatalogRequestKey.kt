/*
 * Builds a key string from a titles request: six paging and filter fields as JSON, encoded as
 * URL-safe Base64 of its UTF-8 bytes.
 */
package com.mitato.android.core.network

import com.mitato.android.core.model.TitlesRequestPayload
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.ByteString.Companion.encodeUtf8

object CatalogRequestKey {
    fun encode(request: TitlesRequestPayload): String =
        buildJsonObject {
            put("page", request.page)
            put("per_page", request.perPage)
            put("type", request.type)
            put("taxonomy", request.taxonomy)
            put("term_id", request.termId)
            put("hex_list_id", request.hexListId)
        }.toString()
            .encodeUtf8()
            .base64Url()
            .trimEnd(*charArrayOf())
}
