package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.i18n.alnemexText
import java.io.File

/*
 * The parts that a fullscreen pager page (ChatFullscreenMediaPage) calls: reads of the viewer's
 * per-identity state, the rejection of a local file that cannot be shown, the page's long press,
 * the video player and the placeholder of a page still without media.
 */

internal fun MutableState<Map<FullscreenSqlMediaIdentity, ChatFullscreenMedia>>.readResolvedMediaByIdentity() = value

internal fun MutableState<Map<FullscreenSqlMediaIdentity, SqlCompactBitmap>>.readRetainedPageSqlThumbnails() = value

internal fun MutableState<Set<FullscreenSqlMediaIdentity>>.readFailedMediaIdentities() = value

/** The local render authority of a shown media: its own, else its presentation row's. */
private fun ChatFullscreenMedia.localRenderAuthority(): FullscreenSqlLocalRenderAuthority? =
    sqlLocalRenderAuthority ?: presentation.fullscreenSqlLocalRenderAuthority()

/** The opened media stands for its own page while its local file was not rejected. */
internal fun usableSqlLocalMedia(
    media: ChatFullscreenMedia,
    rejectedSqlLocalAuthorityByIdentity: MutableState<Map<FullscreenSqlMediaIdentity, FullscreenSqlLocalRenderAuthority>>,
    item: FullscreenSqlGalleryItem,
): ChatFullscreenMedia? {
    if (media.identity != item.identity) return null
    val rejected = rejectedSqlLocalAuthorityByIdentity.value[item.identity] ?: return media
    return media.takeUnless { it.localRenderAuthority() == rejected }
}

/** A local file that failed to play, render or decode: its page drops it and shows the failure. */
internal fun rejectSqlLocalMedia(
    rejectedByIdentity: MutableState<Map<FullscreenSqlMediaIdentity, FullscreenSqlLocalRenderAuthority>>,
    rejectedVerifiedFileByIdentity: MutableState<Map<FullscreenSqlMediaIdentity, FullscreenVerifiedFileFingerprint>>,
    resolvedMediaByIdentity: MutableState<Map<FullscreenSqlMediaIdentity, ChatFullscreenMedia>>,
    failedMediaIdentities: MutableState<Set<FullscreenSqlMediaIdentity>>,
    mediaToReject: ChatFullscreenMedia,
) {
    val identity = mediaToReject.identity
    mediaToReject.localRenderAuthority()?.let { rejectedByIdentity.value += identity to it }
    mediaToReject.verifiedFileFingerprint?.let { rejectedVerifiedFileByIdentity.value += identity to it }
    resolvedMediaByIdentity.value -= identity
    failedMediaIdentities.value += identity
}

internal fun updateMediaZoomed(
    zoomedMediaIds: MutableState<Set<FullscreenSqlMediaIdentity>>,
    identity: FullscreenSqlMediaIdentity,
    zoomed: Boolean,
) {
    zoomedMediaIds.value = if (zoomed) zoomedMediaIds.value + identity else zoomedMediaIds.value - identity
}

/** A long press on a page opens a direct message's actions, or marks a group message's media. */
internal suspend fun PointerInputScope.messageActionModifier(
    media: ChatFullscreenMedia,
    onOpenActionMenu: (ChatFullscreenMedia) -> Unit,
    groupActionTarget: MutableState<ChatFullscreenMedia?>,
) {
    detectGroupActionTap(media, onOpenActionMenu, groupActionTarget)
}

/**
 * A local video: the poster until its first frame, played through the platform's VideoView once
 * the page is current; a tap plays or pauses, and paused controls stay shown.
 */
@Composable
internal fun FullscreenVideoPlayer(
    media: ChatFullscreenMedia,
    posterBitmap: Bitmap?,
    playbackPrepared: Boolean,
    onURIResolutionError: () -> Unit,
    onPlaybackStarted: () -> Unit,
    onControlsVisibleChange: (Boolean) -> Unit,
) {
    val controlsGeneration = remember { mutableIntStateOf(0) }
    val isPrepared = remember { mutableStateOf(false) }
    val hasRenderedFirstFrame = remember { mutableStateOf(false) }
    val playing = remember(media.localPath) { mutableStateOf(false) }
    val view = remember { mutableStateOf<VideoView?>(null) }
    DisposableEffect(media.localPath, playbackPrepared) {
        FullscreenVideoPlayerDisposable(controlsGeneration, isPrepared, hasRenderedFirstFrame)
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (playbackPrepared) {
            AndroidView(
                factory = { context ->
                    VideoView(context).apply {
                        setOnPreparedListener { isPrepared.value = true }
                        setOnInfoListener { _, what, _ ->
                            if (what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) hasRenderedFirstFrame.value = true
                            false
                        }
                        setOnErrorListener { _, _, _ -> onURIResolutionError(); true }
                        setOnCompletionListener { playing.value = false; onControlsVisibleChange(true) }
                        setVideoURI(Uri.fromFile(File(media.localPath)))
                        view.value = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        if (!hasRenderedFirstFrame.value && posterBitmap != null) {
            Image(posterBitmap.asImageBitmap(), contentDescription = media.title, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
        }
        TextButton(
            onClick = {
                val player = view.value ?: return@TextButton
                if (playing.value) player.pause() else { onPlaybackStarted(); player.start() }
                playing.value = !playing.value
                onControlsVisibleChange(!playing.value)
            },
            enabled = playbackPrepared && isPrepared.value,
        ) { Text(alnemexText(if (playing.value) "Pause" else "Abspielen"), color = Color.White) }
    }
}

/** A page whose media is not resolved yet: its SQL poster, else a spinner, or the failure. */
@Composable
internal fun FullscreenMediaLoading(
    pageMedia: FullscreenSqlGalleryItem,
    posterBitmap: SqlCompactBitmap?,
    failed: Boolean,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (fullscreenPendingMediaVisual(hasSqlPoster = posterBitmap != null, failed = failed)) {
            FullscreenPendingMediaVisual.SqlPoster -> Image(
                checkNotNull(posterBitmap).bitmap.asImageBitmap(),
                contentDescription = pageMedia.title,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            FullscreenPendingMediaVisual.Failure -> Text(alnemexText("Medium ist lokal nicht verfuegbar."), color = Color.White)
            FullscreenPendingMediaVisual.Loading -> CircularProgressIndicator(color = Color.White)
        }
    }
}
