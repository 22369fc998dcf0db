package com.mitato.android.downloads

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mitato.android.MainActivity
import com.mitato.android.TestHost
import com.mitato.android.TestHost.backUntil
import com.mitato.android.TestHost.openTitle
import com.mitato.android.TestHost.scrollTo
import com.mitato.android.TestHost.waitForText
import com.mitato.android.TestHost.waitWhileIdling
import com.mitato.android.core.download.DownloadEnqueueRequest
import com.mitato.android.core.download.DownloadRecord
import com.mitato.android.core.download.DownloadStatus
import com.mitato.android.core.model.MediaSource
import com.mitato.android.library.LibraryTest.Companion.openAccountPage
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/** J21, J22: an episode's download from the title page's sheet, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DownloadsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** J21: the sheet's quality starts the worker; paused midway and resumed, it ends with the stand-in's bytes and is reported. */
    @Test
    fun episodeDownloadPausesResumesAndCompletes() {
        val email = TestHost.signUp()
        startEpisodeDownload()
        // Bytes on disk: the record's count follows SystemClock ticks, which Robolectric's clock holds back.
        compose.waitWhileIdling { record()?.let { it.status == DownloadStatus.DOWNLOADING && File(it.stagingPath).length() > 0 } == true }
        click(hasText("توقف") and hasClickAction())
        compose.waitWhileIdling { record()?.status == DownloadStatus.PAUSED }
        settle()
        TestHost.stub.mediaBytesPerSecond = FAST
        click(hasText("ادامه") and hasClickAction())
        compose.waitWhileIdling(90_000) { record()?.status == DownloadStatus.COMPLETED }
        assertArrayEquals(URL(record()!!.sourceUrl).readBytes(), published(record()!!.contentUri))
        compose.waitWhileIdling {
            synchronized(TestHost.stub.store) { TestHost.stub.store.users.values.first { it.email == email }.downloads.isNotEmpty() }
        }
    }

    /** J22: the downloads page lists the record; it pauses, resumes, opens and deletes it with its file. */
    @Test
    fun downloadsPagePausesResumesOpensAndDeletes() {
        TestHost.signUp()
        startEpisodeDownload()
        compose.waitWhileIdling { record()?.status == DownloadStatus.DOWNLOADING }
        compose.backUntil(hasContentDescription("پروفایل"))
        compose.openAccountPage("دانلودهای آفلاین")
        compose.waitForText("در حال دانلود")
        click(hasContentDescription("توقف"))
        compose.waitWhileIdling { record()?.status == DownloadStatus.PAUSED }
        settle()
        TestHost.stub.mediaBytesPerSecond = FAST
        click(hasContentDescription("ادامه"))
        compose.waitWhileIdling(90_000) { record()?.status == DownloadStatus.COMPLETED }
        val uri = record()!!.contentUri
        click(hasContentDescription("پخش"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(TestHost.app).nextStartedActivity?.action)
        click(hasContentDescription("حذف"))
        compose.waitWhileIdling { record() == null }
        assertTrue(runCatching { published(uri) }.isFailure)
    }

    /** J21: two episodes whose links carry no media key are two downloads, each with its own record. */
    @Test
    fun episodesWithoutMediaKeysAreKeptApart() {
        val repository = TestHost.app.container.downloadRepository
        fun request(episode: Int) = DownloadEnqueueRequest(
            110, "", 1, episode.toDouble(), "sub", SERIES, "", "2008", "", "", "series",
            MediaSource(id = "sub-480", quality = "480p", height = 480, url = "${TestHost.stub.origin}/media/110/s1e$episode/sub/480.mp4", mimeType = "video/mp4"),
        )
        val ids = runBlocking { listOf(repository.enqueue(request(1)).id, repository.enqueue(request(2)).id) }
        runBlocking { ids.forEach { repository.delete(it) } }
        assertEquals(2, ids.distinct().size)
    }

    /** Opens the series' page and starts its first episode's download from the sheet, on a device with room and a validated network. */
    private fun startEpisodeDownload() {
        // Robolectric has no MediaStore, its StatFs reports nothing free and its network is unvalidated (WorkManager's CONNECTED asks for it).
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        // The stand-in serves slowly enough to pause midway (48 s for the file) until a test speeds it up.
        TestHost.stub.mediaBytesPerSecond = 128L * 1024
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        val connectivity = TestHost.app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        compose.openTitle(SERIES)
        compose.scrollTo(hasContentDescription("دانلود قسمت"))
        compose.onAllNodes(hasContentDescription("دانلود قسمت"))[0].performClick()
        click(hasText("دانلود") and hasClickAction())
    }

    /**
     * The paused worker stops at its next read, within one chunk of the stand-in's pace; a resume
     * before that would find the record re-marked paused by the stopping worker and end at once.
     */
    private fun settle() = Thread.sleep(1_000)

    private fun published(uri: String): ByteArray =
        TestHost.app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }

    private fun record(): DownloadRecord? = TestHost.app.container.downloadRepository.items.value.firstOrNull()

    private fun click(matcher: SemanticsMatcher) {
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher)[0].performClick()
        compose.waitForIdle()
    }

    @After
    fun restorePace() {
        TestHost.stub.mediaBytesPerSecond = FAST
    }

    companion object {
        const val SERIES = "برکینگ بد"
        const val FAST = 2L * 1024 * 1024

        @BeforeClass
        @JvmStatic
        fun startStub() {
            TestHost.stub
        }
    }
}

/** The device's MediaStore, which Robolectric lacks: each inserted row is a file in the app's cache. */
class DeviceMediaStore : ContentProvider() {
    private val files = HashMap<Long, File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = files.size + 1L
        files[id] = File(context!!.cacheDir, "media-$id-" + values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 1

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = if (file(uri).delete()) 1 else 0

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    private fun file(uri: Uri) = files[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString())
}
