/*
 * Handles a user-chosen Storage Access Framework folder. persist takes read and write permission
 * on a tree URI and then calls validate. validate confirms the grant is still held and that the
 * root document is a directory that allows creating children. documentUri turns the tree URI into
 * the root document URI those queries need. label builds a readable folder name.
 */
package com.mitato.android.core.download

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

object DownloadDestination {
    /**
     * Returned by label when no tree URI is set.
     */
    const val DEFAULT_LABEL = "Download/MitaTo"

    fun documentUri(treeUri: String): Uri {
        val tree = Uri.parse(treeUri)
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
    }

    fun persist(context: Context, uri: Uri) {
        require(
            uri.scheme == "content" &&
                uri.pathSegments.size >= 2 &&
                uri.pathSegments.first() == "tree" &&
                runCatching { DocumentsContract.getTreeDocumentId(uri).isNotBlank() }.getOrDefault(false),
        ) { "یک پوشه انتخاب کنید" }
        // Permission is taken first because validate requires both read and write grants in
        // persistedUriPermissions.
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        validate(context, uri.toString())
    }

    fun validate(context: Context, treeUri: String) {
        val uri = Uri.parse(treeUri)
        // Uri equality is compared, so treeUri must match the persisted URI's string form.
        val persisted = context.contentResolver.persistedUriPermissions.any {
            it.uri == uri && it.isReadPermission && it.isWritePermission
        }
        check(persisted) { "دسترسی به پوشه دانلود قطع شده؛ آن را دوباره از تنظیمات انتخاب کنید" }
        // A null cursor or no rows yields false; indexes 0 and 1 follow the projection order.
        val writable = context.contentResolver.query(
            documentUri(treeUri),
            arrayOf(
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_FLAGS,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            cursor.moveToFirst() &&
                cursor.getString(0) == DocumentsContract.Document.MIME_TYPE_DIR &&
                cursor.getInt(1) and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE != 0
        } ?: false
        check(writable) { "پوشه دانلود قابل نوشتن نیست؛ پوشه دیگری انتخاب کنید" }
    }

    fun label(context: Context, treeUri: String): String {
        if (treeUri.isBlank()) return DEFAULT_LABEL
        val uri = Uri.parse(treeUri)
        // Document id "primary:Music/MitaTo" gives the internal-storage label plus
        // "/Music/MitaTo"; "1234-ABCD:" gives the volume label with no path.
        if (uri.authority == "com.android.externalstorage.documents") {
            val documentId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrDefault("")
            val volume = documentId.substringBefore(':')
            val path = documentId.substringAfter(':', "").takeIf(String::isNotBlank)
            val volumeLabel = if (volume == "primary") "حافظه داخلی" else "حافظه $volume"
            return "$volumeLabel${path?.let { "/$it" }.orEmpty()}"
        }
        // Any exception, missing row or blank name falls back to a fixed prompt to check access.
        val displayName = runCatching {
            context.contentResolver.query(
                documentUri(treeUri),
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull()
        return displayName?.takeIf(String::isNotBlank) ?: "پوشه انتخاب‌شده (دسترسی را بررسی کنید)"
    }
}
