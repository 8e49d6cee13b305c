/*
 * Holds at most one pending attachment-picker handoff: the conversation, a snapshot of the caption
 * draft, the wallet provenance and the reply. begin replaces any earlier handoff, and
 * encodePendingHandoff and restore carry it through saved string state. consume takes the handoff
 * and clears it. complete clears it only when it equals the expected handoff.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot

internal class ChatAttachmentCaptionSelectionState(
    private var pendingHandoff: ChatAttachmentPickerHandoff? = null,
) {
    companion object {
        /**
         * If decoding yields null, the restored state has no pending handoff.
         */
        fun restore(values: List<String>): ChatAttachmentCaptionSelectionState =
            ChatAttachmentCaptionSelectionState(
                ChatAttachmentPickerSavedState.decode(values)?.toHandoff(),
            )
    }

    fun begin(
        conversation: ConversationEntity,
        draft: String,
        walletProvenance: ChatWalletProvenance,
        replySnapshot: AlneMexReplyReferenceSnapshot?,
    ) {
        pendingHandoff = ChatAttachmentPickerHandoff(
            conversation = conversation,
            captionSnapshot = ChatAttachmentCaptionSnapshot(draft),
            walletProvenance = walletProvenance,
            replySnapshot = replySnapshot,
        )
    }

    fun consume(): ChatAttachmentPickerHandoff? {
        val handoff = pendingHandoff
        pendingHandoff = null
        return handoff
    }

    fun peek(): ChatAttachmentPickerHandoff? = pendingHandoff

    internal fun hasPendingSnapshot(): Boolean = pendingHandoff != null

    internal fun encodePendingHandoff(): ArrayList<String>? =
        pendingHandoff?.let(ChatAttachmentPickerSavedState::from)?.encode()

    /**
     * If a newer begin has replaced the handoff, this returns false and leaves the newer one in
     * place.
     */
    fun complete(expected: ChatAttachmentPickerHandoff): Boolean {
        if (pendingHandoff != expected) {
            return false
        }

        pendingHandoff = null
        return true
    }

    fun cancel() {
        pendingHandoff = null
    }
}
