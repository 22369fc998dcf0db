/*
 * Renders an AppBlock's terms as taxonomy cards: a fixed three-column grid when the block type is
 * "catalog_grid", otherwise a horizontally scrolling row. An optional title header sits above the
 * cards. Every tap, whether on the header's more action or on a card, goes to the caller as an
 * AppMoreTarget.
 */
package com.mitato.android.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mitato.android.core.model.AppBlock
import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.ArchiveTermCard
import com.mitato.android.ui.components.HexSectionTitle
import com.mitato.android.ui.components.TaxonomyCard

@Composable
fun TermCardsBlock(block: AppBlock, onNavigateTarget: (AppMoreTarget) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A blank title hides the header entirely, so its more action cannot be reached for such
        // blocks.
        if (block.title.isNotBlank()) {
            HexSectionTitle(block.title, block.showMore, { onNavigateTarget(block.moreTarget) })
        }
        if (block.type == "catalog_grid") {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp),
            ) {
                // chunked(3) can leave a shorter last row; for example, 7 terms give rows of 3, 3
                // and 1.
                block.terms.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        row.forEach { term ->
                            TaxonomyCard(term, { onNavigateTarget(term.target) }, Modifier.weight(1f))
                        }
                        // Weighted spacers fill short rows so each card keeps a one-third share; a
                        // one-card row gets two spacers.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        } else {
            // 24dp is both 12dp side paddings and 27dp is three 9dp gaps; a 360dp width gives (360
            // − 51) / 3.2 ≈ 96.6dp per card.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Width minus horizontal padding and spacing, so that about 3.2 cards are visible
                val cardWidth = (maxWidth - 24.dp - 27.dp) / 3.2f
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    // The key joins taxonomy and id, so equal ids from different taxonomies stay
                    // distinct; LazyRow requires every key to be unique.
                    items(block.terms, key = { "${it.taxonomy}:${it.id}" }) { term ->
                        TaxonomyCard(term, { onNavigateTarget(term.target) }, Modifier.width(cardWidth))
                    }
                }
            }
        }
    }
}
