/*
 * Keeps one process-wide set of voice actions whose lambdas never change but forward to whichever
 * actions were bound last. When nothing is bound, they fall back to no-op defaults.
 */
package com.alnemex.android.ui.wallet

internal object ChatComposerAttachmentVoiceActionRegistry {
    private val fallbackActions = ChatComposerAttachmentVoiceActions()

    @Volatile
    private var boundActions = fallbackActions

    @Volatile
    private var permissionDenied: () -> Unit = {}

    val actions = ChatComposerAttachmentVoiceActions(
        onToggleRecording = { draft -> boundActions.onToggleRecording(draft) },
        onPlay = { draft -> boundActions.onPlay(draft) },
        onRemove = { draft -> boundActions.onRemove(draft) },
    )

    fun bind(actions: ChatComposerAttachmentVoiceActions, onPermissionDenied: () -> Unit) {
        boundActions = actions
        permissionDenied = onPermissionDenied
    }

    /**
     * Resets only if the given instance is still the bound one, checked by identity, so a late
     * unbind from an older binder cannot clear a newer binding.
     */
    fun unbind(actions: ChatComposerAttachmentVoiceActions) {
        if (boundActions === actions) {
            boundActions = fallbackActions
            permissionDenied = {}
        }
    }

    fun onPermissionDenied() {
        permissionDenied()
    }
}
