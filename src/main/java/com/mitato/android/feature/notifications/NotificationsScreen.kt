/*
 * Renders the notifications screen with three tabs (fresh, public, personal). Each tab has its own
 * paged list, and all three read one shared NotificationsViewModel state. NotificationsScreen
 * loads the selected tab whenever it changes, asks for the next page as the user nears the end of
 * the list, and opens a message passed in by id once that item has arrived. Taps go through
 * onItemClick, either to a message dialog or to the caller's navigation callback. The two card
 * composables share NotificationCardSurface for read/unread styling, and relativeTime turns server
 * timestamps into the age label on each card.
 */
package com.mitato.android.feature.notifications

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.NotificationItem
import com.mitato.android.core.notifications.toAppMoreTarget
import com.mitato.android.core.util.serverTimestampMillis
import com.mitato.android.ui.components.AccountChildTopBar
import com.mitato.android.ui.components.ErrorState
import com.mitato.android.ui.components.MitatoMessageCenter
import com.mitato.android.ui.components.MitatoMessageDialog
import com.mitato.android.ui.components.NotificationCountBadge
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Pairs the key that is passed to the view model and matched in the when branches with the label
 * shown on the tab.
 */
private data class NotificationTab(
    val key: String,
    val label: String,
)

/**
 * The order here fixes the tab indices: selectedIndex, the initialTab lookup and the counts list
 * all rely on fresh, public and personal being 0, 1 and 2.
 */
private val tabs = listOf(
    NotificationTab("fresh", "تازه‌ها"),
    NotificationTab("public", "پیام‌های عمومی"),
    NotificationTab("personal", "پیام‌های من"),
)

/**
 * Collects view-model state and holds the tab, scroll and dialog state. The caller supplies the
 * back and navigation handlers and may open the screen on a given tab or message.
 */
