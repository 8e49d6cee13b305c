/*
 * Wires the fullscreen thumbnail strip to the shared fullscreen state. Taps and pointer-button
 * clicks both show the strip and update its auto-hide delay with 8000 ms. When the item is in the
 * prepared catalog, they also post a pager request through the generation counter. Starting a
 * content interaction marks the strip as interacting and visible. Finishing clears that flag and
 * sets the delay to 8000 ms after touch or 5000 ms otherwise. Each callback is remembered against
 * the state holders it uses, so it keeps its identity across recompositions until one of those
 * holders changes.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicLong

@Composable
internal fun AnimatedVisibilityScope.ThumbnailStripContent(
    items: List<FullscreenSqlGalleryItem>,
    activeIdentity: FullscreenSqlMediaIdentity,
    presentationState: StableTimelinePresentationState,
    thumbnailListState: LazyListState,
    showThumbnailStrip: MutableState<Boolean>,
    protectedThumbnailAutoHideUntilMillis: MutableState<Long>,
    thumbnailAutoHideDelayMillis: MutableState<Long>,
    preparedCatalog: FullscreenSqlGalleryPreparedCatalog,
    thumbnailPagerRequest: MutableState<FullscreenThumbnailPagerRequest?>,
    thumbnailPagerRequestGeneration: AtomicLong,
    isThumbnailStripInteracting: MutableState<Boolean>,
    failedMediaIdentities: MutableState<Set<FullscreenSqlMediaIdentity>>,
) {
    // Reading failedMediaIdentities.value here subscribes this composable, so it recomposes when
    // the failed set changes.
    FullscreenMediaThumbnailStrip(
        items = items,
        activeIdentity = activeIdentity,
        failedMediaIdentities = failedMediaIdentities.value,
        presentationState = presentationState,
        thumbnailListState = thumbnailListState,
        onClick = remember(
            showThumbnailStrip,
            protectedThumbnailAutoHideUntilMillis,
            thumbnailAutoHideDelayMillis,
            preparedCatalog,
            thumbnailPagerRequest,
            thumbnailPagerRequestGeneration,
        ) {
            { item ->
                showThumbnailStrip.value = true
                updateThumbnailAutoHideDelay(
                    protectedThumbnailAutoHideUntilMillis,
                    thumbnailAutoHideDelayMillis,
                    8000L,
                )
                // A negative index means the item is missing from the prepared catalog, so no page
                // request is posted, but the strip is still shown and the delay is still updated.
                if (preparedCatalog.indexOf(item.identity) >= 0) {
                    // The shared generation counter goes along with the request holder, which
                    // syncThumbnailPagerRequest reads and clears once the pager has handled the
                    // request.
                    requestThumbnailPagerIdentity(
                        thumbnailPagerRequestGeneration,
                        thumbnailPagerRequest,
                        item.identity,
                    )
                }
            }
        },
        onPointerButtonClick = remember(
            showThumbnailStrip,
            protectedThumbnailAutoHideUntilMillis,
            thumbnailAutoHideDelayMillis,
            preparedCatalog,
            thumbnailPagerRequest,
            thumbnailPagerRequestGeneration,
        ) {
            { item ->
                showThumbnailStrip.value = true
                // These are the same steps as onClick, so a pointer-button click behaves like a
                // tap; keep the two lambdas matched when changing either one.
                updateThumbnailAutoHideDelay(
                    protectedThumbnailAutoHideUntilMillis,
                    thumbnailAutoHideDelayMillis,
                    8000L,
                )
                if (preparedCatalog.indexOf(item.identity) >= 0) {
                    requestThumbnailPagerIdentity(
                        thumbnailPagerRequestGeneration,
                        thumbnailPagerRequest,
                        item.identity,
                    )
                }
            }
        },
        onContentInteractionStart = remember(isThumbnailStripInteracting, showThumbnailStrip) {
            {
                // Showing the strip as interaction starts keeps it visible while the user scrolls
                // it.
                isThumbnailStripInteracting.value = true
                showThumbnailStrip.value = true
            }
        },
        onContentInteractionFinished = remember(
            isThumbnailStripInteracting,
            protectedThumbnailAutoHideUntilMillis,
            thumbnailAutoHideDelayMillis,
        ) {
            { touchMode ->
                isThumbnailStripInteracting.value = false
                // Example: a touch scroll that ends sets an 8000 ms delay, while a non-touch
                // interaction sets 5000 ms.
                updateThumbnailAutoHideDelay(
                    protectedThumbnailAutoHideUntilMillis,
                    thumbnailAutoHideDelayMillis,
                    if (touchMode) 8000L else 5000L,
                )
            }
        },
        modifier = Modifier
            .navigationBarsPadding()
            .padding(top = 58.dp, bottom = 84.dp)
            .fillMaxHeight()
            .width(56.dp)
            .background(Color.Black.copy(alpha = 0.54f))
            .padding(horizontal = 5.dp, vertical = 8.dp),
    )
}
