package com.mitato.android.shell

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.HOME_SECTION
import com.mitato.android.TestHost.pageReturnsOnRecreate
import com.mitato.android.TestHost.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Launches of MainActivity with the extras the app's own notifications and shortcuts carry. */
@RunWith(AndroidJUnit4::class)
class LaunchExtrasTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun launch(extra: String) =
        ActivityScenario.launch<MainActivity>(Intent(TestHost.app, MainActivity::class.java).putExtra(extra, true))

    /** J3: a launch with open_downloads opens the downloads page, once: a recreated activity (a rotation) leaves it closed. */
    @Test
    fun openDownloadsExtraOpensTheDownloadsPage() {
        launch(MainActivity.EXTRA_OPEN_DOWNLOADS).use { scenario ->
            compose.waitForText("هنوز دانلودی نداری", timeoutMs = 60_000)
            assertFalse(compose.pageReturnsOnRecreate(scenario, "هنوز دانلودی نداری"))
        }
    }

    /**
     * J3, J7: a launch with open_app_updates opens the updates page, which shows the stand-in's
     * newer release (GET apps) and opens its download in the browser.
     */
    @Test
    fun openAppUpdatesExtraShowsTheNewerReleaseAndOpensItsDownload() {
        launch(MainActivity.EXTRA_OPEN_UPDATES).use {
            compose.waitForText("نسخهٔ 1.1.0 منتشر شده است.", timeoutMs = 60_000)
            compose.onNodeWithText("دانلود نسخهٔ جدید از سایت").performClick()
            val started = shadowOf(TestHost.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse("https://127.0.0.1:${TestHost.stub.port}/media/app/mitato-1.1.0.apk"), started.data)
        }
    }

    /** J4: a push whose target names a screen that no page has leaves the app on Home. */
    @Test
    fun unknownScreenTargetIsDropped() {
        val intent = Intent(TestHost.app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_NOTIFICATION_NATIVE_TYPE, "screen")
            .putExtra(MainActivity.EXTRA_NOTIFICATION_NATIVE_SCREEN, "nowhere")
        ActivityScenario.launch<MainActivity>(intent).use {
            // The bottom bar shows once start-up is complete, when the launch's target is handled.
            compose.waitUntil(60_000) { compose.onAllNodesWithContentDescription("خانه").fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            compose.onNodeWithText(HOME_SECTION).assertExists()
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
