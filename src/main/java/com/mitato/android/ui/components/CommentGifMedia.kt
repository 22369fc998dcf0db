/*
 * Shows one comment GIF either as a looping, muted MP4 or as a still image, inside a box sized by
 * an aspect ratio. The ratio starts from the given dimensions and is replaced by whatever the
 * image load or the video decoder reports. The MP4 path tracks window visibility and lifecycle
 * resumed state, and resolves a local file through CommentGifFileCache before playing. After a
 * failed resolve it streams the remote URL instead, and a preview image stays underneath. The
 * image path tries the preview URL and then the fallback URL. Every reported ratio passes the
 * shared reportAspectRatio filter (0.05 to 20) before reaching a callback.
 */
package com.mitato.android.ui.components

import android.net.Uri
import android.view.LayoutInflater
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.mitato.android.R
import com.mitato.android.core.network.mediaSourceFactory
import com.mitato.android.ui.theme.HexRadius

/** Renders a comment GIF: MP4 sources loop muted while visible, other sources show as images with a fallback. */
@Composable
fun CommentGifMedia(
    url: String,
    mediaType: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    previewUrl: String = "",
    previewFallbackUrl: String = "",
    previewWidth: Int = 0,
    previewHeight: Int = 0,
    mediaWidth: Int = 0,
    mediaHeight: Int = 0,
    playbackEnabled: Boolean = true,
    preserveIntrinsicAspectRatio: Boolean = true,
    shape: Shape = RoundedCornerShape(HexRadius.medium),
    onAspectRatioAvailable: ((Float) -> Unit)? = null
) {
    // Preview dimensions are used only when both are positive; otherwise the media dimensions are
    // used. For example, a 0x0 preview with 480x270 media gives a ratio of about 1.78.
    val previewSized = previewWidth > 0 && previewHeight > 0
    val ratioWidth = if (previewSized) previewWidth else mediaWidth
    val ratioHeight = if (previewSized) previewHeight else mediaHeight
    // Keyed on the source URLs and dimensions, so a new source resets the observed ratio; it is
    // null when either dimension is zero or negative.
    val observedAspectRatio = remember(url, previewUrl, ratioWidth, ratioHeight) {
        mutableStateOf(ratioWidth.takeIf { it > 0 && ratioHeight > 0 }?.let { it.toFloat() / ratioHeight })
    }
    // Only finite, positive ratios update the local state, but the outer callback always receives
    // the reported value.
    val reportAspectRatio: (Float) -> Unit = { ratio ->
        if (ratio.isFinite() && ratio > 0f) {
            observedAspectRatio.value = ratio
        }
        onAspectRatioAvailable?.invoke(ratio)
    }
    // Until a ratio is known, 1.15 is assumed; the clamp keeps the value positive and bounded as
    // aspectRatio requires, so 0.01 becomes 0.05.
    val clampedRatio = (observedAspectRatio.value ?: 1.15f).coerceIn(0.05f, 20f)
    val sizedModifier = if (preserveIntrinsicAspectRatio) {
        // Width constraints are tried first, so the height follows the available width.
        modifier.aspectRatio(ratio = clampedRatio, matchHeightConstraintsFirst = false)
    } else {
        modifier
    }
    val clippedModifier = sizedModifier.clip(shape)

    Box(
        modifier = clippedModifier,
        contentAlignment = Alignment.TopStart
    ) {
        if (isMp4CommentGif(url, mediaType)) {
            VisibilityAwareLoopingMp4(
                url = url,
                previewUrl = previewUrl,
                previewFallbackUrl = previewFallbackUrl,
                previewWidth = previewWidth,
                previewHeight = previewHeight,
                playbackEnabled = playbackEnabled,
                shape = shape,
                contentDescription = contentDescription,
                contentScale = contentScale,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(shape),
                onAspectRatioAvailable = reportAspectRatio
            )
        } else {
            // A blank preview URL falls back to the media URL itself as the first source.
            PreviewImageWithFallback(
                primaryUrl = previewUrl.ifBlank { url },
                fallbackUrl = previewFallbackUrl,
                contentDescription = contentDescription,
                contentScale = contentScale,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(shape),
                onAspectRatioAvailable = reportAspectRatio
            )
        }
    }
}

/**
 * Loads the first of up to two distinct, non-blank URLs and moves to the next one when a load
 * fails, reporting the loaded drawable's intrinsic ratio.
 */
