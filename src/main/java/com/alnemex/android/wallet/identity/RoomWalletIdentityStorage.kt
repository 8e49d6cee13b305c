/*
 * Persists identity contacts, their retired and revoked address history, chat peer bindings,
 * backup owner rows and delivery checkpoints in Room, and turns stored rows back into checked
 * domain objects. Public methods run through guarded, directly or through a helper; guarded lets
 * cancellation and identity exceptions pass, maps SQLite constraint violations to StorageConflict
 * and maps any other error to LocalStorage. Arguments are checked first (canonical lower-case UUID
 * ids, normalized Kaspa addresses, positive times), most work then runs inside
 * database.withTransaction, and rows read back are revalidated through stored, storedDelivery or
 * storedChatBinding. Contact state changes go through replaceState, a compare-and-swap on the
 * contact row that appends at most one history row and then rereads the result.
 */
package com.alnemex.android.wallet.identity

import android.database.sqlite.SQLiteConstraintException
import androidx.room.withTransaction
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.identity.backupSnapshot as backupSnapshotTransaction
import com.alnemex.android.wallet.identity.backupSnapshotAllowingUnowned as backupSnapshotAllowingUnownedTransaction
import com.alnemex.android.wallet.identity.assignBackupOwners as assignBackupOwnersTransaction
import com.alnemex.android.wallet.identity.bootstrap as bootstrapBlock
import com.alnemex.android.wallet.identity.contact as contactTransaction
import com.alnemex.android.wallet.identity.contactForIdentityAddress as contactForIdentityAddressTransaction
import com.alnemex.android.wallet.identity.knownContactLookup as knownContactForIdentityAddressTransaction
import com.alnemex.android.wallet.identity.bindChatPeer as bindChatPeerTransaction
import com.alnemex.android.wallet.identity.chatBinding as chatBindingTransaction
import com.alnemex.android.wallet.identity.chatBindingForPeerAddress as chatBindingForPeerAddressTransaction
import com.alnemex.android.wallet.identity.boundChatForPeerAddress as boundChatForPeerAddressTransaction
import com.alnemex.android.wallet.identity.applyRotationChecked as applyRotationBlock
import com.alnemex.android.wallet.identity.deliveryCheckpoint as deliveryCheckpointBlock
import com.alnemex.android.wallet.identity.expireDeliveryCheckpoints as expireDeliveryCheckpointsBlock
import com.alnemex.android.wallet.identity.acknowledgeDeliveryChecked as acknowledgeDeliveryBlock
import com.alnemex.android.wallet.identity.clearAll as clearAllTransaction
import com.alnemex.android.wallet.identity.transition as transitionTransaction
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Room-backed storage for identity contacts, their history, chat bindings,
 * backup owners and delivery checkpoints. Reads and writes run inside Room
 * transactions and stored rows are revalidated before they are returned.
 */
