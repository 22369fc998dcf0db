// Stand-in for the Mitato app's API, media and analytics hosts, written from the app's callers:
// votes, audiences, comments (with replies, votes and GIFs) and user lists.
package com.mitato.stub

import kotlinx.serialization.json.JsonObject

private fun Store.commentOwner(c: Comment) = users[c.userId]

/** CommentItem / CommentReply. */
fun Store.commentJson(c: Comment, viewer: Account?, withReplies: Boolean): JsonObject {
    val author = commentOwner(c)
    val replies = comments.filter { it.parentId == c.id }.sortedBy { it.createdAt }
    val base = obj(
        "id" to c.id, "parent_id" to c.parentId, "user_id" to c.userId, "username" to (author?.username ?: ""), "author" to (author?.name ?: "کاربر"),
        "avatar" to (author?.let { avatarUrl(it) } ?: ""), "identity_badges" to (author?.let { badges(it) } ?: emptyList()),
        "content" to c.content, "spoiler" to c.spoiler, "gif" to gifs[c.gifId], "rating" to c.rating,
        "likes" to c.votes.values.count { it == "like" }, "dislikes" to c.votes.values.count { it == "dislike" }, "reply_count" to replies.size,
        "viewer_vote" to (viewer?.let { c.votes[it.id] } ?: ""), "created_at" to iso(c.createdAt),
    )
    return if (withReplies) base + mapOf("replies" to replies.map { commentJson(it, viewer, false) }) else base
}

/** AccountCommentActivity: a comment as its author's activity, with where it opens. */
fun Store.activity(c: Comment): JsonObject {
    val onList = c.target == "list"
    val postTitle = if (onList) lists[c.targetId]?.title ?: "" else titles[c.targetId]?.str("title_fa") ?: ""
    return obj(
        "id" to c.id, "post_id" to c.targetId, "post_title" to postTitle, "parent_id" to c.parentId, "content" to c.content, "gif" to gifs[c.gifId],
        "status" to "approved", "created_at" to iso(c.createdAt), "relative_time" to relativeTime(c.createdAt),
        "content_type" to if (onList) "list" else titles[c.targetId]?.str("type") ?: "movie", "spoiler" to c.spoiler,
        "likes" to c.votes.values.count { it == "like" }, "dislikes" to c.votes.values.count { it == "dislike" },
        "reply_count" to comments.count { it.parentId == c.id }, "url" to "",
        "destination" to if (onList) obj("type" to "user_list", "list_id" to c.targetId, "comment_id" to c.id, "open_comments" to true, "title" to postTitle)
        else obj("type" to "title", "title_id" to c.targetId, "comment_id" to c.id, "open_comments" to true, "title" to postTitle),
    )
}

/** UserListSummary; [preview] caps the items sent. */
fun Store.listJson(list: UserList, viewer: Account?, preview: Int = Int.MAX_VALUE): JsonObject {
    val owner = users[list.ownerId]
    val items = list.items.mapNotNull { titles[it] }
    val likes = list.votes.values.count { it == 1 }
    val dislikes = list.votes.values.count { it == -1 }
    val commentCount = comments.count { it.target == "list" && it.targetId == list.id }
    return obj(
        "id" to list.id, "title" to list.title, "visibility" to list.visibility,
        "items" to items.take(preview).map { card(it) }, "items_count" to items.size,
        "item_counts" to obj("all" to items.size, "movies" to items.count { it.str("type") == "movie" }, "series" to items.count { it.str("type") == "series" }),
        "covers" to items.take(4).map { image(it, "poster") },
        "owner_id" to list.ownerId, "owner_name" to (owner?.name ?: ""), "owner_username" to (owner?.username ?: ""),
        "owner_avatar" to (owner?.let { avatarUrl(it) } ?: ""), "owner_badges" to (owner?.let { badges(it) } ?: emptyList()),
        "interaction" to obj("likes" to likes, "dislikes" to dislikes, "total" to likes + dislikes, "comments" to commentCount,
            "percent" to if (likes + dislikes > 0) likes * 100 / (likes + dislikes) else 0),
        "viewer" to obj("authenticated" to (viewer != null), "vote" to (viewer?.let { list.votes[it.id] } ?: 0)),
        "created_at" to iso(list.createdAt), "updated_at" to iso(list.updatedAt),
    )
}

