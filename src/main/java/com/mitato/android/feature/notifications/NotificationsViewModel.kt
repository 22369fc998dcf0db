package com.mitato.android.feature.notifications

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.MitatoApplication
import com.mitato.android.core.model.NotificationItem
import com.mitato.android.core.model.NotificationMutationResult
import com.mitato.android.core.network.userMessage
import com.mitato.android.core.notifications.NotificationReadState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotificationsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = (application as MitatoApplication).container.notificationRepository
    private val _state = MutableStateFlow(NotificationsUiState())
    val state: StateFlow<NotificationsUiState> = _state.asStateFlow()
    private val readState = NotificationReadState()
    private val reading = mutableSetOf<Pair<String, Int>>()
    private var countsRevision = 0
    /** A counts refresh asked for while one runs; it follows that one. */
    private var countsRefreshPending = false

    init {
        refreshCounts()
        viewModelScope.launch {
            repository.changes.collectLatest { change ->
                val receipt = change.receipt
                if (receipt != null) {
                    acceptRead(receipt)
                } else {
                    refreshCounts()
                    val tab = change.tab
                    if (!tab.isNullOrBlank() && tabState(tab).loaded) {
                        load(tab, force = true)
                    }
                }
            }
        }
    }

    fun refreshCounts() {
        if (_state.value.countsLoading) {
            countsRefreshPending = true
            return
        }
        val revision = countsRevision
        _state.update { it.copy(countsLoading = true) }
        viewModelScope.launch {
            // Counts fetched before a newer read receipt arrived are discarded.
            runCatching { repository.counts() }
                .onSuccess { value -> _state.update { it.copy(counts = if (revision == countsRevision) value else it.counts, countsLoading = false) } }
                .onFailure { _state.update { it.copy(countsLoading = false) } }
            if (countsRefreshPending) {
                countsRefreshPending = false
                refreshCounts()
            }
        }
    }

    fun load(tab: String, force: Boolean = false) {
        val current = tabState(tab)
        if (current.loading || current.loadingMore || (current.loaded && !force)) return
        setTab(
            tab,
            current.copy(
                items = if (force) emptyList() else current.items,
                page = if (force) 0 else current.page,
                endReached = false,
                loading = true,
                error = null
            )
        )
        viewModelScope.launch {
            runCatching { repository.page(tab = tab, page = 1) }
                .onSuccess { page ->
                    setTab(
                        tab,
                        NotificationTabState(
                            items = page.items,
                            page = 1,
                            endReached = page.meta.pages <= 1 || page.items.isEmpty(),
                            loaded = true
                        )
                    )
                }
                .onFailure { throwable ->
                    setTab(
                        tab,
                        tabState(tab).copy(
                            loading = false,
                            loaded = true,
                            error = throwable.userMessage("دریافت اعلان‌ها انجام نشد")
                        )
                    )
                }
        }
    }

    fun loadMore(tab: String) {
        val current = tabState(tab)
        if (!current.loaded || current.loading || current.loadingMore || current.endReached) return
        val next = current.page + 1
        setTab(tab, current.copy(loadingMore = true, error = null))
        viewModelScope.launch {
            runCatching { repository.page(tab = tab, page = next) }
                .onSuccess { page ->
                    val source = tabState(tab)
                    setTab(
                        tab,
                        source.copy(
                            items = (source.items + page.items).distinctBy { it.id },
                            page = next,
                            endReached = next >= page.meta.pages || page.items.isEmpty(),
                            loadingMore = false,
                            loaded = true
                        )
                    )
                }
                .onFailure { throwable ->
                    setTab(
                        tab,
                        tabState(tab).copy(
                            loadingMore = false,
                            error = throwable.userMessage("دریافت ادامه اعلان‌ها انجام نشد")
                        )
                    )
                }
        }
    }

    fun markAllRead(tab: String) {
        if (_state.value.mutationLoading) return
        _state.update { it.copy(mutationLoading = true) }
        viewModelScope.launch {
            runCatching { repository.markAllRead(tab) }
                .onSuccess { receipt ->
                    acceptRead(receipt)
                    _state.update { it.copy(mutationLoading = false, message = "همه اعلان‌های این بخش خوانده شد") }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    _state.update { it.copy(mutationLoading = false, message = throwable.userMessage("ثبت خواندن اعلان‌ها انجام نشد")) }
                }
        }
    }

    fun markRead(tab: String, item: NotificationItem) {
        val key = tab to item.id
        if (item.read || item.id <= 0 || !reading.add(key)) return
        viewModelScope.launch {
            try {
                acceptRead(repository.markRead(tab, item.id))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(message = e.userMessage("ثبت خواندن اعلان انجام نشد")) }
            } finally {
                reading.remove(key)
            }
        }
    }

    private fun acceptRead(receipt: NotificationMutationResult) {
        countsRevision++
        readState.record(receipt)
        setTab(receipt.tab, tabState(receipt.tab))
        _state.update { it.copy(counts = receipt.counts) }
    }

    fun clearPersonal() {
        if (_state.value.mutationLoading) return
        _state.update { it.copy(mutationLoading = true) }
        viewModelScope.launch {
            runCatching { repository.clearPersonal() }
                .onSuccess { receipt ->
                    _state.update {
                        it.copy(
                            personal = NotificationTabState(endReached = true, loaded = true),
                            counts = receipt.counts,
                            mutationLoading = false,
                            message = "پیام‌های من پاک شد"
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.update { it.copy(mutationLoading = false, message = throwable.userMessage("حذف اعلان‌ها انجام نشد")) }
                }
        }
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }

    private fun tabState(tab: String): NotificationTabState = when (tab) {
        "public" -> _state.value.publicMessages
        "personal" -> _state.value.personal
        else -> _state.value.fresh
    }

    private fun setTab(tab: String, value: NotificationTabState) {
        val recorded = value.copy(items = readState.apply(tab, value.items))
        _state.update {
            when (tab) {
                "public" -> it.copy(publicMessages = recorded)
                "personal" -> it.copy(personal = recorded)
                else -> it.copy(fresh = recorded)
            }
        }
    }
}
