package com.mitato.android.core.network

import com.mitato.android.core.model.ApiEnvelope
import com.mitato.android.core.model.TitleDetail
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Decodes a title detail envelope. If strict decoding fails, optional fields in `data`
 * whose shape cannot be decoded are dropped and decoding is retried once.
 */
fun decodeTitleDetail(json: Json, raw: String): TitleDetail = try {
    json.decodeFromString(ApiEnvelope.serializer(TitleDetail.serializer()), raw).requireData()
} catch (failure: SerializationException) {
    val root = json.parseToJsonElement(raw).jsonObject
    // Without an object under "data", nothing can be pruned, so the strict failure is rethrown.
    val data = root["data"] as? JsonObject ?: throw failure
    val optionalShapeFields = setOf(
        "ads", "viewer", "recommendations", "collection", "interaction", "trailer", "actors",
        "directors", "countries", "years", "genres", "social_links",
    )
    val acceptedData = buildJsonObject {
        for ((key, value) in data) {
            if (key !in optionalShapeFields) {
                put(key, value)
            } else {
                // Each optional field is tried alone. This keeps fields only if TitleDetail
                // decodes with that single key present.
                val fieldOnly = JsonObject(mapOf(key to value))
                try {
                    json.decodeFromJsonElement(TitleDetail.serializer(), fieldOnly)
                    put(key, value)
                } catch (ignored: SerializationException) {
                    // Field shape does not decode; leave it out.
                }
            }
        }
    }
    // Only "data" is replaced; other envelope keys are kept as received.
    val acceptedRoot = JsonObject(root + ("data" to acceptedData))
    // A second failure propagates; there is no further retry.
    json.decodeFromJsonElement(ApiEnvelope.serializer(TitleDetail.serializer()), acceptedRoot)
        .requireData()
}
