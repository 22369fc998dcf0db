/*
 * Builds a Compose settings page of three cards (playback, subtitle appearance and downloads)
 * where most controls update a local state variable and write the same value to one
 * PlaybackDownloadPreferences instance in the same handler. Initial values are read once from
 * preferences into rememberSaveable state. A lifecycle observer re-reads ADM availability and the
 * effective download engine on every resume, and it rewrites a stored ADM choice to MITATO when
 * ADM is missing. The download folder comes from the system document-tree picker, and the chosen
 * URI is handed to pickPlaybackDownloadFolder in a coroutine. The folder's display label is
 * resolved on the IO dispatcher whenever the URI changes.
 */
package com.mitato.android.feature.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mitato.android.R
import com.mitato.android.core.download.ExternalDownloader
import com.mitato.android.core.settings.DownloadEngine
import com.mitato.android.core.settings.PlaybackDownloadPreferences
import com.mitato.android.core.settings.PlaybackQuality
import com.mitato.android.core.settings.PlaybackVariant
import com.mitato.android.core.settings.PlayerSubtitleAppearance
import com.mitato.android.core.settings.PlayerSubtitleBackdrop
import com.mitato.android.ui.components.MitatoMessageCenter
import com.mitato.android.ui.theme.HexControlSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PlaybackDownloadSettingsPage(onBack: () -> Unit) {
    val context = LocalContext.current
    // The instance is keyed on context, so a new preferences object is created only when the
    // context changes. Every read and write on this page goes through this single instance.
    val preferences = remember(context) { PlaybackDownloadPreferences(context) }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // rememberSaveable seeds from preferences only on first composition and is not re-read
    // afterwards. For that reason each handler below sets both the state and the matching
    // preference so the two stay aligned.
    var quality by rememberSaveable { mutableStateOf(preferences.quality) }
    var variant by rememberSaveable { mutableStateOf(preferences.variant) }
    // Size, tint and backdrop are held as three separate states so each control can change one
    // field. Each change then rebuilds a complete PlayerSubtitleAppearance from all three.
    var subtitleSize by rememberSaveable {
        mutableStateOf(preferences.subtitleAppearance.size)
    }
    var subtitleTint by rememberSaveable {
        mutableStateOf(preferences.subtitleAppearance.tint)
    }
    var subtitleBackdrop by rememberSaveable {
        mutableStateOf(preferences.subtitleAppearance.backdrop)
    }
    var autoplay by rememberSaveable {
        mutableStateOf(preferences.autoplayNextEpisode)
    }
    var wifiOnly by rememberSaveable {
        mutableStateOf(preferences.wifiOnlyDownloads)
    }
    // ADM availability is re-checked on resume; if ADM is gone, a stored ADM
    // choice falls back to MitaTo.
    var admAvailable by remember { mutableStateOf(ExternalDownloader.isAdmAvailable(context)) }
    // The shown engine is what effectiveEngine derives from the context and preferences, not
    // necessarily the raw stored downloader value.
    var engine by rememberSaveable {
        mutableStateOf(ExternalDownloader.effectiveEngine(context, preferences))
    }
    // The observer is added to the owner's lifecycle and removed in onDispose. If lifecycleOwner
    // or context changes, the effect restarts and the old observer is removed before a new one is
    // added.
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                admAvailable = ExternalDownloader.isAdmAvailable(context)
                engine = ExternalDownloader.effectiveEngine(context, preferences)
                // This rewrites only an ADM choice, and only when ADM is unavailable. A stored
                // MITATO choice is never touched here.
                if (!admAvailable && preferences.downloader == DownloadEngine.ADM) {
                    preferences.downloader = DownloadEngine.MITATO
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The folder label starts at the default and is resolved off the main thread.
    var downloadTreeUri by rememberSaveable {
        mutableStateOf(preferences.downloadTreeUri)
    }
    // This uses plain remember, not rememberSaveable. After recreation the label starts from this
    // default again until the LaunchedEffect below resolves it.
    var downloadFolderLabel by remember { mutableStateOf("Download/MitaTo") }
    var folderPickInProgress by remember { mutableStateOf(false) }
    // The effect restarts whenever downloadTreeUri changes, which cancels any lookup still running
    // for the previous URI. resolveDownloadLabel runs on Dispatchers.IO, and its result is
    // assigned back on the effect's own dispatcher.
    LaunchedEffect(downloadTreeUri) {
        downloadFolderLabel = withContext(Dispatchers.IO) {
            resolveDownloadLabel(context, downloadTreeUri)
        }
    }
    // OpenDocumentTree hands back a tree URI, or null when the user cancels. Its launch input is
    // an optional starting location.
    val treePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        // Cancelling the picker keeps the current folder.
        if (uri != null) {
            // State is passed as lambdas rather than values, so pickPlaybackDownloadFolder can flip
            // the in-progress flag and publish the new URI back into this page's state.
            scope.launch {
                // The call runs in a coroutine from rememberCoroutineScope, so it is cancelled if
                // the page leaves composition.
                pickPlaybackDownloadFolder(
                    preferences = preferences,
                    uri = uri,
                    choosingFolder = { folderPickInProgress = it },
                    context = context,
                    treeUri = { downloadTreeUri = it },
                )
            }
        }
    }

    // The shell receives four items: the playback card, the subtitle card, the download card and a
    // trailing spacer.
    ProfilePageShell(title = "تنظیمات پخش و دانلود", onBack = onBack) {
        item {
            PlaybackSettingsCard(
                title = "تنظیمات پخش",
                subtitle = "پخش را مطابق سلیقه خود تنظیم کنید",
                iconRes = R.drawable.ic_play,
            ) {
                SettingLabel("کیفیت پخش")
                // PreferenceButtons gets the enum entries and a label lambda. Its callback updates
                // the local selection for redraw and writes the same value to preferences.
                PreferenceButtons(
                    selected = quality,
                    values = PlaybackQuality.entries,
                    labelFor = { it.label },
                ) {
                    quality = it
                    preferences.quality = it
                }

                SettingLabel("انتخاب نسخه")
                PreferenceButtons(
                    selected = variant,
                    values = PlaybackVariant.entries,
                    labelFor = { it.label },
                ) {
                    variant = it
                    preferences.variant = it
                }
                SettingsHint(
                    text = "اگر کیفیت یا نسخه انتخاب‌شده موجود نباشد، گزینه موجود پخش می‌شود. انتخاب دستی هنگام پخش اولویت دارد.",
                )

                SettingsDivider()
                SettingsToggle(
                    title = "پخش خودکار قسمت بعد",
                    subtitle = "پس از پایان اپیزود، قسمت بعدی پخش شود",
                    checked = autoplay,
                ) {
                    autoplay = it
                    preferences.autoplayNextEpisode = it
                }
            }
        }

        item {
            PlaybackSettingsCard(
                title = "ظاهر زیرنویس",
                subtitle = "تغییرات را همین‌جا ببینید",
                iconRes = R.drawable.ic_subtitle,
            ) {
                // The preview is rebuilt from the three state values on each recomposition. It
                // therefore reflects a change as soon as any value is set, independent of the
                // preferences write.
                SubtitleAppearancePreview(
                    appearance = PlayerSubtitleAppearance(
                        size = subtitleSize,
                        tint = subtitleTint,
                        backdrop = subtitleBackdrop,
                    ),
                )

                SubtitleSizeStops(selected = subtitleSize) {
                    subtitleSize = it
                    // The write runs after subtitleSize is updated, so the stored appearance holds
                    // the new size with the current tint and backdrop. Swapping the two statements
                    // would store the old size.
                    preferences.subtitleAppearance = PlayerSubtitleAppearance(
                        size = subtitleSize,
                        tint = subtitleTint,
                        backdrop = subtitleBackdrop,
                    )
                }

                SettingsDivider()
                SubtitleColorChoices(selected = subtitleTint) {
                    subtitleTint = it
                    // The order matters in the same way as for size: the state is set first, so
                    // the new tint is included in the stored appearance.
                    preferences.subtitleAppearance = PlayerSubtitleAppearance(
                        size = subtitleSize,
                        tint = subtitleTint,
                        backdrop = subtitleBackdrop,
                    )
                }

                SettingsDivider()
                SettingLabel(
                    text = "پس‌زمینه زیرنویس",
                    value = subtitleBackdrop.label,
                )
                // maxItemsInEachRow = 3 caps each row at three backdrop buttons. The other
                // PreferenceButtons calls use the default.
                PreferenceButtons(
                    selected = subtitleBackdrop,
                    values = PlayerSubtitleBackdrop.entries,
                    labelFor = { it.label },
                    maxItemsInEachRow = 3,
                ) {
                    subtitleBackdrop = it
                    preferences.subtitleAppearance = PlayerSubtitleAppearance(
                        size = subtitleSize,
                        tint = subtitleTint,
                        backdrop = subtitleBackdrop,
                    )
                }
                SettingsHint(
                    text = "این تنظیمات برای زیرنویس قابل انتخاب پلیر است؛ زیرنویس چسبیده به تصویر تغییر نمی‌کند.",
                )
            }
        }

        item {
            PlaybackSettingsCard(
                title = "دانلود",
                subtitle = "دانلودر و محل ذخیره فایل‌ها",
                iconRes = R.drawable.ic_download,
            ) {
                SettingLabel("انتخاب دانلودر")
                // admAvailable is passed in so the choices can reflect whether ADM is installed.
                // The selection writes straight to preferences.downloader without checking
                // availability here.
                DownloaderChoices(
                    selected = engine,
                    admAvailable = admAvailable,
                    onSelected = {
                        engine = it
                        preferences.downloader = it
                    },
                )
                // This hint depends on admAvailable, while the next one depends on the selected
                // engine. As a result either hint, both or neither can appear.
                if (!admAvailable) {
                    SettingsHint("برای فعال شدن ADM، آن را روی گوشی نصب کنید.")
                }
                if (engine == DownloadEngine.ADM) {
                    SettingsHint(
                        "مسیر ذخیره و محدودیت Wi-Fi دانلودهای ADM در خود آن برنامه تنظیم می‌شود.",
                    )
                }

                SettingsDivider()
                SettingLabel("محل ذخیره فایل‌های هکس دانلود")
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.background.copy(alpha = 0.55f),
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A blank downloadTreeUri means the default location. Because the test is
                        // isBlank, a whitespace-only value also counts as default.
                        Text(
                            text = if (downloadTreeUri.isBlank()) {
                                "مسیر پیش‌فرض · حافظه داخلی"
                            } else {
                                "پوشه انتخاب‌شده"
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 9.5.sp,
                            lineHeight = 14.sp,
                        )
                        Text(
                            text = if (downloadTreeUri.isBlank()) {
                                "Download/MitaTo"
                            } else {
                                // This text is shown only for a non-blank URI. Until the IO lookup
                                // finishes, it may still hold the initial default text or the
                                // label of the previous URI.
                                downloadFolderLabel
                            },
                            modifier = Modifier.fillMaxWidth(),
                            fontSize = HexControlSize.text,
                            lineHeight = HexControlSize.lineHeight,
                            style = LocalTextStyle.current.copy(textDirection = TextDirection.Content),
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(HexControlSize.gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = {
                            runCatching {
                                // When a folder is set, it is parsed and passed as the picker's
                                // initial location; a blank value passes null. runCatching catches
                                // any exception thrown by launch and shows a message instead of
                                // letting it propagate.
                                treePicker.launch(downloadTreeUri.takeUnless { it.isBlank() }?.let(Uri::parse))
                            }.onFailure {
                                MitatoMessageCenter.show("انتخابگر پوشه روی این دستگاه در دسترس نیست")
                            }
                        },
                        modifier = Modifier.weight(1f).height(HexControlSize.height),
                        enabled = !folderPickInProgress,
                        shape = RoundedCornerShape(HexControlSize.radius),
                        contentPadding = PaddingValues(
                            horizontal = HexControlSize.horizontalPadding,
                            vertical = 0.dp,
                        ),
                    ) {
                        // folderPickInProgress is set through the choosingFolder lambda given to
                        // pickPlaybackDownloadFolder. While it is true, this button is disabled
                        // and shows the checking text.
                        Text(
                            text = if (folderPickInProgress) "در حال بررسی…" else "انتخاب پوشه",
                            fontSize = HexControlSize.text,
                            lineHeight = HexControlSize.lineHeight,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // Reset clears both the stored URI and the local state. The state change
                    // restarts the label LaunchedEffect with a blank URI. The button is disabled
                    // when the URI is already blank or while a pick is running, so a reset is not
                    // offered during a pick.
                    TextButton(
                        onClick = {
                            preferences.downloadTreeUri = ""
                            downloadTreeUri = ""
                        },
                        modifier = Modifier.weight(1f).height(HexControlSize.height),
                        enabled = downloadTreeUri.isNotBlank() && !folderPickInProgress,
                        shape = RoundedCornerShape(HexControlSize.radius),
                        contentPadding = PaddingValues(
                            horizontal = HexControlSize.horizontalPadding,
                            vertical = 0.dp,
                        ),
                    ) {
                        Text("بازگشت به پیش‌فرض")
                    }
                }
                SettingsHint(
                    text = "تغییر مسیر برای دانلودهای جدید است؛ دانلودهای قبلی در پوشه خود می‌مانند.",
                )

                SettingsDivider()
                SettingsToggle(
                    title = "دانلود فقط با Wi-Fi",
                    subtitle = "برای دانلودهای جدید با هکس دانلود",
                    checked = wifiOnly,
                ) {
                    // As with the other toggles, the local state drives the switch and the same
                    // value is written to preferences.
                    wifiOnly = it
                    preferences.wifiOnlyDownloads = it
                }
            }
        }

        item {
            // Adds 8 dp of space after the last card.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
