// Stand-in for the Mitato app's API, media and analytics hosts, written from the app's callers:
// the in-memory store (accounts, sessions, social state) seeded from stubs/data.json.
package com.mitato.stub

import kotlinx.serialization.json.JsonObject
import java.security.MessageDigest

class Account(val id: Int, var email: String, var username: String, var name: String, var phone: String) {
    var salt = ""
    var hash = ""
    var emailVerified = false
    var biography = ""
    var telegram = ""
    var birth = listOf(0, 0, 0)
    var gender = ""
    var avatarChoice = ""
    var visibility = "public"
    var sections: Map<String, Boolean> = mapOf("likes" to true, "bookmarks" to true, "lists" to true, "comments" to true)
    var registeredAt = System.currentTimeMillis()
    /** Saved titles, post id to the time saved; iteration order is saving order. */
    val favorites = LinkedHashMap<Int, Long>()
    var favoriteRevision = 0L
    val favoriteMutations = HashMap<String, JsonObject>()
    val subscriptions = mutableSetOf<Int>()
    val progress = LinkedHashMap<String, Progress>()
    val history = mutableListOf<Progress>()
    val viewedStories = mutableSetOf<Int>()
    val downloads = mutableListOf<String>()
}

class Device(val uuid: String, val userId: Int, var name: String, var platform: String, var appVersion: String) {
    val createdAt = System.currentTimeMillis()
    var lastSeenAt = createdAt
}

class Session(val access: String, val refresh: String, val userId: Int, val deviceUuid: String, val accessExpiresAt: Long, val refreshExpiresAt: Long)

class Challenge(val id: String, val kind: String, val userId: Int, val code: String, val expiresAt: Long) {
    var verified = false
    var attempts = 0
}

/** A quick-connect ticket (a signed-in device lets another one in) or a pairing (a TV waiting for approval). */
class Ticket(val requestId: String, val credential: String, val code: String, val userId: Int, val expiresAt: Long, val deviceName: String = "", val platform: String = "") {
    var status = "pending"
}

class Progress(
    val postId: Int, val mediaKey: String, val season: Int, val episode: Double, val variant: String,
    val positionMs: Long, val durationMs: Long, val completed: Boolean, val at: Long,
)

class Comment(
    val id: Int, val target: String, val targetId: Int, val parentId: Int, val userId: Int, val content: String,
    val spoiler: Boolean, val gifId: Int, val rating: Double, val createdAt: Long,
) {
    val votes = LinkedHashMap<Int, String>()
}

class UserList(val id: Int, val ownerId: Int, var title: String, var visibility: String, val items: MutableList<Int>) {
    val createdAt = System.currentTimeMillis()
    var updatedAt = createdAt
    val votes = LinkedHashMap<Int, Int>()
}

class Notice(
    val id: Int, val userId: Int, val kind: String, val title: String, val body: String, val image: String,
    val destination: JsonObject, val createdAt: Long, val badge: String = "",
) {
    val readBy = HashMap<Int, Long>()
    val deletedFor = mutableSetOf<Int>()
}

class Store(val stub: ApiStub, val seed: JsonObject) {
    val users = LinkedHashMap<Int, Account>()
    val devices = LinkedHashMap<String, Device>()
    val pushDevices = LinkedHashMap<String, JsonObject>()
    val sessions = mutableListOf<Session>()
    val challenges = HashMap<String, Challenge>()
    val tickets = mutableListOf<Ticket>()
    val pairings = mutableListOf<Ticket>()
    val comments = mutableListOf<Comment>()
    val lists = LinkedHashMap<Int, UserList>()
    val notices = mutableListOf<Notice>()
    /** Title votes: post id to (user id to -1 or 1). */
    val votes = HashMap<Int, LinkedHashMap<Int, Int>>()

    val titles: Map<Int, JsonObject> = seed.objs("titles").associateBy { it.int("id") }
    /** Every taxonomy term (genres, countries, categories/collections, people) by id. */
    val terms: Map<Int, JsonObject> = listOf("genres" to "genre", "countries" to "country", "categories" to "category", "people" to "")
        .flatMap { (key, taxonomy) -> seed.objs(key).map { if (taxonomy.isEmpty()) it else it + mapOf("taxonomy" to taxonomy) } }
        .associateBy { it.int("id") }
    val gifs: Map<Int, JsonObject> = seed.objs("comment_gifs").associateBy { it.int("id") }
    val stories: Map<Int, JsonObject> = seed.objs("stories").associateBy { it.int("id") }
    val hexLists: Map<Int, JsonObject> = seed.objs("hex_lists").associateBy { it.int("id") }

