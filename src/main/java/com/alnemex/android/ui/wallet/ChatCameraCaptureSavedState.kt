/*
 * Saves a pending chat camera capture as a flat, versioned list of strings and turns it back into
 * a ChatCameraCaptureTarget. from copies a target into this data class and encode writes the list.
 * decode accepts the 35-entry v4 layout or the 37-entry v5 layout, and toTarget checks the fields
 * again before a target is handed out. decode and toTarget report rejected input by returning
 * null.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import java.io.File

data class ChatCameraCaptureSavedState(
    val captureSessionId: String,
    val outputUri: String,
    val localFilePath: String,
    val fileName: String,
    val mimeType: String,
    val kind: ChatCameraCaptureKind,
    val conversationId: String,
    val peerAddress: String,
    val walletProvenance: ChatWalletProvenance,
    val replySnapshot: AlneMexReplyReferenceSnapshot?,
    val alias: String?,
    val createdAtMillis: Long,
    val lastMessageAtMillis: Long?,
    val captionDraft: String,
    val groupId: String? = null,
) {
    /**
     * Writes the v5 layout with the version tag at index 0 and the fixed fields at indices 1 to
     * 14. Each nullable field is written as its text, empty when null, followed by its
     * isPresentFlag value. decode expects the provenance at 15 to 18, the reply snapshot at 19 to
     * 34 and the group id pair at 35 and 36, so this order must match decode's indices.
     */
    fun encode(): ArrayList<String> =
        arrayListOf(
            "chat-camera-v5",
            captureSessionId,
            outputUri,
            localFilePath,
            fileName,
            mimeType,
            kind.name,
            conversationId,
            peerAddress,
            alias.orEmpty(),
            alias.isPresentFlag(),
            createdAtMillis.toString(),
            lastMessageAtMillis?.toString().orEmpty(),
            lastMessageAtMillis.isPresentFlag(),
            captionDraft,
        ).apply {
            addAll(walletProvenance.encode())
            addAll(encodeNullableReplySnapshot(replySnapshot))
            add(groupId.orEmpty())
            add(groupId.isPresentFlag())
        }

    /**
     * Returns null unless every check passes, so a saved state that was edited or corrupted
     * produces no target.
     */
    fun toTarget(): ChatCameraCaptureTarget? {
        val localFile = File(localFilePath)
        // The file must sit directly inside a "alnemex-camera" directory and its name must equal
        // fileName, so a restored path cannot point elsewhere.
        if (!cameraCaptureSessionIdPattern.matches(captureSessionId) ||
            outputUri.isBlank() ||
            !localFile.isAbsolute ||
            localFile.parentFile?.name != "alnemex-camera" ||
            localFile.name != fileName ||
            !hasValidDestinationIdentity() ||
            !walletProvenance.hasValidPublicIdentity() ||
            !kind.matchesMimeType(mimeType)
        ) {
            return null
        }

        // Uri.parse is wrapped so that a parse failure becomes null. Only a content scheme is
        // accepted, so a file or http string stored in outputUri is rejected.
        val uri = runCatching { Uri.parse(outputUri) }.getOrNull() ?: return null
        if (!uri.scheme.equals("content", ignoreCase = true)) return null

        return ChatCameraCaptureTarget(
            captureSessionId = captureSessionId,
            outputUri = uri,
            localFile = localFile,
            fileName = fileName,
            mimeType = mimeType,
            kind = kind,
            destination = toDestination(),
            captionSnapshot = ChatAttachmentCaptionSnapshot(captionDraft),
            walletProvenance = walletProvenance,
            replySnapshot = replySnapshot,
        )
    }

    companion object {
        fun from(target: ChatCameraCaptureTarget): ChatCameraCaptureSavedState {
            // Without a direct conversation, conversationId and peerAddress become empty strings
            // and createdAtMillis becomes 0. toTarget then relies on hasValidDestinationIdentity
            // to accept or reject that state.
            val conversation = target.directConversation
            return ChatCameraCaptureSavedState(
                captureSessionId = target.captureSessionId,
                outputUri = target.outputUri.toString(),
                localFilePath = target.localFile.absolutePath,
                fileName = target.fileName,
                mimeType = target.mimeType,
                kind = target.kind,
                conversationId = conversation?.id.orEmpty(),
                peerAddress = conversation?.peerAddress.orEmpty(),
                walletProvenance = target.walletProvenance,
                replySnapshot = target.replySnapshot,
                alias = conversation?.alias,
                createdAtMillis = conversation?.createdAtMillis ?: 0L,
                lastMessageAtMillis = conversation?.lastMessageAtMillis,
                captionDraft = target.captionSnapshot.draft,
                groupId = target.groupId,
            )
        }

        fun decode(values: List<String>): ChatCameraCaptureSavedState? {
            // The size is checked together with the tag, so every fixed index read below is in
            // range. A v4 list of 35 entries ends after the reply snapshot.
            val isVersion4 = values.size == 35 && values.firstOrNull() == "chat-camera-v4"
            val isVersion5 = values.size == 37 && values.firstOrNull() == "chat-camera-v5"
            if (!isVersion4 && !isVersion5) return null
            // An unknown kind name gives null before any other field is read.
            val kind = decodeChatCameraCaptureKind(values[6]) ?: return null
            // A non-numeric createdAtMillis makes toLong throw, and a provenance that fails to
            // decode hits error. runCatching turns both into a null result. The caption draft is
            // passed through alnemexClampChatTextDraft before it is stored.
            return runCatching {
                ChatCameraCaptureSavedState(
                    captureSessionId = values[1],
                    outputUri = values[2],
                    localFilePath = values[3],
                    fileName = values[4],
                    mimeType = values[5],
                    kind = kind,
                    conversationId = values[7],
                    peerAddress = values[8],
                    alias = values[9].nullableValue(values[10]),
                    createdAtMillis = values[11].toLong(),
                    lastMessageAtMillis = values[12].nullableLongValue(values[13]),
                    captionDraft = alnemexClampChatTextDraft(values[14]),
                    walletProvenance = ChatWalletProvenance.decode(values.subList(15, 19))
                        ?: error("Invalid wallet provenance"),
                    replySnapshot = decodeNullableReplySnapshot(values.subList(19, 35)),
                    // Version 4 payloads carry no group id fields.
                    groupId = if (isVersion5) values[35].nullableValue(values[36]) else null,
                )
            }.getOrNull()
        }
    }
}
