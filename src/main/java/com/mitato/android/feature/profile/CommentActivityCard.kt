/*
 * Renders one account comment as a profile card: a header with a content-type icon, the post
 * title, the time and the approval status, then the body or a spoiler notice, an optional GIF, and
 * a footer with like, dislike and reply counts. Taps pass straight to the Surface's onClick, but
 * only when the comment's navigation target type is not "none". ActivityStat turns each count into
 * Persian digits and exposes the icon and number as a single accessibility item.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mitato.android.R
import com.mitato.android.core.model.AccountCommentActivity
import com.mitato.android.core.model.navigationTarget
import com.mitato.android.core.util.relativeCommentTime
import com.mitato.android.ui.components.CommentGifMedia

@Composable
fun CommentActivityCard(comment: AccountCommentActivity, onClick: () -> Unit) {
    val muted = Color(0xFFA1A1AA)
    // Only the exact status "approved" counts as published. Any other value, including an empty or
    // differently cased one, shows the pending label in amber.
    val approved = comment.status == "approved"
    val statusColor = if (approved) Color(0xFF8EAFA0) else Color(0xFFD5B96B)
    // "series" and "list" have their own icons. Every other contentType, unknown ones included,
    // falls back to the movie icon.
    val icon = when (comment.contentType) { "series" -> R.drawable.ic_nav_series; "list" -> R.drawable.ic_profile_tab_lists; else -> R.drawable.ic_nav_movie }
    // A disabled Surface ignores taps, so a comment with no destination still looks like a card
    // but does nothing when pressed.
    val canOpen = comment.navigationTarget().type != "none"
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp), enabled = canOpen, shape = RoundedCornerShape(16.dp), color = Color(0xFF202023), border = BorderStroke(1.dp, Color(0xFF34343A))) {
        Column(modifier = Modifier.background(Brush.linearGradient(listOf(Color(0xFF242427), Color(0xFF1D1D20)))).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.size(28.dp).background(Color(0x0BFCD535), RoundedCornerShape(9.dp)).border(1.dp, Color(0xFF494538), RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) { Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFFD4BC70)) }
                // weight(1f) gives the title whatever width the icon box and the time column leave
                // free. A blank title falls back to a fixed label.
                Text(text = comment.postTitle.ifBlank { "دیدگاه" }, modifier = Modifier.weight(1f), color = Color(0xFFEFEFF2), fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start, lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The time is first worked out from createdAt. If that gives a blank string, the
                // precomputed relativeTime field is shown instead.
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(text = relativeCommentTime(comment.createdAt).ifBlank { comment.relativeTime }, color = muted, fontSize = 8.5.sp, maxLines = 1); Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { Box(modifier = Modifier.size(4.dp).background(statusColor, CircleShape)); Text(text = if (approved) "منتشر شده" else "در انتظار تأیید", color = statusColor, fontSize = 7.5.sp) } }
            }
            // A spoiler comment never shows its content here. The fixed notice replaces it even
            // when the content is not blank.
            val text = if (comment.spoiler) "این دیدگاه حاوی اسپویل است؛ در صفحهٔ گفتگو مشاهده کن." else comment.content
            // A non-spoiler comment with blank content renders no text row at all, so a GIF-only
            // comment shows just the media.
            if (text.isNotBlank()) Text(text = text, modifier = Modifier.fillMaxWidth(), color = Color(0xFFC4C4CB), fontSize = 11.sp, textAlign = TextAlign.Start, lineHeight = 20.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            // The GIF is hidden for spoilers and dropped when its url is blank, so CommentGifMedia
            // always receives a non-empty url.
            val gif = comment.gif?.takeIf { !comment.spoiler && it.url.isNotBlank() }
            if (gif != null) {
                // The media is capped at 180 by 140 dp, and ContentScale.Fit keeps its aspect
                // ratio. The preview URLs and the known dimensions are handed through for the
                // component to use.
                CommentGifMedia(
                    url = gif.url,
                    mediaType = gif.mediaType,
                    contentDescription = "GIF دیدگاه",
                    modifier = Modifier.widthIn(max = 180.dp).heightIn(max = 140.dp),
                    contentScale = ContentScale.Fit,
                    previewUrl = gif.previewUrl,
                    previewFallbackUrl = gif.previewFallbackUrl,
                    previewWidth = gif.previewWidth,
                    previewHeight = gif.previewHeight,
                    mediaWidth = gif.width,
                    mediaHeight = gif.height,
                    playbackEnabled = true,
                )
            }
            HorizontalDivider(color = Color.White.copy(alpha = 0.055f))
            Row(horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
                ActivityStat(R.drawable.ic_thumbs_up, "لایک", comment.likes)
                ActivityStat(R.drawable.ic_thumbs_down, "دیسلایک", comment.dislikes)
                ActivityStat(R.drawable.ic_comment_reply, "پاسخ", comment.replyCount)
                // The weighted Spacer takes up the leftover width and pushes the conversation hint
                // to the end edge of the row.
                Spacer(Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) { Text("مشاهده گفتگو", color = muted, fontSize = 8.5.sp); Icon(painter = painterResource(R.drawable.ic_chevron_left), contentDescription = null, modifier = Modifier.size(12.dp), tint = muted) }
            }
        }
    }
}

/**
 * Negative counts are clamped to zero first. Each ASCII digit is then shifted by its offset from
 * '0' onto '۰', so 12 becomes "۱۲" and -3 becomes "۰". Non-digit characters pass through
 * unchanged.
 */
@Composable
private fun ActivityStat(iconRes: Int, label: String, count: Int) {
    // Count shown with Persian digits.
    val value = count.coerceAtLeast(0).toString().map { character -> if (character in '0'..'9') ('۰'.code + (character - '0')).toChar() else character }.joinToString("")
    // mergeDescendants joins the icon and the number into one node that is announced as "label:
    // value". The icon's null description keeps it from being read out separately.
    Row(modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = "$label: $value" }, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { Icon(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFFA1A1AA)); Text(value, color = Color(0xFFA1A1AA), fontSize = 9.5.sp) }
}
