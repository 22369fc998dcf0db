package com.mitato.android.core.progress

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per file; renaming loses saved progress.
 */
private val Context.progressDataStore: DataStore<Preferences> by preferencesDataStore(name = "mitato_continue_watching")
