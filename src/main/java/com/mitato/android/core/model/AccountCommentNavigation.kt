package com.mitato.android.core.model

/**
 * Where opening one of the account's comments leads: the server's destination when it names one,
 * otherwise the title or user list the comment was written on, opened at the comment.
 */
fun AccountCommentActivity.navigationTarget(): AppMoreTarget = when {
    destination.type != "none" -> destination
    postId <= 0 -> AppMoreTarget()
    contentType == "list" -> AppMoreTarget(type = "user_list", listId = postId, commentId = id, openComments = true)
    else -> AppMoreTarget(type = "title", titleId = postId, commentId = id, openComments = true)
}
