/*
 * Decodes a JSON object of string keys and CloudProgress values into a map, first swapping an
 * empty array for an empty object.
 */
package com.mitato.android.core.model

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer

object ReleaseProgressSerializer : JsonTransformingSerializer<Map<String, CloudProgress>>(
    MapSerializer(String.serializer(), CloudProgress.serializer())
) {
    // An empty JSON array is read as an empty map.
    override fun transformDeserialize(element: JsonElement): JsonElement {
        // Any other element, including a non-empty array, passes through unchanged to the map
        // serializer.
        return if (element is JsonArray && element.isEmpty()) JsonObject(emptyMap()) else element
    }
}
