package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.DirectChatIdentityOutboxRouteStore
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.chat.ProcessOwnedSendAuthority
import com.alnemex.android.chat.ProcessOwnedSendExpectedOwner
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.groups.GroupsFastFeedRuntime
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRuntime

/**
 * Runs [block] while holding the send authority pinned to the manifest owner. The check passed to
 * [block] re-verifies that recovery may continue and that the authority is still current.
 */
internal suspend fun <T> withPinnedAcceptedAttachmentSend(
    store: ChatAcceptedAttachmentRecoveryStore,
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
    allowPersistedCancellationForReconciliation: Boolean,
    block: suspend (
        requireMayContinue: suspend (String) -> Unit,
        authority: ProcessOwnedSendAuthority,
    ) -> T,
): T =
    ProcessOwnedSendAuthority.acquire(dependencies.database, manifest.owner.address).use { authority ->
        authority.requireExpectedOwner(
            expected = ProcessOwnedSendExpectedOwner(
                walletAddressHex = manifest.owner.address,
                walletBindingHash = manifest.owner.bindingHash,
                walletRevision = manifest.owner.revision,
            ),
            source = "accepted_attachment_send_pin_owner",
        )
        // Closeable.use releases the authority when block returns or throws.
        block(
            { context ->
                requireRecoveryMayContinue(
                    store = store,
                    dependencies = dependencies,
                    manifest = manifest,
                    allowPersistedCancellationForReconciliation =
                        allowPersistedCancellationForReconciliation,
                )
                // Each call of the check first re-runs the recovery check and only then verifies
                // that the authority is still current.
                authority.requireCurrent(context)
            },
            authority,
        )
    }

internal fun sealCancelledRecovery(
    store: ChatAcceptedAttachmentRecoveryStore,
    lock: ChatAcceptedAttachmentJobLock,
): ChatAcceptedAttachmentRecoveryManifest = store.update(lock) { current ->
    current.copy(
        items = current.items.map { item ->
            if (item.checkpoint == ChatAcceptedAttachmentCheckpoint.Durable) {
                // Durable items keep their checkpoint. Every other item, including Failed and
                // Expired, becomes Cancelled.
                item
            } else {
                item.copy(checkpoint = ChatAcceptedAttachmentCheckpoint.Cancelled)
            }
        },
    )
}

private fun sealCompletionPublished(
    store: ChatAcceptedAttachmentRecoveryStore,
    lock: ChatAcceptedAttachmentJobLock,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
): ChatAcceptedAttachmentRecoveryManifest {
    // Both the caller's snapshot and the stored manifest must be terminal. Otherwise check throws
    // IllegalStateException before anything is written.
    check(manifest.isTerminal())
    return store.update(lock) { current ->
        check(current.isTerminal())
        // Sealing is idempotent. The first published timestamp is kept, and repeated calls return
        // the stored manifest unchanged.
        if (current.completionPublishedAtMillis != null) {
            current
        } else {
            // The timestamp is never earlier than acceptance, even if the wall clock has moved
            // backwards. For example, acceptedAtMillis 5000 with a clock reading of 4200 records
            // 5000.
            val now = System.currentTimeMillis().coerceAtLeast(current.acceptedAtMillis)
            current.copy(completionPublishedAtMillis = now)
        }
    }
}

/**
 * Seals the completion first, then wakes the voice dependency worker for the given uploads.
 */
internal fun sealCompletionPublishedAndWakeVoiceDependencies(
    context: Context,
    store: ChatAcceptedAttachmentRecoveryStore,
    lock: ChatAcceptedAttachmentJobLock,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
    uploadIds: Collection<String>,
): ChatAcceptedAttachmentRecoveryManifest {
    // The seal is written before the worker is woken. If the store update throws, no wake is sent.
    val sealed = sealCompletionPublished(store, lock, manifest)
    ChatComposerAttachmentVoiceDependencyWorker.wakeForMediaUploadIds(
        context = context,
        mediaUploadIds = uploadIds,
    )
    return sealed
}

/**
 * Only Failed or Expired items produce a message. Cancelled or still pending items yield null, as
 * does a durable manifest.
 */
private fun ChatAcceptedAttachmentRecoveryManifest.terminalRecoveryStatusMessage(): String? =
    if (isDurable()) {
        null
    } else if (
        items.any { item ->
            item.checkpoint == ChatAcceptedAttachmentCheckpoint.Failed ||
                item.checkpoint == ChatAcceptedAttachmentCheckpoint.Expired
        }
    ) {
        alnemexText("Upload fehlgeschlagen")
    } else {
        null
    }

suspend fun recoveryOwnerIsCurrent(
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
): Boolean {
    // No captured authority counts as not current.
    val authority = DirectChatLocalAuthorityRuntime.controller.captureCurrent(
        database = dependencies.database,
        activeWalletAddress = manifest.owner.address,
    ) ?: return false
    // Any difference in address, binding hash or revision means the manifest belongs to another
    // owner state.
    if (
        authority.walletAddress != manifest.owner.address ||
        authority.walletBindingHash != manifest.owner.bindingHash ||
        authority.walletRevision != manifest.owner.revision
    ) {
        return false
    }
    // The owner fields alone are not enough: the stored wallet must also match the recorded
    // provenance.
    return manifest.walletProvenance.matches(dependencies.walletRepository.loadStoredWallet())
}

fun recoveryDependencies(context: Context): ChatAcceptedAttachmentRecoveryDependencies {
    // Every repository and use case below shares this one database instance.
    val database = AlneMexDatabaseProvider.get(context)
    val wallet = WalletRepository(context, database)
    val messageRepository = MessageRepository(database)
    val outboxRepository = OutboxRepository(database)
    val conversationRepository = ConversationRepository(database)
    val contactRequests = ContactRequestRepository(database)
    val syncState = SyncStateRepository(database)
    val contactStore = ContactChatPreferencesStore(context)
    val outboxRoutes = DirectChatIdentityOutboxRouteStore(syncState)
    val chatSendUseCase = ChatSendUseCase(
        walletRepository = wallet,
        messageRepository = messageRepository,
        outboxRepository = outboxRepository,
        conversationRepository = conversationRepository,
        contactRequests = contactRequests,
        contactChatPreferencesStore = contactStore,
        directChatIdentityResolver = WalletIdentityDirectChatRuntime.outboundResolver(context),
        outboxRouteStore = outboxRoutes,
    )
    val fastTextSendUseCase = FastTextSendUseCase(
        wallet,
        database,
        directChatIdentityResolver = WalletIdentityDirectChatRuntime.outboundResolver(
            context,
            WalletAddressSurface.Push,
        ),
    )
    val groupMessagingUseCase = GroupMessagingUseCase(
        wallet,
        database,
        GroupRepository(database),
        syncState,
        conversationRepository,
        chatSendUseCase,
        fastTextSendUseCase,
        contactStore,
        context,
        { GroupsFastFeedRuntime.stableDeviceId(context) },
    )
    return ChatAcceptedAttachmentRecoveryDependencies(
        database = database,
        walletRepository = wallet,
        chatSendUseCase = chatSendUseCase,
        groupMessagingUseCase = groupMessagingUseCase,
    )
}
