/*
 * Holds the selected wallet, conversation, reply target, attachment state, draft text and
 * callbacks for an accepted attachment entry. accepts and targets let a caller check a wallet
 * provenance or a conversation against these held selections.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.wallet.WalletSummary

internal data class ChatAcceptedAttachmentEntrySnapshot(
    val selectedWallet: WalletSummary?,
    val selectedConversation: ConversationEntity?,
    val selectedReplyTarget: MessageEntity?,
    val selectedReplyAttachmentState: AttachmentBubbleState?,
    val messageDraft: String,
    val usesKasiaCompatibleRoute: (ConversationEntity) -> Boolean,
    val onUnsupportedKasiaPayload: (ConversationEntity) -> Unit,
    val onError: (String) -> Unit,
    val onCloseAttachmentActions: () -> Unit,
    val onAttachmentDraftStaged: () -> Unit,
    val onAttachmentDraftDispatched: (ChatComposerConsumedMainDraft) -> Unit
) {
    fun accepts(walletProvenance: ChatWalletProvenance): Boolean =
        walletProvenance.matches(selectedWallet)

    fun targets(conversation: ConversationEntity): Boolean {
        // When no conversation was selected, no conversation is targeted.
        val selected = selectedConversation ?: return false
        // Both the id and the peer address must match; the addresses are compared after trimming
        // and without regard to case, so " Ab1" matches "ab1".
        return selected.id == conversation.id && selected.peerAddress.trim()
            .equals(conversation.peerAddress.trim(), ignoreCase = true)
    }
}
