/*
 * Turns chat handoff state into flat strings that Compose Savers can store, and rebuilds it
 * afterwards; the state covered here is camera capture targets, capture kinds, wallet provenance
 * and reply snapshots. Each nullable field is written as its text followed by a presence flag, "0"
 * or "1", so that null and empty stay distinct. On decode, the list length and every flag are
 * checked, and malformed input either throws or yields null. Other helpers decide which
 * conversation or group to reopen when the camera returns, validate restored identities, and
 * rebuild ConversationEntity and destination values from the saved fields.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.saveable.Saver
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import com.alnemex.android.wallet.WalletSummary

/**
 * This must match encodeReplySnapshot: the target id plus seven value-and-flag pairs, so 1 + 14 =
 * 15.
 */
private const val replySnapshotFieldCount = 15

/**
 * The extra slot holds the leading presence flag written by encodeNullableReplySnapshot.
 */
private const val nullableReplySnapshotFieldCount = replySnapshotFieldCount + 1

private const val absentFlag = "0"

private const val presentFlag = "1"

private const val walletProvenanceFieldCount = 4

private const val pickerStateVersion = "chat-picker-v3"

private const val pickerStateFieldCount = 29

private const val cameraStateVersion = "chat-camera-v5"

private const val cameraStateFieldCount = 37

private const val legacyCameraStateVersion = "chat-camera-v4"

private const val legacyCameraStateFieldCount = 35

private const val cameraCacheDirectoryName = "alnemex-camera"

/**
 * Saving a null target stores null, and restore passes along null whenever decode rejects the
 * list.
 */
internal val chatCameraCaptureTargetSaver: Saver<ChatCameraCaptureTarget?, ArrayList<String>> =
    Saver<ChatCameraCaptureTarget?, ArrayList<String>>(
        save = { target -> target?.let { ChatCameraCaptureSavedState.from(it) }?.encode() },
        restore = { values -> ChatCameraCaptureSavedState.decode(values)?.toTarget() },
    )

/**
 * The kind is stored as its enum name, and on restore an unknown name becomes null instead of
 * throwing.
 */
internal val chatCameraCaptureKindSaver: Saver<ChatCameraCaptureKind?, String> =
    Saver<ChatCameraCaptureKind?, String>(
        save = { kind -> kind?.name },
        restore = ::decodeChatCameraCaptureKind,
    )

internal val chatWalletProvenanceSaver: Saver<ChatWalletProvenance?, ArrayList<String>> =
    Saver<ChatWalletProvenance?, ArrayList<String>>(
        save = { provenance -> provenance?.encode()?.let { ArrayList(it) } },
        restore = ChatWalletProvenance.Companion::decode,
    )

/**
 * The 15-field list is copied into an ArrayList to fit the Saver's declared saved type, and a
 * malformed list restores as null.
 */
internal val chatReplyReferenceSnapshotSaver: Saver<AlneMexReplyReferenceSnapshot?, ArrayList<String>> =
    Saver<AlneMexReplyReferenceSnapshot?, ArrayList<String>>(
        save = { snapshot -> snapshot?.let { encodeReplySnapshot(it) }?.let { ArrayList(it) } },
        restore = ::decodeReplySnapshot,
    )

/**
 * Accepts only lowercase hex in groups of 8-4-4-4-12 characters, and the anchors forbid any text
 * before or after.
 */
internal val cameraCaptureSessionIdPattern =
    Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

internal fun decodeChatCameraCaptureKind(value: String): ChatCameraCaptureKind? =
    ChatCameraCaptureKind.entries.firstOrNull { it.name == value }

internal fun discardChatCameraCaptureTarget(target: ChatCameraCaptureTarget) {
    // Any exception from delete is swallowed and its Boolean result ignored, so discarding never
    // throws.
    runCatching { target.localFile.delete() }
}

/**
 * With no current target the left side is null, which never equals a String, so the completion is
 * treated as not owning anything.
 */
internal fun cameraCaptureCompletionOwnsCurrentTarget(
    current: ChatCameraCaptureTarget?,
    completedCaptureSessionId: String,
): Boolean = current?.captureSessionId == completedCaptureSessionId

