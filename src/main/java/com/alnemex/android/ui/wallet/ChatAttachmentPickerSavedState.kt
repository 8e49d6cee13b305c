/*
 * Turns a picker handoff into flat fields that can be saved as a list of strings and rebuilt
 * later. from copies the handoff's fields in, encode writes them to fixed positions, and decode
 * checks that list and reads it back. toHandoff then rebuilds the conversation.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot

data class ChatAttachmentPickerSavedState(
    val conversationId: String,
    val peerAddress: String,
    val walletProvenance: ChatWalletProvenance,
    val replySnapshot: AlneMexReplyReferenceSnapshot?,
    val alias: String?,
    val createdAtMillis: Long,
    val lastMessageAtMillis: Long?,
    val captionDraft: String,
) {
    /**
     * Entries are read back by position: tag at 0, conversation fields at 1 to 7, caption at 8,
     * wallet provenance from 9, reply snapshot after it, so this order must match decode.
     */
    fun encode(): ArrayList<String> = ArrayList<String>().apply {
        add("chat-picker-v3")
        add(conversationId)
        add(peerAddress)
        add(alias.orEmpty())
        // Decode passes this flag to nullableValue with the text to restore the alias, and
        // lastMessageAtMillis is handled the same way.
        add(alias.isPresentFlag())
        add(createdAtMillis.toString())
        add(lastMessageAtMillis?.toString().orEmpty())
        add(lastMessageAtMillis.isPresentFlag())
        add(captionDraft)
        addAll(walletProvenance.encode())
        addAll(encodeNullableReplySnapshot(replySnapshot))
    }

    /**
     * The caption snapshot is rebuilt holding only the saved draft.
     */
    fun toHandoff(): ChatAttachmentPickerHandoff =
        ChatAttachmentPickerHandoff(
            conversation = toConversation(),
            captionSnapshot = ChatAttachmentCaptionSnapshot(draft = captionDraft),
            walletProvenance = walletProvenance,
            replySnapshot = replySnapshot,
        )

    companion object {
        fun from(handoff: ChatAttachmentPickerHandoff): ChatAttachmentPickerSavedState {
            val conversation = handoff.conversation
            return ChatAttachmentPickerSavedState(
                conversationId = conversation.id,
                peerAddress = conversation.peerAddress,
                walletProvenance = handoff.walletProvenance,
                replySnapshot = handoff.replySnapshot,
                alias = conversation.alias,
                createdAtMillis = conversation.createdAtMillis,
                lastMessageAtMillis = conversation.lastMessageAtMillis,
                captionDraft = handoff.captionSnapshot.draft,
            )
        }

        fun decode(values: List<String>): ChatAttachmentPickerSavedState? {
            // Only exactly 29 entries with the v3 tag pass: 9 fixed fields, 4 for wallet
            // provenance at 9 to 12, and 16 for the reply snapshot at 13 to 28.
            if (values.size != 29 || values[0] != "chat-picker-v3") return null
            // A bad number in toLong or invalid provenance throws, and runCatching turns that into
            // null.
            val decoded = runCatching {
                ChatAttachmentPickerSavedState(
                    conversationId = values[1],
                    peerAddress = values[2],
                    alias = values[3].nullableValue(values[4]),
                    createdAtMillis = values[5].toLong(),
                    lastMessageAtMillis = values[6].nullableLongValue(values[7]),
                    captionDraft = alnemexClampChatTextDraft(values[8]),
                    walletProvenance = ChatWalletProvenance.decode(values.subList(9, 13))
                        ?: error("Invalid wallet provenance"),
                    replySnapshot = decodeNullableReplySnapshot(values.subList(13, 29)),
                )
            }.getOrNull()
            // A well-formed list is still rejected when its conversation identity fails
            // validation.
            return decoded?.takeIf { it.hasValidConversationIdentity() }
        }
    }
}
