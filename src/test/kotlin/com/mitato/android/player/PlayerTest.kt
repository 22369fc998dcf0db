package com.mitato.android.player

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import androidx.media3.common.C
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.backUntil
import com.mitato.android.TestHost.openTitle
import com.mitato.android.TestHost.posterCard
import com.mitato.android.TestHost.scrollTo
import com.mitato.android.TestHost.waitForText
import com.mitato.android.TestHost.waitWhileIdling
import com.mitato.android.core.settings.PlaybackDownloadPreferences
import com.mitato.android.core.settings.PlaybackQuality
import com.mitato.android.feature.player.PlayerViewModel
import com.mitato.android.library.LibraryTest.Companion.openAccountPage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J23, J24, J46: playing a title against the stand-in (its media bytes are no real video, so the prepared URI is checked). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PlayerTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** J23: play prepares the stand-in's source; the quality, version, audio and subtitle menus list and switch it; episodes switch. */
    @Test
    fun playPreparesTheSourceAndMenusSwitchIt() {
        TestHost.signUp()
        compose.openTitle(SERIES)
        // The first episode's dubbed version, from its card on the title page.
        compose.scrollTo(hasText("قسمت اول: آغاز", substring = true))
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
        // The episode's file carries two audio tracks and a subtitle track; their menus list and switch them.
        clickText("تنظیمات")
        clickText("صدا")
        compose.waitForText("دوبله فارسی")
        clickText("English")
        compose.waitUntil(30_000) { selectedTrack(C.TRACK_TYPE_AUDIO) == "English" }
        clickText("تنظیمات")
        clickText("زیرنویس")
        clickText("فارسی")
        compose.waitUntil(30_000) { selectedTrack(C.TRACK_TYPE_TEXT) == "فارسی" }
        clickText("قسمت‌ها")
        clickText("قسمت 2")
        waitForUri { it.startsWith("$origin/media/110/s1e2/") }
    }

    /** J23: a switch to the other version resumes at the position the player passes with it. */
    @Test
    fun versionSwitchResumesWhereTheUserWas() {
        TestHost.declinePushPrompt()
        val viewModel = PlayerViewModel(TestHost.app, SavedStateHandle(mapOf("titleId" to 110, "season" to "1", "episode" to "1", "variant" to "dub")))
        compose.waitWhileIdling { viewModel.state.value.variant == "dub" && !viewModel.state.value.loading }
        viewModel.switchVariant("sub", 30_000L)
        compose.waitWhileIdling { viewModel.state.value.variant == "sub" }
        assertEquals(30_000L, viewModel.state.value.resumePositionMs)
    }

    /** J23: a title not yet released shows its coming-soon state instead of playing. */
    @Test
    fun comingSoonTitleDoesNotPlay() {
        compose.openTitle(COMING_SOON, page = "به‌زودی")
        clickText("به‌زودی")
        compose.waitForText("این عنوان به‌زودی منتشر می‌شود")
    }

    /** J23: the player itself shows the coming-soon state for a title the stand-in marks unreleased, opened from continue watching. */
    @Test
    fun playerShowsComingSoonForAnUnreleasedTitle() {
        TestHost.declinePushPrompt()
        // What the player saves on leaving a title (AppContainer.persistPlayback), for one not yet out.
        runBlocking {
            val detail = TestHost.app.container.contentRepository.detail(105)
            TestHost.app.container.progressRepository.save(detail, "main", 0, 0.0, 60_000, 600_000)
        }
        val card = hasContentDescription(COMING_SOON) and SemanticsMatcher("a continue-watching card") {
            it.config.getOrNull(SemanticsProperties.Text)?.none { text -> text.text.contains("Dune") } == true
        }
        compose.scrollTo(card)
        compose.onAllNodes(card)[0].performClick()
        compose.waitForText("این عنوان به‌زودی منتشر می‌شود")
    }

    /**
     * J24: an episode played to a position and left is on the stand-in, unfinished, and the title's
     * play button resumes that episode there.
     */
    @Test
    fun progressIsSavedOnLeavingAndResumed() {
        val email = TestHost.signUp()
        compose.openTitle(SERIES)
        compose.scrollTo(hasText("قسمت سوم: و کیسه در رودخانه", substring = true))
        // The third episode is the season's last card: its version buttons come last.
        compose.onAllNodesWithText("دوبله").onLast().performClick()
        waitForUri { it.startsWith("$origin/media/110/s1e3/") }
        // The stand-in's episode is a Matroska file: the player learns its duration.
        compose.waitUntil(30_000) { compose.runOnUiThread<Long> { playerView()?.player?.duration ?: 0L } > 0L }
        compose.runOnUiThread { playerView()!!.player!!.seekTo(42_000L) }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(30_000) {
            synchronized(TestHost.stub.store) {
                val user = TestHost.stub.store.users.values.first { it.email == email }
                TestHost.stub.store.continueWatching(user).any { it.postId == 110 && it.mediaKey == "s1e3" && it.positionMs >= 42_000L }
            }
        }
        // Back on the title page, scrolled to the episode: up to its play button.
        compose.scrollTo(hasText("پخش"))
        clickText("پخش")
        waitForUri { it.startsWith("$origin/media/110/s1e3/") }
        compose.waitUntil(30_000) { compose.runOnUiThread<Long> { playerView()?.player?.currentPosition ?: 0L } >= 42_000L }
    }

    /** J46: a quality chosen on the settings page is kept across restarts and used by the next play. */
    @Test
    fun playbackQualitySettingIsKeptAndUsed() {
        TestHost.signUp()
        TestHost.declinePushPrompt()
        compose.openAccountPage("تنظیمات پخش و دانلود")
        clickText("480p")
        assertEquals(PlaybackQuality.P480, PlaybackDownloadPreferences(TestHost.app).quality)
        // Back through the account pages to Home.
        compose.backUntil(posterCard(MOVIE))
        compose.openTitle(MOVIE)
        clickText("پخش")
        waitForUri { it.endsWith("/480.mp4") }
    }

    private val origin get() = TestHost.stub.origin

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

    /** The label of the player's selected track of [type], if any. */
    private fun selectedTrack(type: Int): String? = compose.runOnUiThread<String?> {
        playerView()?.player?.currentTracks?.groups?.filter { it.type == type }
            ?.flatMap { group -> (0 until group.length).filter { group.isTrackSelected(it) }.map { group.getTrackFormat(it).label } }?.firstOrNull()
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
