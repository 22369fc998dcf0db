/*
 * Shows a list of stories full screen in a dialog, one at a time, with a segmented progress bar,
 * tap zones for the previous and next story, and a close button. Each story is an image or a
 * video, and it advances on its own when its timer or playback ends. The current index is the
 * central state. Most remembered values are keyed on it or on the story id, so moving to another
 * story resets readiness, errors and progress. The player is rebuilt whenever the screen leaves or
 * re-enters the resumed state, and the playback position is saved between players. The effects
 * reach goToNext through an updated-state wrapper. The top-level helpers do the same index
 * stepping on a caller-owned MutableIntState.
 */
package com.mitato.android.feature.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mitato.android.R
import com.mitato.android.core.model.StoryItem
import com.mitato.android.core.network.mediaSourceFactory
import com.mitato.android.ui.components.MitaToLoader
import kotlinx.coroutines.delay

/**
 * An image story advances after this many milliseconds of visible progress.
 */
private const val IMAGE_STORY_DURATION_MS = 6000

@OptIn(UnstableApi::class)
@Composable
fun StoryViewer(
    stories: List<StoryItem>,
    startIndex: Int,
    onStoryViewed: (Int) -> Unit,
    onDismiss: () -> Unit,
    onViewMore: (Int) -> Unit
) {
    // This return must come before any remember call. With an empty list, lastIndex is -1 and
    // coerceIn(0, -1) would throw.
    if (stories.isEmpty()) return
    // Keyed on the list size and the start index, so changing either restarts the position. For
    // example, startIndex 7 with 5 stories gives 4.
    var index by remember(stories.size, startIndex) { mutableIntStateOf(startIndex.coerceIn(0, stories.lastIndex)) }
    // This value is not keyed, so the mute choice carries over from one story to the next.
    var muted by remember { mutableStateOf(true) }
    val story = stories[index]
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // When this turns false, the player key changes, which releases the player. When it turns true
    // again, the image timer picks up from where it stopped.
    val isResumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // A story marked as video but with a blank URL is shown as an image.
    val isVideo = story.mediaType.equals("video", ignoreCase = true) && story.mediaUrl.isNotBlank()
    val imageProgress = remember(index) { Animatable(0f) }
    val videoProgress = remember(index) { mutableFloatStateOf(0f) }
    var videoReady by remember(index) { mutableStateOf(false) }
    var imageReady by remember(story.id) { mutableStateOf(false) }
    var imageError by remember(story.id) { mutableStateOf(false) }
    var videoError by remember(story.id) { mutableStateOf<String?>(null) }
    // Keyed only on the story id, so the saved position outlives a player being rebuilt for the
    // same story. This lets playback resume after a pause.
    val savedVideoPosition = remember(story.id) { mutableLongStateOf(0L) }
    val imageRequest = remember(story.id, story.poster, story.mediaUrl, story.thumb) {
        // The source falls back from poster to media URL to thumbnail, taking the first one that
        // is not blank. The size is capped, so a screen 1440 pixels wide decodes at 1080.
        ImageRequest.Builder(context)
            .data(story.poster.ifBlank { story.mediaUrl.ifBlank { story.thumb } })
            .size(context.resources.displayMetrics.widthPixels.coerceIn(1, 1080), context.resources.displayMetrics.heightPixels.coerceIn(1, 1920))
            .crossfade(false)
            .build()
    }
    // On the last story, the viewer calls onDismiss and assigns the index back to itself
    // unchanged.
    fun goToNext() {
        index = if (index < stories.lastIndex) index + 1 else {
            onDismiss()
            index
        }
    }
    fun goToPrevious() {
        index = if (index > 0) index - 1 else 0
    }
    // Runs once per story id that is shown, including the first one.
    LaunchedEffect(story.id) {
        onStoryViewed(story.id)
    }
    // Effects below keep running across recompositions, so they go through the latest callback.
    val nextStory by rememberUpdatedState({ goToNext() })
    // The player is null for images and while the screen is not resumed. Any change to a key
    // builds a new player.
    val player = remember(context, story.id, story.mediaUrl, isVideo, isResumed) {
        if (isVideo && isResumed) ExoPlayer.Builder(context.applicationContext)
            .setMediaSourceFactory(mediaSourceFactory(context))
            .build()
        else null
    }
    // onDispose runs whenever the player instance changes or leaves composition, so each player is
    // released exactly once here.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) videoError = null
            }
            override fun onPlayerError(error: PlaybackException) {
                videoError = error.message ?: "ویدئو بازپخش نشد."
            }
        }
        player?.addListener(listener)
        onDispose {
            // The position must be read before release. The check for a value above zero stops a
            // player that never started from overwriting a saved position with 0.
            player?.currentPosition?.takeIf { it > 0L }?.let { savedVideoPosition.longValue = it }
            player?.removeListener(listener)
            player?.release()
        }
    }
    // The seek happens before prepare, so a rebuilt player starts from the saved position instead
    // of from the beginning.
    LaunchedEffect(player, story.mediaUrl, isVideo) {
        if (player == null || !isVideo) return@LaunchedEffect
        videoProgress.floatValue = 0f
        videoReady = false
        videoError = null
        player.setMediaItem(MediaItem.fromUri(story.mediaUrl))
        if (savedVideoPosition.longValue > 0L) player.seekTo(savedVideoPosition.longValue)
        player.repeatMode = Player.REPEAT_MODE_OFF
        player.volume = if (muted) 0f else 1f
        player.prepare()
        player.playWhenReady = true
    }
    // Keeps the volume in step with the mute toggle without reloading the media.
    LaunchedEffect(player, muted) { player?.volume = if (muted) 0f else 1f }
    // When the screen stops being resumed, this coroutine is cancelled and the animation stops at
    // its current value. The key imageReady means the timer starts only once the image has loaded.
    LaunchedEffect(index, isVideo, isResumed, imageReady) {
        if (isVideo || !isResumed || !imageReady) return@LaunchedEffect
        // Only the remaining share of the duration is animated. Resuming at 0.5 animates for 3000
        // ms. At 1f the result would be 0, so it is raised to 1.
        imageProgress.animateTo(1f, tween(durationMillis = ((1f - imageProgress.value) * IMAGE_STORY_DURATION_MS).toInt().coerceAtLeast(1), easing = LinearEasing))
        nextStory()
    }
    // Polls the player every 70 ms until playback ends or the effect is cancelled by a change to a
    // key.
    LaunchedEffect(player, index, isVideo) {
        if (player == null || !isVideo) return@LaunchedEffect
        while (true) {
            val duration = player.duration
            val position = player.currentPosition
            // The story also counts as ready once a known duration exists and the position has
            // moved past zero.
            videoReady = player.playbackState == Player.STATE_READY || (duration > 0L && position > 0L)
            // For example, position 3000 with duration 12000 gives 0.25. While the duration is
            // unknown, the last value is kept.
            if (duration > 0L) videoProgress.floatValue = (position.toFloat() / duration).coerceIn(0f, 1f)
            if (player.playbackState == Player.STATE_ENDED) {
                videoProgress.floatValue = 1f
                nextStory()
                break
            }
            delay(70)
        }
    }
    // Turning off the platform default width, together with decorFitsSystemWindows set to false,
    // lets the black box cover the whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // A video story with no player, because the screen is not resumed, shows only the
            // black background.
            if (isVideo && player != null) {
                AndroidView(
                    factory = { context ->
                        PlayerView(context).apply {
                            this.player = player
                            useController = false
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            keepScreenOn = true
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { it.player = player }
                )
                // The loader stays until the video is ready, and an error hides it.
                if (!videoReady && videoError == null) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { MitaToLoader(size = 34.dp) }
            } else if (!isVideo) {
                AsyncImage(
                    model = imageRequest,
                    contentDescription = story.title,
                    contentScale = ContentScale.Crop,
                    onSuccess = { imageReady = true; imageError = false },
                    onError = { imageError = true },
                    modifier = Modifier.fillMaxSize()
                )
                if (!imageReady && !imageError) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { MitaToLoader(size = 34.dp) }
            }
            // A video error wins over an image error. The video message comes from the player
            // error, or from a fixed text when that error has none.
            val message = videoError ?: if (imageError) "تصویر استوری دریافت نشد. دوباره استوری را باز کنید." else null
            if (message != null) Text(
                text = message,
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.Center).padding(28.dp)
            )
            // The gradient darkens the top and bottom bands so the white controls and text there
            // stay readable.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(0f to Color.Black.copy(alpha = .32f), 0.18f to Color.Transparent, 0.68f to Color.Transparent, 1f to Color.Black.copy(alpha = .68f))
                )
            )
            // The side zones are 36% wide and 66% tall and are centred vertically. This leaves the
            // middle strip and the top and bottom bands untouched by story navigation.
            Box(modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight(.66f).fillMaxWidth(.36f).clickable { goToPrevious() })
            Box(modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(.66f).fillMaxWidth(.36f).clickable { goToNext() })
            Column(
                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Stories before the current one show a full bar, later ones an empty bar, and
                    // the current one shows live progress.
                    stories.indices.forEach { storyIndex ->
                        val progress = when {
                            storyIndex < index -> 1f
                            storyIndex > index -> 0f
                            isVideo -> videoProgress.floatValue
                            else -> imageProgress.value
                        }
                        Box(
                            Modifier.weight(1f).height(2.5.dp).background(Color.White.copy(alpha = .28f), RoundedCornerShape(4.dp))
                        ) {
                            // The fraction is clamped because fillMaxWidth expects a value from 0
                            // to 1.
                            Box(
                                Modifier
                                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                                    .height(2.5.dp)
                                    .background(Color.White, RoundedCornerShape(4.dp))
                            )
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // The Spacer in the else branch keeps this close button at the start edge when
                    // there is no sound button.
                    StoryRoundAction(R.drawable.ic_close, "بستن", onDismiss)
                    if (isVideo) {
                        StoryRoundAction(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_on, "صدا") { muted = !muted }
                    } else Spacer(Modifier.size(40.dp))
                }
            }
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().fillMaxWidth().padding(horizontal = 18.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(11.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (story.title.isNotBlank()) Text(
                    text = story.title,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (story.subtitle.isNotBlank()) Text(
                    text = story.subtitle,
                    color = Color.White.copy(alpha = .72f),
                    fontSize = 11.5.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Shown only for a positive targetId. It passes that id, not the story index.
                if (story.targetId > 0) Text(
                    text = "مشاهده بیشتر",
                    color = Color(0xFF111111),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(999.dp))
                        .clickable { onViewMore(story.targetId) }
                        .padding(horizontal = 26.dp, vertical = 12.dp)
                )
            }
        }
    }
}

/**
 * Draws a round, semi-transparent 40 dp button with a white icon, which the viewer uses for close
 * and mute.
 */
@Composable
private fun StoryRoundAction(icon: Int, description: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(Color.Black.copy(alpha = .42f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(painterResource(icon), description, tint = Color.White, modifier = Modifier.size(21.dp))
    }
}

/**
 * Moves [currentIndex] to the next story; on the last one the viewer is dismissed and the index
 * stays, as StoryViewer's own goToNext does.
 */
internal fun nextStory(stories: List<StoryItem>, onDismiss: () -> Unit, currentIndex: MutableIntState) {
    // The caller owns the state. On the last story the index stays as it is, so a dismiss that is
    // not handled leaves the same story showing.
    if (currentIndex.intValue < stories.lastIndex) currentIndex.intValue += 1 else onDismiss()
}

/** Moves [currentIndex] back one story, stopping at the first. */
internal fun previousStory(currentIndex: MutableIntState) {
    // At index 0 the subtraction gives -1, which is clamped back to 0.
    currentIndex.intValue = (currentIndex.intValue - 1).coerceAtLeast(0)
}
