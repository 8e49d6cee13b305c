package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.fast.FastMessageRepository

/**
 * Marks the item Durable. The check compares enum ordinals, so it relies on every later checkpoint
 * being declared after RelayPayloadReady. captionReplyConsumed is ORed, so once set it stays set.
 */
private fun sealDurableAttachment(
    store: ChatAcceptedAttachmentRecoveryStore,
    lock: ChatAcceptedAttachmentJobLock,
    itemIndex: Int,
    durableEventId: String,
    consumeCaptionReply: Boolean,
): ChatAcceptedAttachmentRecoveryManifest =
    store.update(lock) { sealed ->
        sealed.copy(
            captionReplyConsumed = sealed.captionReplyConsumed || consumeCaptionReply,
            items = replaceRecoveryItem(sealed.items, itemIndex) { item ->
                check(item.checkpoint.ordinal >= ChatAcceptedAttachmentCheckpoint.RelayPayloadReady.ordinal) {
                    "accepted_attachment_durable_without_relay"
                }
                // Success clears any failure category recorded by an earlier attempt.
                item.copy(
                    durableEventId = durableEventId,
                    checkpoint = ChatAcceptedAttachmentCheckpoint.Durable,
                    failureCategory = null,
                )
            },
        )
    }

private fun sealRelayPayload(
    store: ChatAcceptedAttachmentRecoveryStore,
    lock: ChatAcceptedAttachmentJobLock,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
    itemIndex: Int,
    relayPayload: String,
): ChatAcceptedAttachmentRecoveryManifest {
    val updated = store.update(lock) { current ->
        current.copy(
            items = replaceRecoveryItem(current.items, itemIndex) { item ->
                // An already stored payload must match exactly; otherwise the item has to be freshly prepared.
                if (item.relayPayload != null) {
                    check(item.relayPayload == relayPayload) {
                        "accepted_attachment_relay_payload_conflict"
                    }
                    // Returning the item unchanged lets a retried seal with the same payload
                    // succeed without moving its checkpoint.
                    item
                } else {
                    check(item.checkpoint == ChatAcceptedAttachmentCheckpoint.PreparedReady) {
                        "accepted_attachment_relay_checkpoint"
                    }
                    item.copy(
                        relayPayload = relayPayload,
                        checkpoint = ChatAcceptedAttachmentCheckpoint.RelayPayloadReady,
                        failureCategory = null,
                    )
                }
            },
        )
    }
    // The stored manifest must still belong to the caller's job.
    check(updated.jobId == manifest.jobId)
    return updated
}

internal fun sealPublishAttempt(
    store: ChatAcceptedAttachmentRecoveryStore,
    lock: ChatAcceptedAttachmentJobLock,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
    itemIndex: Int,
): ChatAcceptedAttachmentRecoveryManifest {
    // Only RelayPayloadReady moves to PublishAttempted. PublishAttempted or Durable return the
    // item unchanged, so a retry never moves Durable back. Any earlier checkpoint throws.
    val updated = store.update(lock) { current ->
        current.copy(
            items = replaceRecoveryItem(current.items, itemIndex) { item ->
                when (item.checkpoint) {
                    ChatAcceptedAttachmentCheckpoint.PublishAttempted,
                    ChatAcceptedAttachmentCheckpoint.Durable,
                    -> item
                    ChatAcceptedAttachmentCheckpoint.RelayPayloadReady -> item.copy(
                        checkpoint = ChatAcceptedAttachmentCheckpoint.PublishAttempted,
                        failureCategory = null,
                    )
                    else -> error("accepted_attachment_attempt_without_relay")
                }
            },
        )
    }
    check(updated.jobId == manifest.jobId)
    return updated
}

// Whether the attempted publication already left a local record for this item on its route.
private suspend fun attemptHasLocalCommitment(
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
    item: ChatAcceptedAttachmentRecoveryItem,
): Boolean = when (manifest.route) {
    ChatAcceptedAttachmentRoute.DirectFast -> {
        val repository = FastMessageRepository(dependencies.database)
        repository.getByFastMessageId(item.stableFastMessageId) != null
    }
    ChatAcceptedAttachmentRoute.DirectChain -> {
        val conversationId = checkNotNull(manifest.conversation).id
        // The attempt counts as committed if either the message table or the outbox holds a row at
        // this conversation and the item's stable creation time.
        MessageRepository(dependencies.database)
            .messagesAtConversationTime(conversationId, item.stableCreatedAtMillis)
            .isNotEmpty() ||
            OutboxRepository(dependencies.database)
                .messagesAtConversationTime(conversationId, item.stableCreatedAtMillis)
                .isNotEmpty()
    }
    ChatAcceptedAttachmentRoute.Group -> {
        val repository = GroupRepository(dependencies.database)
        repository.messageByGroupMessageId(checkNotNull(manifest.groupId), item.stableGroupEventId) != null
    }
}

private fun sealUncommittedAttemptCancelled(
    store: ChatAcceptedAttachmentRecoveryStore,
    lock: ChatAcceptedAttachmentJobLock,
    itemIndex: Int,
): ChatAcceptedAttachmentRecoveryManifest =
    store.update(lock) { current ->
        current.copy(
            items = replaceRecoveryItem(current.items, itemIndex) { item ->
                check(item.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted)
                // Only a PublishAttempted item reaches this point. Any other checkpoint fails the
                // check above with IllegalStateException.
                item.copy(
                    checkpoint = ChatAcceptedAttachmentCheckpoint.Cancelled,
                    failureCategory = null,
                )
            },
        )
    }

private suspend fun requireRecoveryMayContinue(
    store: ChatAcceptedAttachmentRecoveryStore,
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
    allowPersistedCancellationForReconciliation: Boolean = false,
) {
    // Reconciliation may proceed past a persisted cancellation request. The owner check below
    // still runs in every case.
    if (!allowPersistedCancellationForReconciliation && store.isCancellationRequested(manifest.jobId)) {
        throw ChatAcceptedAttachmentCancellationRequestedException()
    }
    if (!recoveryOwnerIsCurrent(dependencies, manifest)) {
        throw ChatAcceptedAttachmentWrongOwnerException()
    }
}