class RoomWalletIdentityStorage internal constructor(
    internal val database: WalletIdentityDatabase,
) {
    /**
     * Taken once from the database when the storage is built; every helper below reads and writes
     * through this DAO, including the calls made inside database.withTransaction.
     */
    internal val dao: WalletIdentityDao = database.identityDao()

    /**
     * Runs the imported backupSnapshot extension inside one transaction, so everything it reads
     * comes from a single database state.
     */
    internal suspend fun backupSnapshot(): WalletIdentityBackupSnapshot = guarded {
        database.withTransaction { backupSnapshotTransaction() }
    }

    /**
     * Same transaction and error mapping as backupSnapshot, but delegating to the
     * backupSnapshotAllowingUnowned extension.
     */
    internal suspend fun backupSnapshotAllowingUnowned(): WalletIdentityBackupSnapshot = guarded {
        database.withTransaction { backupSnapshotAllowingUnownedTransaction() }
    }

    internal suspend fun assignBackupOwners(
        owners: List<WalletIdentityBackupOwnerEntity>,
    ): WalletIdentityBackupSnapshot = guarded {
        // A constraint violation raised inside the transaction aborts it and reaches the caller as
        // StorageConflict through guarded.
        database.withTransaction { assignBackupOwnersTransaction(owners) }
    }

    internal suspend fun replaceBackupSnapshot(
        snapshot: WalletIdentityBackupSnapshot,
    ): Unit = guarded {
        // Passes requireCompleteOwnership = true, so the rewrite is rejected, and the whole
        // transaction rolled back, unless every contact in the snapshot has at least one owner
        // row.
        replaceBackupSnapshot(snapshot, true)
    }

    internal suspend fun removeBackupOwnerRoot(
        walletRootId: String,
    ): WalletIdentityBackupSnapshot = guarded {
        // The root id is accepted only when it already is a lower-case canonical UUID: an
        // upper-case form of a valid UUID parses but lowercases to a different string, and
        // unparsable input yields null, so both fail the comparison below.
        val canonicalRootId =
            runCatching { UUID.fromString(walletRootId).toString().lowercase(Locale.US) }.getOrNull()
        if (canonicalRootId != walletRootId) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        // RemoveBackupOwnerRootAction runs with this storage; when it yields null, the tables are
        // revalidated without requiring complete ownership and that snapshot is returned, all in
        // the same transaction.
        database.withTransaction { RemoveBackupOwnerRootAction(this, walletRootId)() ?: validatedBackupSnapshot(false) }
    }

    internal suspend fun restoreBackupSnapshotAfterFailedOwnerCleanup(
        preimage: WalletIdentityBackupSnapshot,
    ): Unit = guarded {
        // Passes requireCompleteOwnership = false, so unlike replaceBackupSnapshot this accepts
        // contacts that no owner row names.
        replaceBackupSnapshot(preimage, false)
    }

    /**
     * Only the guarded error mapping is added here; any transaction handling is left to the
     * imported bootstrap extension.
     */
    suspend fun bootstrap(
        initialState: WalletIdentityContactState,
        createdAtMillis: Long,
    ): WalletIdentityStoredContact = guarded { bootstrapBlock(initialState, createdAtMillis) }

    suspend fun contact(
        stableContactId: String,
    ): WalletIdentityStoredContact? = guarded {
        // A malformed or non-canonical id is rejected with InvalidState before any database
        // access.
        if (canonicalContactId(stableContactId) == null) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        database.withTransaction { contactTransaction(stableContactId) }
    }

    suspend fun contactForIdentityAddress(
        identityAddress: String,
    ): WalletIdentityStoredContact? = guarded {
        // The address must already be in canonical form; see validateAddress.
        validateAddress(identityAddress)
        database.withTransaction { contactForIdentityAddressTransaction(identityAddress) }
    }

    suspend fun knownContactForIdentityAddress(
        identityAddress: String,
    ): WalletIdentityStoredContact? = guarded {
        validateAddress(identityAddress)
        database.withTransaction { knownContactForIdentityAddressTransaction(identityAddress) }
    }

    suspend fun bindChatPeer(
        stableContactId: String,
        peerAddress: String,
        boundAtMillis: Long,
    ): WalletIdentityChatBinding = guarded {
        // Bind time must be strictly positive, so 0 or a negative value is InvalidState like a
        // malformed id; the peer address is checked next.
        if (canonicalContactId(stableContactId) == null || boundAtMillis <= 0L) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        validateAddress(peerAddress)
        database.withTransaction {
            bindChatPeerTransaction(stableContactId, peerAddress, boundAtMillis)
        }
    }

    suspend fun chatBinding(
        stableContactId: String,
    ): WalletIdentityChatBinding? = guarded {
        if (canonicalContactId(stableContactId) == null) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        database.withTransaction {
            chatBindingTransaction(stableContactId)
        }
    }

    suspend fun chatBindingForPeerAddress(
        peerAddress: String,
    ): WalletIdentityChatBinding? = guarded {
        validateAddress(peerAddress)
        database.withTransaction {
            chatBindingForPeerAddressTransaction(peerAddress)
        }
    }

    /**
     * Returns only the contact part of the bound chat, or null when no bound chat exists;
     * validation and error mapping happen inside boundChatForPeerAddress.
     */
    suspend fun boundChatContact(
        peerAddress: String,
    ): WalletIdentityStoredContact? = boundChatForPeerAddress(peerAddress)?.contact

    suspend fun boundChatForPeerAddress(
        peerAddress: String,
    ): WalletIdentityBoundChat? = guarded {
        validateAddress(peerAddress)
        database.withTransaction { boundChatForPeerAddressTransaction(peerAddress) }
    }

    /**
     * Delegates straight to graceContactsBlock; no argument checks or transaction are added at
     * this level.
     */
    suspend fun graceContacts(
        dueAtMillis: Long,
        limit: Int,
    ): List<WalletIdentityStoredContact> = guarded { graceContactsBlock(dueAtMillis, limit) }

    suspend fun applyRotation(
        envelope: WalletIdentityRotationEnvelope,
        nowMillis: Long,
        updatedAtMillis: Long,
        dependencies: WalletIdentityRotationVerificationDependencies,
    ): WalletIdentityRotationApplyResult = guarded {
        // The block takes nowMillis and updatedAtMillis before the envelope and dependencies, an
        // order that differs from this method's parameters.
        applyRotationBlock(nowMillis, updatedAtMillis, envelope, dependencies)
    }

    /**
     * The state machine derives the next state from the current one, and transition validates and
     * persists it; nowMillis doubles as the effective time, so updatedAtMillis must be at least
     * nowMillis.
     */
    suspend fun completeGrace(
        stableContactId: String,
        nowMillis: Long,
        updatedAtMillis: Long,
    ): WalletIdentityContactState = transition(stableContactId, nowMillis, updatedAtMillis) {
        WalletIdentityRotationStateMachine.completeGrace(it, nowMillis)
    }

    /**
     * rotationId reaches only the state machine; this layer does not check it itself.
     */
    suspend fun rollbackDuringGrace(
        stableContactId: String,
        rotationId: String,
        nowMillis: Long,
        updatedAtMillis: Long,
    ): WalletIdentityContactState = transition(stableContactId, nowMillis, updatedAtMillis) {
        WalletIdentityRotationStateMachine.rollbackDuringGrace(it, rotationId, nowMillis)
    }

    /**
     * Same path as rollbackDuringGrace, with the revoke transition; any newly revoked address is
     * written to history by replaceState.
     */
    suspend fun revokeDuringGrace(
        stableContactId: String,
        rotationId: String,
        nowMillis: Long,
        updatedAtMillis: Long,
    ): WalletIdentityContactState = transition(stableContactId, nowMillis, updatedAtMillis) {
        WalletIdentityRotationStateMachine.revokeDuringGrace(it, rotationId, nowMillis)
    }

    /**
     * Builds the action with the checkpoint and this storage and invokes it at once inside
     * guarded.
     */
    suspend fun registerDeliveryCheckpoint(
        checkpoint: WalletIdentityDeliveryCheckpoint,
    ): WalletIdentityDeliveryCheckpoint = guarded { RegisterDeliveryCheckpointAction(checkpoint, this)() }

    suspend fun deliveryCheckpoint(
        deliveryPacketId: String,
    ): WalletIdentityDeliveryCheckpoint? = guarded {
        deliveryCheckpointBlock(deliveryPacketId)
    }

    suspend fun resumableDeliveryCheckpoints(
        dueAtMillis: Long,
        limit: Int,
    ): List<WalletIdentityDeliveryCheckpoint> = guarded {
        // The action object receives this storage and is invoked immediately; its result is
        // returned unchanged.
        ResumableDeliveryCheckpointsLambda(dueAtMillis, limit, this)()
    }

    suspend fun recordDeliveryAttempt(
        deliveryPacketId: String,
        attemptedAtMillis: Long,
        nextAttemptAtMillis: Long,
        updatedAtMillis: Long,
    ): WalletIdentityDeliveryCheckpoint = guarded {
        // The attempt, next-attempt and update times are passed through in the same order as this
        // method's parameters.
        recordDeliveryAttemptBlock(
            deliveryPacketId,
            attemptedAtMillis,
            nextAttemptAtMillis,
            updatedAtMillis,
        )
    }

    suspend fun expireDeliveryCheckpoints(
        nowMillis: Long,
        updatedAtMillis: Long,
        limit: Int,
    ): List<WalletIdentityDeliveryCheckpoint> = guarded {
        // limit is forwarded to the block, which decides how many checkpoints are expired in this
        // call.
        expireDeliveryCheckpointsBlock(nowMillis, updatedAtMillis, limit)
    }

    suspend fun acknowledgeDelivery(
        acknowledgement: WalletIdentityRotationAcknowledgementEnvelope,
        receivedAtMillis: Long,
        updatedAtMillis: Long,
    ): WalletIdentityDeliveryCheckpoint = guarded {
        // Delegates to the imported acknowledgeDeliveryChecked extension with the envelope and
        // both times.
        acknowledgeDeliveryBlock(acknowledgement, receivedAtMillis, updatedAtMillis)
    }

    suspend fun recoverySnapshot(
        network: CoreNetwork,
        recoveryKeyId: String,
        exportId: String,
        createdAtMillis: Long,
    ): WalletIdentityRecoverySnapshot = guarded {
        // Argument order to RecoverySnapshotAction is createdAtMillis, storage, network, exportId,
        // recoveryKeyId, unlike this method's parameter order.
        RecoverySnapshotAction(createdAtMillis, this, network, exportId, recoveryKeyId)()
    }

    suspend fun restoreRecoverySnapshot(
        snapshot: WalletIdentityRecoverySnapshot,
    ): WalletIdentityRecoveryRestoreResult = guarded {
        // The lambda object receives the snapshot and this storage and is invoked at once.
        RestoreRecoverySnapshotLambda(snapshot, this)()
    }

    /**
     * The clearing runs in one transaction, so a failure part way leaves the previous contents in
     * place.
     */
    suspend fun clearAll(): Unit = guarded {
        database.withTransaction {
            clearAllTransaction()
        }
    }

    /**
     * Reads all five backup tables and checks cross-table rules: unique contact ids, unique (root,
     * contact) owner pairs, one network per root, no owner, history, binding or delivery rows for
     * absent contacts, owner network equal to contact network, every contact and its history
     * passing stored, every binding resolving to exactly its contact, and every delivery naming
     * the contact's current or previous identity. With requireCompleteOwnership each contact must
     * also be owned. Not guarded; callers supply the transaction and error mapping.
     */
    internal suspend fun validatedBackupSnapshot(
        requireCompleteOwnership: Boolean,
    ): WalletIdentityBackupSnapshot {
        // The read result goes through normalized(), as does the input in replaceBackupSnapshot,
        // so the equality check there compares two normalized values.
        val snapshot = WalletIdentityBackupSnapshot(
                dao.allBackupContacts(),
                dao.allBackupHistory(),
                dao.allBackupChatBindings(),
                dao.allBackupDeliveries(),
                dao.allBackupOwners(),
            ).normalized()
        // associateBy keeps one entry per id, so the size comparison below is what catches
        // duplicates: three rows with two distinct ids give a map of size 2 and fail.
        val contactsById = snapshot.contacts.associateBy { it.stableContactId }
        // Kept as a list so repeated (root, contact) pairs survive and can be detected by
        // comparing with the size of the set.
        val ownerKeys = snapshot.owners.map { it.walletRootId to it.stableContactId }
        val ownedContactIds = snapshot.owners.mapTo(LinkedHashSet()) { it.stableContactId }
        // Every wallet root may only own contacts of a single network.
        val oneNetworkPerRoot = snapshot.owners
            .groupBy { it.walletRootId }
            .values
            .all { rootOwners -> rootOwners.map { it.network }.toSet().size == 1 }
        // For example owners (r1, A, mainnet) and (r1, B, testnet) fail oneNetworkPerRoot; &&
        // binds tighter than ||, so the containsAll test applies only when
        // requireCompleteOwnership is true, where an unowned contact C fails it.
        if (contactsById.size != snapshot.contacts.size ||
            ownerKeys.toSet().size != ownerKeys.size ||
            !oneNetworkPerRoot ||
            requireCompleteOwnership && !ownedContactIds.containsAll(contactsById.keys)
        ) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        // Every owner, history, binding and delivery row must point at a contact present in this
        // same snapshot.
        if (ownedContactIds.any { it !in contactsById } ||
            snapshot.history.any { it.stableContactId !in contactsById } ||
            snapshot.chatBindings.any { it.stableContactId !in contactsById } ||
            snapshot.deliveryCheckpoints.any { it.stableContactId !in contactsById }
        ) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        // Each owner is also checked for format, and its network string must equal the network
        // string of the contact it names.
        snapshot.owners.forEach { owner ->
            validateBackupOwner(owner)
            if (contactsById[owner.stableContactId]?.network != owner.network) {
                throw failure(WalletIdentityStorageFailure.InvalidState)
            }
        }
        // History is grouped once and passed to stored, so stored does not query history per
        // contact; any malformed contact or history row rejects the whole snapshot.
        val historyByContact = snapshot.history.groupBy { it.stableContactId }
        val storedContacts = snapshot.contacts.associate { entity ->
            entity.stableContactId to stored(entity, historyByContact[entity.stableContactId].orEmpty())
        }
        // storedChatBinding checks the row and its contact; the peer address must also be known,
        // by route or history, to exactly this one contact, so an address shared by two contacts
        // or known to none fails.
        snapshot.chatBindings.forEach { entity ->
            val binding = storedChatBinding(entity)
            if (binding.stableContactId !in storedContacts ||
                knownContactIds(binding.peerAddress) != setOf(binding.stableContactId)
            ) {
                throw failure(WalletIdentityStorageFailure.InvalidState)
            }
        }
        // A checkpoint must be on its contact's network and name the current or previous identity
        // with the matching key; an address that appears only in history does not qualify.
        snapshot.deliveryCheckpoints.forEach { entity ->
            val checkpoint = storedDelivery(entity)
            val contact = storedContacts[checkpoint.stableContactId]
                ?: throw failure(WalletIdentityStorageFailure.InvalidState)
            if (contact.state.network != checkpoint.network ||
                !contactContains(
                    contact.state,
                    checkpoint.recipientAddress,
                    checkpoint.recipientPublicKeyHex,
                )
            ) {
                throw failure(WalletIdentityStorageFailure.InvalidState)
            }
        }
        return snapshot
    }

    private suspend fun replaceBackupSnapshot(
        snapshot: WalletIdentityBackupSnapshot,
        requireCompleteOwnership: Boolean,
    ) {
        // Normalized once so the same value is inserted and later compared against the read-back
        // result.
        val normalized = snapshot.normalized()
        database.withTransaction {
            // Owners, bindings, deliveries and history are cleared before contacts, and contacts
            // are inserted before the rows that name them, so no row refers to a contact that is
            // absent at that step.
            dao.clearBackupOwners()
            dao.clearChatBindings()
            dao.clearDeliveries()
            dao.clearHistory()
            dao.clearContacts()
            // Empty lists are skipped rather than passed to the insert calls.
            if (normalized.contacts.isNotEmpty()) {
                dao.insertBackupContacts(normalized.contacts)
            }
            if (normalized.owners.isNotEmpty()) {
                dao.insertBackupOwners(normalized.owners)
            }
            if (normalized.history.isNotEmpty()) {
                dao.insertBackupHistory(normalized.history)
            }
            if (normalized.chatBindings.isNotEmpty()) {
                dao.insertBackupChatBindings(normalized.chatBindings)
            }
            if (normalized.deliveryCheckpoints.isNotEmpty()) {
                dao.insertBackupDeliveries(normalized.deliveryCheckpoints)
            }
            // The rewritten tables are read back and fully revalidated; a throw from validation or
            // any difference from the normalized input aborts the transaction, so the previous
            // contents remain.
            if (validatedBackupSnapshot(requireCompleteOwnership) != normalized) {
                throw failure(WalletIdentityStorageFailure.InvalidState)
            }
        }
    }

    /**
     * An owner row passes only if its contact id and root id are lower-case canonical UUID strings
     * and its network is the mainnet or testnet wire name; anything else is InvalidState.
     */
    internal fun validateBackupOwner(owner: WalletIdentityBackupOwnerEntity) {
        val canonicalRootId =
            runCatching { UUID.fromString(owner.walletRootId).toString().lowercase(Locale.US) }.getOrNull()
        if (canonicalContactId(owner.stableContactId) == null ||
            canonicalRootId != owner.walletRootId ||
            owner.network !in setOf(CoreNetwork.Mainnet.wireName, CoreNetwork.Testnet.wireName)
        ) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
    }

    /**
     * Shared path for the grace transitions: validates the id and times, then runs the imported
     * transition extension with the caller's mutation in one transaction.
     */
    private suspend fun transition(
        stableContactId: String,
        effectiveAtMillis: Long,
        updatedAtMillis: Long,
        mutation: (WalletIdentityContactState) -> WalletIdentityContactState,
    ): WalletIdentityContactState = guarded {
        // effectiveAtMillis must be positive and updatedAtMillis may not precede it: effective
        // 1000 with updated 999 is rejected, effective 1000 with updated 1000 passes.
        if (canonicalContactId(stableContactId) == null ||
            effectiveAtMillis <= 0L ||
            updatedAtMillis < effectiveAtMillis
        ) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        database.withTransaction { transitionTransaction(stableContactId, mutation, updatedAtMillis) }
    }

    /**
     * Writes replacement over expected only if the stored row still matches expected, and records
     * at most one history row for the address leaving active use. The replacement must validate,
     * keep the contact id and network, not move updatedAtMillis backwards, never drop a revoked
     * address and add at most one. Its reads, swap, inserts and reread agree with each other only
     * when a caller runs it within one transaction. Address clashes and a missed swap give
     * StorageConflict; other breaches give InvalidState.
     */
    internal suspend fun replaceState(
        expected: WalletIdentityStoredContact,
        replacement: WalletIdentityContactState,
        updatedAtMillis: Long,
    ) {
        val valid = replacement.validatedOrNull()
        val oldRevoked = expected.state.revokedIdentityAddresses.toSet()
        val newRevoked = replacement.revokedIdentityAddresses.toSet()
        // Set difference: old {a} and new {a, b} gives {b}; new {b} alone fails containsAll below
        // because a was dropped.
        val addedRevoked = newRevoked - oldRevoked
        if (valid == null ||
            replacement.stableContactId != expected.state.stableContactId ||
            replacement.network != expected.state.network ||
            updatedAtMillis < expected.updatedAtMillis ||
            !newRevoked.containsAll(oldRevoked) ||
            addedRevoked.size > 1
        ) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        // The active routes must belong to this contact only and must never appear in history.
        for (identityAddress in listOfNotNull(
            replacement.currentIdentityAddress,
            replacement.previousIdentityAddress,
        )) {
            // Another contact routing through this address is a conflict; this contact's own row
            // is allowed because it is about to be replaced.
            val routeOwners = dao.contactsForRoute(identityAddress)
                .map { it.stableContactId }
                .toSet()
            if (routeOwners.any { it != replacement.stableContactId }) {
                throw failure(WalletIdentityStorageFailure.StorageConflict)
            }
            // Any history row for an address that is to be active is a conflict, even one owned by
            // this contact, so a retired or revoked address never becomes current or previous
            // again.
            if (dao.history(identityAddress) != null) {
                throw failure(WalletIdentityStorageFailure.StorageConflict)
            }
        }
        // Grace ending in Current retires the old previous identity at sequence minus one, clamped
        // at 0: expected sequence 5 gives a retired entry at 4. A Grace state missing its previous
        // address, key or last rotation id is InvalidState.
        val routeEntries = buildList<HistoryEntry> {
            if (expected.state.status == WalletIdentityContactStatus.Grace &&
                replacement.status == WalletIdentityContactStatus.Current
            ) {
                add(
                    HistoryEntry(
                        identityAddress = expected.state.previousIdentityAddress
                            ?: throw failure(WalletIdentityStorageFailure.InvalidState),
                        identityPublicKeyHex = expected.state.previousIdentityPublicKeyHex
                            ?: throw failure(WalletIdentityStorageFailure.InvalidState),
                        sequence = maxOf(0L, expected.state.sequence - 1L),
                        rotationId = expected.state.lastRotationId
                            ?: throw failure(WalletIdentityStorageFailure.InvalidState),
                        disposition = "retired",
                    ),
                )
            }
            // Only the expected current address may be newly revoked; it is recorded with the
            // current key, the old sequence and the replacement's last rotation id.
            for (identityAddress in addedRevoked) {
                if (identityAddress != expected.state.currentIdentityAddress) {
                    throw failure(WalletIdentityStorageFailure.InvalidState)
                }
                add(
                    HistoryEntry(
                        identityAddress = identityAddress,
                        identityPublicKeyHex = expected.state.currentIdentityPublicKeyHex,
                        sequence = expected.state.sequence,
                        rotationId = replacement.lastRotationId
                            ?: throw failure(WalletIdentityStorageFailure.InvalidState),
                        disposition = "revoked",
                    ),
                )
            }
        }
        // One change may retire or revoke, not both: Grace to Current while also revoking the
        // current address yields two entries and is rejected.
        if (routeEntries.size > 1) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        // A history address may only be claimed by this contact.
        for (candidate in routeEntries) {
            // Unlike the active-address check, a history row owned by this same contact is
            // tolerated here; only a route or history claim by another contact is a conflict.
            val routeOwners = dao.contactsForRoute(candidate.identityAddress)
                .map { it.stableContactId }
                .toSet()
            val historyOwner = dao.history(candidate.identityAddress)?.stableContactId
            if (routeOwners.any { it != replacement.stableContactId }) {
                throw failure(WalletIdentityStorageFailure.StorageConflict)
            }
            if (historyOwner != null && historyOwner != replacement.stableContactId) {
                throw failure(WalletIdentityStorageFailure.StorageConflict)
            }
        }
        // The DAO gets the new values together with the expected sequence, current address, status
        // and update time; any changed-row count other than exactly one is reported as
        // StorageConflict.
        val rows =
            dao.compareAndSwapContact(
                stableContactId = replacement.stableContactId,
                network = replacement.network.wireName,
                sequence = replacement.sequence,
                currentIdentityAddress = replacement.currentIdentityAddress,
                currentIdentityPublicKeyHex = replacement.currentIdentityPublicKeyHex,
                previousIdentityAddress = replacement.previousIdentityAddress,
                previousIdentityPublicKeyHex = replacement.previousIdentityPublicKeyHex,
                activeRotationId = replacement.activeRotationId,
                lastRotationId = replacement.lastRotationId,
                graceUntilMillis = replacement.graceUntilMillis,
                status = replacement.status.wireValue,
                updatedAtMillis = updatedAtMillis,
                expectedSequence = expected.state.sequence,
                expectedCurrentIdentityAddress = expected.state.currentIdentityAddress,
                expectedStatus = expected.state.status.wireValue,
                expectedUpdatedAtMillis = expected.updatedAtMillis,
            )
        if (rows != 1) {
            throw failure(WalletIdentityStorageFailure.StorageConflict)
        }
        // History rows are inserted only after the contact update succeeds, in sequence order,
        // each stamped with updatedAtMillis, which satisfies the record-time window that stored
        // checks against the new row.
        routeEntries
            .sortedBy { it.sequence }
            .forEach { entry ->
                dao.insertHistory(
                    WalletIdentityHistoryEntity(
                        replacement.stableContactId,
                        entry.identityAddress,
                        entry.identityPublicKeyHex,
                        entry.sequence,
                        entry.rotationId,
                        entry.disposition,
                        updatedAtMillis,
                    ),
                )
            }
        // Rereads the row; stored rebuilds the state including revoked addresses from history, so
        // it must equal replacement exactly, and a revoked address missing from history makes it
        // differ and throw InvalidState.
        val persisted = stored(
            dao.contact(replacement.stableContactId)
                ?: throw failure(WalletIdentityStorageFailure.InvalidState),
        )
        if (persisted.state != replacement) throw failure(WalletIdentityStorageFailure.InvalidState)
    }

    /**
     * Finds the single contact that the envelope's old and new addresses refer to, through routes
     * or history. No owner gives ContactNotFound and two or more distinct owners give
     * StorageConflict. A row already returned by the route query is preferred; when the only match
     * comes from history the row is fetched by id.
     */
    internal suspend fun contactForEnvelope(
        envelope: WalletIdentityRotationEnvelope,
    ): WalletIdentityStoredContact {
        val routes = dao.contactsForEnvelope(
            envelope.proof.oldIdentityAddress,
            envelope.proof.newIdentityAddress,
        )
        val owners = buildSet {
            addAll(routes.map { it.stableContactId })
            dao.history(envelope.proof.oldIdentityAddress)
                ?.stableContactId
                ?.let(::add)
            dao.history(envelope.proof.newIdentityAddress)
                ?.stableContactId
                ?.let(::add)
        }
        if (owners.isEmpty()) {
            throw failure(WalletIdentityStorageFailure.ContactNotFound)
        }
        if (owners.size != 1) {
            throw failure(WalletIdentityStorageFailure.StorageConflict)
        }
        return stored(
            routes.firstOrNull { it.stableContactId in owners }
                ?: dao.contact(owners.single())
                ?: throw failure(WalletIdentityStorageFailure.InvalidState),
        )
    }

    internal suspend fun recoveryContacts(
        network: CoreNetwork,
    ): List<WalletIdentityRecoveryContact> {
        // Each query asks for one row past its cap, 257 for 256 contacts and 2049 for 2048 history
        // rows, so receiving the extra row proves the cap is exceeded and the call fails with
        // InvalidState instead of returning a truncated list.
        val contacts =
            dao.contactsForRecovery(network.wireName, 257)
        if (contacts.size > 256) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        val allHistory = dao.historyForRecovery(
            network.wireName,
            2049,
        )
        if (allHistory.size > 2048) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        val historyByContact = allHistory.groupBy { it.stableContactId }
        // stored gets the same history list that is mapped below, so the derived revoked addresses
        // and the recovery entries come from identical rows.
        return contacts.map { entity ->
            val history = historyByContact[entity.stableContactId].orEmpty()
            WalletIdentityRecoveryContact(
                storedContact = stored(entity, history),
                history = history.map {
                    // A disposition string matching no WalletIdentityRecoveryHistoryDisposition
                    // wireValue makes the whole call fail with InvalidState.
                    WalletIdentityRecoveryHistoryEntry(
                        identityAddress = it.identityAddress,
                        identityPublicKeyHex = it.identityPublicKeyHex,
                        sequence = it.sequence,
                        rotationId = it.rotationId,
                        disposition = WalletIdentityRecoveryHistoryDisposition.entries
                            .firstOrNull { disposition ->
                                disposition.wireValue == it.disposition
                            }
                            ?: throw failure(WalletIdentityStorageFailure.InvalidState),
                        recordedAtMillis = it.recordedAtMillis,
                    )
                },
            )
        }
    }

    /**
     * Rebuilds a contact's domain state from its row and history, using suppliedHistory when given
     * and the DAO otherwise. Each history row must belong to this contact, hold a valid identity
     * for the network, have a sequence from 0 to the contact's sequence, a valid rotation id,
     * disposition retired or revoked, a record time inside the contact's created-to-updated
     * window, an address other than the current and previous ones, and an address not seen
     * earlier. Revoked rows become revokedIdentityAddresses in history order.
     */
    internal suspend fun stored(
        entity: WalletIdentityContactEntity,
        suppliedHistory: List<WalletIdentityHistoryEntity>? = null,
    ): WalletIdentityStoredContact {
        val network =
            when (entity.network) {
                CoreNetwork.Mainnet.wireName -> CoreNetwork.Mainnet
                CoreNetwork.Testnet.wireName -> CoreNetwork.Testnet
                else -> throw failure(WalletIdentityStorageFailure.InvalidState)
            }
        val status =
            WalletIdentityContactStatus.entries.firstOrNull { it.wireValue == entity.status }
                ?: throw failure(WalletIdentityStorageFailure.InvalidState)
        // add returning false on a repeated address is what turns a duplicate history row into
        // InvalidState.
        val currentAndRetiredAddresses = mutableSetOf<String>()
        val revokedAddresses = ArrayList<String>()
        val history = suppliedHistory ?: dao.historyForContact(entity.stableContactId)
        history.forEach { retired ->
            if (retired.stableContactId != entity.stableContactId ||
                !WalletIdentityRotationCodec.validIdentity(
                    retired.identityAddress,
                    retired.identityPublicKeyHex,
                    network,
                ) ||
                retired.sequence < 0L ||
                retired.sequence > entity.sequence ||
                !validRotationId(retired.rotationId) ||
                retired.disposition !in setOf("retired", "revoked") ||
                retired.recordedAtMillis < entity.createdAtMillis ||
                retired.recordedAtMillis > entity.updatedAtMillis ||
                retired.identityAddress == entity.currentIdentityAddress ||
                retired.identityAddress == entity.previousIdentityAddress ||
                !currentAndRetiredAddresses.add(retired.identityAddress)
            ) {
                throw failure(WalletIdentityStorageFailure.InvalidState)
            }
            if (retired.disposition == "revoked") {
                revokedAddresses.add(retired.identityAddress)
            }
        }
        val state =
            WalletIdentityContactState(
                stableContactId = entity.stableContactId,
                network = network,
                sequence = entity.sequence,
                currentIdentityAddress = entity.currentIdentityAddress,
                currentIdentityPublicKeyHex = entity.currentIdentityPublicKeyHex,
                previousIdentityAddress = entity.previousIdentityAddress,
                previousIdentityPublicKeyHex = entity.previousIdentityPublicKeyHex,
                activeRotationId = entity.activeRotationId,
                lastRotationId = entity.lastRotationId,
                graceUntilMillis = entity.graceUntilMillis,
                status = status,
                revokedIdentityAddresses = revokedAddresses,
            )
        // Contact-level checks: the assembled state must pass validatedOrNull, createdAtMillis
        // must be positive and updatedAtMillis not earlier, so created 10 with updated 9 fails.
        if (state.validatedOrNull() == null ||
            entity.createdAtMillis <= 0L ||
            entity.updatedAtMillis < entity.createdAtMillis
        ) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        return WalletIdentityStoredContact(state, entity.createdAtMillis, entity.updatedAtMillis)
    }

    /**
     * Maps a delivery row to a checkpoint; an unknown network or status string, or a checkpoint
     * failing validatedOrNull, is InvalidState. Unlike stored, it reads nothing else from the
     * database.
     */
    internal fun storedDelivery(entity: WalletIdentityDeliveryEntity): WalletIdentityDeliveryCheckpoint {
        val network =
            when (entity.network) {
                CoreNetwork.Mainnet.wireName -> CoreNetwork.Mainnet
                CoreNetwork.Testnet.wireName -> CoreNetwork.Testnet
                else -> throw failure(WalletIdentityStorageFailure.InvalidState)
            }
        val status =
            WalletIdentityDeliveryCheckpointStatus.entries.firstOrNull { it.wireValue == entity.state }
                ?: throw failure(WalletIdentityStorageFailure.InvalidState)
        return WalletIdentityDeliveryCheckpoint(
            entity.deliveryPacketId,
            entity.stableContactId,
            entity.rotationId,
            entity.sequence,
            network,
            entity.recipientAddress,
            entity.recipientPublicKeyHex,
            entity.packetDigestHex,
            entity.expiresAtMillis,
            status,
            entity.attemptCount,
            entity.nextAttemptAtMillis,
            entity.acknowledgedAtMillis,
            entity.createdAtMillis,
            entity.updatedAtMillis,
        ).validatedOrNull() ?: throw failure(WalletIdentityStorageFailure.InvalidState)
    }

    /** Stable contact ids that route through or have history for [identityAddress]. */
    internal suspend fun owners(identityAddress: String): Set<String> = buildSet {
        dao.contactsForRoute(identityAddress).forEach { add(it.stableContactId) }
        // The history lookup yields one row or null, so at most one id is added from history on
        // top of the route owners.
        dao.history(identityAddress)
            ?.stableContactId
            ?.let(::add)
    }

    /**
     * The same union of route owners and history owner as owners; bindings and backup validation
     * compare it with a one-element set, so an address known to no contact or to several is
     * rejected.
     */
    internal suspend fun knownContactIds(identityAddress: String): Set<String> = buildSet {
        dao.contactsForRoute(identityAddress).forEach { add(it.stableContactId) }
        dao.history(identityAddress)
            ?.stableContactId
            ?.let(::add)
    }

    /**
     * Inverse of the field mapping in stored, with network and status written as wire strings;
     * revoked addresses are not part of the row and live only as history rows.
     */
    internal fun WalletIdentityContactState.toEntity(
        createdAtMillis: Long,
        updatedAtMillis: Long,
    ): WalletIdentityContactEntity =
        WalletIdentityContactEntity(
            stableContactId = stableContactId,
            network = network.wireName,
            sequence = sequence,
            currentIdentityAddress = currentIdentityAddress,
            currentIdentityPublicKeyHex = currentIdentityPublicKeyHex,
            previousIdentityAddress = previousIdentityAddress,
            previousIdentityPublicKeyHex = previousIdentityPublicKeyHex,
            activeRotationId = activeRotationId,
            lastRotationId = lastRotationId,
            graceUntilMillis = graceUntilMillis,
            status = status.wireValue,
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
        )

    /**
     * Inverse of storedDelivery; the checkpoint status is written into the row's state column as
     * its wire value.
     */
    internal fun WalletIdentityDeliveryCheckpoint.toEntity(): WalletIdentityDeliveryEntity =
        WalletIdentityDeliveryEntity(
            deliveryPacketId = deliveryPacketId,
            stableContactId = stableContactId,
            rotationId = rotationId,
            sequence = sequence,
            network = network.wireName,
            recipientAddress = recipientAddress,
            recipientPublicKeyHex = recipientPublicKeyHex,
            packetDigestHex = packetDigestHex,
            expiresAtMillis = expiresAtMillis,
            state = status.wireValue,
            attemptCount = attemptCount,
            nextAttemptAtMillis = nextAttemptAtMillis,
            acknowledgedAtMillis = acknowledgedAtMillis,
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
        )

    /**
     * Copies the three binding fields into a row without any checks; storedChatBinding performs
     * them on the way back.
     */
    internal fun WalletIdentityChatBinding.toEntity(): WalletIdentityChatBindingEntity =
        WalletIdentityChatBindingEntity(stableContactId, peerAddress, boundAtMillis)

    /**
     * Checks a binding row: canonical contact id, positive bind time, valid peer address, a
     * contact row that passes stored, and the peer address resolving to exactly this contact. The
     * stored result is discarded; the call is made for its checks.
     */
    internal suspend fun storedChatBinding(
        entity: WalletIdentityChatBindingEntity,
    ): WalletIdentityChatBinding {
        if (canonicalContactId(entity.stableContactId) == null || entity.boundAtMillis <= 0L) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        validateAddress(entity.peerAddress)
        stored(
            dao.contact(entity.stableContactId)
                ?: throw failure(WalletIdentityStorageFailure.InvalidState),
        )
        if (knownContactIds(entity.peerAddress) != setOf(entity.stableContactId)) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
        return WalletIdentityChatBinding(
            entity.stableContactId,
            entity.peerAddress,
            entity.boundAtMillis,
        )
    }

    /**
     * Address and key must match as a pair, so the current address with the previous key does not
     * count.
     */
    internal fun contactContains(
        state: WalletIdentityContactState,
        address: String,
        publicKeyHex: String,
    ): Boolean =
        state.currentIdentityAddress == address && state.currentIdentityPublicKeyHex == publicKeyHex ||
            state.previousIdentityAddress == address && state.previousIdentityPublicKeyHex == publicKeyHex

    /**
     * Runs [block], passing through cancellation and identity failures and mapping any
     * other error to a storage failure.
     */
    private suspend fun <T> guarded(block: suspend () -> T): T =
        try {
            block()
        } catch (error: CancellationException) {
            // Cancellation is rethrown unchanged so coroutine cancellation is not reported as a
            // storage failure.
            throw error
        } catch (error: WalletIdentityStorageException) {
            throw error
        } catch (error: WalletIdentityRotationException) {
            throw error
        } catch (error: WalletIdentityRecoveryException) {
            throw error
        } catch (error: SQLiteConstraintException) {
            // SQLite constraint violations, such as a unique key clash on insert, are reported as
            // StorageConflict.
            throw failure(WalletIdentityStorageFailure.StorageConflict)
        } catch (error: Throwable) {
            // Anything else becomes LocalStorage; the earlier catches must stay ahead of this one,
            // or the identity exceptions would be remapped as well.
            throw failure(WalletIdentityStorageFailure.LocalStorage)
        }

    /** Returns [value] only if it already is a lower-case canonical UUID. */
    private fun canonicalContactId(value: String): String? {
        val canonical = runCatching { UUID.fromString(value).toString().lowercase(Locale.US) }.getOrNull()
        // An upper-case or unparsable value yields null because the canonical form differs from
        // the input or does not exist.
        return canonical?.takeIf { it == value }
    }

    /**
     * Accepts only addresses that are already trimmed and lower-case, at most 256 characters, free
     * of NUL and decodable by KaspaAddress; a value with a trailing space differs from its trimmed
     * form and is rejected, not normalized.
     */
    private fun validateAddress(value: String) {
        if (value != value.trim().lowercase(Locale.US) ||
            value.length > 256 ||
            value.contains('\u0000') ||
            KaspaAddress.decode(value) == null
        ) {
            throw failure(WalletIdentityStorageFailure.InvalidState)
        }
    }

    /**
     * Length 16 to 128 inclusive, starting with kir1_ and using only lower-case letters, digits,
     * '-' and '_'; the prefix counts toward the length, so at least 11 characters must follow it.
     */
    private fun validRotationId(value: String): Boolean =
        value.length in 16..128 &&
            value.startsWith("kir1_") &&
            value.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }

    /**
     * Builds the exception without throwing it, so call sites write throw failure(...) and the
     * compiler sees the throw.
     */
    internal fun failure(value: WalletIdentityStorageFailure): WalletIdentityStorageException =
        WalletIdentityStorageException(value)

    /**
     * A history row computed in replaceState before the compare-and-swap; the contact id and
     * record time are added when it is inserted.
     */
    internal data class HistoryEntry(
        val identityAddress: String,
        val identityPublicKeyHex: String,
        val sequence: Long,
        val rotationId: String,
        val disposition: String,
    )
}
