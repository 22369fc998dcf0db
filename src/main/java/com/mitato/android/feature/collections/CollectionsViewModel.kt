/*
 * Holds the collections screen state, forwarding search, genre choice, paging and retry to a
 * CollectionDirectory fed by the repository's collections fetch, and exposing that directory's
 * state.
 */
package com.mitato.android.feature.collections

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.mitato.android.MitatoApplication
import com.mitato.android.core.data.ContentRepository

import kotlinx.coroutines.flow.StateFlow

class CollectionsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The Application must be a MitatoApplication, or construction throws.
     */
    private val repository: ContentRepository =
        (application as MitatoApplication).container.contentRepository
    private val directory =
        CollectionDirectory(
            scope = viewModelScope,
            fetch = repository::collections,
        )
    val state: StateFlow<CollectionDirectoryState> = directory.state

    /**
     * The first load starts at construction, and because init comes after the directory property,
     * directory is already built here.
     */
    init {
        directory.load()
    }

    fun search(value: String) {
        directory.search(value)
    }

    fun selectGenre(id: String) {
        directory.selectGenre(id)
    }

    fun loadMore() {
        directory.loadMore()
    }

    fun retry() {
        directory.retry()
    }
}
