/*
 * Stores the user's push-notification consent in private SharedPreferences and combines it with
 * the Android notification permission. From these it decides whether pushes may be shown and
 * whether to prompt. Accept and decline both record the current prompt version. A decline and a
 * platform-permission denial each store a timestamp that holds back re-prompting for 30 days.
 */
package com.mitato.android.core.notifications

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class NotificationConsentManager(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    enum class State {
        UNKNOWN,
        ACCEPTED,
        DECLINED,
    }

    /**
     * A missing or unrecognised stored value reads as UNKNOWN.
     */
    fun state(): State = when (preferences.getString(KEY_STATE, null)) {
        VALUE_ACCEPTED -> State.ACCEPTED
        VALUE_DECLINED -> State.DECLINED
        else -> State.UNKNOWN
    }

    fun isAccepted(): Boolean = state() == State.ACCEPTED

    fun hasPlatformPermission(): Boolean {
        // Below Android 13 (TIRAMISU) there is no runtime notification permission, so it counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
    }

    fun canReceivePush(): Boolean = isAccepted() && hasPlatformPermission()

    fun shouldPromptForPlatformPermission(nowMs: Long = System.currentTimeMillis()): Boolean {
        // Asks for the platform permission only when the user accepted in-app but the permission
        // is still missing.
        if (!isAccepted() || hasPlatformPermission()) return false
        val deniedAt = preferences.getLong(KEY_PLATFORM_DENIED_AT, 0L)
        // A zero or missing denial time prompts at once; otherwise the denial must be at least 30
        // days old.
        return deniedAt <= 0L || nowMs - deniedAt >= REPROMPT_AFTER_MS
    }

    fun markPlatformPermissionDenied(nowMs: Long = System.currentTimeMillis()) {
        preferences.edit().putLong(KEY_PLATFORM_DENIED_AT, nowMs).apply()
    }

    fun clearPlatformPermissionDenied() {
        preferences.edit().remove(KEY_PLATFORM_DENIED_AT).apply()
    }

    fun shouldPrompt(nowMs: Long = System.currentTimeMillis()): Boolean {
        val state = state()
        val promptVersion = preferences.getInt(KEY_PROMPT_VERSION, 0)
        // An acceptance stored under an older prompt version (below 3, or none stored, which reads
        // as 0) triggers a fresh prompt.
        if (state == State.ACCEPTED && promptVersion < CURRENT_PROMPT_VERSION) return true
        return when (state) {
            State.UNKNOWN -> true
            State.ACCEPTED -> false
            State.DECLINED -> {
                val declinedAt = preferences.getLong(KEY_DECLINED_AT, 0L)
                // The same 30-day rule as for the platform denial; a missing decline time means
                // prompt now.
                declinedAt <= 0L || nowMs - declinedAt >= REPROMPT_AFTER_MS
            }
        }
    }

    /**
     * Storing the current prompt version stops shouldPrompt from asking again after this
     * acceptance.
     */
    fun accept() {
        preferences.edit()
            .putString(KEY_STATE, VALUE_ACCEPTED)
            .putInt(KEY_PROMPT_VERSION, CURRENT_PROMPT_VERSION)
            .remove(KEY_DECLINED_AT)
            .apply()
    }

    fun decline(nowMs: Long = System.currentTimeMillis()) {
        preferences.edit()
            .putString(KEY_STATE, VALUE_DECLINED)
            .putInt(KEY_PROMPT_VERSION, CURRENT_PROMPT_VERSION)
            .putLong(KEY_DECLINED_AT, nowMs)
            .apply()
    }

    companion object {
        private const val PREFERENCES = "mitato_notification_consent"
        private const val KEY_STATE = "state"
        private const val KEY_DECLINED_AT = "declined_at"
        private const val KEY_PROMPT_VERSION = "prompt_version"
        private const val KEY_PLATFORM_DENIED_AT = "platform_denied_at"
        private const val VALUE_ACCEPTED = "accepted"
        private const val VALUE_DECLINED = "declined"
        private const val CURRENT_PROMPT_VERSION = 3
        const val REPROMPT_AFTER_DAYS = 30L
        /**
         * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; the product is a Long because
         * REPROMPT_AFTER_DAYS is a Long.
         */
        private const val REPROMPT_AFTER_MS = REPROMPT_AFTER_DAYS * 24 * 60 * 60 * 1000
    }
}
