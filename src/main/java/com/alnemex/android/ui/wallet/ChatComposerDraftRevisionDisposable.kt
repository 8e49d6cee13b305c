/*
 * When the Compose effect using this result is disposed, invalidates the main draft revision
 * registered under its owner key.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

internal class ChatComposerDraftRevisionDisposable(
    private val attachmentDraftOwnerKey: String
) : DisposableEffectResult {
    override fun dispose() {
        ChatComposerMainDraftRevisionRegistry.invalidate(attachmentDraftOwnerKey)
    }
}