// Restores the direct conversation only when no destination is open and the capture belongs to the active wallet.
internal fun conversationIdAfterCameraReturn(
    currentConversationId: String?,
    target: ChatCameraCaptureTarget,
    activeWallet: WalletSummary?,
    currentGroupId: String? = null,
): String? =
    currentConversationId
        ?: if (currentGroupId != null || !target.walletProvenance.matches(activeWallet)) {
            // An open group, or a capture from a different wallet, blocks the restore; for
            // example, a null conversation id with currentGroupId "g1" returns null.
            null
        } else {
            target.directConversation?.id
        }

// Restores the group only when no destination is open and the capture belongs to the active wallet.
internal fun groupIdAfterCameraReturn(
    currentGroupId: String?,
    target: ChatCameraCaptureTarget,
    activeWallet: WalletSummary?,
    currentConversationId: String? = null,
): String? =
    currentGroupId
        ?: if (currentConversationId != null || !target.walletProvenance.matches(activeWallet)) {
            // This mirrors the conversation case: an open direct conversation or a wallet mismatch
            // keeps the group closed.
            null
        } else {
            target.groupId
        }

internal fun ChatAttachmentPickerSavedState.hasValidConversationIdentity(): Boolean =
    conversationId.isNotBlank() && peerAddress.isNotBlank()

/**
 * A group destination needs only a non-blank group id; the conversation fields are checked only
 * when groupId is null.
 */
internal fun ChatCameraCaptureSavedState.hasValidDestinationIdentity(): Boolean =
    if (groupId != null) {
        groupId.isNotBlank()
    } else {
        conversationId.isNotBlank() && peerAddress.isNotBlank()
    }

/**
 * The entity is built from the saved fields alone, and the camera variant below does the same.
 */
internal fun ChatAttachmentPickerSavedState.toConversation(): ConversationEntity =
    ConversationEntity(
        id = conversationId,
        peerAddress = peerAddress,
        alias = alias,
        createdAtMillis = createdAtMillis,
        lastMessageAtMillis = lastMessageAtMillis,
    )

internal fun ChatCameraCaptureSavedState.toConversation(): ConversationEntity =
    ConversationEntity(
        id = conversationId,
        peerAddress = peerAddress,
        alias = alias,
        createdAtMillis = createdAtMillis,
        lastMessageAtMillis = lastMessageAtMillis,
    )

/**
 * A set groupId always wins; otherwise a Direct destination is rebuilt from the saved conversation
 * fields.
 */
internal fun ChatCameraCaptureSavedState.toDestination(): ChatCameraCaptureDestination {
    val groupId = groupId
    return if (groupId != null) {
        ChatCameraCaptureDestination.Group(groupId)
    } else {
        ChatCameraCaptureDestination.Direct(toConversation())
    }
}

/**
 * Only JPEG for photos and MP4 for video are accepted, ignoring case; a null mime type never
 * matches.
 */
internal fun ChatCameraCaptureKind.matchesMimeType(mimeType: String?): Boolean =
    when (this) {
        ChatCameraCaptureKind.Photo -> mimeType.equals("image/jpeg", ignoreCase = true)
        ChatCameraCaptureKind.Video -> mimeType.equals("video/mp4", ignoreCase = true)
    }

/**
 * The network string must equal the wireName of some CoreNetwork entry, and a negative creation
 * time is rejected.
 */
internal fun ChatWalletProvenance.hasValidPublicIdentity(): Boolean =
    address.isNotBlank() &&
        publicKeyHex.isNotBlank() &&
        createdAtMillis >= 0L &&
        CoreNetwork.entries.any { it.wireName == network }

// Nullable fields are stored as a value followed by a presence flag.
internal fun Any?.isPresentFlag(): String = if (this == null) absentFlag else presentFlag

/**
 * Flag "1" returns the stored text even when it is empty, flag "0" returns null, and any other
 * flag throws.
 */
internal fun String.nullableValue(flag: String): String? =
    when (flag) {
        presentFlag -> this
        absentFlag -> null
        else -> error("Invalid nullable string flag")
    }