    private var nextUserId = 1
    private var nextCommentId = 1
    private var nextListId = 1
    private var nextNoticeId = 1

    init {
        val now = System.currentTimeMillis()
        for (u in seed.objs("users")) {
            val account = addAccount(u.str("email"), u.str("username"), u.str("name"), u.str("phone"), u.str("password"), u.int("id"))
            account.emailVerified = u.bool("email_verified")
            account.biography = u.str("biography")
            account.avatarChoice = u.str("avatar_choice")
            account.registeredAt = now - u.long("registered_days_ago") * 86_400_000L
            u.ints("favorites").forEachIndexed { i, id -> account.favorites[id] = now - (100 - i) * 60_000L }
            u.o("votes").forEach { (post, vote) -> votes.getOrPut(post.toInt()) { LinkedHashMap() }[account.id] = vote.text()!!.toInt() }
        }
        for (c in seed.objs("comments")) {
            val comment = Comment(c.int("id"), c.str("target", default = "title"), c.int("target_id"), c.int("parent_id"), c.int("user_id"),
                c.str("content"), c.bool("spoiler"), c.int("gif_id"), c.dbl("rating"), now - c.long("minutes_ago") * 60_000L)
            c.o("votes").forEach { (user, vote) -> comment.votes[user.toInt()] = vote.text()!! }
            comments += comment
            nextCommentId = maxOf(nextCommentId, comment.id + 1)
        }
        for (l in seed.objs("lists")) {
            val list = UserList(l.int("id"), l.int("owner_id"), l.str("title"), l.str("visibility", default = "public"), l.ints("items").toMutableList())
            l.o("votes").forEach { (user, vote) -> list.votes[user.toInt()] = vote.text()!!.toInt() }
            lists[list.id] = list
            nextListId = maxOf(nextListId, list.id + 1)
        }
        for (n in seed.objs("notifications")) {
            notify(n.int("user_id"), n.str("kind", default = "announcement"), n.str("title"), n.str("body"), n.str("image"), n.o("destination"),
                now - n.long("minutes_ago") * 60_000L, n.str("badge"))
        }
    }

    fun addAccount(email: String, username: String, name: String, phone: String, password: String, id: Int = 0): Account {
        val account = Account(if (id > 0) id else nextUserId, email.trim(), username.trim().removePrefix("@"), name.trim(), phone.trim())
        nextUserId = maxOf(nextUserId, account.id + 1)
        setPassword(account, password)
        users[account.id] = account
        return account
    }

    fun setPassword(account: Account, password: String) {
        account.salt = stub.token(8)
        account.hash = hash(account.salt, password)
    }

    fun passwordMatches(account: Account, password: String) = MessageDigest.isEqual(hash(account.salt, password).toByteArray(), account.hash.toByteArray())

