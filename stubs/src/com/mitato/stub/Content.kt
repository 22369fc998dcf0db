// Stand-in for the Mitato app's API, media and analytics hosts, written from the app's callers:
// the catalogue (screens, titles, catalog filters, hex lists, collections, search, people, apps).
package com.mitato.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.util.Base64

private val startedAt = System.currentTimeMillis()

fun Store.title(id: Int): JsonObject = titles[id] ?: throw notFound("عنوان موردنظر پیدا نشد.")

fun Store.image(t: JsonObject, kind: String): String = t.str(kind).ifBlank { "${stub.origin}/img/$kind-${t.int("id")}.png" }

fun Store.termRefs(ids: List<Int>) = ids.mapNotNull { terms[it] }.map { obj("id" to it.int("id"), "name" to it.str("name"), "slug" to it.str("slug")) }

fun Store.updatedAt(t: JsonObject) = iso(startedAt - t.long("updated_days_ago") * 86_400_000L)

/** TitleCard. */
fun Store.card(t: JsonObject): JsonObject = obj(
    "id" to t.int("id"), "type" to t.str("type", default = "movie"), "title_fa" to t.str("title_fa"), "title_en" to t.str("title_en"),
    "year" to t.str("year"), "poster" to image(t, "poster"), "backdrop" to image(t, "backdrop"), "logo" to image(t, "logo"),
    "genres" to termRefs(t.ints("genres")), "country" to (termRefs(t.ints("countries")).firstOrNull()?.str("name") ?: ""),
    "imdb" to t.pick("imdb"), "hex_score" to interaction(t.int("id")).let { if (it.int("total") > 0) it.int("percent") else null }, "age_rating" to t.str("age_rating"), "notice" to t.str("notice"),
    "has_dub" to ("dub" in variants(t)), "has_hardsub" to ("sub" in variants(t)), "is_iranian" to t.bool("is_iranian"),
    "badge" to t.str("badge"), "updated_at" to updatedAt(t), "top250_rank" to t.pick("top250_rank"),
)

fun Store.cards(ids: List<Int>) = ids.mapNotNull { titles[it] }.map { card(it) }

fun variants(t: JsonObject): List<String> = t.arr("variants").mapNotNull { it.text() }

/** Titles of a term, whichever taxonomy names it (genres, countries, categories, cast, directors). */
private fun termIds(t: JsonObject, taxonomy: String): List<Int> = when (taxonomy) {
    "genre", "genre-movies", "genre-series", "genres" -> t.ints("genres")
    "country", "countries" -> t.ints("countries")
    "category", "collection" -> t.ints("categories")
    "actors", "cast", "actor" -> t.ints("actors")
    "directors", "director" -> t.ints("directors")
    else -> t.ints("genres") + t.ints("countries") + t.ints("categories") + t.ints("actors") + t.ints("directors")
}

/** The catalog query behind catalog/{filters}, POST titles and the screens' rows. */
fun Store.catalog(type: String, taxonomy: String, termId: Int, hexListId: Int): List<JsonObject> {
    var list = if (hexListId > 0) (hexLists[hexListId] ?: throw notFound()).ints("items").mapNotNull { titles[it] } else titles.values.toList()
    if (type == "movie" || type == "series") list = list.filter { it.str("type") == type }
    if (termId > 0) list = list.filter { termId in termIds(it, taxonomy) }
    val ranked = termId > 0 && terms[termId]?.bool("ranked") == true
    return when {
        hexListId > 0 -> list
        ranked -> list.sortedBy { it.int("top250_rank", default = Int.MAX_VALUE) }
        else -> list.sortedBy { it.long("updated_days_ago") }
    }
}

fun Store.termCard(term: JsonObject): JsonObject {
    val taxonomy = term.str("taxonomy")
    return obj(
        "id" to term.int("id"), "taxonomy" to taxonomy, "name" to term.str("name"),
        "image" to term.str("image").ifBlank { "${stub.origin}/img/term-${term.int("id")}.png" },
        "count" to titles.values.count { term.int("id") in termIds(it, taxonomy) }, "score" to term.long("score"),
        "target" to obj("type" to "taxonomy", "taxonomy" to taxonomy, "term_id" to term.int("id"), "title" to term.str("name"), "content_type" to "all"),
    )
}

