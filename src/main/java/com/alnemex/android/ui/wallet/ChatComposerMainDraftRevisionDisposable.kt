/*
 * When the effect is disposed, invalidates the ChatComposerMainDraftRevisionRegistry entry for the
 * given attachment draft owner key.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private fun DisposableEffectScope.chatComposerMainDraftRevisionDisposable(
    attachmentDraftOwnerKey: String
): DisposableEffectResult {
    return onDispose {
        ChatComposerMainDraftRevisionRegistry.invalidate(attachmentDraftOwnerKey)
    }
}
