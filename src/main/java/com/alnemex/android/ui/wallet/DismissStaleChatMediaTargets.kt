/*
 * Prunes interaction state for the fullscreen chat media when the gallery catalog changes. The
 * action target and reaction target are each kept or cleared separately through the interaction
 * authority policy. The seed retention policy then decides whether the whole overlay must close,
 * and if so the shared dismissal helper runs.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

internal suspend fun dismissStaleChatMediaTargets(
    observerAuthoritative: Boolean,
    media: ChatFullscreenMedia,
    galleryIdentities: Set<FullscreenSqlMediaIdentity>,
    activeChatMediaActionTarget: MutableState<SqlAttachmentActionDescriptor?>,
    activeChatMediaReactionTarget: MutableState<SqlAttachmentActionDescriptor?>,
    onDismissChatMedia: () -> Unit
) {
    // Targets are pruned only when the observer is authoritative. Otherwise both targets stay as
    // they are, whatever the catalog holds.
    if (observerAuthoritative) {
        // A null target is skipped. A non-null one is cleared only when the policy reports that it
        // no longer stays interactive for this viewer and catalog.
        activeChatMediaActionTarget.value?.let { target ->
            val survives = FullscreenSqlGalleryInteractionAuthorityPolicy.targetRemainsInteractive(
                viewerIdentity = media.identity,
                viewerIsolatedFromDirectGallery = media.isolatedFromDirectGallery,
                observerAuthoritative = true,
                catalogIdentities = galleryIdentities,
                targetIdentity = target.fullscreenIdentity
            )
            if (!survives) {
                activeChatMediaActionTarget.value = null
            }
        }
        // This is the same check as for the action target, run on its own, so one target can
        // survive while the other is cleared.
        activeChatMediaReactionTarget.value?.let { target ->
            val survives = FullscreenSqlGalleryInteractionAuthorityPolicy.targetRemainsInteractive(
                viewerIdentity = media.identity,
                viewerIsolatedFromDirectGallery = media.isolatedFromDirectGallery,
                observerAuthoritative = true,
                catalogIdentities = galleryIdentities,
                targetIdentity = target.fullscreenIdentity
            )
            if (!survives) {
                activeChatMediaReactionTarget.value = null
            }
        }
    }
    // This check runs for both values of observerAuthoritative, and the flag is passed on to the
    // policy. The identity set is copied to a list for this call.
    if (
        FullscreenSqlGallerySeedRetentionPolicy.shouldDismissActiveIdentity(
            observerAuthoritative = observerAuthoritative,
            activeIdentity = media.identity,
            catalogIdentities = galleryIdentities.toList()
        )
    ) {
        // This clears both targets, including any that survived the pruning above, and then closes
        // the overlay.
        dismissActiveChatMediaAndInteractionTargets(
            onDismissChatMedia = onDismissChatMedia,
            activeChatMediaActionTarget = activeChatMediaActionTarget,
            activeChatMediaReactionTarget = activeChatMediaReactionTarget
        )
    }
}
