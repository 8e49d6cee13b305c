/*
 * Wraps sendChainedAttachmentPayload in withPinnedAcceptedAttachmentSend and passes through the
 * shared manifest, item and chain-reference holders. The wrapper gets the manifest value as it
 * stands when the call starts. The inner send can then replace currentManifest.element, so
 * afterward the holder may differ from what the wrapper was given. The wrapper's assertActive
 * callback goes to the inner send, and its second lambda parameter is ignored.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.EnqueuedContextualChatPayload
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.TimelineLocalMediaPostimage
import kotlin.jvm.internal.Ref

/**
 * reconcilingCancelledAttempt reaches only the wrapper, as
 * allowPersistedCancellationForReconciliation; the inner send never sees it.
 */
internal suspend fun withPinnedChainSend(
    store: ChatAcceptedAttachmentRecoveryStore,
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    currentManifest: Ref.ObjectRef<ChatAcceptedAttachmentRecoveryManifest>,
    reconcilingCancelledAttempt: Boolean,
    latestItem: Ref.ObjectRef<ChatAcceptedAttachmentRecoveryItem>,
    lock: ChatAcceptedAttachmentJobLock,
    targetConversation: ConversationEntity,
    payload: String,
    postimage: TimelineLocalMediaPostimage?,
    onPrepared: (Long) -> Unit,
    durableChainReference: Ref.ObjectRef<String?>,
    context: Context
): EnqueuedContextualChatPayload = withPinnedAcceptedAttachmentSend(
    store = store,
    dependencies = dependencies,
    manifest = currentManifest.element,
    allowPersistedCancellationForReconciliation = reconcilingCancelledAttempt
) { assertActive, _ ->
    sendChainedAttachmentPayload(
        assertActive = assertActive,
        currentManifest = currentManifest,
        latestItem = latestItem,
        store = store,
        lock = lock,
        dependencies = dependencies,
        targetConversation = targetConversation,
        payload = payload,
        postimage = postimage,
        onPrepared = onPrepared,
        durableChainReference = durableChainReference,
        context = context
    )
}
