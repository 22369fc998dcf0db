/*
 * Renders a card that tells the user whether a newer app release exists and offers a browser
 * download link for it. The composable asks BrowserRelease for a download URL and a newer-than
 * check, both with the fixed value 124. All text and buttons then follow from those two results
 * plus the loading, failed and compact flags. The only local state is linkError, which records
 * whether opening the link failed and resets whenever downloadUrl changes. Dismissal is left to
 * the caller through the optional onDismiss callback.
 */
package com.mitato.android.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mitato.android.core.model.AppRelease
import com.mitato.android.core.network.ExternalLinks
import com.mitato.android.core.release.BrowserRelease

@Composable
fun AppUpdateCard(
    release: AppRelease,
    loading: Boolean = false,
    failed: Boolean = false,
    compact: Boolean = false,
    onDismiss: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // downloadUrl may be null, and every part that needs a link (size line, button, browser hint)
    // is skipped in that case.
    val downloadUrl = BrowserRelease.downloadUrl(release, 124)
    val newer = BrowserRelease.isNewer(release, 124)
    // Keyed on downloadUrl so a failure flag from an earlier link does not carry over to a
    // different one.
    var linkError by remember(downloadUrl) { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.24f),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = if (newer) "نسخهٔ جدید هکس آماده است" else "MitaTo برای اندروید",
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                when {
                    newer -> "نسخهٔ ${release.versionName} منتشر شده است."
                    loading -> "در حال بررسی نسخهٔ جدید…"
                    failed -> "بررسی نسخهٔ جدید انجام نشد؛ دوباره تلاش کنید."
                    // A non-null URL without a newer release reads as up to date, while a null URL
                    // falls through to the plain installed-version line.
                    downloadUrl != null -> "نسخهٔ 1.0.24 روی دستگاه شما نصب است و به‌روز است."
                    else -> "نسخهٔ نصب‌شده: 1.0.24"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
            // The update message appears only together with a newer release, and only when it has
            // non-whitespace text.
            if (newer && release.updateMessage.isNotBlank()) {
                Text(release.updateMessage, fontSize = 12.sp)
            }
            if (!compact && release.fileSizeLabel.isNotBlank() && downloadUrl != null) {
                Text("حجم دانلود: ${release.fileSizeLabel}", fontSize = 11.sp)
            }
            if (downloadUrl != null) {
                Button(
                    onClick = { linkError = !ExternalLinks.open(context, downloadUrl) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(if (newer) "دانلود نسخهٔ جدید از سایت" else "دانلود از سایت")
                }
                // compact hides this browser hint as well as the file size line.
                if (!compact) {
                    Text(
                        "دانلود در مرورگر باز می‌شود. پس از دانلود، فایل را برای نصب باز کنید.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }
            }
            if (linkError) {
                Text(
                    "بازکردن لینک دانلود انجام نشد. یک مرورگر روی دستگاه نصب یا فعال کنید.",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 11.sp,
                )
            }
            // The dismiss button is drawn only when the caller supplies a callback.
            if (onDismiss != null) TextButton(onDismiss) { Text("باشه") }
        }
    }
}
