package com.mitato.android.core.auth

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level, since two DataStores on the same file fail at runtime.
 */
internal val Context.mitatoAuthSessionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mitato_auth_session",
)