fun Store.story(s: JsonObject): JsonObject = s + mapOf(
    "thumb" to s.str("thumb").ifBlank { "${stub.origin}/img/thumb-story-${s.int("id")}.png" },
    "poster" to s.str("poster").ifBlank { "${stub.origin}/img/story-${s.int("id")}.png" },
    "media_url" to s.str("media_url").ifBlank { "${stub.origin}/img/story-${s.int("id")}.png" },
)

/** A screen's blocks, with the seed's directives (item_ids, query, story_ids, list_ids, term_ids) filled in. */
fun Store.screen(key: String, viewer: Account?): JsonObject {
    val blocks = seed.o("screens").objs(key).ifEmpty { if (key in seed.o("screens")) emptyList() else throw notFound("صفحه موردنظر پیدا نشد.") }
    return obj("screen" to key, "version" to 1, "draft" to false, "blocks" to blocks.map { block ->
        val extra = linkedMapOf<String, Any?>()
        val limit = block.int("limit", default = 16)
        if ("item_ids" in block) extra["items"] = cards(block.ints("item_ids")).take(limit)
        if ("query" in block) block.o("query").let { q ->
            extra["items"] = catalog(q.str("type"), q.str("taxonomy"), q.int("term_id"), q.int("hex_list_id")).take(limit).map { card(it) }
        }
        if ("story_ids" in block) extra["stories"] = block.ints("story_ids").mapNotNull { stories[it] }.map { story(it) }
        if ("list_ids" in block) extra["user_lists"] = block.ints("list_ids").mapNotNull { lists[it] }.filter { it.visibility == "public" }.map { listJson(it, viewer, 8) }
        if ("term_ids" in block) extra["terms"] = block.ints("term_ids").mapNotNull { terms[it] }.map { termCard(it) }
        JsonObject(block.filterKeys { it !in setOf("item_ids", "query", "story_ids", "list_ids", "term_ids") }) + extra
    })
}

fun Store.interaction(postId: Int): JsonObject {
    val byUser = votes[postId].orEmpty()
    val t = title(postId)
    val likes = t.int("likes") + byUser.values.count { it == 1 }
    val dislikes = t.int("dislikes") + byUser.values.count { it == -1 }
    val likers = byUser.filterValues { it == 1 }.keys.mapNotNull { users[it] }
    val savers = users.values.filter { postId in it.favorites }
    val commenters = comments.filter { it.target == "title" && it.targetId == postId }.map { it.userId }.distinct().mapNotNull { users[it] }
    return obj(
        "likes" to likes, "dislikes" to dislikes, "total" to likes + dislikes, "percent" to if (likes + dislikes > 0) likes * 100 / (likes + dislikes) else 0,
        "comments" to comments.count { it.target == "title" && it.targetId == postId },
        "like_user_count" to likers.size, "like_users" to likers.takeLast(5).reversed().map { engagementUser(it) },
        "favorite_user_count" to savers.size, "favorite_users" to savers.take(5).map { engagementUser(it) },
        "comment_user_count" to commenters.size, "comment_users" to commenters.take(5).map { engagementUser(it) },
    )
}

/** ViewerInfo for a title; guests get an unauthenticated one. */
fun Store.viewer(postId: Int, account: Account?): JsonObject {
    if (account == null) return obj("authenticated" to false)
    val own = account.progress.values.filter { it.postId == postId }.sortedByDescending { it.at }
    return obj(
        "authenticated" to true, "favorite" to (postId in account.favorites), "vote" to (votes[postId]?.get(account.id) ?: 0),
        "avatar" to avatarUrl(account), "notifications" to (postId in account.subscriptions),
        "progress" to own.firstOrNull()?.let { progressJson(it) },
        "release_progress" to own.associate { it.mediaKey to progressJson(it) },
    )
}

