/*
 * Stores a recovery record for an accepted attachment job, and its constructor throws
 * IllegalArgumentException on any inconsistent mix of owner, route, caption or item fields; the
 * two computed flags summarize the items' checkpoints.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot

data class ChatAcceptedAttachmentRecoveryManifest(
    val jobId: String,
    val owner: ChatAcceptedAttachmentOwner,
    val walletProvenance: ChatWalletProvenance,
    val route: ChatAcceptedAttachmentRoute,
    val conversation: ConversationEntity?,
    val groupId: String?,
    val captionDraft: String,
    val replySnapshot: AlneMexReplyReferenceSnapshot?,
    val mediaQualityTier: String,
    val acceptedAtMillis: Long,
    val updatedAtMillis: Long,
    val captionReplyConsumed: Boolean,
    val items: List<ChatAcceptedAttachmentRecoveryItem>,
    val completionPublishedAtMillis: Long? = null,
) {
    init {
        require(recoveryOpaqueIdPattern.matches(jobId))
        // The owner must match the wallet provenance: the address is compared case-insensitively,
        // and the revision must equal the provenance creation time.
        require(owner.address.equals(walletProvenance.address, ignoreCase = true))
        require(owner.revision == walletProvenance.createdAtMillis)
        require(captionDraft.length <= 4_000)
        require(mediaQualityTier in ChatMediaQualityTier.entries.map { it.storageValue })
        require(acceptedAtMillis > 0L)
        require(updatedAtMillis >= acceptedAtMillis)
        // Items must number from 1 to 50 and have distinct upload ids.
        require(items.isNotEmpty() && items.size <= 50)
        require(items.map { it.uploadId }.distinct().size == items.size)
        // Indexes must form exactly 0 to n-1 in any order, so three items must carry indexes 0, 1
        // and 2.
        require(items.map { it.index }.sorted() == items.indices.toList())
        // A completion time is allowed only once every item checkpoint is terminal.
        completionPublishedAtMillis?.let { completed ->
            require(completed >= acceptedAtMillis)
            require(items.all { it.checkpoint.isTerminal })
        }
        // Direct routes need a conversation and no group id, and the group route needs the
        // reverse.
        when (route) {
            ChatAcceptedAttachmentRoute.DirectFast,
            ChatAcceptedAttachmentRoute.DirectChain -> {
                require(conversation != null)
                require(groupId == null)
            }
            ChatAcceptedAttachmentRoute.Group -> {
                require(conversation == null)
                require(!groupId.isNullOrBlank())
                require(groupId.length <= 256)
            }
        }
        conversation?.let {
            require(it.id.isNotBlank() && it.id.length <= 256)
            require(it.peerAddress.isNotBlank() && it.peerAddress.length <= 160)
        }
    }

    val isTerminal: Boolean get() = items.all { it.checkpoint.isTerminal }
    /**
     * This is stricter than isTerminal, because every item must be at the Durable checkpoint.
     */
    val isDurable: Boolean get() = items.all { it.checkpoint == ChatAcceptedAttachmentCheckpoint.Durable }
}
