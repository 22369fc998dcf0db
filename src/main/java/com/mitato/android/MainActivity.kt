/*
 * The activity reads launch flags and any notification payload from its intent into observable
 * state, draws an edge-to-edge Compose UI, and passes that state to the navigation host, which
 * clears each item through a callback once it has acted on it. After the host reports that startup
 * is complete, a delayed check may show a notification consent dialog. That dialog leads to the
 * platform permission request and, after a denial the system will no longer prompt for, to a
 * dialog that opens system settings. onNewIntent feeds later intents into the same state, and
 * onResume refreshes distribution data and resyncs push when consent and permission are both
 * present.
 */
package com.mitato.android

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.mitato.android.core.analytics.HexaAnalytics
import com.mitato.android.core.notifications.NotificationLaunch
import com.mitato.android.navigation.MitatoNavHost
import com.mitato.android.ui.components.NotificationConsentDialog
import com.mitato.android.ui.components.NotificationPermissionSettingsDialog
import com.mitato.android.ui.theme.MitatoTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * These flags are activity fields rather than remembered Compose state, so onNewIntent can set
     * them from outside the composition, and the composition recomposes when they change.
     */
    private val openUpdates = mutableStateOf(false)
    private val openDownloads = mutableStateOf(false)
    /**
     * A null value means no notification launch is pending; it is set from an intent and cleared
     * by onNotificationLaunchHandled.
     */
    private val notificationLaunch = mutableStateOf<NotificationLaunch?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HexaAnalytics.registerInstall(applicationContext)
        // Comparing with true turns a null intent or a missing extra into false.
        openUpdates.value = intent?.getBooleanExtra(EXTRA_OPEN_UPDATES, false) == true
        openDownloads.value = intent?.getBooleanExtra(EXTRA_OPEN_DOWNLOADS, false) == true
        notificationLaunch.value = notificationLaunchFrom(intent)
        // Content draws behind the system bars, and the transparent colours and disabled contrast
        // scrims (API 29+) leave the bar backgrounds to the Compose content.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        // With both flags false, the status and navigation bar icons are drawn light.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // This cast throws unless the application is a MitatoApplication; onResume uses a safe cast
        // and skips its work instead.
        val container = (application as MitatoApplication).container
        val notificationConsentManager = container.notificationConsentManager
        val activity = this
        setContent {
            MitatoTheme {
                // These flags are saveable, so they survive recreation. An open dialog stays open
                // after rotation, and a completed startup re-runs the effect below, which checks
                // the manager again after the delay.
                val startupExperienceComplete = rememberSaveable { mutableStateOf(false) }
                val showNotificationConsent = rememberSaveable { mutableStateOf(false) }
                val showPermissionSettings = rememberSaveable { mutableStateOf(false) }
                // The effect is keyed on the flag: it returns at once while the flag is false,
                // restarts when the host sets it to true, and only then waits the delay and asks
                // the manager whether to prompt.
                LaunchedEffect(startupExperienceComplete.value) {
                    if (!startupExperienceComplete.value) return@LaunchedEffect
                    delay(NOTIFICATION_CONSENT_DELAY_MS)
                    if (
                        notificationConsentManager.shouldPrompt() ||
                        notificationConsentManager.shouldPromptForPlatformPermission()
                    ) {
                        showNotificationConsent.value = true
                    }
                }
                // A grant hides both dialogs, clears the denied mark and enables push. A denial
                // records it and suspends push. On API 33+, a false rationale result after a
                // denial means the system won't show the prompt again, so the settings dialog is
                // offered instead.
                val requestNotificationPermission = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestPermission(),
                    onResult = { granted ->
                        showNotificationConsent.value = false
                        if (granted) {
                            showPermissionSettings.value = false
                            notificationConsentManager.clearPlatformPermissionDenied()
                            container.firebaseCoordinator.enablePush()
                        } else {
                            notificationConsentManager.markPlatformPermissionDenied()
                            container.firebaseCoordinator.suspendForMissingPlatformPermission()
                            if (
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                !ActivityCompat.shouldShowRequestPermissionRationale(
                                    activity,
                                    Manifest.permission.POST_NOTIFICATIONS,
                                )
                            ) {
                                showPermissionSettings.value = true
                            }
                        }
                    },
                )
                // Each callback resets its state and strips the matching extras from the activity
                // intent, because onCreate reads that intent again after recreation and would
                // otherwise reopen the same screen.
                MitatoNavHost(
                    openUpdates = openUpdates.value,
                    onUpdatesOpened = {
                        openUpdates.value = false
                        activity.intent?.removeExtra(EXTRA_OPEN_UPDATES)
                    },
                    openDownloads = openDownloads.value,
                    onDownloadsOpened = {
                        openDownloads.value = false
                        activity.intent?.removeExtra(EXTRA_OPEN_DOWNLOADS)
                    },
                    notificationLaunch = notificationLaunch.value,
                    onNotificationLaunchHandled = {
                        notificationLaunch.value = null
                        // The launch's extras go with it, so a recreated activity doesn't open it again.
                        activity.intent?.replaceExtras(Bundle())
                    },
                    onStartupCompleted = {
                        startupExperienceComplete.value = true
                    },
                )
                if (showNotificationConsent.value) {
                    // Acceptance is recorded before the permission check, so it holds even if the
                    // platform permission is later denied. Dismissing disables push.
                    NotificationConsentDialog(
                        onConfirm = {
                            notificationConsentManager.accept()
                            if (notificationConsentManager.hasPlatformPermission()) {
                                notificationConsentManager.clearPlatformPermissionDenied()
                                container.firebaseCoordinator.enablePush()
                                showNotificationConsent.value = false
                            } else {
                                // The consent dialog stays visible until the permission result
                                // callback hides it.
                                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        },
                        onDismiss = {
                            container.firebaseCoordinator.disablePush()
                            showNotificationConsent.value = false
                        },
                    )
                }
                if (showPermissionSettings.value) {
                    // The dialog is hidden before any navigation, so it closes even when no
                    // settings screen can be started.
                    NotificationPermissionSettingsDialog(
                        onOpenSettings = {
                            showPermissionSettings.value = false
                            val applicationDetails = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${activity.packageName}"),
                            )
                            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // On API 26+ this targets the app's notification settings page;
                                // older versions go straight to the app details screen addressed
                                // by its package URI.
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                    putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                                }
                            } else {
                                applicationDetails
                            }
                            // Fall back to the app details screen if the notification settings screen can't be opened.
                            runCatching { activity.startActivity(intent) }
                                .onFailure {
                                    // The fallback is also wrapped, so if neither screen can be
                                    // started the tap only closes the dialog.
                                    runCatching { activity.startActivity(applicationDetails) }
                                }
                        },
                        onDismiss = { showPermissionSettings.value = false },
                    )
                }
            }
        }
    }

    /**
     * This runs on every return to the activity, including from the settings screen, so a
     * permission granted there clears the denied mark and triggers a push sync. When the
     * application isn't a MitatoApplication, the cast yields null and nothing runs.
     */
    override fun onResume() {
        super.onResume()
        (application as? MitatoApplication)?.container?.let { container ->
            lifecycleScope.launch(Dispatchers.IO) {
                // The refresh runs on the IO dispatcher in lifecycleScope, so it is cancelled when
                // the activity is destroyed.
                container.appDistributionRepository.refresh()
            }
            val notificationConsentManager = container.notificationConsentManager
            if (
                notificationConsentManager.isAccepted() &&
                notificationConsentManager.hasPlatformPermission()
            ) {
                notificationConsentManager.clearPlatformPermissionDenied()
                container.firebaseCoordinator.syncNow()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes the removeExtra and replaceExtras calls in the
        // callbacks, and onCreate after recreation, act on this newer intent.
        setIntent(intent)
        // The flags are only ever raised here, never reset, so an intent without the extra leaves
        // a pending open in place. Likewise, a pending notification launch is only replaced by a
        // non-null one.
        if (intent.getBooleanExtra(EXTRA_OPEN_UPDATES, false)) {
            openUpdates.value = true
        }
        if (intent.getBooleanExtra(EXTRA_OPEN_DOWNLOADS, false)) {
            openDownloads.value = true
        }
        notificationLaunchFrom(intent)?.let { notificationLaunch.value = it }
    }

    /**
     * This returns null for a null intent, or when the id is zero or negative and both type
     * strings are blank. For example, an intent carrying only native_type "comment" still yields a
     * launch with id 0, tab "personal" and destinationType "none".
     */
    private fun notificationLaunchFrom(intent: Intent?): NotificationLaunch? {
        intent ?: return null
        val notificationId = intent.intValue(EXTRA_NOTIFICATION_ID, "notification_id")
        val nativeType = intent.stringValue(
            EXTRA_NOTIFICATION_NATIVE_TYPE,
            "native_type",
        )
        val destinationType = intent.stringValue(
            EXTRA_NOTIFICATION_DESTINATION_TYPE,
            "destination_type",
        )
        if (notificationId <= 0 && nativeType.isBlank() && destinationType.isBlank()) {
            return null
        }
        // nativeOpenComments is true only when the value resolves to exactly 1, numeric or the
        // string "1"; a string such as "true" parses to 0 and gives false.
        return NotificationLaunch(
            notificationId = notificationId,
            tab = intent.stringValue(
                EXTRA_NOTIFICATION_TAB,
                "tab",
            ).ifBlank { "personal" },
            destinationType = destinationType.ifBlank { "none" },
            destinationPostId = intent.intValue(
                EXTRA_NOTIFICATION_POST_ID,
                "destination_post_id",
            ),
            destinationUrl = intent.stringValue(
                EXTRA_NOTIFICATION_URL,
                "destination_url",
            ),
            nativeListId = intent.intValue(
                EXTRA_NOTIFICATION_NATIVE_LIST_ID,
                "native_list_id",
            ),
            nativeCommentId = intent.intValue(
                EXTRA_NOTIFICATION_NATIVE_COMMENT_ID,
                "native_comment_id",
            ),
            nativeOpenComments = intent.intValue(
                EXTRA_NOTIFICATION_NATIVE_OPEN_COMMENTS,
                "native_open_comments",
            ) == 1,
            nativeType = nativeType,
            nativeTitleId = intent.intValue(
                EXTRA_NOTIFICATION_NATIVE_TITLE_ID,
                "native_title_id",
            ),
            nativeScreen = intent.stringValue(
                EXTRA_NOTIFICATION_NATIVE_SCREEN,
                "native_screen",
            ),
            nativeTaxonomy = intent.stringValue(
                EXTRA_NOTIFICATION_NATIVE_TAXONOMY,
                "native_taxonomy",
            ),
            nativeTermId = intent.intValue(
                EXTRA_NOTIFICATION_NATIVE_TERM_ID,
                "native_term_id",
            ),
            nativeTitle = intent.stringValue(
                EXTRA_NOTIFICATION_NATIVE_TITLE,
                "native_title",
            ),
            nativeUrl = intent.stringValue(
                EXTRA_NOTIFICATION_NATIVE_URL,
                "native_url",
            ),
        )
    }

    /**
     * The primary key wins unless its value is blank. A missing or blank primary value falls back,
     * so primary "" with fallback "team" yields "team".
     */
    private fun Intent.stringValue(primary: String, fallback: String): String {
        val primaryValue = extraString(primary)
        return primaryValue.ifBlank { extraString(fallback) }
    }

    /**
     * Numbers are converted with toString, so 42 becomes "42"; any other type, such as a Boolean,
     * becomes an empty string.
     */
    private fun Intent.extraString(key: String): String =
        when (val value = extras?.get(key)) {
            is String -> value
            is Number -> value.toString()
            else -> ""
        }

    /**
     * Zero counts as missing, so primary 0 with fallback 7 yields 7, while a negative primary
     * value is kept.
     */
    private fun Intent.intValue(primary: String, fallback: String): Int {
        val primaryValue = extraInt(primary)
        return if (primaryValue != 0) primaryValue else extraInt(fallback)
    }

    /**
     * Numbers go through toInt, so 2.9 becomes 2 and a Long outside Int range wraps. Strings must
     * parse as whole integers: "12" gives 12, while "1.5" or "abc" give 0.
     */
    private fun Intent.extraInt(key: String): Int =
        when (val value = extras?.get(key)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: 0
            else -> 0
        }

    companion object {
        /**
         * notificationLaunchFrom reads each notification key first and then the matching
         * unprefixed name as its fallback.
         */
        const val EXTRA_OPEN_UPDATES = "open_app_updates"

        const val EXTRA_OPEN_DOWNLOADS = "open_downloads"

        /**
         * This key equals its fallback name "notification_id", so both lookups for the id read the
         * same extra.
         */
        const val EXTRA_NOTIFICATION_ID = "notification_id"

        const val EXTRA_NOTIFICATION_TAB = "notification_tab"

        const val EXTRA_NOTIFICATION_DESTINATION_TYPE = "notification_destination_type"

        const val EXTRA_NOTIFICATION_POST_ID = "notification_post_id"

        const val EXTRA_NOTIFICATION_URL = "notification_url"

        const val EXTRA_NOTIFICATION_NATIVE_LIST_ID = "notification_native_list_id"

        const val EXTRA_NOTIFICATION_NATIVE_COMMENT_ID = "notification_native_comment_id"

        const val EXTRA_NOTIFICATION_NATIVE_OPEN_COMMENTS = "notification_native_open_comments"

        const val EXTRA_NOTIFICATION_NATIVE_TYPE = "notification_native_type"

        const val EXTRA_NOTIFICATION_NATIVE_TITLE_ID = "notification_native_title_id"

        const val EXTRA_NOTIFICATION_NATIVE_SCREEN = "notification_native_screen"

        const val EXTRA_NOTIFICATION_NATIVE_TAXONOMY = "notification_native_taxonomy"

        const val EXTRA_NOTIFICATION_NATIVE_TERM_ID = "notification_native_term_id"

        const val EXTRA_NOTIFICATION_NATIVE_TITLE = "notification_native_title"

        const val EXTRA_NOTIFICATION_NATIVE_URL = "notification_native_url"

        /**
         * This is the wait in milliseconds, 1.8 s, between startup completion and the consent
         * check.
         */
        private const val NOTIFICATION_CONSENT_DELAY_MS = 1_800L
    }
}
