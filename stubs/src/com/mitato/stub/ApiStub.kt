// Stand-in for the Mitato app's API host (/v1/), media hosts (/media/, /img/) and analytics host
// (/api/send), written from the app's callers (core/network/MitatoApi.kt, core/model, HexaAnalytics).
// One JDK HttpServer on 127.0.0.1 with an in-memory store seeded from stubs/data.json.
package com.mitato.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/** An API error: the HTTP status plus the envelope's error code and Persian message. */
class ApiFail(val status: Int, val code: String, message: String) : RuntimeException(message)

fun notFound(message: String = "اطلاعات موردنظر پیدا نشد.") = ApiFail(404, "not_found", message)
fun invalid(code: String, message: String) = ApiFail(422, code, message)

/** How a route treats the access token. */
enum class Auth {
    /** A token is optional, but a sent token must be valid (else 401, so the app refreshes). */
    PUBLIC,
    /** A valid token is required. */
    REQUIRED,
    /** Credential exchanges (login, register, refresh, quick-connect consume) ignore any token. */
    EXCHANGE,
}

/** One API call being answered. */
class Req(
    val stub: ApiStub,
    val exchange: HttpExchange,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: JsonObject,
    val session: Session?,
) {
    var meta: JsonObject? = null
    val store: Store get() = stub.store
    val user: Account? get() = session?.let { store.users[it.userId] }
    fun me(): Account = user ?: throw ApiFail(401, "auth_required", "برای ادامه وارد حساب کاربری شو.")
    fun id(name: String = "id"): Int = params[name]?.toIntOrNull() ?: throw notFound()
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** Pages a list by the body's page/per_page and sets the envelope meta. */
    fun <T> paged(list: List<T>, defaultPerPage: Int = 24): List<T> {
        val page = body.int("page", default = 1).coerceAtLeast(1)
        val perPage = body.int("per_page", "perPage", default = defaultPerPage).coerceIn(1, 100)
        meta = pageMeta(page, perPage, list.size)
        return list.pageOf(page, perPage)
    }
}

class Route(val method: String, val pattern: List<String>, val auth: Auth, val handler: Req.() -> Any?)

class Router {
    val routes = mutableListOf<Route>()
    private fun add(method: String, path: String, auth: Auth, handler: Req.() -> Any?) {
        routes += Route(method, path.split('/'), auth, handler)
    }
    fun get(path: String, auth: Auth = Auth.PUBLIC, handler: Req.() -> Any?) = add("GET", path, auth, handler)
    fun post(path: String, auth: Auth = Auth.PUBLIC, handler: Req.() -> Any?) = add("POST", path, auth, handler)
    fun put(path: String, auth: Auth = Auth.PUBLIC, handler: Req.() -> Any?) = add("PUT", path, auth, handler)
    fun patch(path: String, auth: Auth = Auth.PUBLIC, handler: Req.() -> Any?) = add("PATCH", path, auth, handler)
    fun delete(path: String, auth: Auth = Auth.PUBLIC, handler: Req.() -> Any?) = add("DELETE", path, auth, handler)

    /** The route for a method and path, with its {name} parameters; a 405 marker when only the method differs. */
    fun match(method: String, segments: List<String>): Pair<Route, Map<String, String>>? {
        var pathMatched = false
        for (route in routes) {
            if (route.pattern.size != segments.size) continue
            val params = HashMap<String, String>()
            val ok = route.pattern.indices.all { i ->
                val p = route.pattern[i]
                if (p.startsWith("{")) { params[p.trim('{', '}')] = segments[i]; true } else p == segments[i]
            }
            if (!ok) continue
            if (route.method == method) return route to params
            pathMatched = true
        }
        if (pathMatched) throw ApiFail(405, "method_not_allowed", "این درخواست پشتیبانی نمی‌شود.")
        return null
    }
}

