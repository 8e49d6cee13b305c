/*
 * A suspend action that only forwards the captured send snapshot to the voice composer bridge's
 * completion hook; the scope argument is not read.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CoroutineScope

private class DraftSendCompletion(
    private val renderedVoiceComposerBridge: AlneMexVoiceComposerBridge,
    private val snapshot: AlneMexVoiceDraftSendSnapshot,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        renderedVoiceComposerBridge.onCompleteDraftSend(snapshot)
    }
}
