/*
 * Wraps the dismissal of the fullscreen chat media overlay so callers can hand a single
 * no-argument callback to the UI, while the helper keeps both interaction targets in step with the
 * overlay.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

/**
 * Builds a lambda that runs the dismissal only when it is invoked. The state holders are captured,
 * so their current values are read at that moment.
 */
internal fun chatMediaDismissAction(
    onDismissChatMedia: () -> Unit,
    activeChatMediaActionTarget: MutableState<SqlAttachmentActionDescriptor?>,
    activeChatMediaReactionTarget: MutableState<SqlAttachmentActionDescriptor?>
): () -> Unit = {
    dismissActiveChatMediaAndInteractionTargets(
        onDismissChatMedia = onDismissChatMedia,
        activeChatMediaActionTarget = activeChatMediaActionTarget,
        activeChatMediaReactionTarget = activeChatMediaReactionTarget
    )
}

/**
 * Clears the action and reaction targets first, then closes the media overlay.
 */
internal fun dismissActiveChatMediaAndInteractionTargets(
    onDismissChatMedia: () -> Unit,
    activeChatMediaActionTarget: MutableState<SqlAttachmentActionDescriptor?>,
    activeChatMediaReactionTarget: MutableState<SqlAttachmentActionDescriptor?>,
) {
    activeChatMediaActionTarget.value = null
    activeChatMediaReactionTarget.value = null
    // The two targets are already null when this callback runs.
    onDismissChatMedia()
}
