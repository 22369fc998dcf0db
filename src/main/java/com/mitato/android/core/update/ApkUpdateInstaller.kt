/*
 * Downloads an update APK through DownloadManager, verifies it and hands it to the system
 * installer. start checks the release metadata, claims a single-download flag, registers a
 * completion receiver and then enqueues the download into app-specific external storage. When the
 * broadcast for that download id reports a final status, a background coroutine copies the file
 * into internal storage. It then checks the copy's SHA-256, package name, version code and signing
 * certificates against the running app and opens an install intent through a FileProvider URI.
 */
package com.mitato.android.core.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.mitato.android.core.model.AppRelease
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ApkUpdateInstaller {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later updates can
     * still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set while a download is in flight; the coroutine's finally block or a failed enqueue clears
     * it.
     */
    private val active = AtomicBoolean(false)

    fun start(context: Context, release: AppRelease) {
        val app = context.applicationContext
        val url = release.url.toHttpUrlOrNull()
        val official = "https://downloads.example/".toHttpUrlOrNull()
        // Only HTTPS downloads from the official host, with a SHA-256 hash and a minimum version code, are accepted
        if (url == null || official == null || url.scheme != "https" || url.host != official.host || url.port != official.port || url.username.isNotEmpty() || url.password.isNotEmpty() || !release.sha256.matches(Regex("[a-fA-F0-9]{64}")) || release.versionCode < 106) {
            message(app, "اطلاعات امن بروزرسانی کامل نیست؛ کمی بعد دوباره تلاش کن")
            return
        }
        if (!active.compareAndSet(false, true)) {
            message(app, "دانلود بروزرسانی در حال انجام است")
            return
        }
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A random UUID name keeps each attempt's download file distinct.
        val directory = File(app.getExternalFilesDir(null), "updates").apply { mkdirs() }
        val destination = File(directory, "${UUID.randomUUID()}.apk")
        // Assigned by enqueue after the receiver is registered, and read by the receiver to match
        // broadcasts to this download.
        var id = -1L
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE || intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != id) return
                // A null cursor or an empty result both become -1.
                val status = manager.query(DownloadManager.Query().setFilterById(id))?.use { if (it.moveToFirst()) it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else -1 } ?: -1
                // Pending, running and paused statuses return here and leave the receiver
                // registered for a later broadcast. A row that is gone (-1), as after a cancel
                // from the notification, ends the attempt like a failure.
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED && status != -1) return
                // Unregistering before launching means a repeated broadcast cannot start a second
                // verification, and errors from an already-removed receiver are ignored.
                try { app.unregisterReceiver(this) } catch (_: Throwable) {}
                scope.launch {
                    var stable: File? = null
                    try {
                        // check throws IllegalStateException, which the catch below turns into the
                        // failure toast.
                        check(status == DownloadManager.STATUS_SUCCESSFUL && destination.isFile)
                        val verified = File(app.filesDir, "updates").apply { mkdirs() }
                        // Removes copies left by earlier attempts before the new copy is written.
                        verified.listFiles()?.forEach { it.delete() }
                        stable = File(verified, "${UUID.randomUUID()}.apk")
                        // Every later check runs on this internal copy, and the external download
                        // is deleted in finally.
                        destination.copyTo(stable, overwrite = false)
                        // Verify hash, package name, version and signing certificates before offering the install
                        val hash = MessageDigest.getInstance("SHA-256")
                        stable.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val read = input.read(buffer); if (read < 0) break; hash.update(buffer, 0, read) } }
                        // Two lowercase hex digits per byte give 64 characters, which are compared
                        // case-insensitively because the sha256 pattern above also allows uppercase.
                        val digest = hash.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                        check(digest.equals(release.sha256, true))
                        // From Android P the signers come from signingInfo, while older releases
                        // use the deprecated signatures array, matching what signatures() reads.
                        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
                        val archive = app.packageManager.getPackageArchiveInfo(stable.absolutePath, flags) ?: error("Invalid APK")
                        val installed = app.packageManager.getPackageInfo(app.packageName, flags)
                        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
                        // An empty signer set is refused, so two unsigned results cannot count as
                        // equal. For example, an archive with version code 107 passes only when
                        // release.versionCode is also 107.
                        check(archive.packageName == app.packageName && code == release.versionCode.toLong() && code >= 106 && signatures(archive).isNotEmpty() && signatures(archive) == signatures(installed))
                        val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", stable)
                        // The application context has no task, so FLAG_ACTIVITY_NEW_TASK is
                        // required, and the read grant lets the installer open the content URI.
                        withContext(Dispatchers.Main) { app.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
                    } catch (_: Exception) { stable?.delete(); withContext(Dispatchers.Main) { message(app, "بروزرسانی تأیید نشد یا نصب باز نشد؛ دوباره تلاش کن") } }
                    finally { destination.delete(); active.set(false) }
                }
            }
        }
        try {
            // The receiver is registered before enqueue so that a completion broadcast cannot
            // arrive unheard.
            ContextCompat.registerReceiver(app, receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
            id = manager.enqueue(DownloadManager.Request(Uri.parse(url.toString())).setTitle("Updater").setDescription("در حال دانلود بروزرسانی…").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationUri(Uri.fromFile(destination)))
        } catch (_: Exception) { try { app.unregisterReceiver(receiver) } catch (_: Throwable) {}; destination.delete(); active.set(false); message(app, "شروع دانلود بروزرسانی انجام نشد") }
    }

    /**
     * Signer certificates are encoded as strings and collected into a set, which is empty when
     * none are present.
     */
    private fun signatures(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
        return signatures.orEmpty().map(Signature::toCharsString).toSet()
    }

    /**
     * Shows a long toast; the coroutine switches to the Main dispatcher before calling it.
     */
    private fun message(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}
