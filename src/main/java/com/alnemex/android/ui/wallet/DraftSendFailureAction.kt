/*
 * A suspend action for a failed group send: it returns the snapshot to the voice composer bridge,
 * may put the captured draft back under the same checks as the restore path, then records a
 * localized error as that group's chat status.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class DraftSendFailureAction(
    private val renderedVoiceComposerBridge: AlneMexVoiceComposerBridge,
    private val snapshot: AlneMexVoiceDraftSendSnapshot,
    private val currentGroupId: String,
    private val originalDraft: String,
    private val context: Context,
    private val throwable: Throwable,
    private val selectedGroupIdState: MutableState<String>,
    private val groupMessageDraftState: MutableState<String>,
    private val groupChatStatusByGroupIdState: MutableState<Map<String, String>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        renderedVoiceComposerBridge.onRestoreDraftAfterSend(snapshot)
        // Put the draft back only if the same group is still open and nothing new was typed.
        if (selectedGroupIdState.value.equals(currentGroupId, ignoreCase = true) && groupMessageDraftState.value.isBlank()) {
            groupMessageDraftState.value = originalDraft
        }
        // The status is keyed by the captured id whether or not that group is still open, and
        // adding the pair makes a new map that replaces any older entry, so {g1=old} becomes
        // {g1=error}.
        groupChatStatusByGroupIdState.value = groupChatStatusByGroupIdState.value + (currentGroupId to localizedGroupSendError(context, throwable))
    }
}