@Composable
fun NotificationsScreen(
    initialTab: String = "fresh",
    initialMessageId: Int = 0,
    onBack: () -> Unit,
    onNavigateTarget: (AppMoreTarget) -> Unit,
    viewModel: NotificationsViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    /**
     * An unknown initialTab, for example "archive", makes indexOfFirst return -1, which takeIf
     * rejects, so the screen falls back to index 0.
     */
    val initialIndex = tabs.indexOfFirst { it.key == initialTab }.takeIf { it >= 0 } ?: 0
    /**
     * rememberSaveable keeps the chosen tab across configuration changes; initialIndex only seeds
     * the first composition.
     */
    var selectedIndex by rememberSaveable { mutableStateOf(initialIndex) }
    val selectedTab = tabs[selectedIndex].key
    /**
     * Keyed on initialMessageId, so a new id resets the flag and lets that message open once.
     */
    var initialMessageHandled by rememberSaveable(initialMessageId) { mutableStateOf(false) }
    /**
     * dialogItem and showDeleteDialog use plain remember, so an open dialog is not restored after
     * the activity is recreated.
     */
    var dialogItem by remember { mutableStateOf<NotificationItem?>(null) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    /**
     * Runs on first composition and again on every tab switch, so each tab is loaded when shown;
     * only the retry button passes the extra true argument.
     */
    LaunchedEffect(selectedTab) {
        viewModel.load(selectedTab)
    }
    /**
     * Keyed on the message value: each new message is shown once through MitatoMessageCenter and
     * then handed back to the view model with consumeMessage.
     */
    LaunchedEffect(state.message) {
        state.message?.let {
            MitatoMessageCenter.show(it)
            viewModel.consumeMessage()
        }
    }

    /**
     * Any key other than "public" or "personal" maps to the fresh tab's state.
     */
    val tabState = when (selectedTab) {
        "public" -> state.publicMessages
        "personal" -> state.personal
        else -> state.fresh
    }
    /**
     * One list state per tab keeps each tab's scroll position when the user switches tabs;
     * activeListState picks the one bound to the LazyColumn.
     */
    val freshListState = rememberLazyListState()
    val publicListState = rememberLazyListState()
    val personalListState = rememberLazyListState()
    val activeListState = when (selectedTab) {
        "public" -> publicListState
        "personal" -> personalListState
        else -> freshListState
    }

    // Requests the next page once the last visible row gets close to the end of the list.
    LaunchedEffect(activeListState, selectedTab, tabState.items.size, tabState.endReached, tabState.loadingMore) {
        // The effect restarts whenever the item count or a paging flag changes, so a fresh
        // collector re-checks the current position against the new size. distinctUntilChanged
        // drops layout passes that leave the last visible index unchanged.
        snapshotFlow { activeListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (lastVisibleIndex >= tabState.items.size - 4) {
                    // The actions header takes list index 0, so list index i shows items[i - 1].
                    // With 20 items the threshold is 16, so paging starts once the last visible
                    // row is items[15], about four rows before the end.
                    viewModel.loadMore(selectedTab)
                }
            }
    }

    /**
     * Keyed on both item lists, so the check runs again after each page arrives until the message
     * with initialMessageId appears. initialMessageHandled stops it from reopening after the
     * dialog is dismissed.
     */
    LaunchedEffect(initialMessageId, state.publicMessages.items, state.personal.items) {
        if (initialMessageId > 0 && !initialMessageHandled && dialogItem == null) {
            // Any initialTab other than "public" searches the personal list. Only an item whose
            // destination type is "message" opens the dialog.
            val source = if (initialTab == "public") state.publicMessages.items else state.personal.items
            val target = source.firstOrNull { it.id == initialMessageId }
            if (target != null && target.destination.type == "message") {
                // The flag is set before markRead, so list updates caused by marking the item read
                // find it set and do nothing.
                initialMessageHandled = true
                viewModel.markRead(initialTab, target)
                dialogItem = target
            }
        }
    }

    /**
     * Pads for the safe-drawing insets so the top bar and list stay clear of the system bars and
     * cutouts.
     */
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        AccountChildTopBar(title = "اعلان‌ها", onBack = onBack)
        // The counts must be in the same order as tabs, because the badge for index i reads
        // counts[i].
        NotificationSegmentedTabs(
            selectedIndex = selectedIndex,
            counts = listOf(
                state.counts.fresh,
                state.counts.publicMessages,
                state.counts.personal,
            ),
            onSelect = { selectedIndex = it },
        )

        // The spinner and error views replace the list only while it is empty. Once items exist, a
        // later reload or error leaves them on screen.
        when {
            tabState.loading && tabState.items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            // Retry reloads the same tab with the extra true argument, unlike the load triggered
            // by a tab change.
            tabState.error != null && tabState.items.isEmpty() -> ErrorState(
                message = tabState.error,
                onRetry = { viewModel.load(selectedTab, true) },
                modifier = Modifier.fillMaxSize(),
            )
            tabState.items.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "اعلانی در این بخش وجود ندارد",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.5.sp,
                )
            }
            else -> LazyColumn(
                state = activeListState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 11.dp, top = 4.dp, end = 11.dp, bottom = 118.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // The actions row is the first list item, so it scrolls with the list. Prefixing
                // this key and every item key with the tab keeps keys distinct between tabs.
                item(key = "$selectedTab:actions") {
                    // Delete-all is offered only on the personal tab. Both actions are disabled
                    // while state.mutationLoading is true.
                    NotificationInlineActions(
                        showDelete = selectedTab == "personal",
                        enabled = !state.mutationLoading,
                        onReadAll = { viewModel.markAllRead(selectedTab) },
                        onDelete = { showDeleteDialog = true },
                    )
                }
                items(
                    items = tabState.items,
                    key = { "$selectedTab:${it.id}" },
                ) { item ->
                    if (selectedTab == "personal") {
                        // Personal items use the message-card layout, while fresh and public items
                        // use the image card. Both mark the item read before routing the tap.
                        MessageNotificationCard(
                            item = item,
                            onClick = {
                                viewModel.markRead(selectedTab, item)
                                onItemClick(item, onNavigateTarget) { dialogItem = item }
                            },
                        )
                    } else {
                        FreshNotificationCard(
                            item = item,
                            onClick = {
                                viewModel.markRead(selectedTab, item)
                                onItemClick(item, onNavigateTarget) { dialogItem = item }
                            },
                        )
                    }
                }
                // The spinner row adds one extra index at the end of the list while the next page
                // loads.
                if (tabState.loadingMore) {
                    item {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog prefers the full body and falls back to shortText when the body is blank. Only
     * onDismiss clears dialogItem and closes it.
     */
    dialogItem?.let { item ->
        MitatoMessageDialog(
            title = item.title,
            body = item.body.ifBlank { item.shortText },
            image = item.image,
            onDismiss = { dialogItem = null },
        )
    }

    /**
     * Confirming closes the dialog and then asks the view model to clear personal notifications.
     * Cancelling or dismissing only closes it.
     */
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    viewModel.clearPersonal()
                }) {
                    Text("حذف")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("لغو")
                }
            },
            title = { Text("حذف نوتیف‌ها") },
            text = { Text("همه نوتیف‌های شما حذف می‌شوند.") },
        )
    }
}

