/*
 * Exercises push consent and push messages in MainActivity and MitatoFirebaseMessagingService on
 * Robolectric, with the test doing Firebase's part. It builds the messaging service itself and
 * calls onNewToken and onMessageReceived directly. It also grants the notification permission
 * through the shadow application. The consent tests launch the activity and then check the stub's
 * store or log for the device's registration state. The message tests call pushReady first,
 * deliver a data map and read the outcome from the shadow NotificationManager. The tap test
 * relaunches the activity from the shown notification's content intent.
 */
package com.mitato.android.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.pageReturnsOnRecreate
import com.mitato.android.TestHost.waitForText
import com.mitato.android.core.notifications.MitatoFirebaseMessagingService
import com.mitato.stub.bool
import com.mitato.stub.obj
import com.mitato.stub.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Push consent, push messages and the launches built from them, with the host doing Firebase's part. */
@RunWith(AndroidJUnit4::class)
class PushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = TestHost.app

    /**
     * Builds a new service and runs its onCreate on each call.
     */
    private fun service() = Robolectric.buildService(MitatoFirebaseMessagingService::class.java).create().get()

    /** What FirebaseInitProvider does on a device: Firebase from res/values/google_services.xml. */
    private fun initFirebase() {
        // Skipped when an app already exists, so tests in the same process initialize Firebase at
        // most once.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
    }

    private fun userId(): Int = app.container.authSessionStore.snapshot().user!!.id

    /** Signed in, consented and allowed to post, as after J5. */
    private fun pushReady(): Int {
        TestHost.signUp()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Grants the permission on the shadow and accepts consent directly, skipping the dialog
        // that the J5 tests go through.
        app.container.notificationConsentManager.accept()
        return userId()
    }

    /** Google's service hands a data message to the app. */
    private fun deliver(data: Map<String, String>) {
        service().onMessageReceived(RemoteMessage.Builder("mitato@fcm.googleapis.com").setData(data).build())
        // Idling the main looper runs any work the service posted there, so the notification
        // exists before shown() is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** J5: the consent dialog after start-up, then the OS permission, registers the token on the stand-in. */
    @Test
    fun acceptingConsentAndPermissionRegistersTheDevice() {
        TestHost.signUp()
        initFirebase()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText(CONSENT_ACCEPT, timeoutMs = 60_000)
            compose.onNodeWithText(CONSENT_ACCEPT).performClick()
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            // The token arrives the way Firebase hands it over. Registration is then awaited in
            // the store under the device's uuid, for up to 90 seconds, until its token matches and
            // it is enabled.
            service().onNewToken(TOKEN)
            val uuid = app.container.deviceIdentity.uuid
            compose.waitUntil(90_000) {
                synchronized(TestHost.stub.store) { TestHost.stub.store.pushDevices[uuid] }
                    ?.let { it.str("token") == TOKEN && it.bool("enabled") } == true
            }
        }
    }

    /** J5: declining the consent dialog disables the device's push registration on the stand-in. */
    @Test
    fun decliningConsentDisablesTheDevice() {
        TestHost.signUp()
        initFirebase()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(CONSENT_DECLINE, timeoutMs = 60_000)
            compose.onNodeWithText(CONSENT_DECLINE).performClick()
            val uuid = app.container.deviceIdentity.uuid
            // Declining is checked through the stub's log line for this device rather than through
            // the store.
            compose.waitUntil(90_000) { TestHost.stub.log.contains("push device disabled $uuid") }
        }
    }

    /** J6: a push message for the signed-in user is shown with its title and text. */
    @Test
    fun pushMessageIsShownWithItsTitleAndText() {
        val userId = pushReady()
        deliver(
            mapOf(
                "notification_id" to "7001", "tab" to "personal", "recipient_user_id" to "$userId",
                "title" to "پاسخ به دیدگاه شما", "body" to "سارا رضایی به دیدگاه شما پاسخ داد.",
            ),
        )
        // single() fails if the delivery showed no notification or more than one.
        val notification = shown().single()
        assertEquals("پاسخ به دیدگاه شما", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("سارا رضایی به دیدگاه شما پاسخ داد.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /** J4: tapping a shown push opens its title, once (a recreated activity leaves it closed), and marks the notification read on the stand-in. */
    @Test
    fun tappedPushOpensItsTargetAndIsMarkedRead() {
        val userId = pushReady()
        val store = TestHost.stub.store
        val notice = synchronized(store) {
            // The notice is created in the store first, so the pushed notification_id is a real
            // one whose read state can be checked after the tap.
            store.notify(userId, "comment_reply", "پاسخ به دیدگاه شما", "موافقم.", destination = obj("type" to "title", "title_id" to 104))
            store.notices.last()
        }
        deliver(
            mapOf(
                "notification_id" to "${notice.id}", "tab" to "personal", "recipient_user_id" to "$userId",
                "title" to notice.title, "body" to notice.body, "destination_type" to "title", "destination_post_id" to "104",
            ),
        )
        // The content intent is taken out of the notification's PendingIntent through the shadow
        // and launched, as a tap would launch it.
        val tap = shadowOf(shown().single().contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use { scenario ->
            compose.waitForText("Interstellar", timeoutMs = 60_000)
            compose.waitUntil(30_000) { synchronized(store) { userId in notice.readBy } }
            // The title page's play button marks it.
            assertFalse(compose.pageReturnsOnRecreate(scenario, "پخش"))
        }
    }

    companion object {
        const val CONSENT_ACCEPT = "روشن کردن"
        const val CONSENT_DECLINE = "فعلاً نه"
        const val TOKEN = "stand-in-fcm-token-0001"

        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
