/*
 * Renders one page of a fullscreen media pager. It first looks for a resolved media entry for the
 * item at the page index; if none is reusable it falls back to local SQL media. It then picks a
 * video, PDF or image viewer, and shows a loading placeholder when nothing is usable. All
 * page-wide state arrives as shared MutableState values: rejection maps, the failed set,
 * thumbnail-strip visibility, auto-hide timing and zoomed identities. The remembered callbacks
 * built here write back into that state. Every page instance built from the same arguments sees
 * the same maps, so an error or zoom change on one page is visible to the others through those
 * states.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput

import com.alnemex.android.db.SqlCompactBitmap

/**
 * Holds everything a page needs as constructor state, so the pager can call invoke with only a
 * page index. The pager recreates nothing per page beyond what invoke remembers.
 */
internal class ChatFullscreenMediaPage(
    private val items: List<FullscreenSqlGalleryItem>,
    private val presentationState: StableTimelinePresentationState,
    private val onOpenActionMenu: (ChatFullscreenMedia) -> Unit,
    private val groupActionTarget: MutableState<ChatFullscreenMedia?>,
    private val resolvedMediaByIdentity: MutableState<Map<FullscreenSqlMediaIdentity, ChatFullscreenMedia>>,
    private val media: ChatFullscreenMedia,
    private val rejectedSqlLocalAuthorityByIdentity: MutableState<Map<FullscreenSqlMediaIdentity, FullscreenSqlLocalRenderAuthority>>,
    private val retainedPageSqlThumbnails: MutableState<Map<FullscreenSqlMediaIdentity, SqlCompactBitmap>>,
    private val pagerState: PagerState,
    private val rejectedVerifiedFileByIdentity: MutableState<Map<FullscreenSqlMediaIdentity, FullscreenVerifiedFileFingerprint>>,
    private val failedMediaIdentities: MutableState<Set<FullscreenSqlMediaIdentity>>,
    private val onWillStartVideoPlayback: () -> Unit,
    private val showThumbnailStrip: MutableState<Boolean>,
    private val protectedThumbnailAutoHideUntilMillis: MutableState<Long>,
    private val thumbnailAutoHideDelayMillis: MutableState<Long>,
    private val zoomedMediaIds: MutableState<Set<FullscreenSqlMediaIdentity>>,
) {

    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        val item = items[page]
        val presentationSource = presentationSourceKey(item)
        val presentationOverlayState = presentationState.overlayState(presentationSource)
        val presentationOverlay = presentationOverlayState.value
        // Null means this identity has no resolved entry yet, and the expression below then goes
        // straight to the local fallback.
        val candidateResolvedMedia = resolvedMediaByIdentity.readResolvedMediaByIdentity()[item.identity]
        // A resolved entry is only reused while it still matches the item's source authority;
        // otherwise fall back to the locally usable SQL media.
        val resolvedMedia =
            (if (candidateResolvedMedia != null &&
                candidateResolvedMedia.presentation.matchesSqlAttachmentSourceAuthority(
                    expected = item.presentation,
                )
            ) {
                // For example, if an entry exists but its presentation no longer matches
                // item.presentation, the entry is dropped and usableSqlLocalMedia is asked
                // instead.
                candidateResolvedMedia
            } else {
                null
            }) ?: usableSqlLocalMedia(media, rejectedSqlLocalAuthorityByIdentity, item)
        // This local value shadows the constructor property of the same name, so from here on the
        // name means the map snapshot, not the MutableState.
        val retainedPageSqlThumbnails = retainedPageSqlThumbnails.readRetainedPageSqlThumbnails()
        // The same result is used in two ways: the viewers get only its bitmap, while the loading
        // placeholder receives the whole object.
        val pageSqlThumbnail = FullscreenSqlGalleryPolicy.pageSqlThumbnail(
            item,
            overlay = presentationOverlay,
            retainedPageThumbnail = retainedPageSqlThumbnails[item.identity],
        )
        // Null only when no matching resolved entry exists and usableSqlLocalMedia also returned
        // null.
        if (resolvedMedia != null) {
            // In Kotlin && binds tighter than ||, so this reads as action != null || (groupMessage
            // != null && groupActions != null). For example, media with no action but both group
            // fields set still gets the gesture handler, while groupMessage alone does not.
            val mediaActions = if (resolvedMedia.action != null || resolvedMedia.groupMessage != null && resolvedMedia.groupActions != null) {
                // Compose's pointerInput restarts its block only when this key changes. A new
                // resolvedMedia object with the same identity therefore keeps the already running
                // handler, even though actionHandler is re-remembered.
                val gestureKey = resolvedMedia.identity
                val actionHandler: suspend PointerInputScope.() -> Unit =
                    remember(resolvedMedia, onOpenActionMenu, groupActionTarget) {
                        {
                            messageActionModifier(
                                media = resolvedMedia,
                                onOpenActionMenu = onOpenActionMenu,
                                groupActionTarget = groupActionTarget,
                            )
                        }
                    }
                // Media that qualifies for no actions gets a plain Modifier, so the Box below
                // carries no gesture input.
                Modifier.pointerInput(gestureKey, actionHandler)
            } else {
                Modifier
            }
            Box(
                modifier = Modifier.fillMaxSize().then(mediaActions),
                contentAlignment = Alignment.TopStart,
            ) {
                // Video is checked before PDF, so media flagged as both is shown as video.
                if (resolvedMedia.isVideo) {
                    // Failing to resolve the playback URI records this media through
                    // rejectSqlLocalMedia. It writes the same shared maps and failed set that this
                    // page reads when choosing resolvedMedia and the loading state.
                    val onLocalPlaybackError = remember(
                        rejectedSqlLocalAuthorityByIdentity,
                        rejectedVerifiedFileByIdentity,
                        resolvedMediaByIdentity,
                        failedMediaIdentities,
                        resolvedMedia,
                    ) {
                        {
                            rejectSqlLocalMedia(
                                rejectedByIdentity = rejectedSqlLocalAuthorityByIdentity,
                                rejectedVerifiedFileByIdentity = rejectedVerifiedFileByIdentity,
                                resolvedMediaByIdentity = resolvedMediaByIdentity,
                                failedMediaIdentities = failedMediaIdentities,
                                mediaToReject = resolvedMedia,
                            )
                        }
                    }
                    // Acts only while the pager's current page shows this same identity. When
                    // controls are hidden during a scroll, or when this page is not current,
                    // nothing changes.
                    val onPlaybackControlsVisibleChange = remember(
                        items,
                        pagerState,
                        resolvedMedia,
                        showThumbnailStrip,
                        protectedThumbnailAutoHideUntilMillis,
                        thumbnailAutoHideDelayMillis,
                    ) {
                        { controlsVisible: Boolean ->
                            val currentMatches = items.getOrNull(pagerState.currentPage)?.identity ==
                                resolvedMedia.identity
                            // Visible controls show the strip and set the auto-hide delay to 5,000
                            // ms.
                            if (currentMatches && controlsVisible) {
                                showThumbnailStrip.setShowThumbnailStrip(true)
                                updateThumbnailAutoHideDelay(
                                    protectedThumbnailAutoHideUntilMillis,
                                    thumbnailAutoHideDelayMillis,
                                    5_000L,
                                )
                            } else if (currentMatches && !pagerState.isScrollInProgress) {
                                // When controls are hidden while a protected auto-hide window is
                                // active, the strip stays shown and the delay is reset to 5,000
                                // ms. Without that window, the strip hides at once.
                                if (protectedThumbnailAutoHideUntilMillis.hasProtectedThumbnailAutoHideDelay()) {
                                    showThumbnailStrip.setShowThumbnailStrip(true)
                                    updateThumbnailAutoHideDelay(
                                        protectedThumbnailAutoHideUntilMillis,
                                        thumbnailAutoHideDelayMillis,
                                        5_000L,
                                    )
                                } else {
                                    hideThumbnailStripNow(
                                        protectedThumbnailAutoHideUntilMillis,
                                        showThumbnailStrip,
                                    )
                                }
                            }
                        }
                    }
                    // playbackPrepared is true only when this page index equals
                    // pagerState.currentPage, so neighbouring pages composed by the pager get
                    // false.
                    FullscreenVideoPlayer(
                        media = resolvedMedia,
                        posterBitmap = pageSqlThumbnail?.bitmap,
                        playbackPrepared = page == pagerState.currentPage,
                        onURIResolutionError = onLocalPlaybackError,
                        onPlaybackStarted = onWillStartVideoPlayback,
                        onControlsVisibleChange = onPlaybackControlsVisibleChange,
                    )
                } else if (resolvedMedia.isPdf) {
                    // Same rejection path as the video branch, here triggered by a local PDF
                    // render failure.
                    val onLocalRenderError = remember(
                        rejectedSqlLocalAuthorityByIdentity,
                        rejectedVerifiedFileByIdentity,
                        resolvedMediaByIdentity,
                        failedMediaIdentities,
                        resolvedMedia,
                    ) {
                        {
                            rejectSqlLocalMedia(
                                rejectedByIdentity = rejectedSqlLocalAuthorityByIdentity,
                                rejectedVerifiedFileByIdentity = rejectedVerifiedFileByIdentity,
                                resolvedMediaByIdentity = resolvedMediaByIdentity,
                                failedMediaIdentities = failedMediaIdentities,
                                mediaToReject = resolvedMedia,
                            )
                        }
                    }
                    // Remembered on the two strip states only, so the lambda stays the same object
                    // across recompositions of this page.
                    val onHideThumbnailStrip = remember(
                        protectedThumbnailAutoHideUntilMillis,
                        showThumbnailStrip,
                    ) {
                        { hideThumbnailStripNow(protectedThumbnailAutoHideUntilMillis, showThumbnailStrip) }
                    }
                    // Only a direct action produces a click handler. Media with group actions but
                    // no action is reachable solely through the pointerInput handler above.
                    val onMediaClick = if (resolvedMedia.action != null) {
                        remember(onOpenActionMenu, resolvedMedia) {
                            { onOpenActionMenu(resolvedMedia) }
                        }
                    } else {
                        null
                    }
                    // Adds or removes this identity in the shared zoomed set as the viewer reports
                    // zoom changes.
                    val onZoomedChange = remember(zoomedMediaIds, resolvedMedia) {
                        { zoomed: Boolean ->
                            updateMediaZoomed(zoomedMediaIds, resolvedMedia.identity, zoomed)
                        }
                    }
                    // Unlike the image viewer, the PDF viewer gets no current-page flag, so it is
                    // not told whether its page is current.
                    ZoomableFullscreenPdf(
                        media = resolvedMedia,
                        posterBitmap = pageSqlThumbnail?.bitmap,
                        onLocalRenderError = onLocalRenderError,
                        onHideThumbnailStrip = onHideThumbnailStrip,
                        onMediaClick = onMediaClick,
                        onZoomedChange = onZoomedChange,
                    )
                } else {
                    // Same rejection path again, triggered when a local image fails to decode.
                    val onLocalImageDecodeError = remember(
                        rejectedSqlLocalAuthorityByIdentity,
                        rejectedVerifiedFileByIdentity,
                        resolvedMediaByIdentity,
                        failedMediaIdentities,
                        resolvedMedia,
                    ) {
                        {
                            rejectSqlLocalMedia(
                                rejectedByIdentity = rejectedSqlLocalAuthorityByIdentity,
                                rejectedVerifiedFileByIdentity = rejectedVerifiedFileByIdentity,
                                resolvedMediaByIdentity = resolvedMediaByIdentity,
                                failedMediaIdentities = failedMediaIdentities,
                                mediaToReject = resolvedMedia,
                            )
                        }
                    }
                    val onHideThumbnailStrip = remember(
                        protectedThumbnailAutoHideUntilMillis,
                        showThumbnailStrip,
                    ) {
                        { hideThumbnailStripNow(protectedThumbnailAutoHideUntilMillis, showThumbnailStrip) }
                    }
                    // Built the same way as the PDF click handler: null whenever action is null.
                    val onMediaClick = if (resolvedMedia.action != null) {
                        remember(onOpenActionMenu, resolvedMedia) {
                            { onOpenActionMenu(resolvedMedia) }
                        }
                    } else {
                        null
                    }
                    // Keyed on resolvedMedia, so a different media object on this page gets a
                    // fresh lambda bound to its identity.
                    val onZoomedChange = remember(zoomedMediaIds, resolvedMedia) {
                        { zoomed: Boolean ->
                            updateMediaZoomed(zoomedMediaIds, resolvedMedia.identity, zoomed)
                        }
                    }
                    // interactive is true only for the pager's current page, matching the
                    // playbackPrepared rule for video.
                    ZoomableFullscreenImage(
                        media = resolvedMedia,
                        posterBitmap = pageSqlThumbnail?.bitmap,
                        interactive = page == pagerState.currentPage,
                        onLocalImageDecodeError = onLocalImageDecodeError,
                        onHideThumbnailStrip = onHideThumbnailStrip,
                        onMediaClick = onMediaClick,
                        onZoomedChange = onZoomedChange,
                    )
                }
            }
        } else {
            // failed is true when item.identity is in the shared failed set; otherwise the
            // placeholder shows loading with the page thumbnail, if any.
            FullscreenMediaLoading(
                pageMedia = item,
                posterBitmap = pageSqlThumbnail,
                failed = failedMediaIdentities.readFailedMediaIdentities().contains(item.identity),
            )
        }
    }

}
