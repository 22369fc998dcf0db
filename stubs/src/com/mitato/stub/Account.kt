// Stand-in for the Mitato app's API, media and analytics hosts, written from the app's callers:
// auth (register, login, refresh, logout, email verification, password reset, quick connect) and me/*.
package com.mitato.stub

import kotlinx.serialization.json.JsonObject

private val emailPattern = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")
private val usernamePattern = Regex("""^[A-Za-z0-9_.]{3,30}$""")

fun Store.tokensJson(session: Session): JsonObject {
    val now = System.currentTimeMillis()
    return obj(
        "access_token" to session.access, "refresh_token" to session.refresh,
        "expires_in" to ((session.accessExpiresAt - now) / 1000).coerceAtLeast(0), "refresh_expires_in" to ((session.refreshExpiresAt - now) / 1000).coerceAtLeast(0),
    )
}

/** AuthPayload: the signed-in user and the new token pair. */
fun Store.authPayload(account: Account, session: Session) = obj("user" to userJson(account, full = true), "tokens" to tokensJson(session))

fun Store.overview(account: Account) = obj("user" to userJson(account, full = true), "counts" to counts(account), "honors" to honors(account, false))

private fun Store.challenge(kind: String, account: Account): Challenge {
    challenges.values.removeAll { it.kind == kind && it.userId == account.id }
    val challenge = Challenge(stub.token(12), kind, account.id, stub.digits(6), System.currentTimeMillis() + 600_000)
    challenges[challenge.id] = challenge
    stub.log("$kind code for ${account.email}: ${challenge.code} (challenge ${challenge.id})")
    return challenge
}

private fun Store.challengeJson(c: Challenge, email: String) =
    obj("challenge_id" to c.id, "expires_in" to 600, "resend_after" to stub.codeResendAfterSeconds, "email" to email, "already_verified" to false)

/** Checks a challenge code; five wrong tries burn the challenge. */
private fun Store.verify(kind: String, id: String, code: String): Challenge {
    val c = challenges[id]?.takeIf { it.kind == kind } ?: throw invalid("challenge_not_found", "درخواست تأیید پیدا نشد. دوباره کد بگیر.")
    if (System.currentTimeMillis() > c.expiresAt || c.attempts >= 5) {
        challenges.remove(id)
        throw invalid("code_expired", "کد منقضی شده است. دوباره کد بگیر.")
    }
    if (c.code != code.trim().map { if (it in '۰'..'۹') '0' + (it - '۰') else it }.joinToString("")) {
        c.attempts++
        throw invalid("invalid_code", "کد واردشده درست نیست.")
    }
    return c
}

private fun Store.requirePassword(password: String) {
    if (password.length < 8) throw invalid("weak_password", "رمز عبور باید حداقل ۸ کاراکتر باشد.")
}