/** CommentsPayload for a title's or list's comments; a focused comment picks the page it sits on. */
private fun Req.commentsPage(target: String, targetId: Int): JsonObject {
    val top = store.comments.filter { it.target == target && it.targetId == targetId && it.parentId == 0 }.sortedByDescending { it.createdAt }
    val perPage = body.int("per_page", "perPage", default = 20).coerceIn(1, 100)
    val focus = body.int("comment_id", "commentId")
    val focusTop = store.comments.firstOrNull { it.id == focus }?.let { c -> if (c.parentId > 0) c.parentId else c.id }
    val index = top.indexOfFirst { it.id == focusTop }
    val page = if (index >= 0) index / perPage + 1 else body.int("page", default = 1).coerceAtLeast(1)
    val rated = store.comments.filter { it.target == target && it.targetId == targetId && it.rating > 0 }
    val viewer = user
    return obj(
        "focus_comment_id" to if (index >= 0) focus else 0,
        "items" to top.pageOf(page, perPage).map { store.commentJson(it, viewer, true) },
        "pagination" to pageMeta(page, perPage, top.size),
        "rating_summary" to obj("average" to if (rated.isEmpty()) 0.0 else rated.map { it.rating }.average(), "count" to rated.size),
        "gif_access" to if (viewer != null) obj("allowed" to true, "mode" to "logged_in")
        else obj("allowed" to false, "code" to "login_required", "message" to "برای ارسال GIF وارد حساب شو.", "mode" to "logged_in"),
    )
}

/** Posts a comment or reply; a reply notifies the parent's author. */
private fun Req.addComment(target: String, targetId: Int): JsonObject {
    val account = me()
    val content = body.str("content").trim()
    val gifId = body.int("gif_id", "gifId")
    if (content.isEmpty() && gifId == 0) throw invalid("empty_comment", "متن دیدگاه نمی‌تواند خالی باشد.")
    if (content.length > 2000) throw invalid("comment_too_long", "متن دیدگاه بیشتر از ۲۰۰۰ کاراکتر است.")
    if (gifId != 0 && gifId !in store.gifs) throw invalid("invalid_gif", "این GIF در دسترس نیست.")
    val parentId = body.int("parent_id", "parentId")
    val parent = if (parentId > 0) store.comments.firstOrNull { it.id == parentId && it.target == target && it.targetId == targetId }
        ?: throw notFound("دیدگاهی که به آن پاسخ می‌دهی پیدا نشد.") else null
    val comment = Comment(store.newCommentId(), target, targetId, parent?.let { if (it.parentId > 0) it.parentId else it.id } ?: 0, account.id,
        content, body.bool("spoiler"), gifId, body.dbl("rating").coerceIn(0.0, 5.0), System.currentTimeMillis())
    store.comments += comment
    if (parent != null && parent.userId != account.id) {
        val destination = if (target == "list") obj("type" to "user_list", "native_target" to obj("type" to "user_list", "list_id" to targetId, "comment_id" to comment.id, "open_comments" to true))
        else obj("type" to "title", "title_id" to targetId, "native_target" to obj("type" to "title", "title_id" to targetId, "comment_id" to comment.id, "open_comments" to true))
        store.notify(parent.userId, "comment_reply", "پاسخ به دیدگاه شما", "${account.name}: ${content.ifEmpty { "GIF" }}", store.avatarUrl(account), destination, badge = "پاسخ")
    }
    val all = store.comments.filter { it.target == target && it.targetId == targetId }
    val commenters = all.map { it.userId }.distinct().mapNotNull { store.users[it] }
    return obj("comment_id" to comment.id, "status" to "approved", "approved" to true, "comments" to all.size,
        "comment_user_count" to commenters.size, "comment_users" to commenters.take(5).map { store.engagementUser(it) })
}

private fun Store.ownList(account: Account, id: Int): UserList =
    lists[id]?.takeIf { it.ownerId == account.id } ?: throw notFound("لیست موردنظر پیدا نشد.")

private fun validListTitle(title: String): String {
    val clean = title.trim()
    if (clean.split(Regex("[^\\p{L}\\p{N}]+")).count { it.isNotBlank() } < 3) throw invalid("invalid_list_title", "نام لیست باید حداقل ۳ کلمه باشد.")
    if (clean.codePointCount(0, clean.length) > 60) throw invalid("invalid_list_title", "نام لیست نمی‌تواند بیشتر از ۶۰ کاراکتر باشد.")
    return clean
}

private fun visibility(value: String) = value.takeIf { it in setOf("public", "private", "unlisted") } ?: "private"

