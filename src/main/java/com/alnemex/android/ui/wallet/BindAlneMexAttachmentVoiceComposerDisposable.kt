/*
 * Disposal result that unbinds the session's actions from the composer action registry, then
 * releases the session.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

internal class BindAlneMexAttachmentVoiceComposerDisposable(
    private val session: AlneMexAttachmentVoiceSessionState,
) : DisposableEffectResult {
    override fun dispose() {
        ChatComposerAttachmentVoiceActionRegistry.unbind(session.actions)
        session.release()
    }
}
