/*
 * Persists a distribution snapshot as one JSON string in app-private shared preferences, decoding
 * it back on read and ignoring unknown keys.
 */
package com.mitato.android.core.release

import android.content.Context
import kotlinx.serialization.json.Json

class AndroidDistributionStorage(
    context: Context,
) : DistributionStorage {
    private val preferences = context.applicationContext
        .getSharedPreferences("mitato_public_release_v1", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * An empty snapshot when nothing is stored; a malformed value throws, which the repository
     * absorbs.
     */
    override fun read(): DistributionSnapshot = preferences.getString("snapshot", null)?.let {
        json.decodeFromString(DistributionSnapshot.serializer(), it)
    } ?: DistributionSnapshot()

    /**
     * apply() updates memory at once and writes to disk in the background, so write returns before
     * the disk write finishes.
     */
    override fun write(snapshot: DistributionSnapshot) {
        preferences
            .edit()
            .putString("snapshot", json.encodeToString(DistributionSnapshot.serializer(), snapshot))
            .apply()
    }
}
