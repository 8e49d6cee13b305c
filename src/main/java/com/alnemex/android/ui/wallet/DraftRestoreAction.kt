/*
 * A suspend action, run with a CoroutineScope it never reads, that hands the send snapshot back to
 * the voice composer bridge and may then write the pre-send draft text back into the group
 * composer.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class DraftRestoreAction(
    private val renderedVoiceComposerBridge: AlneMexVoiceComposerBridge,
    private val snapshot: AlneMexVoiceDraftSendSnapshot,
    private val currentGroupId: String,
    private val originalDraft: String,
    private val selectedGroupIdState: MutableState<String>,
    private val groupMessageDraftState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The group check ignores case, so a captured id "Ab" still matches a selected "ab", and a
     * draft holding only spaces counts as blank and gets overwritten.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        renderedVoiceComposerBridge.onRestoreDraftAfterSend(snapshot)
        // Put the draft back only if the same group is still open and nothing new was typed.
        if (selectedGroupIdState.value.equals(currentGroupId, ignoreCase = true) && groupMessageDraftState.value.isBlank()) {
            groupMessageDraftState.value = originalDraft
        }
    }
}