/** TitleDetail; [account] adds the viewer part (titles/{id}), null leaves it out (titles/{id}/public). */
fun Store.detail(postId: Int, account: Account?, withViewer: Boolean): JsonObject {
    val t = title(postId)
    val collection = t.ints("categories").mapNotNull { terms[it] }.firstOrNull { it.bool("collection") }
    val genres = t.ints("genres").toSet()
    val similar = titles.values.filter { it.int("id") != postId && it.ints("genres").any(genres::contains) }.map { card(it) }
    val sameType = titles.values.filter { it.int("id") != postId && it.str("type") == t.str("type") }.map { card(it) }
    return card(t) + mapOf(
        "media_version" to "v1-${seasonsOf(t).size}", "purchase_required" to false, "coming_soon" to t.bool("coming_soon"),
        "social_links" to emptyList<Any>(), "url" to "${stub.origin}/title/$postId", "synopsis" to t.str("synopsis"),
        "country_text" to termRefs(t.ints("countries")).joinToString("، ") { it.str("name") },
        "countries" to termRefs(t.ints("countries")), "years" to listOf(obj("id" to 0, "name" to t.str("year"), "slug" to t.str("year"))),
        "runtime" to t.str("runtime"), "quality" to t.str("quality"), "language" to t.str("language"), "writers" to t.str("writers"), "producer" to t.str("producer"),
        "actors" to t.ints("actors").mapNotNull { terms[it] }.map { person(it) }, "directors" to t.ints("directors").mapNotNull { terms[it] }.map { person(it) },
        "trailer" to obj("available" to t.bool("trailer"), "url" to if (t.bool("trailer")) "${stub.origin}/media/$postId/trailer/trailer/720.mp4" else ""),
        "interaction" to interaction(postId),
        "download_option_count" to if (t.bool("coming_soon")) 0 else variants(t).size * qualities(t).size,
        "collection" to collection?.let { c -> obj("id" to c.int("id"), "name" to c.str("name"), "url" to "", "items" to catalog("", "category", c.int("id"), 0).map { card(it) }) },
        "recommendations" to obj("lanes" to listOf(
            obj("type" to "similar", "label" to "عناوین مشابه", "items" to similar),
            obj("type" to "same_type", "label" to if (t.str("type") == "series") "سریال‌های دیگر" else "فیلم‌های دیگر", "items" to sameType),
        ).filter { it.arr("items").isNotEmpty() }),
        "ads" to obj(),
    ) + if (withViewer) mapOf("viewer" to viewer(postId, account)) else emptyMap()
}

fun Store.person(term: JsonObject) = obj("id" to term.int("id"), "name" to term.str("name"), "slug" to term.str("slug"),
    "image" to term.str("image").ifBlank { "${stub.origin}/img/person-${term.int("id")}.png" })

private fun normalize(text: String) = text.lowercase().replace('ي', 'ی').replace('ك', 'ک').replace("\u200c", "").replace(" ", "")

private fun Store.searchItem(t: JsonObject) = obj(
    "id" to t.int("id"), "kind" to "title", "type" to t.str("type"), "label" to if (t.str("type") == "series") "سریال" else "فیلم",
    "title" to t.str("title_fa"), "subtitle" to "${t.str("title_en")} · ${t.str("year")}", "image" to image(t, "poster"),
    "card" to card(t), "target" to obj("type" to "title", "title_id" to t.int("id"), "title" to t.str("title_fa")),
)

private fun Store.termItem(term: JsonObject, kind: String) = obj(
    "id" to term.int("id"), "kind" to kind, "type" to term.str("taxonomy"), "label" to term.str("label"), "title" to term.str("name"),
    "subtitle" to fa("${titles.values.count { term.int("id") in termIds(it, term.str("taxonomy")) }} عنوان"),
    "image" to if (kind == "person") person(term).str("image") else term.str("image").ifBlank { "${stub.origin}/img/term-${term.int("id")}.png" },
    "taxonomy" to term.str("taxonomy"),
    "target" to if (kind == "person") null else obj("type" to "taxonomy", "taxonomy" to term.str("taxonomy"), "term_id" to term.int("id"), "title" to term.str("name"), "content_type" to "all"),
)