@Composable
private fun PreviewImageWithFallback(
    primaryUrl: String,
    fallbackUrl: String,
    contentDescription: String?,
    contentScale: ContentScale,
    modifier: Modifier = Modifier,
    onAspectRatioAvailable: ((Float) -> Unit)? = null
) {
    // Trimming, dropping empties and removing duplicates means that " a" and "a" collapse to one
    // source, so an error never retries the same URL.
    val sources = remember(primaryUrl, fallbackUrl) {
        listOf(primaryUrl, fallbackUrl)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
    }
    // Resets to the first source whenever either URL changes.
    val fallbackIndex = remember(primaryUrl, fallbackUrl) { mutableStateOf(0) }
    // With no usable source nothing is drawn and no ratio is reported.
    if (sources.isEmpty()) return
    // Keeps the index within the source list.
    val sourceIndex = fallbackIndex.value.coerceAtMost(sources.lastIndex)
    AsyncImage(
        model = sources[sourceIndex],
        contentDescription = contentDescription,
        modifier = modifier,
        onSuccess = { state ->
            state.result.drawable.let { drawable ->
                reportAspectRatio(drawable.intrinsicWidth, drawable.intrinsicHeight, onAspectRatioAvailable)
            }
        },
        onError = {
            if (fallbackIndex.value < sources.lastIndex) {
                // Changing the index recomposes with the next model; after the last source fails,
                // the index stays put and no further retry happens.
                fallbackIndex.value = fallbackIndex.value + 1
            }
        },
        contentScale = contentScale
    )
}

private fun isMp4CommentGif(url: String, mediaType: String): Boolean =
    mediaType.startsWith("video/", ignoreCase = true) ||
        url.substringBefore('?').substringBefore('#').endsWith(".mp4", ignoreCase = true)

/**
 * Plays the MP4 only while it is visible in the window, playback is enabled and the lifecycle is
 * resumed, with the preview image drawn underneath it.
 */
@Composable
private fun VisibilityAwareLoopingMp4(
    url: String,
    previewUrl: String,
    previewFallbackUrl: String,
    previewWidth: Int,
    previewHeight: Int,
    playbackEnabled: Boolean,
    shape: Shape,
    contentDescription: String?,
    contentScale: ContentScale,
    modifier: Modifier = Modifier,
    onAspectRatioAvailable: ((Float) -> Unit)? = null
) {
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collected as state, so pausing recomposes this function and removes the player below.
    val resumed = lifecycleOwner.lifecycle.currentStateFlow.collectAsState().value
        .isAtLeast(Lifecycle.State.RESUMED)
    // Starts false, so nothing resolves or plays until the first positioning pass.
    val visible = remember(url) { mutableStateOf(false) }
    // Seeded from the cache lookup made at composition; all three states reset when the URL
    // changes.
    val localFile = remember(url) { mutableStateOf(CommentGifFileCache.cachedFile(context, url)) }
    val loadFailed = remember(url) { mutableStateOf(false) }
    // Reports the preview size before any image or video loads, so the parent can size the box
    // early; zero sizes are ignored.
    LaunchedEffect(previewWidth, previewHeight) {
        reportAspectRatio(previewWidth, previewHeight, onAspectRatioAvailable)
    }
    // Restarts whenever visibility, enablement or resumed state changes. The resolve runs at most
    // once per URL, because a non-null file or loadFailed blocks the next attempt.
    LaunchedEffect(url, visible.value, playbackEnabled, resumed) {
        if (visible.value && playbackEnabled && resumed && localFile.value == null && !loadFailed.value) {
            localFile.value = CommentGifFileCache.resolve(context, url)
            // A null result marks the resolve as failed, which switches playback to the remote
            // URL.
            loadFailed.value = localFile.value == null
        }
    }
    Box(
        modifier = modifier
            .graphicsLayer {
                this.shape = shape
                clip = true
            }
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                // Only the vertical range is checked: with a view height of 2000, bounds whose top
                // is at 2100 count as hidden. A view height of zero or less counts as visible.
                val viewportHeight = view.height.toFloat()
                visible.value = viewportHeight <= 0f || (bounds.bottom > 0f && bounds.top < viewportHeight)
            },
        contentAlignment = Alignment.Center
    ) {
        // Composed first, so the video is drawn on top of it once it plays.
        if (previewUrl.isNotBlank()) {
            PreviewImageWithFallback(
                primaryUrl = previewUrl,
                fallbackUrl = previewFallbackUrl,
                contentDescription = contentDescription,
                contentScale = contentScale,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        this.shape = shape
                        clip = true
                    },
                onAspectRatioAvailable = onAspectRatioAvailable
            )
        }
        // A local file is played as a file URI. The remote URL is used only after the resolve has
        // failed, and the source stays null while the resolve is still pending.
        val playableSource = localFile.value?.let { Uri.fromFile(it).toString() }
            ?: url.takeIf { loadFailed.value }
        // When this condition turns false, LoopingMutedMp4 leaves composition and its player is
        // released, so scrolling away or pausing frees the decoder.
        if (visible.value && playbackEnabled && resumed && playableSource != null) {
            LoopingMutedMp4(
                url = playableSource,
                contentScale = contentScale,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        this.shape = shape
                        clip = true
                    },
                onAspectRatioAvailable = onAspectRatioAvailable
            )
        } else if (previewUrl.isBlank() && visible.value && playbackEnabled && localFile.value == null && !loadFailed.value) {
            // The spinner shows only when there is no preview image and a resolve is still
            // pending.
            MitaToLoader(size = 22.dp)
        }
    }
}