/**
 * Throws NumberFormatException when the flag is present but the text is not a valid Long.
 */
internal fun String.nullableLongValue(flag: String): Long? =
    when (flag) {
        presentFlag -> toLong()
        absentFlag -> null
        else -> error("Invalid nullable long flag")
    }

private fun String.nullableDoubleValue(flag: String): Double? =
    when (flag) {
        // NaN and infinite values are rejected, so a restored duration is always finite.
        presentFlag -> toDouble().takeIf { it.isFinite() } ?: error("Invalid double")
        absentFlag -> null
        else -> error("Invalid nullable double flag")
    }

/**
 * An absent snapshot still takes 16 slots, "0" followed by 15 empty strings, so the list length is
 * the same either way.
 */
internal fun encodeNullableReplySnapshot(snapshot: AlneMexReplyReferenceSnapshot?): List<String> =
    listOf(snapshot.isPresentFlag()) + (snapshot?.let(::encodeReplySnapshot) ?: List(replySnapshotFieldCount) { "" })

internal fun decodeNullableReplySnapshot(values: List<String>): AlneMexReplyReferenceSnapshot? {
    // Unlike decodeReplySnapshot, this throws on a wrong size, a bad flag or an invalid inner
    // snapshot instead of returning null.
    if (values.size != nullableReplySnapshotFieldCount) error("Invalid nullable reply snapshot")
    return when (values[0]) {
        // Dropping the flag lines the indices up with encodeReplySnapshot.
        presentFlag -> decodeReplySnapshot(values.drop(1)) ?: error("Invalid reply snapshot")
        absentFlag -> null
        else -> error("Invalid nullable reply snapshot flag")
    }
}

/**
 * Each nullable field is written as orEmpty() text and then its flag, so a null quotedText becomes
 * "", "0" while an empty one becomes "", "1".
 */
private fun encodeReplySnapshot(snapshot: AlneMexReplyReferenceSnapshot): List<String> =
    listOf(
        snapshot.targetTxId,
        snapshot.quotedText.orEmpty(),
        snapshot.quotedText.isPresentFlag(),
        snapshot.quotedAttachmentKind.orEmpty(),
        snapshot.quotedAttachmentKind.isPresentFlag(),
        snapshot.quotedAttachmentName.orEmpty(),
        snapshot.quotedAttachmentName.isPresentFlag(),
        snapshot.quotedSenderAddress.orEmpty(),
        snapshot.quotedSenderAddress.isPresentFlag(),
        snapshot.quotedCreatedAtMillis?.toString().orEmpty(),
        snapshot.quotedCreatedAtMillis.isPresentFlag(),
        snapshot.quotedDurationSeconds?.toString().orEmpty(),
        snapshot.quotedDurationSeconds.isPresentFlag(),
        snapshot.quotedThumbnailBase64.orEmpty(),
        snapshot.quotedThumbnailBase64.isPresentFlag(),
    )

/**
 * A wrong size returns null before parsing; inside, every require failure, bad number or bad flag
 * is caught by runCatching and also becomes null.
 */
private fun decodeReplySnapshot(values: List<String>): AlneMexReplyReferenceSnapshot? {
    if (values.size != replySnapshotFieldCount) return null
    return runCatching {
        // The target id is trimmed and must not be empty, and the thumbnail text may hold at most
        // 32,768 characters.
        AlneMexReplyReferenceSnapshot(
            targetTxId = values[0].trim().also { require(it.isNotEmpty()) },
            quotedText = values[1].nullableValue(values[2]),
            quotedAttachmentKind = values[3].nullableValue(values[4]),
            quotedAttachmentName = values[5].nullableValue(values[6]),
            quotedSenderAddress = values[7].nullableValue(values[8]),
            quotedCreatedAtMillis = values[9].nullableLongValue(values[10]),
            quotedDurationSeconds = values[11].nullableDoubleValue(values[12]),
            quotedThumbnailBase64 = values[13]
                .nullableValue(values[14])
                ?.also { require(it.length <= 32_768) },
        )
    }.getOrNull()
}
