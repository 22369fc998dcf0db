// Stand-in for the Mitato app's API, media and analytics hosts, written from the app's callers:
// episodes, playback and download payloads, whose URLs point at the stand-in's own /media/ files.
package com.mitato.stub

import kotlinx.serialization.json.JsonObject

fun seasonsOf(t: JsonObject): List<JsonObject> = t.objs("seasons")

fun qualities(t: JsonObject): List<Int> = t.ints("qualities").ifEmpty { listOf(1080, 720, 480) }

fun episodeText(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/** The media key progress is saved under: "main" for a film, "s1e2" for an episode. */
fun mediaKey(season: Int, episode: Double): String = if (season <= 0) "main" else "s${season}e${episodeText(episode)}"

private val variantLabels = mapOf(
    "sub" to ("زیرنویس فارسی" to "hardsub"),
    "dub" to ("دوبله فارسی" to "none"),
    "legal" to ("نسخه اصلی" to "none"),
)

fun Store.mediaSource(postId: Int, key: String, variant: String, height: Int, action: String = "download") = obj(
    "id" to "$variant-$height", "quality" to "${height}p", "height" to height,
    "url" to "${stub.origin}/media/$postId/$key/$variant/$height.mp4", "mime_type" to "video/mp4", "protocol" to "progressive",
    "adaptive" to false, "provider" to "mitato", "action" to action, "rel" to "",
)

private fun released(t: JsonObject, episode: JsonObject) = !t.bool("coming_soon") && episode.bool("released", default = true)

fun Store.episodeItem(t: JsonObject, season: Int, episode: JsonObject, account: Account?): JsonObject {
    val number = episode.dbl("episode", default = 1.0)
    val key = mediaKey(season, number)
    val id = t.int("id")
    return obj(
        "purchase_required" to false, "media_key" to key, "season" to season, "episode" to number,
        "title" to episode.str("title").ifBlank { fa("قسمت ${episodeText(number)}") }, "story" to episode.str("story"),
        "image" to episode.str("image").ifBlank { "${stub.origin}/img/backdrop-$id-$key.png" },
        "download_variants" to variantLabels.keys.associateWith { it in variants(t) && released(t, episode) },
        "playback_variants" to if (released(t, episode)) variants(t) else emptyList(),
        "available" to released(t, episode), "progress" to account?.progress?.get("$id:$key")?.let { progressJson(it) },
    )
}

/** The season a viewer lands on: the one of their latest progress, else the first. */
private fun Store.defaultSeason(t: JsonObject, account: Account?): Int =
    account?.progress?.values?.filter { it.postId == t.int("id") && it.season > 0 }?.maxByOrNull { it.at }?.season
        ?: seasonsOf(t).firstOrNull()?.int("season") ?: 0

/** EpisodesPayload. */
fun Store.episodes(t: JsonObject, requested: Int, account: Account?): JsonObject {
    if (t.str("type") != "series") return obj("content_version" to "v1-0", "type" to t.str("type"), "seasons" to emptyList<Int>(), "selected_season" to 0, "items" to emptyList<Any>())
    val season = if (requested > 0) requested else defaultSeason(t, account)
    val block = seasonsOf(t).firstOrNull { it.int("season") == season } ?: throw notFound("فصل موردنظر پیدا نشد.")
    return obj(
        "content_version" to "v1-${seasonsOf(t).size}", "purchase_required" to false, "type" to "series",
        "seasons" to seasonsOf(t).map { it.int("season") }, "selected_season" to season,
        "items" to block.objs("episodes").map { episodeItem(t, season, it, account) },
    )
}

private fun Store.findEpisode(t: JsonObject, season: Int, episode: Double): JsonObject =
    seasonsOf(t).firstOrNull { it.int("season") == season }?.objs("episodes")?.firstOrNull { it.dbl("episode") == episode }
        ?: throw notFound("قسمت موردنظر پیدا نشد.")

private fun Store.downloadItem(t: JsonObject, season: Int, episode: JsonObject?): JsonObject {
    val id = t.int("id")
    val number = episode?.dbl("episode") ?: 0.0
    val key = mediaKey(season, number)
    val variants = variants(t).map { v ->
        obj("id" to v, "label" to (variantLabels[v]?.first ?: v), "subtitle_mode" to (variantLabels[v]?.second ?: "none"),
            "sources" to qualities(t).map { mediaSource(id, key, v, it) })
    }
    val first = variants.firstOrNull()
    return obj(
        "media_key" to key, "season" to if (season > 0) season else null, "episode" to if (season > 0) number else null,
        "title" to if (episode != null) fa("${t.str("title_fa")} - فصل $season قسمت ${episodeText(number)}") else t.str("title_fa"),
        "release_id" to "r$id-$key", "variant" to (first?.str("id") ?: ""), "label" to (first?.str("label") ?: ""),
        "subtitle_mode" to (first?.str("subtitle_mode") ?: "none"), "story" to (episode?.str("story") ?: t.str("synopsis")),
        "image" to image(t, "backdrop"), "variants" to variants, "sources" to (first?.arr("sources") ?: emptyList()),
    )
}

fun Router.installMedia() {
    get("titles/{id}/episodes/{season}") { store.episodes(store.title(id()), params.getValue("season").toIntOrNull() ?: 0, user) }

    get("titles/{id}/playback/{season}/{episode}/{variant}") {
        val t = store.title(id())
        val requested = params.getValue("variant")
        val series = t.str("type") == "series"
        val base = obj("title" to t.str("title_fa"), "story" to t.str("synopsis"), "image" to store.image(t, "backdrop"), "type" to t.str("type"),
            "playback_model" to "direct", "external_subtitles_supported" to false, "progress_loaded" to (user != null))
        if (requested == "trailer") {
            if (!t.bool("trailer")) throw notFound("تریلر برای این محتوا در دسترس نیست.")
            val source = store.mediaSource(id(), "trailer", "trailer", 720)
            return@get base + mapOf("media_key" to "trailer", "release_id" to "r${id()}-trailer", "variant" to "trailer", "available_variants" to listOf("trailer"),
                "player" to obj("provider" to "mitato", "mode" to "direct", "url" to source.str("url"), "primary" to source, "sources" to listOf(source)))
        }
        // A title not yet released answers without a player; the app shows its coming-soon state.
        if (t.bool("coming_soon")) return@get base + mapOf("media_key" to "main", "variant" to "auto", "available_variants" to emptyList<String>())
        var season = params.getValue("season").toIntOrNull() ?: 0
        var episode = params.getValue("episode").toDoubleOrNull() ?: 0.0
        var story = t.str("synopsis")
        if (series) {
            if (season <= 0 || episode <= 0.0) {
                val latest = user?.progress?.values?.filter { it.postId == id() && it.season > 0 }?.maxByOrNull { it.at }
                season = latest?.season ?: seasonsOf(t).first().int("season")
                episode = latest?.episode ?: seasonsOf(t).first { it.int("season") == season }.objs("episodes").first().dbl("episode")
            }
            val ep = store.findEpisode(t, season, episode)
            if (!ep.bool("released", default = true)) throw ApiFail(409, "not_released", "این قسمت هنوز منتشر نشده است.")
            story = ep.str("story").ifBlank { story }
        } else {
            season = 0
            episode = 0.0
        }
        val key = mediaKey(season, episode)
        val available = variants(t)
        val variant = requested.takeIf { it in available } ?: available.firstOrNull() ?: throw notFound("برای این محتوا منبع پخش ثبت نشده است.")
        val sources = qualities(t).map { store.mediaSource(id(), key, variant, it) }
        base + mapOf(
            "media_key" to key, "release_id" to (query["release_id"] ?: "r${id()}-$key"), "season" to season, "episode" to episode,
            "title" to if (series) fa("${t.str("title_fa")} - فصل $season قسمت ${episodeText(episode)}") else t.str("title_fa"), "story" to story,
            "variant" to variant, "available_variants" to available,
            "episode_context" to if (series) listOf(store.episodes(t, season, user)) else emptyList(),
            "player" to obj("provider" to "mitato", "mode" to "direct", "source_page" to "", "url" to sources.first().str("url"), "primary" to sources.first(),
                "sources" to sources, "fallback_sources" to emptyList<Any>(), "controls" to obj("quality" to "menu", "audio" to "menu", "subtitles" to "menu")),
            "progress" to user?.progress?.get("${id()}:$key")?.let { store.progressJson(it) },
        )
    }

    get("titles/{id}/downloads/{season}/{episode}") {
        val t = store.title(id())
        if (t.bool("coming_soon")) throw ApiFail(409, "coming_soon", "این عنوان هنوز منتشر نشده است.")
        val series = t.str("type") == "series"
        val items = if (!series) listOf(store.downloadItem(t, 0, null)) else {
            val season = (params.getValue("season").toIntOrNull() ?: 0).takeIf { it > 0 } ?: seasonsOf(t).first().int("season")
            val episode = params.getValue("episode").toDoubleOrNull() ?: 0.0
            val episodes = if (episode > 0.0) listOf(store.findEpisode(t, season, episode))
            else seasonsOf(t).firstOrNull { it.int("season") == season }?.objs("episodes") ?: throw notFound("فصل موردنظر پیدا نشد.")
            episodes.filter { it.bool("released", default = true) }.map { store.downloadItem(t, season, it) }
        }
        obj("type" to t.str("type"), "seasons" to seasonsOf(t).map { it.int("season") }, "items" to items)
    }
}
