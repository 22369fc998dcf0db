package com.mitato.android.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.mitato.android.core.model.HonorItem
import com.mitato.android.core.model.HonorsCounts
import com.mitato.android.core.util.relativeCommentTime
import com.mitato.android.ui.components.AccountChildTopBar
import com.mitato.android.ui.components.ErrorState
import com.mitato.android.ui.components.FullPageLoading

/**
 * Honors page for route honors/{userId}: one's own honors for userId 0, another user's otherwise
 * (HonorsViewModel reads the id). Counts first, then every honor, the unearned ones dimmed.
 */
@Composable
fun HonorsScreen(onBack: () -> Unit, viewModel: HonorsViewModel = viewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val items = state.data.items
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        AccountChildTopBar(title = "افتخارات", onBack = onBack)
        when {
            // Data already shown stays on screen during a reload or after a failed one.
            state.loading && items.isEmpty() -> FullPageLoading(Modifier.fillMaxSize())
            state.error != null && items.isEmpty() -> ErrorState(
                message = state.error.orEmpty(),
                onRetry = viewModel::refresh,
                modifier = Modifier.fillMaxSize(),
            )
            else -> CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 48.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item(key = "honors-counts") { HonorsCountsRow(state.data.counts) }
                    if (items.isEmpty()) {
                        item(key = "honors-empty") { PublicEmpty("هنوز افتخاری ثبت نشده است") }
                    }
                    items(items, key = { "${it.type}-${it.id}-${it.slug}" }) { honor -> HonorRow(honor) }
                }
            }
        }
    }
}

@Composable
private fun HonorsCountsRow(counts: HonorsCounts) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(
            counts.total to "همه",
            counts.rank to "رتبه",
            counts.achievement to "دستاورد",
        ).forEach { (value, label) ->
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
            ) {
                Column(
                    Modifier.padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(value.coerceAtLeast(0).toString(), fontSize = 14.sp, fontWeight = FontWeight.Black)
                    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.sp)
                }
            }
        }
    }
}

@Composable
private fun HonorRow(honor: HonorItem) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (honor.earned) 1f else 0.5f),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.30f),
    ) {
        Row(
            Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AsyncImage(
                model = honor.iconUrl.ifBlank { honor.plaqueUrl },
                contentDescription = honor.name,
                modifier = Modifier.size(48.dp),
                contentScale = ContentScale.Fit,
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(honor.name, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                if (honor.description.isNotBlank()) {
                    Text(honor.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.5.sp)
                }
                // Earned honors tell when they were granted; the others tell how to earn them.
                val detail = if (honor.earned) relativeCommentTime(honor.grantedAt) else honor.conditionLabel
                if (detail.isNotBlank()) {
                    Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 8.5.sp)
                }
            }
        }
    }
}