/**
 * Owns one ExoPlayer per URL, loops it muted, forwards video size changes as ratios, and hosts it
 * in a controller-less PlayerView.
 */
@Composable
private fun LoopingMutedMp4(
    url: String,
    contentScale: ContentScale,
    modifier: Modifier = Modifier,
    onAspectRatioAvailable: ((Float) -> Unit)? = null
) {
    val context = LocalContext.current
    val currentAspectRatioCallback = rememberUpdatedState(onAspectRatioAvailable)
    // The player is built with the application context; changing the URL creates a new player, and
    // the old one is released by the effect below.
    val player = remember(url, context) {
        // Small time windows (1 to 3 s, start after 250 ms) with a 4 MiB byte target. Because time
        // does not take priority over size, buffering can stop at the byte target before the time
        // minimum is reached.
        ExoPlayer.Builder(context.applicationContext)
            .setMediaSourceFactory(mediaSourceFactory(context))
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        /* minBufferMs = */ 1_000,
                        /* maxBufferMs = */ 3_000,
                        /* bufferForPlaybackMs = */ 250,
                        /* bufferForPlaybackAfterRebufferMs = */ 500
                    )
                    .setTargetBufferBytes(4 * 1024 * 1024)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .build()
            )
            .build()
            .apply {
                // Muted, repeating the single item, and starting as soon as enough data is
                // buffered.
                volume = 0f
                repeatMode = Player.REPEAT_MODE_ONE
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                playWhenReady = true
            }
    }

    // Keyed on the player, so a replaced player detaches its listener and is released.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                reportAspectRatio(videoSize.width, videoSize.height, currentAspectRatioCallback.value)
            }
        }
        player.addListener(listener)
        // Reports the size the player already knows, in case the change event came before the
        // listener was attached; a 0x0 size is dropped by the helper.
        reportAspectRatio(player.videoSize.width, player.videoSize.height, currentAspectRatioCallback.value)
        onDispose {
            player.removeListener(listener)
            // Released here and nowhere else; the player must not be used after disposal.
            player.release()
        }
    }

    AndroidView(
        factory = { viewContext ->
            (LayoutInflater.from(viewContext).inflate(R.layout.mitato_comment_gif_player, null, false) as PlayerView).apply {
                useController = false
                // Crop maps to zoom, which fills the frame and crops the video; every other scale
                // fits the whole frame.
                resizeMode = if (contentScale == ContentScale.Crop) {
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                } else {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                keepScreenOn = false
                this.player = player
            }
        },
        modifier = modifier,
        update = { view ->
            if (view.player !== player) view.player = player
            view.resizeMode = if (contentScale == ContentScale.Crop) {
                // The update step reapplies the player and resize mode when the inputs change
                // after the view has been created.
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }
    )
}

/**
 * Drops the call when there is no callback, when either dimension is zero or less, or when the
 * ratio is outside 0.05 to 20. For example, 1920x1080 passes with about 1.78, while 2000x50 gives
 * 40 and is dropped.
 */
private fun reportAspectRatio(width: Int, height: Int, callback: ((Float) -> Unit)?) {
    if (callback == null || width <= 0 || height <= 0) return
    val ratio = width.toFloat() / height.toFloat()
    if (ratio.isFinite() && ratio in 0.05f..20f) callback(ratio)
}
