package com.mitato.android.player

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.waitForText
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J23–J24: playing a title against the stand-in (its media bytes are no real video, so the prepared URI is checked). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PlayerTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** J23: play prepares the stand-in's source; the quality and version menus list and switch it; episodes switch. */
    @Test
    fun playPreparesTheSourceAndMenusSwitchIt() {
        TestHost.signUp()
        openTitle(SERIES)
        // The first episode's dubbed version, from its card on the title page.
        compose.waitUntil(30_000) {
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("قسمت اول: آغاز", substring = true)) }.isSuccess
        }
        clickText("دوبله")
        waitForUri { it.startsWith("$origin/media/110/s1e1/dub/") }
        clickText("تنظیمات")
        clickText("کیفیت")
        listOf("1080p", "720p").forEach { compose.waitForText(it) }
        clickText("480p")
        waitForUri { it == "$origin/media/110/s1e1/dub/480.mp4" }
        clickText("تنظیمات")
        clickText("زیرنویس‌دار")
        waitForUri { it.startsWith("$origin/media/110/s1e1/sub/") }
        clickText("قسمت‌ها")
        clickText("قسمت 2")
        waitForUri { it.startsWith("$origin/media/110/s1e2/") }
    }

    /** J23: a title not yet released shows its coming-soon state instead of playing. */
    @Test
    fun comingSoonTitleDoesNotPlay() {
        openTitle(COMING_SOON)
        clickText("به‌زودی")
        compose.waitForText("این عنوان به‌زودی منتشر می‌شود")
    }

    /** J24: played to a position and left, the progress is on the stand-in, unfinished, and the next play resumes there. */
    @Test
    fun progressIsSavedOnLeavingAndResumed() {
        val email = TestHost.signUp()
        openTitle(MOVIE)
        clickText("پخش")
        // The stand-in's media is a WAV behind an .mp4 name: the player learns its duration.
        compose.waitUntil(30_000) { compose.runOnUiThread<Long> { playerView()?.player?.duration ?: 0L } > 0L }
        compose.runOnUiThread { playerView()!!.player!!.seekTo(120_000L) }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(30_000) {
            synchronized(TestHost.stub.store) {
                val user = TestHost.stub.store.users.values.first { it.email == email }
                TestHost.stub.store.continueWatching(user).any { it.postId == 101 && it.positionMs >= 120_000L }
            }
        }
        clickText("پخش")
        compose.waitUntil(30_000) { playerView()?.player?.currentMediaItem != null }
        compose.waitUntil(30_000) { compose.runOnUiThread<Long> { playerView()?.player?.currentPosition ?: 0L } >= 120_000L }
    }

    private val origin get() = TestHost.stub.origin

    private fun openTitle(name: String) {
        TestHost.declinePushPrompt()
        val poster = hasContentDescription(name) and SemanticsMatcher("a poster card") { (it.config.getOrNull(SemanticsProperties.Text)?.size ?: 0) >= 2 }
        compose.waitUntil(60_000) { compose.onAllNodes(poster).fetchSemanticsNodes().isNotEmpty() }
        // A click that lands while Home is still settling is repeated until the title page shows.
        val page = if (name == COMING_SOON) "به‌زودی" else "پخش"
        compose.waitUntil(30_000) {
            if (compose.onAllNodesWithText(page).fetchSemanticsNodes().isEmpty()) runCatching { compose.onAllNodes(poster)[0].performClick() }
            compose.onAllNodesWithText(page).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForIdle()
    }

    private fun clickText(text: String) {
        compose.waitForText(text)
        compose.onAllNodesWithText(text)[0].performClick()
        compose.waitForIdle()
    }

    /** Waits until the player's prepared media item has a URI that passes [check]. */
    private fun waitForUri(check: (String) -> Boolean) {
        compose.waitUntil(30_000) {
            val uri = compose.runOnUiThread<String?> { playerView()?.player?.currentMediaItem?.localConfiguration?.uri?.toString() }
            uri != null && check(uri)
        }
    }

    private fun playerView(): PlayerView? = find(compose.activity.window.decorView)

    private fun find(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    companion object {
        const val SERIES = "برکینگ بد"
        const val MOVIE = "رستگاری در شاوشنک"
        const val COMING_SOON = "تلماسه: بخش سوم"

        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}
