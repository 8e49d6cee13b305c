/*
 * Turns the fast message and attachment tables for one conversation into Compose state for the
 * chat screen. Two database flows are combined into a snapshot and collected as state. Each
 * message that has an attachment then becomes a bubble state keyed by a synthetic message id, and
 * these states are laid over the caller's base bubble states. The initialSnapshotReady flag lets
 * callers tell a real first snapshot from the empty placeholder.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

import com.alnemex.android.db.FastAttachmentEntity
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.fast.FastAttachmentRepository
import com.alnemex.android.fast.FastMessageRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal fun fastConversationRoomSnapshots(
    messagesFlow: Flow<List<FastMessageEntity>>,
    attachmentsFlow: Flow<List<FastAttachmentEntity>>,
): Flow<FastConversationRoomSnapshot> {
    // combine emits only after both flows have emitted once, then again whenever either one emits,
    // pairing it with the other's latest list.
    return combine(messagesFlow, attachmentsFlow) { fastMessages, fastAttachments ->
        FastConversationRoomSnapshot(
            messages = fastMessages,
            attachments = fastAttachments,
        )
    }
}

@Composable
internal fun rememberFastConversationUiStreams(
    database: AlneMexDatabase,
    fastMessageRepository: FastMessageRepository,
    conversationId: String?,
    baseAttachmentBubbleStates: Map<Long, AttachmentBubbleState>,
): FastConversationUiStreams {
    // Remembered per database so recomposition reuses one repository instance, which keeps the
    // remember and key arguments below stable.
    val fastAttachmentRepository = remember(database) {
        FastAttachmentRepository(database = database)
    }
    // key restarts this group when the conversation or a repository changes, so the collected
    // state resets instead of showing the previous conversation's snapshot.
    val fastRoomSnapshot by key(
        conversationId,
        fastMessageRepository,
        fastAttachmentRepository,
    ) {
        // The map below widens the element type to nullable, so null can serve as the
        // not-yet-loaded initial value.
        val roomSnapshotsFlow = remember(
            conversationId,
            fastMessageRepository,
            fastAttachmentRepository,
        ) {
            (
                if (conversationId == null) {
                    flowOf(FastConversationRoomSnapshot())
                } else {
                    fastConversationRoomSnapshots(
                        messagesFlow = fastMessageRepository.observeMessages(conversationId),
                        attachmentsFlow = fastAttachmentRepository.observeForConversation(conversationId),
                    )
                }
            ).map<FastConversationRoomSnapshot, FastConversationRoomSnapshot?> { snapshot -> snapshot }
        }
        // With no conversation the empty snapshot is known at once. Otherwise null marks that the
        // database has not answered yet.
        roomSnapshotsFlow.collectAsState(
            initial = if (conversationId == null) {
                FastConversationRoomSnapshot()
            } else {
                null
            },
        )
    }
    val resolvedSnapshot = fastRoomSnapshot ?: FastConversationRoomSnapshot()
    val fastMessages = resolvedSnapshot.messages
    val fastAttachments = resolvedSnapshot.attachments
    val fastBubbleStates = rememberFastAttachmentBubbleStates(
        fastMessages = fastMessages,
        fastAttachments = fastAttachments,
    )
    val mergedBubbleStates = rememberMergedAttachmentBubbleStates(
        baseStates = baseAttachmentBubbleStates,
        fastStates = fastBubbleStates,
    )
    return FastConversationUiStreams(
        selectedMessages = fastMessages,
        selectedAttachments = fastAttachments,
        selectedAttachmentBubbleStates = fastBubbleStates,
        mergedAttachmentBubbleStates = mergedBubbleStates,
        initialSnapshotReady = fastRoomSnapshot != null,
    )
}

@Composable
internal fun rememberFastAttachmentBubbleStates(
    fastMessages: List<FastMessageEntity>,
    fastAttachments: List<FastAttachmentEntity>,
): Map<Long, AttachmentBubbleState> {
    // Recomputed only when either list changes. associateBy keeps the last attachment per
    // fastMessageId, and messages with no attachment are dropped.
    return remember(fastMessages, fastAttachments) {
        val attachmentsByMessageId = fastAttachments.associateBy { attachment ->
            attachment.fastMessageId
        }
        fastMessages
            .mapNotNull { fastMessage ->
                val attachment = attachmentsByMessageId[fastMessage.fastMessageId]
                    ?: return@mapNotNull null
                syntheticFastMessageId(fastMessage) to attachment.toFastAttachmentBubbleState()
            }
            .toMap()
    }
}

@Composable
internal fun rememberMergedAttachmentBubbleStates(
    baseStates: Map<Long, AttachmentBubbleState>,
    fastStates: Map<Long, AttachmentBubbleState>,
): Map<Long, AttachmentBubbleState> {
    return remember(baseStates, fastStates) {
        // For a key present in both maps the fast state wins, because entries from the right-hand
        // map replace those on the left.
        baseStates + fastStates
    }
}
