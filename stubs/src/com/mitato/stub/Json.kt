// Stand-in for the Mitato app's API, media and analytics hosts, written from the app's callers:
// small JSON helpers over kotlinx-serialization-json's JsonElement API (no @Serializable classes).
package com.mitato.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Turns plain Kotlin values (maps, lists, numbers, strings, JSON) into a JsonElement. */
fun j(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(value.map { j(it) })
    is Array<*> -> JsonArray(value.map { j(it) })
    else -> JsonPrimitive(value.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to j(it.second) })

operator fun JsonObject.plus(pairs: Map<String, Any?>): JsonObject =
    JsonObject(LinkedHashMap<String, JsonElement>(this).apply { pairs.forEach { (k, v) -> put(k, j(v)) } })

fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

/** The first of [keys] present, so requests are read whether the app sends snake_case or camelCase. */
fun JsonObject.pick(vararg keys: String): JsonElement? = keys.firstNotNullOfOrNull { this[it]?.takeUnless { e -> e is JsonNull } }

fun JsonObject.str(vararg keys: String, default: String = ""): String = pick(*keys).text() ?: default
fun JsonObject.int(vararg keys: String, default: Int = 0): Int = pick(*keys).text()?.toDoubleOrNull()?.toInt() ?: default
fun JsonObject.long(vararg keys: String, default: Long = 0): Long = pick(*keys).text()?.toDoubleOrNull()?.toLong() ?: default
fun JsonObject.dbl(vararg keys: String, default: Double = 0.0): Double = pick(*keys).text()?.toDoubleOrNull() ?: default
fun JsonObject.bool(vararg keys: String, default: Boolean = false): Boolean = pick(*keys).text()?.toBooleanStrictOrNull() ?: default
fun JsonObject.arr(vararg keys: String): List<JsonElement> = (pick(*keys) as? JsonArray).orEmpty()
fun JsonObject.objs(vararg keys: String): List<JsonObject> = arr(*keys).filterIsInstance<JsonObject>()
fun JsonObject.ints(vararg keys: String): List<Int> = arr(*keys).mapNotNull { it.text()?.toDoubleOrNull()?.toInt() }
fun JsonObject.o(vararg keys: String): JsonObject = pick(*keys) as? JsonObject ?: JsonObject(emptyMap())

/** Replaces every "{name}" placeholder in the strings of a JSON tree. */
fun JsonElement.fill(values: Map<String, String>): JsonElement = when (this) {
    is JsonObject -> JsonObject(mapValues { it.value.fill(values) })
    is JsonArray -> JsonArray(map { it.fill(values) })
    is JsonPrimitive -> if (isString && '{' in content) JsonPrimitive(values.entries.fold(content) { s, (k, v) -> s.replace("{$k}", v) }) else this
}

fun iso(millis: Long): String = Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString()

/** Persian "time ago" text, as the app shows next to comments. */
fun relativeTime(millis: Long, now: Long = System.currentTimeMillis()): String {
    val minutes = ((now - millis) / 60_000L).coerceAtLeast(0)
    val text = when {
        minutes < 1 -> return "همین حالا"
        minutes < 60 -> "$minutes دقیقه"
        minutes < 1440 -> "${minutes / 60} ساعت"
        minutes < 43_200 -> "${minutes / 1440} روز"
        else -> "${minutes / 43_200} ماه"
    }
    return fa("$text پیش")
}

/** Persian digits, as the app's own texts use them. */
fun fa(text: String): String = text.map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

/** Page meta as PageMeta reads it. */
fun pageMeta(page: Int, perPage: Int, total: Int): JsonObject =
    obj("page" to page, "per_page" to perPage, "total" to total, "pages" to maxOf(1, (total + perPage - 1) / maxOf(1, perPage)))

fun <T> List<T>.pageOf(page: Int, perPage: Int): List<T> {
    val size = perPage.coerceIn(1, 100)
    val from = ((page.coerceAtLeast(1) - 1) * size).coerceAtMost(this.size)
    return subList(from, minOf(this.size, from + size))
}