class ApiStub private constructor(dataFile: File, port: Int) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int = server.address.port
    val origin: String = "http://127.0.0.1:${this.port}"
    val apiBase: String = "$origin/v1/"
    /** HexaAnalytics posts to "$analyticsBase/api/send". */
    val analyticsBase: String = origin

    /** Lifetime of access tokens; a test may shorten it to make one expire. */
    @Volatile var accessTokenTtlMillis: Long = 15 * 60_000L
    @Volatile var refreshTokenTtlMillis: Long = 30L * 24 * 3_600_000L
    /** Seconds before a new email or reset code may be asked for; a test may set 0 to resend at once. */
    @Volatile var codeResendAfterSeconds: Int = 60
    /** Size of each media file served under /media/, and its pace (0 = unthrottled), so a download can be paused. */
    @Volatile var mediaSizeBytes: Long = 6L * 1024 * 1024
    @Volatile var mediaBytesPerSecond: Long = 2L * 1024 * 1024
    /** Largest catalog page (catalog/{filters}, POST titles); a test may shrink it so an archive pages with few titles. */
    @Volatile var catalogPageCap: Int = 100
    /** Prints log lines to stdout too (the standalone main sets it). */
    @Volatile var echoLog: Boolean = false

    private val logLines = mutableListOf<String>()
    /** Notable events: challenge codes, analytics events, devices registered, sessions, downloads. */
    val log: List<String> get() = synchronized(logLines) { logLines.toList() }

    internal val random = SecureRandom()
    /** The analytics policy the API hands out: "v2;allow;" and 12 lowercase hex characters. */
    private val analyticsPolicy = "v2;allow;" + (1..12).joinToString("") { "0123456789abcdef"[random.nextInt(16)].toString() }
    private val images = ConcurrentHashMap<String, ByteArray>()
    private val episodes = ConcurrentHashMap<String, ByteArray>()
    private val router = Router().apply { installAuth(); installAccount(); installSocial(); installContent(); installMedia() }
    val store: Store = Store(this, Json.parseToJsonElement(dataFile.readText()).jsonObject
        .fill(mapOf("origin" to origin, "https_origin" to "https://127.0.0.1:${this.port}")) as JsonObject)

    init {
        server.executor = Executors.newCachedThreadPool(ThreadFactory { r -> Thread(r, "mitato-stub").apply { isDaemon = true } })
        server.createContext("/") { exchange ->
            try {
                val path = exchange.requestURI.rawPath
                when {
                    path.startsWith("/v1/") || path == "/v1" -> handleApi(exchange)
                    path.startsWith("/media/") -> serveMedia(exchange)
                    path.startsWith("/img/") -> serveImage(exchange)
                    path.endsWith("/api/send") -> handleAnalytics(exchange)
                    else -> send(exchange, 404, "text/plain", "not found".toByteArray())
                }
            } catch (_: IOException) {
                // The client went away (e.g. a paused download); nothing to answer.
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun log(line: String) {
        synchronized(logLines) { logLines += line }
        if (echoLog) println("[stub] $line")
    }

    fun stop() = server.stop(0)

    /** Points the app at this stand-in through the JVM settings it reads. */
    fun useInApp() {
        System.setProperty("mitato.api.base", apiBase)
        System.setProperty("mitato.analytics.base", analyticsBase)
    }

    /** What a TV does before a signed-in phone approves it: opens a pairing and shows its QR/code. */
    fun createPairing(deviceName: String = "Android TV", platform: String = "android_tv"): String =
        synchronized(store) { store.openPairing(deviceName, platform) }

    internal fun token(bytes: Int = 24): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    internal fun digits(count: Int = 6): String = (1..count).joinToString("") { random.nextInt(10).toString() }

    private fun handleApi(exchange: HttpExchange) {
        val status: Int
        val reply: JsonObject
        try {
            val segments = exchange.requestURI.rawPath.removePrefix("/v1").trim('/').split('/')
                .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
            val (route, params) = router.match(exchange.requestMethod.uppercase(), segments) ?: throw notFound()
            val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (raw.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(raw) as JsonObject }
                .getOrElse { throw ApiFail(400, "invalid_request", "درخواست نامعتبر است.") }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            val data: Pair<JsonObject?, Any?> = synchronized(store) {
                val session = if (route.auth == Auth.EXCHANGE) null else store.authenticate(bearer(exchange))
                if (route.auth == Auth.REQUIRED && session == null) throw ApiFail(401, "auth_required", "برای ادامه وارد حساب کاربری شو.")
                val req = Req(this, exchange, params, query, body, session)
                val result = route.handler(req)
                req.meta to result
            }
            status = 200
            reply = obj("ok" to true, "data" to data.second, "meta" to data.first)
        } catch (fail: ApiFail) {
            sendJson(exchange, fail.status, obj("ok" to false, "data" to null, "error" to obj("code" to fail.code, "message" to fail.message)))
            return
        }
        sendJson(exchange, status, reply)
    }

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: exchange.requestHeaders.getFirst("X-MitaTo-Token")?.trim()

    private fun sendJson(exchange: HttpExchange, status: Int, body: JsonElement) {
        exchange.responseHeaders.add("X-MitaTo-Analytics", analyticsPolicy)
        exchange.responseHeaders.add("Cache-Control", "no-store")
        send(exchange, status, "application/json; charset=utf-8", body.toString().toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        val head = exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(status, if (head || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (!head) exchange.responseBody.write(bytes)
    }

    // ---- analytics host -------------------------------------------------------------------------

    /** Umami's send call: logs the event and hands back the session cache HexaAnalytics keeps. */
    private fun handleAnalytics(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return send(exchange, 405, "text/plain", ByteArray(0))
        val body = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject }.getOrNull()
        val payload = body?.o("payload") ?: return send(exchange, 400, "text/plain", "bad payload".toByteArray())
        val event = payload.str("name").ifBlank { "pageview" }
        log("analytics $event ${payload.str("url")} tag=${payload.str("tag")} client=${payload.str("id")}")
        val cache = exchange.requestHeaders.getFirst("x-umami-cache")?.takeIf { it.isNotBlank() } ?: token(16)
        send(exchange, 200, "application/json", obj("cache" to cache, "sessionId" to UUID.nameUUIDFromBytes(cache.toByteArray()).toString()).toString().toByteArray())
    }

    // ---- media host -----------------------------------------------------------------------------

    /**
     * Deterministic bytes for any /media/ path, with Range support (206, Content-Range, 416), so a
     * download can be paused and resumed. The file is a real WAV (16-bit mono 8 kHz noise) behind
     * the .mp4 name, never text, so a player learns its duration (ExoPlayer sniffs the content); an
     * episode's file is a Matroska one with two audio tracks and a subtitle track, for the player's
     * audio and subtitle menus.
     */
    private fun serveMedia(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET" && exchange.requestMethod != "HEAD") return send(exchange, 405, "text/plain", ByteArray(0))
        val path = exchange.requestURI.rawPath
        val size = mediaSizeBytes
        val type = when {
            path.endsWith(".apk") -> "application/vnd.android.package-archive"
            path.endsWith(".mkv") -> "video/x-matroska"
            else -> "video/mp4"
        }
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        exchange.responseHeaders.set("Content-Type", type)
        exchange.responseHeaders.set("ETag", "\"${path.hashCode().toUInt().toString(16)}-$size\"")
        var start = 0L
        var end = size - 1
        var status = 200
        val range = exchange.requestHeaders.getFirst("Range")
        if (range != null) {
            val match = Regex("""bytes=(\d*)-(\d*)""").matchEntire(range.trim())
            val from = match?.groupValues?.get(1)?.toLongOrNull()
            val to = match?.groupValues?.get(2)?.toLongOrNull()
            when {
                match == null -> Unit // a malformed range is ignored: the whole file
                from == null && to != null -> { start = (size - to).coerceAtLeast(0); status = 206 }
                from != null -> { start = from; if (to != null) end = minOf(to, size - 1); status = 206 }
            }
            if (status == 206 && (start >= size || start > end)) {
                exchange.responseHeaders.set("Content-Range", "bytes */$size")
                exchange.sendResponseHeaders(416, -1)
                return
            }
            if (status == 206) exchange.responseHeaders.set("Content-Range", "bytes $start-$end/$size")
        }
        val length = end - start + 1
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.set("Content-Length", length.toString())
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.sendResponseHeaders(status, length)
        val seed = path.hashCode().toLong()
        val episode = if (Regex("""/s\d+e[\d.]+/""").containsMatchIn(path)) episodes.getOrPut("$path:$size") { matroska(seed, size) } else null
        val out = exchange.responseBody
        val began = System.nanoTime()
        var sent = 0L
        var position = start
        while (position <= end) {
            val chunkIndex = position / CHUNK
            val offset = (position - chunkIndex * CHUNK).toInt()
            val count = minOf(CHUNK - offset, end - position + 1).toInt()
            if (episode != null) out.write(episode, position.toInt(), count) else out.write(mediaChunk(seed, chunkIndex, size), offset, count)
            position += count
            sent += count
            val pace = mediaBytesPerSecond
            if (pace > 0) {
                val dueNanos = sent * 1_000_000_000L / pace
                val aheadMs = (dueNanos - (System.nanoTime() - began)) / 1_000_000L
                if (aheadMs > 0) Thread.sleep(aheadMs)
            }
        }
        out.flush()
    }

    private fun mediaChunk(seed: Long, index: Long, size: Long): ByteArray {
        val bytes = ByteArray(CHUNK.toInt()).also { java.util.Random(seed * 1_000_003L + index).nextBytes(it) }
        if (index == 0L) {
            // RIFF/WAVE header: PCM (1), mono, 8000 Hz, 16000 bytes/s, block 2, 16 bits; then the data size.
            val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt((size - 8).toInt()).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt((size - 44).toInt())
            header.array().copyInto(bytes)
        }
        return bytes
    }

    /**
     * A Matroska file of exactly [size] bytes: two 8 kHz 16-bit mono PCM tracks of noise (the dub
     * and the original, named and tagged with their languages), and a Persian SubRip track with
     * one cue, in clusters of ten one-second blocks a track, padded with a Void element. Cues ahead
     * of the clusters make it seekable, so a player can resume in it.
     */
    private fun matroska(seed: Long, size: Long): ByteArray {
        fun id(value: Long): ByteArray {
            val length = (64 - java.lang.Long.numberOfLeadingZeros(value) + 7) / 8
            return ByteArray(length) { (value shr (8 * (length - 1 - it))).toByte() }
        }
        fun element(idValue: Long, payload: ByteArray) =
            id(idValue) + byteArrayOf(1) + ByteArray(7) { (payload.size.toLong() shr (8 * (6 - it))).toByte() } + payload
        fun uint(idValue: Long, value: Long) = element(idValue, java.math.BigInteger.valueOf(value).toByteArray().dropWhile { it == 0.toByte() }.toByteArray().takeIf { it.isNotEmpty() } ?: byteArrayOf(0))
        fun text(idValue: Long, value: String) = element(idValue, value.toByteArray())
        fun float(idValue: Long, value: Double) = element(idValue, java.nio.ByteBuffer.allocate(8).putDouble(value).array())
        fun block(track: Int, time: Int, flags: Int, data: ByteArray) = byteArrayOf((0x80 or track).toByte(), (time shr 8).toByte(), time.toByte(), flags.toByte()) + data
        val second = 16_000
        val clusterBytes = 10 * 2 * (second + 20) + 40
        fun audio(number: Long, name: String, language: String) = element(0xAE, uint(0xD7, number) + uint(0x73C5, number) + uint(0x83, 2) +
            text(0x86, "A_PCM/INT/LIT") + text(0x536E, name) + text(0x22B59C, language) + element(0xE1, float(0xB5, 8000.0) + uint(0x9F, 1) + uint(0x6264, 16)))
        // Each cluster has a cue point of at most 60 bytes.
        val seconds = ((size - 600) / (clusterBytes + 60) * 10).coerceAtLeast(1)
        val head = element(0x1A45DFA3, uint(0x4286, 1) + uint(0x42F7, 1) + uint(0x42F2, 4) + uint(0x42F3, 8) + text(0x4282, "matroska") + uint(0x4287, 4) + uint(0x4285, 2))
        val info = element(0x1549A966, uint(0x2AD7B1, 1_000_000) + float(0x4489, seconds * 1000.0))
        val tracks = element(0x1654AE6B, audio(1, "دوبله فارسی", "per") + audio(2, "English", "eng") +
            element(0xAE, uint(0xD7, 3) + uint(0x73C5, 3) + uint(0x83, 0x11) + text(0x86, "S_TEXT/UTF8") + text(0x536E, "فارسی") + text(0x22B59C, "per")))
        val out = java.io.ByteArrayOutputStream(size.toInt())
        val segmentStart = head.size + 12
        out.write(head); out.write(id(0x18538067)); out.write(byteArrayOf(1) + ByteArray(7) { (size - segmentStart shr (8 * (6 - it))).toByte() })
        out.write(info); out.write(tracks)
        val random = java.util.Random(seed)
        val clusters = (0 until seconds / 10).map { cluster ->
            var body = uint(0xE7, cluster * 10_000L)
            if (cluster == 0L) body += element(0xA0, element(0xA1, block(3, 0, 0, "زیرنویس آزمایشی".toByteArray())) + uint(0x9B, 5_000))
            for (s in 0 until 10) for (track in 1..2) body += element(0xA3, block(track, s * 1000, 0x80, ByteArray(second).also { random.nextBytes(it) }))
            element(0x1F43B675, body)
        }
        // A cue point per cluster: its time and its place in the segment, written on eight bytes so
        // that the Cues' size, and so the clusters' places after them, don't depend on the places.
        fun cues(places: List<Long>) = element(0x1C53BB6B, places.withIndex().fold(ByteArray(0)) { all, (index, place) ->
            all + element(0xBB, uint(0xB3, index * 10_000L) + element(0xB7, uint(0xF7, 1) + element(0xF1, java.nio.ByteBuffer.allocate(8).putLong(place).array())))
        })
        var place = (out.size() + cues(clusters.map { 0L }).size - segmentStart).toLong()
        out.write(cues(clusters.map { cluster -> place.also { place += cluster.size } }))
        clusters.forEach(out::write)
        val rest = size - out.size() - 9
        out.write(element(0xEC, ByteArray(rest.toInt())))
        return out.toByteArray()
    }

    // ---- image host -----------------------------------------------------------------------------

    /** Small generated PNGs (and GIFs for comment GIFs), sized by the name's prefix, coloured by its hash. */
    private fun serveImage(exchange: HttpExchange) {
        val name = exchange.requestURI.rawPath.removePrefix("/img/")
        val gif = name.endsWith(".gif")
        val bytes = images.getOrPut(name) {
            val (w, h) = when (name.substringBefore('-')) {
                "poster" -> 240 to 360
                "backdrop", "banner" -> 640 to 360
                "logo" -> 300 to 100
                "story" -> 270 to 480
                "gif" -> 160 to 120
                else -> 160 to 160
            }
            renderImage(name.hashCode(), w, h, if (gif) "gif" else "png")
        }
        exchange.responseHeaders.set("Cache-Control", "max-age=86400")
        send(exchange, 200, if (gif) "image/gif" else "image/png", bytes)
    }

    private fun renderImage(hash: Int, w: Int, h: Int, format: String): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val image = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val base = java.awt.Color.HSBtoRGB((hash and 0xff) / 255f, 0.55f, 0.75f)
        val stripe = java.awt.Color.HSBtoRGB((hash and 0xff) / 255f, 0.55f, 0.55f)
        for (y in 0 until h) for (x in 0 until w) image.setRGB(x, y, if ((x + y) / 24 % 2 == 0) base else stripe)
        return ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, format, it) }.toByteArray()
    }

    companion object {
        private const val CHUNK = 64L * 1024

        /** Starts the stand-in on [port] (0 = any free port), seeded from stubs/data.json of the working directory. */
        fun start(port: Int = 0): ApiStub = ApiStub(File("stubs/data.json").absoluteFile, port)
    }
}

/** Runs the stand-in standalone: `run-stub.sh com.mitato.stub.ApiStubKt [port]`. */
fun main(args: Array<String>) {
    val stub = ApiStub.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    stub.echoLog = true
    println("Mitato API stand-in: api ${stub.apiBase}  analytics ${stub.analyticsBase}  (-Dmitato.api.base=${stub.apiBase})")
    Thread.currentThread().join()
}
