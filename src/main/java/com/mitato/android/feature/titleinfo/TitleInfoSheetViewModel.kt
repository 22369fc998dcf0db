/*
 * Loads one title's detail from the app container's content repository and publishes it as a
 * read-only state flow. Each load start, success or failure replaces the whole state, so loading,
 * detail and error never mix.
 */
package com.mitato.android.feature.titleinfo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitato.android.MitatoApplication
import com.mitato.android.core.network.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TitleInfoSheetViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the application to be MitatoApplication; any other Application type throws
     * at construction.
     */
    private val repository = (application as MitatoApplication).container.contentRepository
    private val _state = MutableStateFlow(TitleInfoSheetState())
    val state: StateFlow<TitleInfoSheetState> = _state.asStateFlow()

    fun load(titleId: Int, force: Boolean = false) {
        // Non-positive ids are ignored and leave the state unchanged.
        if (titleId <= 0) return
        val current = _state.value
        // Only a title whose detail already loaded is skipped; one still loading or failed is
        // fetched again, and force bypasses the check.
        if (!force && current.titleId == titleId && current.detail != null) return
        // Clears the previous title's detail and error before fetching.
        _state.value = TitleInfoSheetState(titleId = titleId, loading = true)
        viewModelScope.launch {
            runCatching { repository.detail(titleId, force) }
                .onSuccess { detail ->
                    // Drop results for a title that is no longer the current one.
                    if (_state.value.titleId == titleId) {
                        _state.value = TitleInfoSheetState(titleId = titleId, detail = detail)
                    }
                }
                .onFailure { error ->
                    if (_state.value.titleId == titleId) {
                        // Failures get the same stale-title check as successes.
                        _state.value = TitleInfoSheetState(
                            titleId = titleId,
                            error = error.userMessage("دریافت اطلاعات انجام نشد")
                        )
                    }
                }
        }
    }

}