/**
 * Draws the tabs as equal-width segments inside a tinted track. Selection is hoisted, so a tap
 * only reports its index through onSelect.
 */
@Composable
private fun NotificationSegmentedTabs(
    selectedIndex: Int,
    counts: List<Int>,
    onSelect: (Int) -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 7.dp),
        shape = RoundedCornerShape(13.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            tabs.forEachIndexed { index, tab ->
                val selected = selectedIndex == index
                // weight(1f) splits the width equally between the tabs. The selected segment gets
                // the surface colour and a 1 dp shadow, so it stands out from the transparent
                // ones.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onSelect(index) },
                    shape = RoundedCornerShape(10.dp),
                    color = if (selected) MaterialTheme.colorScheme.surface else Color.Transparent,
                    shadowElevation = if (selected) 1.dp else 0.dp,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = tab.label,
                            color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 9.4.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        )
                        // getOrNull guards against a counts list shorter than tabs. A missing or
                        // zero count hides the badge and its spacer.
                        if ((counts.getOrNull(index) ?: 0) > 0) {
                            Spacer(Modifier.width(4.dp))
                            NotificationCountBadge(counts[index])
                        }
                    }
                }
            }
        }
    }
}

/**
 * Row of small list actions: read-all always, plus delete-all when showDelete is true.
 */
@Composable
private fun NotificationInlineActions(
    showDelete: Boolean,
    enabled: Boolean,
    onReadAll: () -> Unit,
    onDelete: () -> Unit,
) {
    // Forcing right-to-left places read-all at the right edge, with delete after it, whatever the
    // device locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CompactAction(text = "خواندن همه", enabled = enabled, onClick = onReadAll)
            if (showDelete) {
                CompactAction(
                    text = "حذف نوتیف‌ها",
                    enabled = enabled,
                    destructive = true,
                    onClick = onDelete,
                )
            }
        }
    }
}

/**
 * Small outlined text button. When disabled it ignores clicks and dims its text, and that dimming
 * takes priority over the destructive error colour.
 */
