/*
 * Renders a single-row summary of one download record: a status label on the start side, then a
 * cluster of numeric readouts. The status takes whatever width is left and turns the theme's error
 * colour on FAILED. The numeric cluster is forced left-to-right and shows the amount label, plus
 * speed and ETA only while downloading with positive values. Each of those extras is preceded by a
 * faded dot separator. Two private extensions on DownloadRecord build the text from the record's
 * fields.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mitato.android.core.download.DownloadRecord
import com.mitato.android.core.download.DownloadStatus
import com.mitato.android.core.format.formatByteAmount
import com.mitato.android.core.format.formatEtaClock
import com.mitato.android.core.format.formatTransferSpeed

@Composable
fun DownloadTransferSummary(
    record: DownloadRecord,
    modifier: Modifier = Modifier,
    foreground: Color = MaterialTheme.colorScheme.onSurface,
    secondary: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) lets the status fill only the space the readouts leave, so a long failure
        // message is cut with an ellipsis instead of pushing the numbers off the row.
        Text(
            text = record.statusLabel(),
            modifier = Modifier.weight(1f),
            color = if (record.status == DownloadStatus.FAILED) MaterialTheme.colorScheme.error else secondary,
            fontSize = 8.7.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Numeric readouts always read left-to-right, even inside an RTL layout.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(
                    text = record.amountLabel(),
                    color = foreground.copy(alpha = .76f),
                    fontSize = 8.7.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                // A speed of zero hides both the separator and the value, so a stalled download
                // shows just the amount.
                if (record.status == DownloadStatus.DOWNLOADING && record.bytesPerSecond > 0L) {
                    Text("•", color = secondary.copy(alpha = .55f), fontSize = 8.7.sp)
                    Text(
                        formatTransferSpeed(record.bytesPerSecond),
                        color = foreground.copy(alpha = .88f),
                        fontSize = 8.7.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
                // The ETA is shown only when positive; etaSeconds of 0 while downloading leaves
                // only the amount and any speed visible.
                if (record.status == DownloadStatus.DOWNLOADING && record.etaSeconds > 0L) {
                    Text("•", color = secondary.copy(alpha = .55f), fontSize = 8.7.sp)
                    Text(
                        formatEtaClock(record.etaSeconds),
                        color = foreground.copy(alpha = .82f),
                        fontSize = 8.7.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Chooses the label by what is known. With totalBytes 0 and downloadedBytes 500, it yields the
 * percent, two spaces, then formatByteAmount(500), with no total. With both zero, only the percent
 * remains.
 */
private fun DownloadRecord.amountLabel(): String =
    if (totalBytes > 0L) {
        "$progressPercent%  ${formatByteAmount(downloadedBytes)} / ${formatByteAmount(totalBytes)}"
    } else if (downloadedBytes > 0L) {
        "$progressPercent%  ${formatByteAmount(downloadedBytes)}"
    } else {
        "$progressPercent%"
    }

/**
 * Maps each status to a fixed label. A FAILED record shows its own errorMessage, falling back to
 * the fixed text when that message is empty or whitespace only.
 */
private fun DownloadRecord.statusLabel(): String =
    when (status) {
        DownloadStatus.DOWNLOADING -> "در حال دانلود"
        DownloadStatus.QUEUED -> "در صف"
        DownloadStatus.PREPARING -> "در حال آماده‌سازی"
        DownloadStatus.PAUSED -> "متوقف"
        DownloadStatus.COMPLETED -> "تکمیل شد"
        DownloadStatus.FAILED -> errorMessage.ifBlank { "دانلود ناموفق" }
    }