    private fun hash(salt: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    fun findAccount(identifier: String): Account? {
        val id = identifier.trim().removePrefix("@").lowercase()
        if (id.isEmpty()) return null
        val phone = id.filter(Char::isDigit).takeLast(10)
        return users.values.firstOrNull {
            it.email.lowercase() == id || it.username.lowercase() == id || (phone.length == 10 && it.phone.filter(Char::isDigit).endsWith(phone))
        }
    }

    // ---- sessions -------------------------------------------------------------------------------

    /** The session of an access token; a sent token that is unknown or expired is a 401, so the app refreshes. */
    fun authenticate(token: String?): Session? {
        if (token.isNullOrBlank()) return null
        val session = sessions.firstOrNull { it.access == token }
            ?: throw ApiFail(401, "invalid_token", "نشست کاربری معتبر نیست. دوباره وارد شو.")
        if (System.currentTimeMillis() >= session.accessExpiresAt) throw ApiFail(401, "token_expired", "نشست کاربری منقضی شده است.")
        devices[session.deviceUuid]?.lastSeenAt = System.currentTimeMillis()
        return session
    }

    /** Opens a session for [account] on the device described by [device] (DeviceIdentityPayload). */
    fun openSession(account: Account, device: JsonObject): Session {
        val uuid = device.str("uuid", "device_uuid").ifBlank { "device-" + stub.token(8) }
        val record = devices[uuid]?.takeIf { it.userId == account.id }
            ?: Device(uuid, account.id, device.str("name").ifBlank { "Android" }, device.str("platform", default = "android"), device.str("app_version", "appVersion"))
                .also { stub.log("device registered ${it.uuid} (${it.name}) for user ${account.id}") }
        record.name = device.str("name").ifBlank { record.name }
        record.appVersion = device.str("app_version", "appVersion").ifBlank { record.appVersion }
        devices[uuid] = record
        return issue(account.id, uuid)
    }

    fun issue(userId: Int, deviceUuid: String): Session {
        val now = System.currentTimeMillis()
        return Session(stub.token(), stub.token(), userId, deviceUuid, now + stub.accessTokenTtlMillis, now + stub.refreshTokenTtlMillis)
            .also { sessions += it }
    }

    /** Rotates a refresh token: the old pair stops working, a new pair is returned. */
    fun refresh(refreshToken: String): Session {
        val old = sessions.firstOrNull { it.refresh == refreshToken && refreshToken.isNotBlank() }
            ?: throw ApiFail(401, "invalid_refresh_token", "نشست کاربری معتبر نیست. دوباره وارد شو.")
        sessions -= old
        if (System.currentTimeMillis() >= old.refreshExpiresAt) throw ApiFail(401, "refresh_token_expired", "نشست کاربری منقضی شده است. دوباره وارد شو.")
        return issue(old.userId, old.deviceUuid)
    }

    fun revokeDevice(uuid: String) {
        sessions.removeAll { it.deviceUuid == uuid }
        devices.remove(uuid)
    }

    // ---- quick connect --------------------------------------------------------------------------

    fun openPairing(deviceName: String, platform: String): String {
        val ticket = Ticket("pair-" + stub.token(6), stub.token(12), stub.digits(6), 0, System.currentTimeMillis() + 300_000, deviceName, platform)
        pairings += ticket
        stub.log("quick-connect pairing opened for $deviceName: code ${ticket.code} credential ${ticket.credential}")
        return ticket.credential
    }

    /** A ticket or pairing named by its credential, its QR payload (…?c=credential) or its 6-digit code. */
    fun find(pool: List<Ticket>, credential: String): Ticket? {
        val raw = credential.trim()
        val key = Regex("""[?&]c=([A-Za-z0-9]+)""").find(raw)?.groupValues?.get(1) ?: raw
        val now = System.currentTimeMillis()
        return pool.firstOrNull { it.status == "pending" && it.expiresAt > now && (it.credential == key || it.code == key.filter(Char::isDigit).takeIf { d -> d.length == 6 }) }
    }

    // ---- notifications --------------------------------------------------------------------------

    /** Adds a notification; user id 0 makes it public. */
    fun notify(userId: Int, kind: String, title: String, body: String, image: String = "", destination: JsonObject = obj("type" to "none"), at: Long = System.currentTimeMillis(), badge: String = "") {
        notices += Notice(nextNoticeId++, userId, kind, title, body, image, destination, at, badge)
        if (userId > 0 && at >= System.currentTimeMillis() - 1000) stub.log("notification for user $userId: $title")
    }

    fun newCommentId() = nextCommentId++
    fun newListId() = nextListId++

    // ---- account projections --------------------------------------------------------------------

    fun avatarUrl(account: Account): String =
        seed.objs("avatars").firstOrNull { it.str("id") == account.avatarChoice }?.str("url") ?: "${stub.origin}/img/avatar-${account.id}.png"

    /** Metrics honors are earned on. */
    fun metric(account: Account, name: String): Int = when (name) {
        "always" -> 1
        "comments" -> comments.count { it.userId == account.id }
        "favorites" -> account.favorites.size
        "history" -> account.history.map { it.postId }.distinct().size
        "lists" -> lists.values.count { it.ownerId == account.id }
        "likes" -> votes.values.count { it[account.id] == 1 }
        else -> 0
    }

    fun honors(account: Account, onlyEarned: Boolean): JsonObject {
        val items = seed.objs("honors").map { h ->
            val rule = h.o("rule")
            val earned = metric(account, rule.str("metric")) >= rule.int("min", default = 1)
            h + mapOf("earned" to earned, "granted_at" to if (earned) iso(account.registeredAt) else "", "condition_label" to h.str("condition_label"))
        }.filter { !onlyEarned || it.bool("earned") }.map { JsonObject(it - "rule") }
        val earned = items.filter { it.bool("earned") }
        return obj("items" to items, "counts" to obj("rank" to earned.count { it.str("type") == "rank" }, "achievement" to earned.count { it.str("type") == "achievement" }))
    }

    private fun ranks(account: Account) = honors(account, true).objs("items").filter { it.str("type") == "rank" }.sortedByDescending { it.int("priority") }

    fun badges(account: Account) = ranks(account).map { obj("id" to it.int("id"), "type" to "rank", "name" to it.str("name"), "icon_url" to it.str("icon_url")) }

    /** AccountUser; [full] adds the private fields only the owner sees. */
    fun userJson(account: Account, full: Boolean): JsonObject {
        val base = linkedMapOf<String, Any?>(
            "id" to account.id, "username" to account.username, "name" to account.name, "display_name" to account.name,
            "nickname" to account.username, "biography" to account.biography, "avatar" to avatarUrl(account),
            "avatar_choice" to account.avatarChoice, "profile_visibility" to account.visibility, "public_sections" to account.sections,
            "member_since" to iso(account.registeredAt), "registered_at" to iso(account.registeredAt),
            "role_label" to (ranks(account).firstOrNull()?.str("name") ?: "تازه‌وارد"), "identity_badges" to badges(account),
            "honors_count" to honors(account, true).objs("items").size,
        )
        if (full) {
            val filled = listOf(account.name, account.biography, account.phone, account.telegram, account.gender, account.avatarChoice).count { it.isNotBlank() } +
                (if (account.birth[0] > 0) 1 else 0) + (if (account.emailVerified) 1 else 0)
            base += mapOf(
                "email" to account.email, "email_verified" to account.emailVerified, "phone" to account.phone, "telegram" to account.telegram,
                "birth_jy" to account.birth[0], "birth_jm" to account.birth[1], "birth_jd" to account.birth[2], "gender" to account.gender,
                "avatar_options" to seed.objs("avatars"), "profile_completion" to filled * 100 / 8,
                "biography_status" to if (account.biography.isBlank()) "none" else "approved",
            )
        }
        return j(base) as JsonObject
    }

    /** EngagementUserSummary: one person in a likers/savers/commenters row. */
    fun engagementUser(account: Account): JsonObject = obj(
        "id" to account.id, "name" to account.name, "display_name" to account.name, "username" to account.username,
        "avatar" to avatarUrl(account), "identity_badges" to badges(account), "role_label" to (ranks(account).firstOrNull()?.str("name") ?: "تازه‌وارد"),
    )

    fun counts(account: Account): JsonObject = obj(
        "favorites" to account.favorites.size,
        "continue_watching" to continueWatching(account).size,
        "history" to account.history.size,
        "devices" to devices.values.count { d -> d.userId == account.id && sessions.any { it.deviceUuid == d.uuid } },
        "comments" to comments.count { it.userId == account.id },
        "likes" to votes.values.count { it[account.id] == 1 },
        "lists" to lists.values.count { it.ownerId == account.id },
    )

    /** The latest unfinished progress per title, newest first. */
    fun continueWatching(account: Account): List<Progress> =
        account.progress.values.sortedByDescending { it.at }.distinctBy { it.postId }.filter { !it.completed }

    fun progressJson(p: Progress): JsonObject = obj(
        "media_key" to p.mediaKey, "season" to p.season, "episode" to p.episode, "variant" to p.variant,
        "position_ms" to p.positionMs, "duration_ms" to p.durationMs,
        "percent" to if (p.durationMs > 0) (p.positionMs * 1000 / p.durationMs) / 10.0 else 0.0,
        "completed" to p.completed, "updated_at" to iso(p.at),
    )
}
