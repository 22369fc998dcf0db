/*
 * Persists access to a picked download folder on the IO dispatcher, then stores its URI in
 * preferences, passes it to treeUri and shows a message. choosingFolder is set true first and
 * false in finally, so it resets after success, failure or cancellation.
 */
package com.mitato.android.feature.profile

import android.content.Context
import android.net.Uri
import com.mitato.android.core.download.DownloadDestination
import com.mitato.android.core.settings.PlaybackDownloadPreferences
import com.mitato.android.ui.components.MitatoMessageCenter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickPlaybackDownloadFolder(
    preferences: PlaybackDownloadPreferences,
    uri: Uri,
    choosingFolder: (Boolean) -> Unit,
    context: Context,
    treeUri: (String) -> Unit,
) {
    choosingFolder(true)
    try {
        withContext(Dispatchers.IO) {
            DownloadDestination.persist(context, uri)
        }
        // Runs only after persist returns, so a failed persist leaves the stored folder unchanged.
        preferences.downloadTreeUri = uri.toString()
        treeUri(uri.toString())
        MitatoMessageCenter.show("محل ذخیره دانلودهای جدید تغییر کرد")
    } catch (_: SecurityException) {
        MitatoMessageCenter.show("مجوز پوشه ذخیره نشد؛ پوشه را دوباره انتخاب کنید")
    } catch (error: Exception) {
        // Rethrows cancellation so the coroutine still stops and no message is shown.
        if (error is CancellationException) throw error
        MitatoMessageCenter.show(error.message ?: "انتخاب پوشه انجام نشد")
    } finally {
        choosingFolder(false)
    }
}
