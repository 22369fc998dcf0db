/*
 * Checks whether the ADM download app can take a video link, and hands the link to it.
 * resolveIntent tries three intent shapes in turn, each pinned to the ADM package, and returns the
 * first one that resolves. isAdmAvailable tests this with a placeholder URL, and effectiveEngine
 * uses that result to fall back to MITATO.
 */
package com.mitato.android.core.download

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.mitato.android.core.settings.DownloadEngine
import com.mitato.android.core.settings.PlaybackDownloadPreferences

object ExternalDownloader {
  private const val AdmPackage = "com.dv.adm"

  fun isAdmAvailable(context: Context): Boolean {
    return resolveIntent(
      context = context,
      url = "https://example.invalid/video.mp4",
      title = "",
    ) != null
  }

  /**
   * Falls back to MITATO when ADM is chosen but cannot be resolved.
   */
  fun effectiveEngine(context: Context, preferences: PlaybackDownloadPreferences): DownloadEngine =
    if (preferences.downloader == DownloadEngine.ADM && isAdmAvailable(context)) {
      DownloadEngine.ADM
    } else {
      DownloadEngine.MITATO
    }

  fun launchAdm(context: Context, url: String, fileName: String) {
    val intent = resolveIntent(context, url, fileName)
      ?: error("ADM در دسترس نیست؛ هکس دانلود را از تنظیمات انتخاب کنید")
    // A new-task flag is needed because the context may not be an Activity, so the target activity
    // needs its own task.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  private fun resolveIntent(context: Context, url: String, title: String): Intent? {
    val candidates = listOf(
      Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"),
      Intent(Intent.ACTION_VIEW, Uri.parse(url)),
      Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url),
    )
    for (base in candidates) {
      // setPackage and putExtra change the candidate in place and return it, so the intent
      // returned below carries both.
      val intent = base.setPackage(AdmPackage).putExtra(Intent.EXTRA_TITLE, title)
      val activity = context.packageManager.resolveActivity(
        intent,
        PackageManager.MATCH_DEFAULT_ONLY,
      )?.activityInfo
      // Only an enabled, exported activity inside the ADM package counts as a match.
      if (
        activity != null &&
        activity.enabled &&
        activity.exported &&
        activity.packageName == AdmPackage
      ) {
        return intent
      }
    }
    return null
  }
}
