/*
 * Binds voiceOwnerProjection, voiceUiState and the attachment controller to playVoiceDraftPreview,
 * leaving only the owner to pass per call; unlike the discard and send handlers, it takes no scope
 * or log.
 */
package com.alnemex.android.ui.wallet

internal class VoiceDraftPreviewPlayer(
    private val voiceOwnerProjection: AlneMexVoiceOwnerProjection,
    private val voiceUiState: AlneMexVoiceUiState,
    private val chatAttachmentController: ChatAttachmentController
) : (AlneMexVoiceOwnerScope) -> Unit {
    override fun invoke(owner: AlneMexVoiceOwnerScope) {
        playVoiceDraftPreview(
            voiceOwnerProjection = voiceOwnerProjection,
            voiceUiState = voiceUiState,
            chatAttachmentController = chatAttachmentController,
            owner = owner
        )
    }
}
