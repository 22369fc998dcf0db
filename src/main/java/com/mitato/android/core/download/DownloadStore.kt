/*
 * Holds the download records in a StateFlow that is loaded once from a JSON file at construction
 * and written back after each change. Every change takes one mutex. upsert, update and remove save
 * to disk at once through mutate, while updateTransient changes only memory until persist is
 * called. One instance per process is shared through the companion get.
 */
package com.mitato.android.core.download

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class DownloadStore private constructor(context: Context) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val file = File(context.applicationContext.filesDir, "downloads/downloads.json")
    private val mutex = Mutex()
    /**
     * The constructor blocks its calling thread on the IO dispatcher until the file is read, so
     * items already holds the saved list when first observed.
     */
    private val _items = MutableStateFlow(runBlocking(Dispatchers.IO) { readFromDisk() })
    val items: StateFlow<List<DownloadRecord>> = _items.asStateFlow()

    /**
     * Reads the current snapshot without taking the mutex.
     */
    suspend fun get(id: String): DownloadRecord? = _items.value.firstOrNull { it.id == id }

    suspend fun upsert(record: DownloadRecord) {
        // Dropping any record with the same id before appending makes this a replace-or-insert.
        mutate { current -> current.filterNot { it.id == record.id } + record }
    }

    suspend fun update(id: String, transform: (DownloadRecord) -> DownloadRecord) {
        mutate { current -> current.map { if (it.id == id) transform(it) else it } }
    }

    /**
     * Memory + UI state only; does not write downloads.json.
     */
    suspend fun updateTransient(id: String, transform: (DownloadRecord) -> DownloadRecord) {
        mutex.withLock {
            val next = _items.value.map { if (it.id == id) transform(it) else it }
            _items.value = normalize(next)
        }
    }

    /** Persists the current in-memory list. */
    suspend fun persist() {
        mutex.withLock {
            writeToDisk(_items.value)
        }
    }

    suspend fun remove(id: String): DownloadRecord? {
        var deleted: DownloadRecord? = null
        mutate { current ->
            deleted = current.firstOrNull { it.id == id }
            current.filterNot { it.id == id }
        }
        return deleted
    }

    private suspend fun mutate(block: (List<DownloadRecord>) -> List<DownloadRecord>) {
        mutex.withLock {
            // The block, the state update and the disk write all run under one lock, so concurrent
            // mutations cannot interleave.
            val next = normalize(block(_items.value))
            _items.value = next
            writeToDisk(next)
        }
    }

    private fun normalize(items: List<DownloadRecord>): List<DownloadRecord> {
        val seen = HashSet<String>()
        // Keeps the first record seen for each id, then orders newest updatedAtEpochMs first.
        return items
            .filter { seen.add(it.id) }
            .sortedByDescending { it.updatedAtEpochMs }
    }

    private suspend fun writeToDisk(items: List<DownloadRecord>) = withContext(Dispatchers.IO) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "downloads.tmp")
        val envelope = DownloadEnvelope(items = items)
        tmp.writeText(json.encodeToString(DownloadEnvelope.serializer(), envelope))
        // The temp file is renamed over the target; if the rename fails, its text is copied across
        // and the temp file is removed.
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText())
            tmp.delete()
        }
    }

    private fun readFromDisk(): List<DownloadRecord> {
        if (!file.isFile) return emptyList()
        val parsed = runCatching {
            json.decodeFromString(DownloadEnvelope.serializer(), file.readText())
        }.getOrNull() ?: return emptyList()
        // Only files with schemaVersion below 2 are filtered.
        val items = if (parsed.schemaVersion < 2) {
            parsed.items.filterNot { isLegacyBrokenCompletion(it) }
        } else {
            parsed.items
        }
        return normalize(items)
    }

    private fun isLegacyBrokenCompletion(record: DownloadRecord): Boolean {
        if (record.status != DownloadStatus.COMPLETED) return false
        val path = record.sourceUrl.substringBefore('?').lowercase()
        val videoPath = path.endsWith(".mp4") || path.endsWith(".mkv") || path.endsWith(".webm")
        // A completed record is dropped unless its lowercased path without the query ends in .mp4,
        // .mkv or .webm and both byte counts reach 524,288; "A.MP4?x=1" becomes "a.mp4" and passes
        // the extension check.
        return !videoPath || record.totalBytes < MIN_VALID_VIDEO_BYTES ||
            record.downloadedBytes < MIN_VALID_VIDEO_BYTES
    }

    companion object {
        private const val MIN_VALID_VIDEO_BYTES = 512L * 1024L

        @Volatile
        private var instance: DownloadStore? = null

        /**
         * Double-checked locking: only the first caller's context builds the instance.
         */
        fun get(context: Context): DownloadStore = instance ?: synchronized(this) {
            instance ?: DownloadStore(context).also { instance = it }
        }
    }
}
