/*
 * Enqueues the chained payload for one accepted-attachment recovery item and records a durable
 * reference to it in a shared holder. If the item sits at RelayPayloadReady, sealPublishAttempt
 * first advances the manifest, and the result is written back through the Ref so callers see it.
 * The send takes its owner from the manifest and its idempotency time from the item. A durable
 * transaction id returns at once; otherwise a local message id is recorded and an outbox drain is
 * scheduled.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.EnqueuedContextualChatPayload
import com.alnemex.android.chat.AlneMexOutboxBackgroundDrainWorker
import com.alnemex.android.chat.ProcessOwnedSendExpectedOwner
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.TimelineLocalMediaPostimage
import kotlin.jvm.internal.Ref

internal suspend fun sendChainedAttachmentPayload(
    assertActive: suspend (String) -> Unit,
    currentManifest: Ref.ObjectRef<ChatAcceptedAttachmentRecoveryManifest>,
    latestItem: Ref.ObjectRef<ChatAcceptedAttachmentRecoveryItem>,
    store: ChatAcceptedAttachmentRecoveryStore,
    lock: ChatAcceptedAttachmentJobLock,
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    targetConversation: ConversationEntity,
    payload: String,
    postimage: TimelineLocalMediaPostimage?,
    onPrepared: (Long) -> Unit,
    durableChainReference: Ref.ObjectRef<String?>,
    context: Context
): EnqueuedContextualChatPayload {
    assertActive("accepted_attachment_chain_enqueue")
    // Sealing runs before the enqueue, so the owner address, binding hash and revision read below
    // come from the sealed manifest.
    if (currentManifest.element.items[latestItem.element.index].checkpoint ==
        ChatAcceptedAttachmentCheckpoint.RelayPayloadReady
    ) currentManifest.element = sealPublishAttempt(
        store = store,
        lock = lock,
        manifest = currentManifest.element,
        itemIndex = latestItem.element.index
    )
    // Reusing stableCreatedAtMillis gives every retry for the same item the same idempotency time.
    val chained = checkNotNull(dependencies.chatSendUseCase).enqueueContextualPayload(
        conversation = targetConversation,
        payload = payload,
        trackLocally = true,
        idempotencyCreatedAtMillis = latestItem.element.stableCreatedAtMillis,
        expectedOwner = ProcessOwnedSendExpectedOwner(
            currentManifest.element.owner.address,
            currentManifest.element.owner.bindingHash,
            currentManifest.element.owner.revision
        ),
        localMediaPostimage = postimage,
        onLocalMessagePreparedBeforeCommit = onPrepared
    )
    // With a durable tx id the reference becomes "chain_tx_<id>" and no drain is scheduled.
    chained.durableTxId?.let {
        durableChainReference.element = "chain_tx_$it"
        return chained
    }
    val localMessageId = checkNotNull(chained.localMessageId)
    // Without a tx id, a null local id throws from checkNotNull, and 0 or below throws from check.
    check(localMessageId > 0L) { "accepted_attachment_chain_local_message_id" }
    durableChainReference.element = "chain_local_$localMessageId"
    // A message queued only locally still needs the outbox drained.
    assertActive("accepted_attachment_chain_drain_schedule")
    AlneMexOutboxBackgroundDrainWorker.enqueue(
        context,
        "accepted_attachment_recovery",
        0L
    )
    return chained
}
