/*
 * Sorts API paths by suffix and regex into two groups: paths that trade credentials for tokens,
 * and paths that must carry the signed-in account's token. Patterns take a numeric id and an
 * optional trailing slash, so /v1/titles/42/ matches but /v1/titles/abc does not.
 */
package com.mitato.android.core.auth

object AuthRequestPolicy {
    private val titleDetail = Regex(""".*/v1/titles/\d+/?$""")
    private val titleViewer = Regex(""".*/v1/titles/\d+/viewer/?$""")
    private val titleVote = Regex(""".*/v1/titles/\d+/vote/?$""")
    private val titleNotifications = Regex(""".*/v1/titles/\d+/notifications/?$""")
    private val titleComments = Regex(""".*/v1/titles/\d+/comments/?$""")
    private val titleCommentsQuery = Regex(""".*/v1/titles/\d+/comments/query/?$""")
    private val commentVote = Regex(""".*/v1/comments/\d+/vote/?$""")
    private val publicUserProfile = Regex(""".*/v1/users/\d+/?$""")
    private val publicUserHonors = Regex(""".*/v1/users/\d+/honors/?$""")
    private val userListDetail = Regex(""".*/v1/lists/\d+/?$""")
    private val userListVote = Regex(""".*/v1/lists/\d+/vote/?$""")
    private val userListComments = Regex(""".*/v1/lists/\d+/comments/?$""")
    private val userListCommentsQuery = Regex(""".*/v1/lists/\d+/comments/query/?$""")
    /**
     * Covers /v1/me and anything beneath it, such as /v1/me/profile, but not /v1/meta.
     */
    private val accountRoute = Regex(""".*/v1/me(?:/.*)?$""")
    private val commentGifRoute = Regex(""".*/v1/comment-gifs/?$""")
    private val notificationDevice = Regex(""".*/v1/notifications/device(?:/disable)?/?$""")

    /**
     * These are plain suffix checks, so a path ending in one of these segments counts whatever
     * comes before it. The interceptor tests this first and sends such requests without a token.
     */
    fun isCredentialExchange(path: String): Boolean =
        path.endsWith("/auth/login") ||
            path.endsWith("/auth/quick-connect/consume") ||
            path.endsWith("/auth/register") ||
            path.endsWith("/auth/refresh")

    /**
     * Comment lists under titles and user lists need the account only for POST: a GET to
     * /v1/titles/5/comments returns false and a POST to it returns true, while the comments/query
     * routes count for any method.
     */
    fun needsAccountContext(path: String, method: String): Boolean =
        accountRoute.matches(path) ||
            path.endsWith("/auth/logout") ||
            path.endsWith("/auth/email/verification/request") ||
            path.endsWith("/auth/email/verification/confirm") ||
            titleDetail.matches(path) ||
            titleViewer.matches(path) ||
            titleVote.matches(path) ||
            titleNotifications.matches(path) ||
            publicUserProfile.matches(path) ||
            publicUserHonors.matches(path) ||
            userListDetail.matches(path) ||
            userListVote.matches(path) ||
            userListCommentsQuery.matches(path) ||
            method.equals("POST", ignoreCase = true) && userListComments.matches(path) ||
            commentGifRoute.matches(path) ||
            notificationDevice.matches(path) ||
            titleCommentsQuery.matches(path) ||
            commentVote.matches(path) ||
            (method.equals("POST", ignoreCase = true) && titleComments.matches(path))
}
