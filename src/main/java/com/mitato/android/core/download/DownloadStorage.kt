/*
 * Downloads are first written to a staging file under the app's no-backup directory. publish then
 * copies the file to one of three places: a user-chosen document tree when a tree URI is given,
 * MediaStore Downloads/MitaTo from Android Q, or the public Downloads/MitaTo folder through direct
 * file access on older versions. Each publish path deletes the staging file only after the copy
 * succeeds, and on failure it removes the target entry it created. deletePublished,
 * publishedExists and openIntent later work from the stored record, and they check contentUri
 * before filePath.
 */
package com.mitato.android.core.download

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

internal class DownloadStorage(private val context: Context) {
    /**
     * The staging name is "<id>.<extension>.part", so id "a1" with extension "mp4" gives
     * "a1.mp4.part". mkdirs runs on every call so the directory exists before anything is written.
     */
    fun stagingFile(id: String, extension: String): File =
        File(File(context.noBackupFilesDir, "media-downloads").apply { mkdirs() }, "$id.$extension.part")

    /**
     * Matching on the "<id>." prefix and the ".part" suffix removes the staging file whatever
     * extension it was created with. A missing directory makes listFiles return null, which is
     * treated as an empty list.
     */
    fun deleteStaging(id: String) {
        File(context.noBackupFilesDir, "media-downloads")
            .listFiles()
            .orEmpty()
            .filter { it.name.startsWith("$id.") && it.name.endsWith(".part") }
            .forEach { runCatching { it.delete() } }
    }

    /**
     * A blank treeUri means the default Download/MitaTo folder. From Android Q that folder goes
     * through MediaStore, so no permission or folder is needed.
     */
    fun prepareDestination(treeUri: String = "") {
        if (treeUri.isNotBlank()) {
            DownloadDestination.validate(context, treeUri)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        // Before Q the public folder is written directly, so WRITE_EXTERNAL_STORAGE must be
        // granted or error throws IllegalStateException.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (!granted) error("برای ذخیره در Download/MitaTo مجوز حافظه لازم است")
        val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MitaTo")
        // A false result from mkdirs is only treated as a failure when the folder still does not
        // exist.
        if (!target.exists() && !target.mkdirs()) error("ساخت پوشه Download/MitaTo انجام نشد")
    }

    fun publish(
        staging: File,
        fileName: String,
        mime: String,
        treeUri: String
    ): PublishedDownload {
        // A missing or zero-length staging file fails here, before any destination entry is
        // created.
        if (!staging.isFile || staging.length() <= 0L) error("فایل دانلودشده خالی است")
        if (treeUri.isNotBlank()) return publishDocument(staging, fileName, mime, treeUri)
        // A non-blank treeUri takes priority at every API level. Only the default folder depends
        // on the SDK version.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            publishMediaStore(staging, fileName, mime)
        } else {
            // Called with no argument, this re-checks the permission and creates the folder just
            // before the direct copy.
            prepareDestination()
            publishLegacy(staging, fileName)
        }
    }

