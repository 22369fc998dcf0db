/*
 * Sends page-view and one-time install events to an analytics endpoint, but only after an API
 * response seen on the same network carries a valid allow header. observeResponse stores that
 * verdict per network key for five minutes and releases callbacks that withPolicy queued.
 * withPolicy answers from that cache or queues up to 16 callbacks, denying any older than 30
 * seconds. page and registerInstall go through withPolicy and then send, which posts JSON with
 * OkHttp and keeps the returned cache token. Policy state is shared under lock, the token and
 * retry times are volatile, and a change of network resets the policy, the token and the queue.
 */
package com.mitato.android.core.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import com.mitato.android.core.auth.ApiOrigin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Umami analytics client that only sends while the API grants an allow policy for the current network. */
object HexaAnalytics {
    /**
     * The JVM property "mitato.analytics.base" points analytics at a stand-in host.
     */
    private val host = (System.getProperty("mitato.analytics.base") ?: "https://metrics.sample.example").trimEnd('/')
    private const val website = "YOUR_UMAMI_WEBSITE_ID"
    internal val json = Json { ignoreUnknownKeys = true }
    private val media = "application/json".toMediaType()
    private data class Pending(val at: Long, val ready: (Policy, String) -> Unit)
    private data class Policy(val allow: Boolean)
    /**
     * At most two calls run at once, and connection failures are not retried here; send sets
     * sendRetryAt instead.
     */
    private val client = OkHttpClient.Builder().dispatcher(Dispatcher().apply { maxRequests = 2; maxRequestsPerHost = 2 }).callTimeout(6, TimeUnit.SECONDS).connectTimeout(3, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS).writeTimeout(4, TimeUnit.SECONDS).retryOnConnectionFailure(false).build()
    private val lock = Any()
    /**
     * Allows one install attempt in flight at a time; it is cleared on a deny or when send
     * completes.
     */
    private val installPending = AtomicBoolean(false)
    /**
     * Network key that cachedPolicy, policyUntil and waiting belong to, compared with network(c)
     * on each use.
     */
    private var policyNetwork = ""
    private var cachedPolicy: Policy? = null
    /**
     * Deadline in elapsedRealtime milliseconds; 0 means there is no usable policy.
     */
    private var policyUntil = 0L
    private val waiting = mutableListOf<Pending>()
    /**
     * Token from the last accepted send response, sent back as x-umami-cache; emptied whenever the
     * network key changes.
     */
    @Volatile private var cache = ""
    /**
     * Wall-clock time before which send refuses; set 60 s ahead after a failure or a non-2xx
     * response.
     */
    @Volatile internal var sendRetryAt = 0L
    @Volatile private var installRetryAt = 0L

    private fun prefs(c: Context) = c.getSharedPreferences("hexa_analytics", Context.MODE_PRIVATE)
    /**
     * The lock makes concurrent first calls share one stored UUID instead of each writing its own.
     */
    private fun clientId(c: Context) = synchronized(lock) { prefs(c).getString("client_id", null) ?: UUID.randomUUID().toString().also { prefs(c).edit().putString("client_id", it).apply() } }
    /**
     * The key joins the active network's text form with its VPN and Wi-Fi flags, for example
     * "100:false:true"; a missing network, missing capabilities or any exception gives "offline".
     */
    internal fun network(c: Context) = runCatching {
        val m = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val n = m.activeNetwork
        val caps = n?.let(m::getNetworkCapabilities)
        if (n == null || caps == null) "offline" else "$n:${caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)}:${caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}"
    }.getOrDefault("offline")

    /**
     * Accepts exactly "v2;allow;" plus 12 lowercase hex characters, so "v2;allow;0123456789ab"
     * passes but uppercase or extra text fails.
     */
    internal fun policyAllowed(header: String) = Regex("""^v2;allow;[a-f0-9]{12}$""").matches(header)

    internal fun observeResponse(c: Context, key: String, response: Response) {
        val api = ApiOrigin.base
        // Only responses from the API origin's scheme, host and port count, and only while the
        // device is still on the network the caller keyed.
        if (response.request.url.scheme != api.scheme || response.request.url.host != api.host || response.request.url.port != api.port || network(c) != key) return
        // Any other response still stores a deny, so a missing header turns sending off for five
        // minutes.
        val allow = (response.isSuccessful || response.code == 304) && policyAllowed(response.header("X-MitaTo-Analytics").orEmpty())
        val now = SystemClock.elapsedRealtime(); val p = Policy(allow)
        val ready = synchronized(lock) {
            // Callbacks queued for another network are denied and the token dropped before the key
            // switches.
            if (policyNetwork != key) { waiting.forEach { it.ready(Policy(false), key) }; waiting.clear(); cache = "" }
            policyNetwork = key; cachedPolicy = p; policyUntil = now + 300_000
            waiting.toList().also { waiting.clear() }
        }
        // Runs callbacks outside the lock; one queued more than 30 s ago gets a deny even when the
        // policy allows.
        ready.forEach { it.ready(if (now - it.at > 30_000) Policy(false) else p, key) }
    }