@Composable
private fun CompactAction(
    text: String,
    enabled: Boolean,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(9.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.035f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f)),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = when {
                !enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
                destructive -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Card with a fixed 45×61 dp image slot, a one-line title, an optional badge, the relative time
 * and up to two lines of shortText. The image slot keeps its size and tinted background whatever
 * item.image holds.
 */
@Composable
internal fun FreshNotificationCard(
    item: NotificationItem,
    onClick: () -> Unit,
) {
    NotificationCardSurface(item = item, onClick = onClick) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = item.image,
                    contentDescription = null,
                    modifier = Modifier
                        .width(45.dp)
                        .height(61.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(9.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = item.title,
                            modifier = Modifier.weight(1f),
                            fontSize = 10.7.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(7.dp))
                        Column(
                            modifier = Modifier,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.End,
                        ) {
                            // The badge and the spacer below it are drawn only for a non-blank
                            // badge, so the time label moves up when there is none.
                            if (item.badge.isNotBlank()) {
                                Text(
                                    text = item.badge,
                                    color = Color.Black,
                                    fontSize = 6.9.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(5.dp))
                                        .background(Color.White)
                                        .padding(horizontal = 5.dp, vertical = 1.5.dp),
                                )
                                Spacer(Modifier.height(3.dp))
                            }
                            Text(
                                text = relativeTime(item.createdAt),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 7.8.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = item.shortText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.2.sp,
                        lineHeight = 14.5.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Personal-message card. It shows the image only when item.image is non-blank and otherwise a
 * smaller 34 dp placeholder tile. The preview falls back to body when shortText is blank, which is
 * the reverse of the dialog's fallback order.
 */
@Composable
internal fun MessageNotificationCard(
    item: NotificationItem,
    onClick: () -> Unit,
) {
    NotificationCardSurface(item = item, onClick = onClick) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (item.image.isNotBlank()) {
                    AsyncImage(
                        model = item.image,
                        contentDescription = null,
                        modifier = Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Surface(
                        modifier = Modifier.size(34.dp),
                        shape = RoundedCornerShape(9.dp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.055f),
                    ) { }
                }
                Spacer(Modifier.width(9.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = item.title,
                            modifier = Modifier.weight(1f),
                            fontSize = 10.6.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(
                            text = relativeTime(item.createdAt),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 7.8.sp,
                        )
                    }
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = item.shortText.ifBlank { item.body },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.1.sp,
                        lineHeight = 14.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Shared card frame that makes the whole card the click target. Read items get a lighter container
 * (alpha 0.32 against 0.52) and a fixed grey border, while unread items get a faint primary-tinted
 * border.
 */
@Composable
private fun NotificationCardSurface(
    item: NotificationItem,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val readBorder = Color(0xFF60646C)
    val container = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (item.read) 0.32f else 0.52f)
    val border = if (item.read) readBorder else MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(17.dp),
        color = container,
        border = BorderStroke(1.dp, border),
    ) {
        content()
    }
}

/**
 * Routes a tap by destination type. "message" calls showMessage, "none" does nothing, and any
 * other type is converted with toAppMoreTarget and handed to navigate when its target type is in
 * the accepted set. Types outside that set produce no action and no feedback.
 */
internal fun onItemClick(
    item: NotificationItem,
    navigate: (AppMoreTarget) -> Unit,
    showMessage: () -> Unit,
) {
    when (item.destination.type) {
        "message" -> showMessage()
        "none" -> Unit
        else -> {
            val target = item.destination.toAppMoreTarget()
            // Only target kinds the app can open are forwarded.
            when (target.type) {
                "screen", "hex_list", "taxonomy", "url", "title", "user_list" -> navigate(target)
            }
        }
    }
}

/**
 * Turns a server timestamp into a short age label using the device clock.
 */
private fun relativeTime(value: String?): String {
    // A null value returns an empty string, so the card shows no time.
    val eventMillis = value?.let { serverTimestampMillis(it) } ?: return ""
    // A timestamp ahead of the device clock gives a negative difference, which is clamped to 0 and
    // shown with the under-a-minute label.
    val seconds = ((System.currentTimeMillis() - eventMillis) / 1_000L).coerceAtLeast(0L)
    // Integer division floors each unit; months count as 30-day spans and years as 365-day spans.
    // For example, 7,500 s gives 7,500 / 3,600 = 2 hours, and 40 days (3,456,000 s) gives
    // 3,456,000 / 2,592,000 = 1 month.
    return when {
        seconds < 60L -> "لحظاتی پیش"
        seconds < 3_600L -> "${seconds / 60} دقیقه پیش"
        seconds < 86_400L -> "${seconds / 3_600} ساعت پیش"
        seconds < 2_592_000L -> "${seconds / 86_400} روز پیش"
        seconds < 31_536_000L -> "${seconds / 2_592_000} ماه پیش"
        else -> "${seconds / 31_536_000} سال پیش"
    }
}
