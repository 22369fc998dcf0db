/*
 * Renders one download-source row of a lazy list. It takes the source at the given index, finds
 * the download item that owns it, and looks for a download record matching that item's title,
 * position, variant and source. It then passes the source, the record or null, and four remembered
 * action objects to DownloadSourceRow. Each action object wraps one callback together with the
 * source or record it acts on.
 */
package com.mitato.android.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mitato.android.core.download.DownloadRecord
import com.mitato.android.core.model.DownloadItem
import com.mitato.android.core.model.MediaSource
import kotlin.math.abs

class DownloadSheetItemContent(
    private val items: List<MediaSource>,
    private val sourceOwners: Map<String, DownloadItem>,
    private val firstItem: DownloadItem?,
    private val records: List<DownloadRecord>,
    private val onDownload: (MediaSource, String) -> Unit,
    private val group: DownloadGroup,
    private val onPause: (String) -> Unit,
    private val onResume: (String) -> Unit,
    private val onCancel: (String) -> Unit,
    private val titleId: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val source = items[index]
        // The owner is found by the "id:" key first, then by the "url:" key, then firstItem. If
        // all three miss, item is null, so season is 0, episode is 0.0 and mediaKey is empty.
        val item = sourceOwners["id:${source.id}"]
            ?: sourceOwners["url:${source.url}"]
            ?: firstItem
        // Negative values are clamped to 0 here and on the record side, so a record with season -1
        // matches an item at season 0.
        val season = (item?.season ?: 0).coerceAtLeast(0)
        val episode = (item?.episode ?: 0.0).coerceAtLeast(0.0)
        val mediaKey = item?.mediaKey.orEmpty()
        // Browser actions never have a download record attached.
        val record = if (source.isBrowserAction()) {
            null
        } else {
            // Episodes are doubles, so they are compared within 0.0001: for example, 2.00005
            // matches 2.0 but 2.001 does not. The first record passing every check wins, and the
            // result is null when none does.
            records.firstOrNull { candidate ->
                val samePosition =
                    candidate.season.coerceAtLeast(0) == season &&
                        abs(candidate.episode.coerceAtLeast(0.0) - episode) < 0.0001
                // A blank group variant counts as "original".
                val sameVariant =
                    candidate.variant == group.variant.ifBlank { "original" }
                // A source matches by non-blank id, by URL, or by height plus normalized quality
                // label. The last test needs a positive height, so sources with height 0 never
                // match this way, and it skips the mediaKey check when the item has none.
                val sameSource =
                    (source.id.isNotBlank() && candidate.sourceId == source.id) ||
                        candidate.sourceUrl == source.url ||
                        (
                            (mediaKey.isBlank() || candidate.mediaKey == mediaKey) &&
                                source.height > 0 &&
                                candidate.sourceHeight == source.height &&
                                candidate.qualityLabel.normalizeQuality() == source.quality.normalizeQuality()
                            )
                candidate.titleId == titleId && samePosition && sameVariant && sameSource
            }
        }
        DownloadSourceRow(
            source = source,
            record = record,
            onDownload = remember(onDownload, source, group) {
                DownloadStartAction(
                    onDownload = onDownload,
                    source = source,
                    group = group,
                )
            },
            onPause = remember(record, onPause) {
                DownloadPauseAction(
                    record = record,
                    onPause = onPause,
                )
            },
            onResume = remember(record, onResume) {
                DownloadResumeAction(
                    record = record,
                    onResume = onResume,
                )
            },
            onCancel = remember(record, onCancel) {
                DownloadCancelAction(
                    record = record,
                    onCancel = onCancel,
                )
            },
        )
    }
}
