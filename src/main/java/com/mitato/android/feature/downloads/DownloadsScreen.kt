/*
 * Shows a downloads manager that watches the download repository's record list and splits it into
 * an active section and a completed section. Each record becomes a row with poster, labels,
 * progress and action buttons. The list is collected with lifecycle awareness, so every new
 * emission from the repository recomposes the screen. Row buttons launch the repository's pause,
 * resume, delete and open calls in a scope tied to this composition. The record's status decides
 * whether a row is clickable, whether it shows progress, and which primary button it gets.
 */
package com.mitato.android.feature.downloads

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.mitato.android.MitatoApplication
import com.mitato.android.R
import com.mitato.android.core.download.DownloadRecord
import com.mitato.android.core.download.DownloadStatus
import com.mitato.android.ui.components.AccountChildTopBar
import com.mitato.android.ui.components.DownloadTransferSummary
import com.mitato.android.ui.components.HexProgressBar
import kotlinx.coroutines.launch

/**
 * Entry screen; onBack is handed to the top bar, and everything else comes from the application's
 * container.
 */
@Composable
fun DownloadsScreen(onBack: () -> Unit) {
    // The cast throws ClassCastException if the application context is not a MitatoApplication, so
    // this screen only works under that application class.
    val application = LocalContext.current.applicationContext as MitatoApplication
    val repository = application.container.downloadRepository
    // Recomposes with each list the repository emits; collection pauses while the lifecycle is
    // below STARTED.
    val items by repository.items.collectAsStateWithLifecycle()
    // Jobs launched from row buttons run in this scope, which is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The two filters are complements, so each record lands in exactly one section and keeps the
    // repository's order; for example, statuses DOWNLOADING, COMPLETED, FAILED give two active
    // rows and one completed row.
    val activeItems = items.filter { it.status != DownloadStatus.COMPLETED }
    val completedItems = items.filter { it.status == DownloadStatus.COMPLETED }

    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        AccountChildTopBar("دانلودها", onBack)
        // The empty state shows only when the repository list itself is empty; otherwise at least
        // one of the two sections has rows.
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        painterResource(R.drawable.ic_download),
                        null,
                        Modifier.size(30.dp),
                        MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(9.dp))
                    Text(
                        "هنوز دانلودی نداری",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }
            }
        } else {
            // The 104dp bottom content padding adds scrollable space after the last row.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 104.dp),
            ) {
                if (activeItems.isNotEmpty()) {
                    // Lazy keys must be unique across the whole list, so record ids must not
                    // repeat or equal either fixed header key. Keying by id lets a row keep its
                    // identity when it moves to the completed section.
                    item(key = "active-header") { DownloadSectionHeader("در حال دانلود", activeItems.size) }
                    items(activeItems, key = { it.id }) { item ->
                        DownloadManagerRow(
                            item,
                            onPause = { scope.launch { repository.pause(item.id) } },
                            onResume = { scope.launch { repository.resume(item.id) } },
                            onDelete = { scope.launch { repository.delete(item.id) } },
                            onOpen = { scope.launch { repository.open(item.id) } },
                        )
                    }
                }
                // Completed rows get the same four callbacks, but for COMPLETED the actions only
                // show play and delete, so pause and resume cannot be reached from here.
                if (completedItems.isNotEmpty()) {
                    item(key = "completed-header") {
                        // The gap appears only when an active section sits above; for example,
                        // 16dp with two active rows, 0dp when none.
                        Spacer(Modifier.height(if (activeItems.isEmpty()) 0.dp else 16.dp))
                        DownloadSectionHeader("دانلودشده‌ها", completedItems.size)
                    }
                    items(completedItems, key = { it.id }) { item ->
                        DownloadManagerRow(
                            item,
                            onPause = { scope.launch { repository.pause(item.id) } },
                            onResume = { scope.launch { repository.resume(item.id) } },
                            onDelete = { scope.launch { repository.delete(item.id) } },
                            onOpen = { scope.launch { repository.open(item.id) } },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DownloadSectionHeader(title: String, count: Int) {
    Row(
        Modifier.fillMaxWidth().padding(top = 5.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
        Text(count.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.sp)
    }
}

@Composable
internal fun DownloadManagerRow(
    record: DownloadRecord,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onDelete: () -> Unit,
    onOpen: () -> Unit,
) {
    // True for every status except COMPLETED, so PAUSED and FAILED rows also count as in progress.
    val isInProgress = record.status != DownloadStatus.COMPLETED
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = !isInProgress, onClick = onOpen)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = record.posterUrl.ifBlank { record.backdropUrl },
                contentDescription = null,
                modifier = Modifier.size(width = 48.dp, height = 64.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(10.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    record.displayTitle,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Drops blank labels before joining; for example, variant "" and quality "1080p"
                // show just "1080p", and if both are blank the line is empty.
                Text(
                    listOf(record.variantLabel, record.qualityLabel)
                        .filter { it.isNotBlank() }
                        .joinToString(" • "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 8.8.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An error line appears only for a FAILED record whose message is not blank.
                if (record.status == DownloadStatus.FAILED && record.errorMessage.isNotBlank()) {
                    Text(
                        record.errorMessage,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 8.3.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            DownloadManagerActions(record, onPause, onResume, onDelete, onOpen)
        }

        if (isInProgress) {
            // The progress bar appears only for non-completed records; the transfer summary below
            // is shown for every status.
            HexProgressBar(record.progressFraction, Modifier.fillMaxWidth(), height = 3.dp)
        }
        DownloadTransferSummary(record)
        HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.055f))
    }
}

@Composable
private fun DownloadManagerActions(
    record: DownloadRecord,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onDelete: () -> Unit,
    onOpen: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Because this `when` is an expression, it must cover every DownloadStatus, so adding a
        // new status will not compile until it is mapped here.
        val primary = when (record.status) {
            DownloadStatus.DOWNLOADING, DownloadStatus.QUEUED, DownloadStatus.PREPARING -> {
                Triple(R.drawable.ic_player_pause, "توقف", onPause)
            }
            DownloadStatus.PAUSED, DownloadStatus.FAILED -> {
                Triple(R.drawable.ic_play, "ادامه", onResume)
            }
            DownloadStatus.COMPLETED -> Triple(R.drawable.ic_play_filled, "پخش", onOpen)
        }
        // Only the primary button gets the tinted primary styling; delete always uses the muted
        // default.
        DownloadManagerIconButton(primary.first, primary.second, primary.third, primary = true)
        DownloadManagerIconButton(R.drawable.ic_close, "حذف", onDelete)
    }
}

@Composable
private fun DownloadManagerIconButton(
    icon: Int,
    contentDescription: String,
    onClick: () -> Unit,
    primary: Boolean = false,
) {
    // clip comes before background and clickable, so both the fill and the click area stay within
    // the 32dp circle.
    Box(
        Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(
                if (primary) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.46f),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painterResource(icon),
            contentDescription,
            Modifier.size(15.dp),
            if (primary) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