    /**
     * The two references are tried independently and every failure is swallowed, so deleting an
     * already-removed download does nothing. Document URIs go through DocumentsContract and other
     * content URIs go through ContentResolver.delete.
     */
    fun deletePublished(record: DownloadRecord) {
        if (record.contentUri.isNotBlank()) {
            runCatching {
                val uri = Uri.parse(record.contentUri)
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    DocumentsContract.deleteDocument(context.contentResolver, uri)
                } else {
                    context.contentResolver.delete(uri, null, null)
                }
            }
        }
        if (record.filePath.isNotBlank()) {
            runCatching { File(record.filePath).takeIf { it.exists() }?.delete() }
        }
    }

    fun publishedExists(record: DownloadRecord): Boolean {
        if (record.contentUri.isNotBlank()) {
            // The content URI counts as present only if it opens for reading. Any exception, such
            // as a revoked grant or a removed entry, yields false, and filePath is not consulted
            // in that case.
            return runCatching {
                context.contentResolver.openFileDescriptor(Uri.parse(record.contentUri), "r")?.use { true } == true
            }.getOrDefault(false)
        }
        return record.filePath.isNotBlank() && File(record.filePath).isFile
    }

    fun openIntent(record: DownloadRecord): Intent? {
        if (record.status != DownloadStatus.COMPLETED) return null
        val uri = when {
            record.contentUri.isNotBlank() -> Uri.parse(record.contentUri)
            record.filePath.isNotBlank() -> runCatching {
                // The path is wrapped with the "<packageName>.files" authority. If getUriForFile
                // throws, for example for a path outside the provider's roots, the result is null
                // and no intent is returned.
                FileProvider.getUriForFile(context, "${context.packageName}.files", File(record.filePath))
            }.getOrNull()
            else -> null
        } ?: return null
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, record.mime.ifBlank { "video/*" })
            // NEW_TASK allows starting from a non-activity context, and the read grant lets the
            // viewing app open the URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun publishDocument(
        staging: File,
        fileName: String,
        mime: String,
        treeUri: String
    ): PublishedDownload {
        prepareDestination(treeUri)
        val parent = DownloadDestination.documentUri(treeUri)
        val created = DocumentsContract.createDocument(context.contentResolver, parent, mime, fileName)
            ?: error("ساخت فایل در پوشه انتخاب‌شده انجام نشد")
        return try {
            val copied = context.contentResolver.openOutputStream(created, "w")?.use { output ->
                staging.inputStream().buffered(128 * 1024).use { input -> input.copyTo(output, 128 * 1024) }
            } ?: error("نوشتن فایل در پوشه انتخاب‌شده انجام نشد")
            // copyTo returns the number of bytes copied, so comparing it with the staging length
            // catches a short write.
            if (copied != staging.length()) error("ذخیره فایل کامل نشد")
            staging.delete()
            PublishedDownload(
                created.toString(),
                "",
                DownloadDestination.label(context, treeUri)
            )
        } catch (failure: Throwable) {
            // Any failure after createDocument, including the length mismatch, deletes the created
            // document and then rethrows the original error.
            runCatching { DocumentsContract.deleteDocument(context.contentResolver, created) }
            throw failure
        }
    }

    private fun publishMediaStore(staging: File, fileName: String, mime: String): PublishedDownload {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/MitaTo")
            // IS_PENDING 1 keeps the entry pending while it is written. The update below clears it
            // to 0 only after the copy finishes.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("ساخت فایل در Download/MitaTo انجام نشد")
        return try {
            context.contentResolver.openOutputStream(uri, "w")?.use { output ->
                staging.inputStream().buffered(128 * 1024).use { input -> input.copyTo(output, 128 * 1024) }
            } ?: error("نوشتن فایل دانلودشده انجام نشد")
            context.contentResolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null
            )
            staging.delete()
            PublishedDownload(uri.toString(), "", "Download/MitaTo")
        } catch (failure: Throwable) {
            // A failed copy or update deletes the pending row so no half-written entry is left,
            // then rethrows.
            runCatching { context.contentResolver.delete(uri, null, null) }
            throw failure
        }
    }

    private fun publishLegacy(staging: File, fileName: String): PublishedDownload {
        val folder = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "MitaTo"
        ).apply { mkdirs() }
        val target = uniqueFile(folder, fileName)
        // overwrite=false makes the copy throw rather than replace a file that appeared after
        // uniqueFile checked. A copy that fails midway takes its truncated file with it.
        try {
            staging.copyTo(target, overwrite = false)
        } catch (failure: Throwable) {
            // FileAlreadyExistsException means the file belongs to another writer, so it is left
            // in place.
            if (failure !is FileAlreadyExistsException) target.delete()
            throw failure
        }
        staging.delete()
        // scanFile asks the media scanner to index the new file, and this call does not wait for
        // the result.
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), null, null)
        return PublishedDownload("", target.absolutePath, "Download/MitaTo")
    }

    /**
     * Returns the first free name. If "clip.mp4" is taken it tries "clip (2).mp4", then "clip
     * (3).mp4", and so on, and a name without an extension such as "clip" becomes "clip (2)".
     */
    private fun uniqueFile(directory: File, fileName: String): File {
        val initial = File(directory, fileName)
        if (!initial.exists()) return initial
        // Only the text after the last dot counts as the extension, so "a.tar.gz" yields base
        // "a.tar" and candidate "a.tar (2).gz".
        val extension = initial.extension.takeIf { it.isNotBlank() }?.let { ".$it" } ?: ""
        val base = initial.name.removeSuffix(extension)
        var index = 2
        while (true) {
            val candidate = File(directory, "$base ($index)$extension")
            if (!candidate.exists()) return candidate
            index += 1
        }
    }
}
