package com.mitato.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import com.mitato.android.R
import java.util.Locale

/**
 * Avatar: [R.drawable.avatar_guest] is always drawn first, so a bad URL cannot blank the control.
 * When [url] is non-blank, [AsyncImage] is stacked on top. Gravatar avatar URLs are disregarded.
 */
@Composable
fun MitatoAvatarImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    /** When a remote image is shown, how to scale it (e.g. [ContentScale.Fit] for full art). */
    remoteScale: ContentScale = ContentScale.Crop
) {
    // Null, empty or whitespace-only input gives no remote image, and only the guest art is shown.
    val remoteUrl = url?.trim()?.takeIf { it.isNotEmpty() }?.let { t ->
        t.lowercase(Locale.ROOT).let { lower ->
            if (lower.contains("gravatar.com/avatar/") || lower.contains("gravatar.com/avatar?")) {
                null
            } else {
                // Lowercasing is only for the match; the trimmed URL keeps its original case.
                t
            }
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The guest image is drawn first, so the remote image paints over it once loaded.
        Image(
            painter = painterResource(R.drawable.avatar_guest),
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        if (remoteUrl != null) {
            AsyncImage(
                model = remoteUrl,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = remoteScale
            )
        }
    }
}