fun Router.installAuth() {
    post("auth/register", Auth.EXCHANGE) {
        val email = body.str("email").trim()
        val username = body.str("username").trim().removePrefix("@")
        val phone = body.str("phone").trim()
        if (!emailPattern.matches(email)) throw invalid("invalid_email", "ایمیل واردشده معتبر نیست.")
        if (!usernamePattern.matches(username)) throw invalid("invalid_username", "نام کاربری باید ۳ تا ۳۰ حرف انگلیسی، عدد، نقطه یا _ باشد.")
        store.requirePassword(body.str("password"))
        if (store.users.values.any { it.email.equals(email, true) }) throw ApiFail(409, "email_taken", "این ایمیل قبلاً ثبت شده است.")
        if (store.users.values.any { it.username.equals(username, true) }) throw ApiFail(409, "username_taken", "این نام کاربری قبلاً انتخاب شده است.")
        if (phone.isNotBlank() && store.findAccount(phone) != null) throw ApiFail(409, "phone_taken", "این شماره موبایل قبلاً ثبت شده است.")
        val account = store.addAccount(email, username, body.str("name").ifBlank { username }, phone, body.str("password"))
        stub.log("registered user ${account.id} ${account.email}")
        store.notify(account.id, "welcome", "به میتاتو خوش آمدی", "حساب کاربری تو ساخته شد. ایمیلت را تأیید کن تا همه امکانات فعال شود.")
        store.authPayload(account, store.openSession(account, body.o("device")))
    }
    post("auth/login", Auth.EXCHANGE) {
        val account = store.findAccount(body.str("identifier"))?.takeIf { store.passwordMatches(it, body.str("password")) }
            ?: throw invalid("invalid_credentials", "نام کاربری یا رمز عبور درست نیست.")
        stub.log("login user ${account.id}")
        store.authPayload(account, store.openSession(account, body.o("device")))
    }
    post("auth/refresh", Auth.EXCHANGE) {
        val session = store.refresh(body.str("refresh_token", "refreshToken"))
        obj("tokens" to store.tokensJson(session))
    }
    post("auth/logout", Auth.EXCHANGE) {
        // Logging out an expired or unknown session still succeeds; its tokens stop working either way.
        val token = header("Authorization")?.removePrefix("Bearer ")?.trim() ?: header("X-MitaTo-Token")
        store.sessions.filter { it.access == token }.forEach { store.sessions -= it; stub.log("logout user ${it.userId} device ${it.deviceUuid}") }
        obj("logged_out" to true)
    }
    post("auth/email/verification/request", Auth.REQUIRED) {
        val account = me()
        if (account.emailVerified) obj("challenge_id" to "", "email" to account.email, "already_verified" to true)
        else store.challengeJson(store.challenge("email-verification", account), account.email)
    }
    post("auth/email/verification/confirm", Auth.REQUIRED) {
        val account = me()
        val challenge = store.verify("email-verification", body.str("challenge_id", "challengeId"), body.str("code"))
        if (challenge.userId != account.id) throw invalid("challenge_not_found", "درخواست تأیید پیدا نشد. دوباره کد بگیر.")
        store.challenges.remove(challenge.id)
        account.emailVerified = true
        stub.log("email verified for ${account.email}")
        obj("user" to store.userJson(account, true))
    }
    post("auth/password/reset/request") {
        val account = store.findAccount(body.str("identifier")) ?: throw notFound("حسابی با این مشخصات پیدا نشد.")
        store.challengeJson(store.challenge("password-reset", account), account.email)
    }
    post("auth/password/reset/verify") {
        val challenge = store.verify("password-reset", body.str("challenge_id", "challengeId"), body.str("code"))
        challenge.verified = true
        obj("verified" to true, "expires_in" to ((challenge.expiresAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0))
    }
    post("auth/password/reset/commit") {
        val challenge = store.challenges[body.str("challenge_id", "challengeId")]?.takeIf { it.kind == "password-reset" && it.verified }
            ?: throw invalid("challenge_required", "ابتدا کد بازیابی را تأیید کنید.")
        val password = body.str("password", "new_password", "newPassword")
        store.requirePassword(password)
        val account = store.users.getValue(challenge.userId)
        store.setPassword(account, password)
        store.challenges.remove(challenge.id)
        store.sessions.removeAll { it.userId == account.id }
        stub.log("password reset for ${account.email}; all sessions revoked")
        obj("reset" to true)
    }
    post("auth/quick-connect/consume", Auth.EXCHANGE) {
        val ticket = store.find(store.tickets, body.str("credential")) ?: throw invalid("invalid_credential", "کد اتصال سریع معتبر نیست یا منقضی شده است.")
        ticket.status = "consumed"
        val account = store.users.getValue(ticket.userId)
        stub.log("quick-connect ticket ${ticket.requestId} consumed for user ${account.id}")
        store.authPayload(account, store.openSession(account, body.o("device")))
    }
}

private fun Req.pageRequest(): Pair<Int, Int> = body.int("page", default = 1).coerceAtLeast(1) to body.int("per_page", "perPage", default = 24).coerceIn(1, 100)

private fun Store.noticeJson(n: Notice, account: Account) = obj(
    "id" to n.id, "kind" to n.kind, "source_type" to if (n.userId > 0) "personal" else "public", "badge" to n.badge,
    "title" to n.title, "short_text" to n.body.take(90), "body" to n.body, "image" to n.image, "created_at" to iso(n.createdAt),
    "read" to (account.id in n.readBy), "destination" to n.destination,
)

private fun Store.inbox(account: Account, tab: String): List<Notice> {
    val visible = notices.filter { (it.userId == 0 || it.userId == account.id) && account.id !in it.deletedFor && it.createdAt >= account.registeredAt - 30L * 86_400_000 }
    return when (tab) {
        "public" -> visible.filter { it.userId == 0 }
        "personal" -> visible.filter { it.userId == account.id }
        // Fresh: the last seven days of both kinds.
        "fresh" -> visible.filter { it.createdAt >= System.currentTimeMillis() - 7L * 86_400_000 }
        else -> visible
    }.sortedByDescending { it.createdAt }
}

private fun Store.noticeCounts(account: Account): JsonObject {
    val unread = { tab: String -> inbox(account, tab).count { account.id !in it.readBy } }
    return obj("fresh" to unread("fresh"), "public" to unread("public"), "personal" to unread("personal"), "total" to unread("public") + unread("personal"))
}

fun deviceJson(d: Device) = obj("device_uuid" to d.uuid, "name" to d.name, "platform" to d.platform, "app_version" to d.appVersion, "last_seen_at" to iso(d.lastSeenAt))

fun Router.installAccount() {
    get("me", Auth.REQUIRED) { store.overview(me()) }

    post("me/favorites", Auth.REQUIRED) { paged(me().favorites.entries.sortedByDescending { it.value }.mapNotNull { store.titles[it.key] }.map { store.card(it) }) }
    fun Req.favorite(add: Boolean): JsonObject {
        val account = me()
        val postId = id()
        store.title(postId)
        val mutationId = header("X-MitaTo-Mutation-Id")
        mutationId?.let { account.favoriteMutations["$it:$add"] }?.let { return it }
        val changed = if (add) account.favorites.put(postId, System.currentTimeMillis()) == null else account.favorites.remove(postId) != null
        if (changed) account.favoriteRevision++
        // The window is how many saved titles the app shows; the title that now enters it comes back.
        val window = header("X-MitaTo-Bookmark-Window")?.toIntOrNull() ?: 0
        val ordered = account.favorites.entries.sortedByDescending { it.value }.map { it.key }
        val replacement = if (!add && window > 0) ordered.getOrNull(window - 1)?.let { store.card(store.title(it)) } else null
        val savers = store.users.values.filter { postId in it.favorites }
        val result = obj("changed" to changed, "revision" to account.favoriteRevision, "replacement" to replacement, "replacement_checked" to (!add && window > 0),
            "post_id" to postId, "favorite" to add, "favorite_user_count" to savers.size, "favorite_users" to savers.take(5).map { store.engagementUser(it) })
        mutationId?.let { account.favoriteMutations["$it:$add"] = result }
        return result
    }
    put("me/favorites/{id}", Auth.REQUIRED) { favorite(true) }
    delete("me/favorites/{id}", Auth.REQUIRED) { favorite(false) }

    post("me/progress", Auth.REQUIRED) {
        paged(store.continueWatching(me()).mapNotNull { p -> store.titles[p.postId]?.let { obj("content" to store.card(it), "progress" to store.progressJson(p)) } })
    }
    post("me/history", Auth.REQUIRED) {
        paged(me().history.sortedByDescending { it.at }.mapNotNull { p ->
            store.titles[p.postId]?.let {
                obj("content" to store.card(it), "history" to obj("media_key" to p.mediaKey, "season" to p.season, "episode" to p.episode,
                    "variant" to p.variant, "position_ms" to p.positionMs, "watched_at" to iso(p.at)))
            }
        })
    }
    delete("me/history", Auth.REQUIRED) { me().history.clear(); obj("cleared" to true) }
    delete("me/progress", Auth.REQUIRED) { me().progress.clear(); obj("cleared" to true) }
    post("me/progress/lookup", Auth.REQUIRED) {
        val p = me().progress["${body.int("post_id", "postId")}:${body.str("media_key", "mediaKey", default = "main")}"]
        obj("progress" to p?.let { store.progressJson(it) })
    }
    put("me/progress/{id}", Auth.REQUIRED) {
        val account = me()
        val postId = id()
        store.title(postId)
        val p = Progress(postId, body.str("media_key", "mediaKey", default = "main"), body.int("season"), body.dbl("episode"),
            body.str("variant", default = "sub"), body.long("position_ms", "positionMs"), body.long("duration_ms", "durationMs"),
            body.bool("completed"), System.currentTimeMillis())
        account.progress.remove("$postId:${p.mediaKey}")
        account.progress["$postId:${p.mediaKey}"] = p
        account.history.removeAll { it.postId == postId && it.mediaKey == p.mediaKey }
        account.history += p
        obj("post_id" to postId, "saved" to true)
    }
    post("me/activity/download", Auth.REQUIRED) {
        val account = me()
        val key = "${body.int("post_id", "postId")}:${body.str("media_key", "mediaKey")}"
        account.downloads += key
        stub.log("download completed by user ${account.id}: $key")
        obj("recorded" to true)
    }

    post("me/password", Auth.REQUIRED) {
        val account = me()
        if (!store.passwordMatches(account, body.str("current_password", "currentPassword", "current"))) throw invalid("invalid_password", "رمز عبور فعلی درست نیست.")
        val password = body.str("new_password", "newPassword", "password")
        store.requirePassword(password)
        store.setPassword(account, password)
        // Every session of the account ends, this one's too: the app signs in again.
        store.sessions.removeAll { it.userId == account.id }
        stub.log("password changed for ${account.email}")
        obj("reauth_required" to true)
    }
    post("me/logout-all", Auth.REQUIRED) {
        val account = me()
        store.sessions.removeAll { it.userId == account.id }
        stub.log("logout-all user ${account.id}")
        obj("revoked" to true)
    }
    get("me/devices", Auth.REQUIRED) {
        val account = me()
        store.devices.values.filter { d -> d.userId == account.id && store.sessions.any { it.deviceUuid == d.uuid } }
            .sortedByDescending { it.lastSeenAt }.map { deviceJson(it) }
    }
    delete("me/devices/{uuid}", Auth.REQUIRED) {
        val device = store.devices[params.getValue("uuid")]?.takeIf { it.userId == me().id } ?: throw notFound("دستگاه موردنظر پیدا نشد.")
        store.revokeDevice(device.uuid)
        stub.log("device revoked ${device.uuid}")
        obj("revoked" to true)
    }
    patch("me/profile", Auth.REQUIRED) {
        val account = me()
        val name = body.str("name").trim()
        if (name.isEmpty()) throw invalid("invalid_name", "نام نمی‌تواند خالی باشد.")
        if (body.str("biography").length > 320) throw invalid("invalid_biography", "بیوگرافی نمی‌تواند بیشتر از ۳۲۰ کاراکتر باشد.")
        val birth = listOf(body.int("birth_jy"), body.int("birth_jm"), body.int("birth_jd"))
        // A birth date is optional (all zero); a given one is a Jalali date.
        if (birth.any { it != 0 } && (birth[0] !in 1300..1500 || birth[1] !in 1..12 || birth[2] !in 1..31)) throw invalid("invalid_birth_date", "تاریخ تولد معتبر نیست.")
        account.name = name
        account.biography = body.str("biography")
        account.phone = body.str("phone")
        account.telegram = body.str("telegram")
        account.birth = birth
        account.gender = body.str("gender")
        account.visibility = body.str("profile_visibility", default = "public").takeIf { it in setOf("public", "private") } ?: "public"
        body.o("public_sections").takeIf { it.isNotEmpty() }?.let { s -> account.sections = s.mapValues { it.value.text() == "true" } }
        obj("user" to store.userJson(account, true))
    }
    patch("me/avatar", Auth.REQUIRED) {
        val account = me()
        val choice = body.str("avatar_choice", "avatarChoice")
        if (store.seed.objs("avatars").none { it.str("id") == choice }) throw invalid("invalid_avatar", "این آواتار در دسترس نیست.")
        account.avatarChoice = choice
        obj("user" to store.userJson(account, true))
    }
    get("me/honors", Auth.REQUIRED) { store.honors(me(), false) }
    get("users/{id}/honors") { store.honors(store.users[id()] ?: throw notFound("کاربر موردنظر پیدا نشد."), true) }
    get("users/{id}") {
        val account = store.users[id()] ?: throw notFound("کاربر موردنظر پیدا نشد.")
        val self = user?.id == account.id
        val private = account.visibility == "private" && !self
        val shown = { section: String -> self || (!private && account.sections[section] != false) }
        obj(
            "user" to store.userJson(account, self), "is_private" to private, "is_self" to self, "sections" to account.sections,
            "counts" to store.counts(account) + mapOf("devices" to 0),
            "previews" to obj(
                "likes" to if (shown("likes")) store.votes.filterValues { it[account.id] == 1 }.keys.mapNotNull { store.titles[it] }.take(12).map { store.card(it) } else emptyList(),
                "favorites" to if (shown("bookmarks")) account.favorites.keys.reversed().mapNotNull { store.titles[it] }.take(12).map { store.card(it) } else emptyList(),
                "lists" to if (shown("lists")) store.lists.values.filter { it.ownerId == account.id && (self || it.visibility == "public") }.map { store.listJson(it, user, 4) } else emptyList(),
                "comments" to if (shown("comments")) store.comments.filter { it.userId == account.id }.sortedByDescending { it.createdAt }.take(5).map { store.activity(it) } else emptyList(),
            ),
            "honors" to store.honors(account, true),
        )
    }
    post("me/comments", Auth.REQUIRED) { paged(store.comments.filter { it.userId == me().id }.sortedByDescending { it.createdAt }.map { store.activity(it) }) }

    post("me/stories/viewed/query", Auth.REQUIRED) { obj("viewed_ids" to body.ints("ids").filter { it in me().viewedStories }) }
    put("me/stories/{id}/viewed", Auth.REQUIRED) {
        if (id() !in store.stories) throw notFound("استوری پیدا نشد.")
        me().viewedStories += id()
        obj("story_id" to id(), "viewed" to true)
    }

    post("me/quick-connect/ticket", Auth.REQUIRED) {
        val account = me()
        store.tickets.removeAll { it.userId == account.id && it.status == "pending" }
        val expires = System.currentTimeMillis() + 120_000
        val ticket = Ticket("qc-" + stub.token(6), stub.token(12), stub.digits(6), account.id, expires)
        store.tickets += ticket
        stub.log("quick-connect ticket for user ${account.id}: code ${ticket.code} credential ${ticket.credential}")
        obj("request_id" to ticket.requestId, "qr_payload" to "mitato://quick-connect?c=${ticket.credential}", "code" to ticket.code,
            "expires_in" to 120, "expires_at" to iso(expires))
    }
    post("me/quick-connect/pairing/approve", Auth.REQUIRED) {
        val account = me()
        val pairing = store.find(store.pairings, body.str("credential")) ?: throw invalid("invalid_credential", "کد یا QR تلویزیون معتبر نیست یا منقضی شده است.")
        pairing.status = "approved"
        // The TV's own session, as it would collect it after approval.
        val tv = store.openSession(account, obj("uuid" to "tv-" + pairing.requestId, "name" to pairing.deviceName, "platform" to pairing.platform))
        stub.log("quick-connect pairing ${pairing.requestId} approved by user ${account.id}; tv access token ${tv.access}")
        obj("request_id" to pairing.requestId, "status" to "approved", "device_name" to pairing.deviceName, "platform" to pairing.platform)
    }

    for (tab in listOf("fresh", "personal", "public")) post("me/notifications/$tab", Auth.REQUIRED) {
        val account = me()
        paged(store.inbox(account, tab).map { store.noticeJson(it, account) }, 20)
    }
    get("me/notifications/counts", Auth.REQUIRED) { store.noticeCounts(me()) }
    post("me/notifications/read", Auth.REQUIRED) {
        val account = me()
        val notice = store.inbox(account, "all").firstOrNull { it.id == body.int("id") } ?: throw notFound("اعلان پیدا نشد.")
        val at = notice.readBy.getOrPut(account.id) { System.currentTimeMillis() }
        obj("tab" to body.str("tab"), "id" to notice.id, "read_at" to iso(at), "counts" to store.noticeCounts(account))
    }
    post("me/notifications/read-all", Auth.REQUIRED) {
        val account = me()
        val now = System.currentTimeMillis()
        store.inbox(account, body.str("tab")).forEach { it.readBy.putIfAbsent(account.id, now) }
        obj("tab" to body.str("tab"), "read_at" to iso(now), "counts" to store.noticeCounts(account))
    }
    delete("me/notifications/personal", Auth.REQUIRED) {
        val account = me()
        val mine = store.inbox(account, "personal")
        store.notices.removeAll(mine.toSet())
        obj("tab" to "personal", "deleted" to mine.size, "counts" to store.noticeCounts(account))
    }
    get("notifications/config") { obj("public_topic" to "mitato-public", "enabled" to true) }
    post("notifications/device") {
        val uuid = body.str("device_uuid", "deviceUuid")
        val token = body.str("push_token", "pushToken")
        if (uuid.isBlank() || token.isBlank()) throw invalid("invalid_device", "شناسه دستگاه یا توکن اعلان خالی است.")
        store.pushDevices[uuid] = obj("token" to token, "user_id" to (user?.id ?: 0), "platform" to body.str("platform"), "enabled" to true)
        stub.log("push device registered $uuid for user ${user?.id ?: 0} (token ${token.take(12)}…)")
        obj("registered" to true)
    }
    post("notifications/device/disable") {
        val uuid = body.str("device_uuid", "deviceUuid")
        val known = store.pushDevices[uuid]?.let { store.pushDevices[uuid] = it + mapOf("enabled" to false) } != null
        stub.log("push device disabled $uuid")
        obj("disabled" to known)
    }
    put("titles/{id}/notifications", Auth.REQUIRED) { store.title(id()); me().subscriptions += id(); obj("post_id" to id(), "subscribed" to true) }
    delete("titles/{id}/notifications", Auth.REQUIRED) { store.title(id()); me().subscriptions -= id(); obj("post_id" to id(), "subscribed" to false) }
}