/** SearchPayload: one section per kind, each paged by [limit]. */
fun Store.search(query: String, type: String, page: Int, limit: Int): JsonObject {
    val q = normalize(query.trim())
    val hit = { text: String -> q.isNotEmpty() && normalize(text).contains(q) }
    val matchesTitle = { t: JsonObject -> hit(t.str("title_fa")) || hit(t.str("title_en")) }
    val all = listOf(
        Triple("movies", "فیلم‌ها", titles.values.filter { it.str("type") == "movie" && matchesTitle(it) }.map { searchItem(it) }),
        Triple("series", "سریال‌ها", titles.values.filter { it.str("type") == "series" && matchesTitle(it) }.map { searchItem(it) }),
        Triple("collections", "کالکشن‌ها", terms.values.filter { it.bool("collection") && hit(it.str("name")) }.map { termItem(it, "taxonomy") }),
        Triple("people", "بازیگران و عوامل", terms.values.filter { it.str("taxonomy") in setOf("actors", "directors") && hit(it.str("name")) }.map { termItem(it, "person") }),
        Triple("terms", "ژانرها", terms.values.filter { it.str("taxonomy") == "genre" && hit(it.str("name")) }.map { termItem(it, "taxonomy") }),
    )
    val wanted = when (type) { "movie" -> setOf("movies"); "series" -> setOf("series"); "collections" -> setOf("collections"); "people" -> setOf("people"); "terms" -> setOf("terms"); else -> null }
    val size = limit.coerceIn(1, 50)
    val chosen = all.filter { wanted == null || it.first in wanted }
    val hasMore = chosen.any { it.third.size > page * size }
    return obj(
        "query" to query.trim(), "type" to type, "effective_type" to if (wanted == null) "all" else type,
        "filters" to listOf("all" to "همه", "movie" to "فیلم", "series" to "سریال", "collections" to "کالکشن", "people" to "بازیگر", "terms" to "ژانر")
            .map { obj("id" to it.first, "label" to it.second) },
        "sections" to chosen.map { (id, title, items) ->
            obj("id" to id, "title" to title, "layout" to if (id == "movies" || id == "series") "posters" else "terms", "items" to items.pageOf(page, size))
        }.filter { it.arr("items").isNotEmpty() },
        "page" to page, "has_more" to hasMore, "next_page" to if (hasMore) page + 1 else null,
    )
}