fun Router.installSocial() {
    post("titles/{id}/vote") {
        val postId = id()
        store.title(postId)
        val vote = body.int("vote")
        if (vote !in -1..1) throw invalid("invalid_vote", "رأی نامعتبر است.")
        val account = user
        val byUser = store.votes.getOrPut(postId) { LinkedHashMap() }
        if (account != null) { if (vote == 0) byUser.remove(account.id) else byUser[account.id] = vote }
        val info = store.interaction(postId)
        // A guest's vote is kept by the app (GuestVoteStore); it is counted in this reply only.
        val likes = info.int("likes") + if (account == null && vote == 1) 1 else 0
        val dislikes = info.int("dislikes") + if (account == null && vote == -1) 1 else 0
        obj("post_id" to postId, "vote" to vote, "likes" to likes, "dislikes" to dislikes, "total" to likes + dislikes,
            "percent" to if (likes + dislikes > 0) likes * 100 / (likes + dislikes) else 0,
            "like_user_count" to info.int("like_user_count"), "like_users" to info.arr("like_users"))
    }
    post("titles/{id}/likers") { store.title(id()); paged(store.votes[id()].orEmpty().filterValues { it == 1 }.keys.reversed().mapNotNull { store.users[it] }.map { store.engagementUser(it) }, 30) }
    post("titles/{id}/savers") { store.title(id()); paged(store.users.values.filter { id() in it.favorites }.sortedByDescending { it.favorites[id()] }.map { store.engagementUser(it) }, 30) }
    post("titles/{id}/commenters") {
        store.title(id())
        paged(store.comments.filter { it.target == "title" && it.targetId == id() }.sortedByDescending { it.createdAt }.map { it.userId }.distinct()
            .mapNotNull { store.users[it] }.map { store.engagementUser(it) }, 30)
    }
    post("titles/{id}/comments/query") { store.title(id()); commentsPage("title", id()) }
    post("titles/{id}/comments", Auth.REQUIRED) { store.title(id()); addComment("title", id()) }
    post("comments/{id}/vote", Auth.REQUIRED) {
        val account = me()
        val comment = store.comments.firstOrNull { it.id == id() } ?: throw notFound("دیدگاه پیدا نشد.")
        val vote = body.str("vote")
        if (vote !in setOf("like", "dislike", "")) throw invalid("invalid_vote", "رأی نامعتبر است.")
        // The same vote again takes it back.
        if (vote.isEmpty() || comment.votes[account.id] == vote) comment.votes.remove(account.id) else comment.votes[account.id] = vote
        obj("comment_id" to comment.id, "likes" to comment.votes.values.count { it == "like" }, "dislikes" to comment.votes.values.count { it == "dislike" },
            "viewer_vote" to (comment.votes[account.id] ?: ""))
    }

    post("me/lists/query", Auth.REQUIRED) { paged(store.lists.values.filter { it.ownerId == me().id }.sortedByDescending { it.updatedAt }.map { store.listJson(it, user, 8) }) }
    get("me/lists/{id}", Auth.REQUIRED) { store.listJson(store.ownList(me(), id()), user) }
    post("me/lists", Auth.REQUIRED) {
        val account = me()
        val ids = body.ints("item_ids", "itemIds").filter { it in store.titles }.distinct()
        if (ids.size !in 4..100) throw invalid("invalid_list_items", "لیست باید بین ۴ تا ۱۰۰ عنوان داشته باشد.")
        val list = UserList(store.newListId(), account.id, validListTitle(body.str("title")), visibility(body.str("visibility", default = "public")), ids.toMutableList())
        store.lists[list.id] = list
        store.listJson(list, account)
    }
    patch("me/lists/{id}", Auth.REQUIRED) {
        val list = store.ownList(me(), id())
        list.title = validListTitle(body.str("title"))
        list.visibility = visibility(body.str("visibility", default = "private"))
        list.updatedAt = System.currentTimeMillis()
        store.listJson(list, user)
    }
    delete("me/lists/{id}", Auth.REQUIRED) {
        val list = store.ownList(me(), id())
        store.lists.remove(list.id)
        store.comments.removeAll { it.target == "list" && it.targetId == list.id }
        obj("deleted" to true)
    }
    put("me/lists/{id}/items/{postId}", Auth.REQUIRED) {
        val list = store.ownList(me(), id())
        val postId = id("postId")
        store.title(postId)
        if (postId !in list.items && list.items.size >= 100) throw invalid("list_full", "لیست نمی‌تواند بیشتر از ۱۰۰ عنوان داشته باشد.")
        val added = postId !in list.items
        if (added) { list.items += postId; list.updatedAt = System.currentTimeMillis() }
        obj("list_id" to list.id, "post_id" to postId, "added" to added)
    }
    delete("me/lists/{id}/items/{postId}", Auth.REQUIRED) {
        val list = store.ownList(me(), id())
        if (list.items.remove(id("postId") as Any)) list.updatedAt = System.currentTimeMillis()
        obj("list_id" to list.id, "post_id" to id("postId"), "added" to false)
    }
    fun Req.visibleList(): UserList = store.lists[id()]?.takeIf { it.visibility != "private" || it.ownerId == user?.id } ?: throw notFound("لیست موردنظر پیدا نشد.")
    get("lists/{id}") { store.listJson(visibleList(), user) }
    post("lists/{id}/vote", Auth.REQUIRED) {
        val list = visibleList()
        val vote = body.int("vote")
        if (vote !in -1..1) throw invalid("invalid_vote", "رأی نامعتبر است.")
        if (vote == 0) list.votes.remove(me().id) else list.votes[me().id] = vote
        val info = store.listJson(list, user).o("interaction")
        obj("list_id" to list.id, "vote" to vote, "likes" to info.int("likes"), "dislikes" to info.int("dislikes"),
            "total" to info.int("likes") + info.int("dislikes"), "percent" to info.int("percent"), "comments" to info.int("comments"))
    }
    post("lists/{id}/comments/query") { commentsPage("list", visibleList().id) }
    post("lists/{id}/comments", Auth.REQUIRED) { addComment("list", visibleList().id) }
}
