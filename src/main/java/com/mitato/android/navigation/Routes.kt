/*
 * Defines the app's navigation route patterns and the builder functions that turn arguments into
 * concrete route strings. Each pattern constant marks arguments with {name} placeholders, and each
 * builder produces a string matching its pattern. Free-text values are percent-encoded with
 * Uri.encode, while numeric ids are inserted as they are. A pattern and its builder must be
 * changed together, or navigation will stop matching.
 */
package com.mitato.android.navigation

import android.net.Uri
import com.mitato.android.core.model.AppMoreTarget

internal object Routes {
    const val Top250 = "top250/{termId}?title={title}&contentType={contentType}"
    const val Archive =
        "archive?taxonomy={taxonomy}&termId={termId}&listId={listId}&contentType={contentType}&title={title}"
    const val Collections = "collections"
    const val ProfileSection = "profile/{section}"
    const val Profile = "profile"
    const val Downloads = "downloads"
    const val PlaybackDownloadSettings = "playback-download-settings"
    const val Notifications = "notifications?tab={tab}&messageId={messageId}"
    const val Detail = "detail/{titleId}?commentId={commentId}"
    const val Person = "person/{personId}"
    const val UserProfile = "user/{userId}"
    const val UserList = "user-list/{listId}?commentId={commentId}&openComments={openComments}"
    const val Honors = "honors/{userId}"
    const val Player = "player/{titleId}?season={season}&episode={episode}&variant={variant}"

    fun profileSection(section: String): String =
        "profile/${Uri.encode(section)}"

    /**
     * With the defaults, notifications() yields "notifications?tab=fresh&messageId=0".
     */
    fun notifications(tab: String = "fresh", messageId: Int = 0): String =
        "notifications?tab=${Uri.encode(tab)}&messageId=$messageId"

    fun detail(id: Int, commentId: Int = 0): String =
        "detail/$id?commentId=$commentId"

    fun person(id: Int): String = "person/$id"

    fun user(id: Int): String = "user/$id"

    fun userList(id: Int, commentId: Int = 0, openComments: Boolean = false): String {
        // A positive commentId forces the comments open; for example, userList(5, commentId = 12)
        // gives "user-list/5?commentId=12&openComments=true".
        val shouldOpenComments = openComments || commentId > 0
        return "user-list/$id?commentId=$commentId&openComments=$shouldOpenComments"
    }

    fun honors(userId: Int = 0): String =
        "honors/$userId"

    /**
     * Empty season and episode still leave their keys in the query; for example, player(7) gives
     * "player/7?season=&episode=&variant=auto".
     */
    fun player(id: Int, season: String = "", episode: String = "", variant: String = "auto"): String =
        "player/$id?season=${Uri.encode(season)}&episode=${Uri.encode(episode)}&variant=${Uri.encode(variant)}"

    fun top250(target: AppMoreTarget): String =
        "top250/${target.termId}?title=${Uri.encode(target.title)}&contentType=${Uri.encode(target.contentType)}"

    /**
     * termId and hexListId are inserted without encoding, while taxonomy, contentType and title
     * are encoded.
     */
    fun archive(target: AppMoreTarget): String =
        "archive?taxonomy=${Uri.encode(target.taxonomy)}&termId=${target.termId}&listId=${target.hexListId}&contentType=${Uri.encode(target.contentType)}&title=${Uri.encode(target.title)}"
}