    // Answers from the cached policy, or queues the callback until observeResponse delivers one.
    private fun withPolicy(c: Context, ready: (Policy, String) -> Unit) {
        val key = network(c)
        // Offline answers deny at once without touching shared state.
        if (key == "offline") return ready(Policy(false), key)
        val now = SystemClock.elapsedRealtime()
        val cached = synchronized(lock) {
            // On a network change, clears the policy and token and denies every queued callback.
            if (key != policyNetwork) { policyNetwork = key; policyUntil = 0; cachedPolicy = null; cache = ""; waiting.forEach { it.ready(Policy(false), key) }; waiting.clear() }
            waiting.filter { now - it.at > 30_000 }.also { waiting.removeAll(it) }.forEach { it.ready(Policy(false), key) }
            // Inside the window returns the cached policy; otherwise queues the callback and
            // returns null, or denies when 16 are already waiting.
            if (now < policyUntil) cachedPolicy ?: Policy(false) else { if (waiting.size < 16) waiting += Pending(now, ready) else return@synchronized Policy(false) ; null }
        }
        cached?.let { ready(it, key) }
    }

    /**
     * For example "detail/42" gives "h1:android:p:42", "person/7?content_type=movie" gives
     * "h1:android:t:7", and ids with a leading zero or over 13 digits fall through to
     * "h1:android:o:0".
     */
    internal fun contentTag(page: String): String {
        Regex("""^detail/([1-9][0-9]{0,12})$""").matchEntire(page)?.let { return "h1:android:p:${it.groupValues[1]}" }
        Regex("""^archive/hex-list/([1-9][0-9]{0,12})$""").matchEntire(page)?.let { return "h1:android:p:${it.groupValues[1]}" }
        Regex("""^(?:person|top250)/([1-9][0-9]{0,12})(?:\?content_type=(?:movie|series))?$""").matchEntire(page)?.let { return "h1:android:t:${it.groupValues[1]}" }
        // The guard keeps "archive/hex-list/5?content_type=movie", which the hex-list pattern
        // rejects, from matching here; it gets "o:0".
        if (!page.startsWith("archive/hex-list/")) Regex("""^archive/[a-zA-Z0-9_-]{1,64}/([1-9][0-9]{0,12})(?:\?content_type=(?:movie|series))?$""").matchEntire(page)?.let { return "h1:android:t:${it.groupValues[1]}" }
        return "h1:android:o:0"
    }

    /**
     * True only for a JSON object with non-blank string cache and sessionId; malformed JSON gives
     * false.
     */
    internal fun installAccepted(body: String) = runCatching {
        val o = json.parseToJsonElement(body).jsonObject
        o["cache"]?.jsonPrimitive?.contentOrNull?.isNotBlank() == true &&
            o["sessionId"]?.jsonPrimitive?.contentOrNull?.isNotBlank() == true
    }.getOrDefault(false)

    private fun send(c: Context, key: String, page: String, title: String, event: String? = null, complete: (Boolean) -> Unit = {}) {
        // Refuses if the network changed since the policy check, during backoff, or with 16 calls
        // queued; complete(false) then runs on the caller's thread.
        if (network(c) != key || System.currentTimeMillis() < sendRetryAt || client.dispatcher.queuedCallsCount() >= 16) return complete(false)
        // The url is cut to 350 characters and the title to 160; name is set only for events, so
        // page views carry none.
        val body = buildJsonObject { put("type", "event"); putJsonObject("payload") { put("website", website); put("hostname", "sample.example"); put("url", "/app/${page.take(350)}"); put("title", title.take(160)); put("language", Locale.getDefault().toLanguageTag()); put("tag", contentTag(page)); put("id", clientId(c)); event?.let { put("name", it) } } }
        val request = Request.Builder().url("$host/api/send").header("User-Agent", "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}) AppleWebKit/537.36 MitaTo/1.0.24")
        if (cache.isNotEmpty()) request.header("x-umami-cache", cache)
        client.newCall(request.post(json.encodeToString(JsonObject.serializer(), body).toRequestBody(media)).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { sendRetryAt = System.currentTimeMillis() + 60_000; complete(false) }
            // A 2xx body without both fields returns false without backoff; the token is kept only
            // if the device is still on the same network.
            override fun onResponse(call: Call, response: Response) { complete(runCatching { response.use { if (!it.isSuccessful) { sendRetryAt = System.currentTimeMillis() + 60_000; false } else { val b = it.body?.string().orEmpty(); val ok = installAccepted(b); if (ok && network(c) == key) cache = json.parseToJsonElement(b).jsonObject["cache"]!!.jsonPrimitive.content; ok } } }.getOrDefault(false)) }
        })
    }

    fun registerInstall(context: Context) {
        val c = context.applicationContext
        // Either stored flag skips the install, though only umami_install_ack is written here.
        if (prefs(c).getBoolean("install_ack_v2", false) || prefs(c).getBoolean("umami_install_ack", false) ||
            System.currentTimeMillis() < installRetryAt ||
            !installPending.compareAndSet(false, true)) return
        // The backoff is set before the attempt, so calls in the next 60 s skip even if this one
        // ends quickly.
        installRetryAt = System.currentTimeMillis() + 60_000
        withPolicy(c) { p, key ->
            if (!p.allow) installPending.set(false)
            else send(c, key, "app-install", "نصب اپلیکیشن", "install") { ok ->
                if (ok) prefs(c).edit().putBoolean("umami_install_ack", true).apply()
                // Cleared whatever the outcome, so a later call can try again once installRetryAt
                // passes.
                installPending.set(false)
            }
        }
    }

    fun page(context: Context, page: String, title: String = page) {
        val c = context.applicationContext; registerInstall(c)
        // The page view is sent only when allowed, and its result is ignored.
        withPolicy(c) { p, key -> if (p.allow) send(c, key, page, title) }
    }
}