fun Router.installContent() {
    get("screens/{key}") { store.screen(params.getValue("key").lowercase(), user) }
    get("navigation") { store.seed.o("navigation") }
    get("apps") { store.seed.o("apps") }
    get("auth/appearance") { store.seed.o("auth_appearance") }

    fun Req.catalogPage(filters: JsonObject): List<JsonObject> {
        val list = store.catalog(filters.str("type"), filters.str("taxonomy"), filters.int("term_id"), filters.int("hex_list_id"))
        val page = filters.int("page", default = 1).coerceAtLeast(1)
        val perPage = filters.int("per_page", default = 24).coerceIn(1, stub.catalogPageCap)
        meta = pageMeta(page, perPage, list.size)
        return list.pageOf(page, perPage).map { store.card(it) }
    }
    post("titles") { catalogPage(body) }
    get("catalog/{filters}") {
        // The path segment is CatalogRequestKey.encode: base64url of the TitlesRequestPayload JSON.
        val filters = runCatching { Json.parseToJsonElement(Base64.getUrlDecoder().decode(params.getValue("filters").trimEnd('='))
            .toString(Charsets.UTF_8)).jsonObject }.getOrElse { throw ApiFail(400, "invalid_filters", "فیلترهای آرشیو نامعتبر است.") }
        catalogPage(filters)
    }
    post("hex-lists/{id}") {
        val list = store.hexLists[id()] ?: throw notFound("فهرست موردنظر پیدا نشد.")
        val terms = list.str("output_type") == "terms"
        val all: List<JsonObject> = if (terms) list.ints("items").mapNotNull { store.terms[it] }.map { store.termCard(it) }
        else store.catalog("", "", 0, id()).map { store.card(it) }
        val page = body.int("page", default = 1).coerceAtLeast(1)
        obj("id" to id(), "title" to list.str("title"), "output_type" to list.str("output_type", default = "posts"), "taxonomy" to list.str("taxonomy"),
            "items" to if (terms) emptyList() else all.pageOf(page, 24), "terms" to if (terms) all.pageOf(page, 24) else emptyList(),
            "pagination" to pageMeta(page, 24, all.size))
    }
    post("collections") {
        val q = normalize(body.str("q"))
        val genre = body.str("genre")
        val genreId = store.terms.values.firstOrNull { it.str("taxonomy") == "genre" && it.str("slug") == genre }?.int("id")
        val all = store.terms.values.filter { it.bool("collection") }
            .filter { q.isEmpty() || normalize(it.str("name")).contains(q) }
            .filter { c -> genre.isEmpty() || store.catalog("", "category", c.int("id"), 0).any { genreId in it.ints("genres") } }
        val page = body.int("page", default = 1).coerceAtLeast(1)
        val perPage = body.int("per_page", default = 24).coerceIn(1, 100)
        obj("root_id" to store.seed.int("collections_root_id"), "title" to "کالکشن‌ها", "query" to body.str("q"), "genre" to genre,
            "items" to all.pageOf(page, perPage).map { c ->
                obj("id" to c.int("id"), "name" to c.str("name"), "count" to store.catalog("", "category", c.int("id"), 0).size,
                    "image" to c.str("image").ifBlank { "${stub.origin}/img/backdrop-collection-${c.int("id")}.png" })
            },
            "genres" to store.terms.values.filter { it.str("taxonomy") == "genre" }.map { obj("id" to it.str("slug"), "name" to it.str("name")) },
            "pagination" to pageMeta(page, perPage, all.size))
    }
    post("search") { store.search(body.str("q"), body.str("type", default = "all"), body.int("page", default = 1).coerceAtLeast(1), body.int("limit", default = 6)) }
    get("search/suggest") {
        val type = query["type"] ?: "all"
        val items = store.titles.values.filter { type !in setOf("movie", "series") || it.str("type") == type }
            .sortedBy { it.int("top250_rank", default = 999) }.take(query["limit"]?.toIntOrNull() ?: 12)
        obj("query" to "", "type" to type, "effective_type" to type, "sections" to listOf(obj("id" to "suggest", "title" to "پیشنهادها", "layout" to "posters",
            "items" to items.map { t -> obj("id" to t.int("id"), "kind" to "title", "type" to t.str("type"), "title" to t.str("title_fa"), "image" to store.image(t, "poster"), "card" to store.card(t)) })))
    }
    get("titles/{id}") { store.detail(id(), user, withViewer = true) }
    get("titles/{id}/public") { store.detail(id(), null, withViewer = false) }
    get("titles/{id}/viewer") { store.title(id()); obj("id" to id(), "viewer" to store.viewer(id(), user), "interaction" to store.interaction(id())) }
    get("people/{id}") {
        val term = store.terms[id()]?.takeIf { it.str("taxonomy") in setOf("actors", "directors") } ?: throw notFound("شخص موردنظر پیدا نشد.")
        val works = store.titles.values.filter { id() in it.ints("actors") || id() in it.ints("directors") }.sortedByDescending { it.str("year") }
        store.person(term) + mapOf("taxonomy" to term.str("taxonomy"), "description" to term.str("description"),
            "counts" to obj("all" to works.size, "movies" to works.count { it.str("type") == "movie" }, "series" to works.count { it.str("type") == "series" }),
            "works" to works.map { store.card(it) })
    }
    post("comment-gifs") {
        val all = store.gifs.values.toList()
        val page = body.int("page", default = 1).coerceAtLeast(1)
        val perPage = body.int("per_page", default = 20).coerceIn(1, 100)
        obj("items" to all.pageOf(page, perPage), "pagination" to pageMeta(page, perPage, all.size))
    }
}
