/*
 * Keeps KNS pending-reveal recovery journals in a Room database, one row per recovery handle:
 * clear columns hold state and timestamps, and an encrypted payload uses those same columns as
 * associated data. Every public operation except close first runs a one-time expired-row prune,
 * then works inside one database transaction. There it loads the row, decrypts it, checks it
 * against its clear columns and checks the caller's ticket or evidence. It then rewrites or
 * deletes the row, matched on the state and updatedAt it read. Rows move between Staged,
 * CommitAccepted and Resuming, and media-chain rows also carry a reservation whose phase follows
 * from state and accepted commit id.
 */
package com.alnemex.android.wallet.kns

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletAddressSurface
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every timestamp and generated handle this class uses comes from the injected nowMillis and
 * handleGenerator. maximumPendingReveals must lie in 1..64, which init checks, and it bounds the
 * row count that backupVerifiedOwnerRoutes accepts.
 */
class WalletKnsSqlitePendingRevealRecoveryStore(
    private val database: WalletKnsPendingRevealDatabase,
    private val encryptionCodec: WalletKnsPendingRevealEncryptionCodec,
    internal val maximumPendingReveals: Int = 64,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val handleGenerator: () -> String = { UUID.randomUUID().toString().lowercase(Locale.US) },
) : WalletKnsPendingRevealStore, AutoCloseable {
    // Guards the first-use prune in ensureRestartRecovery, so coroutines that arrive together
    // before it has finished run it only once.
    private val restartRecoveryMutex = Mutex()
    internal val dao = database.pendingRevealDao()

    // Read without the mutex on the fast path. @Volatile makes a true written under the mutex
    // visible to other threads, so later calls skip the lock. It is set only after the prune
    // transaction returns, so a failed prune leaves it false and the next call tries again.
    @Volatile
    private var restartRecoveryCompleted = false

    init {
        // Throws IllegalArgumentException for 0, negatives or anything above 64, the same bound
        // the prune batch and openPersistent use.
        require(maximumPendingReveals in 1..MaximumAuthenticatedRows)
    }

    // Returns the owner route of every stored row. It runs neither the restart prune nor any
    // expiry deletion, so expired rows that still decrypt are included. A row count above
    // maximumPendingReveals, for example 65 rows with the default of 64, is treated as corruption
    // rather than truncated. One row that fails decryption or validation aborts the whole list.
    internal suspend fun backupVerifiedOwnerRoutes(): List<WalletAddressRoute> =
        database.withTransaction {
            // Runs before any row is read, so an oversized ciphertext never reaches the decryptor.
            rejectOversizedEncryptedPayloads()
            val rows = dao.allBackupRecords()
            if (rows.size > maximumPendingReveals) {
                corruptRecord()
            }
            rows.map { decodeAndValidate(it).route }
        }

    override suspend fun stage(
        operation: WalletKnsOperation,
        route: WalletAddressRoute,
        identitySequence: Long,
        intentSha256: String,
        expectedCommitTransactionId: String,
        signedReveal: NativeSignedContextualMessageTransaction,
    ): String {
        // No handle is protected here, so the first-use prune may delete any expired row that has
        // no media reservation.
        ensureRestartRecovery()
        // The clock is read once, outside the transaction, and that single value is handed to the
        // private overload for everything it writes.
        val now = validatedNow()
        return database.withTransaction {
            stage(signedReveal, operation, route, identitySequence, intentSha256, expectedCommitTransactionId, now)
        }
    }

    suspend fun stageMediaChainReservation(
        preparation: WalletKnsVerifiedMediaChainPreparation,
    ): WalletKnsPersistedMediaChainReservation {
        // runCatching turns an exception from the provenance check into false, so a preparation
        // whose check throws is rejected the same way as one that reports invalid.
        if (runCatching { preparation.hasValidProvenance() }.getOrDefault(false).not()) {
            corruptRecord()
        }
        val handle = preparation.uploadJournalHandle
        val chainCommitId = preparation.expectedCommitTransactionId
        val chainRevealId = preparation.expectedRevealTransactionId
        val reveal = preparation.signedReveal
        val verifiedReference = preparation.verifiedMediaReference
        // Built from the verified preparation before any database work. Whenever the row is later
        // read through decodeAndValidate, validatePayload re-checks every field of this
        // reservation.
        val reservation = WalletKnsPendingRevealMediaChainReservation(
            uploadJournalHandle = handle,
            mediaReferenceSha256 = verifiedReference.referenceSha256,
            descriptorSha256 = verifiedReference.descriptorSha256,
            providerProofSha256 = verifiedReference.providerProofSha256,
            assetId = preparation.assetId,
            profileFieldKey = preparation.profileFieldKey,
            immutableMediaUrl = preparation.immutableMediaUrl,
            chainIntentSha256 = preparation.chainIntentSha256,
            signedCommit = preparation.signedCommit,
        )
        // Passing the handle keeps any existing row under this handle out of the first-use prune.
        ensureRestartRecovery(handle)
        val now = validatedNow()
        return database.withTransaction {
            // The row for this handle is exempt even if its expiry has passed; other expired rows
            // without a reservation are deleted in the same transaction.
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = handle)
            stageMediaChainReservation(handle, now, preparation, chainCommitId, chainRevealId, reveal, reservation)
        }
    }

    // Read-only. It returns the reservation with a phase derived from state and accepted commit
    // id, for example CommitReady for a Staged row with no accepted commit.
    suspend fun inspectMediaChainReservation(recoveryHandle: String): WalletKnsPersistedMediaChainReservation {
        ensureRestartRecovery(recoveryHandle)
        val now = validatedNow()
        return database.withTransaction {
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = recoveryHandle)
            decodeAndValidate(requiredRecord(recoveryHandle)).persistedMediaChainReservation()
        }
    }

    // Read-only snapshot gated by the ticket. The ticket must match the row's handles, intent,
    // fingerprint and transaction ids, but unlike the claim and transition methods its updatedAt
    // values are not compared with the row's.
    suspend fun inspectMediaChainExecution(ticket: WalletKnsMediaChainExecutionTicket): WalletKnsPersistedMediaChainExecutionSnapshot {
        ensureRestartRecovery(ticket.recoveryHandle)
        val now = validatedNow()
        return database.withTransaction {
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = ticket.recoveryHandle)
            val payload = decodeAndValidate(requiredRecord(ticket.recoveryHandle))
            validateMediaChainTicket(ticket = ticket, payload = payload)
            payload.persistedMediaChainExecutionSnapshot()
        }
    }

    suspend fun claimMediaChainCommit(ticket: WalletKnsMediaChainExecutionTicket): WalletKnsMediaChainCommitClaim {
        ensureRestartRecovery(ticket.recoveryHandle)
        val now = validatedNow()
        return database.withTransaction {
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = ticket.recoveryHandle)
            val current = requiredRecord(ticket.recoveryHandle)
            val payload = decodeAndValidate(current)
            val reservation = payload.mediaChainReservation
            // A commit can only be claimed from a Staged row that has no accepted commit yet. Any
            // other combination is treated as corruption, not as a conflict.
            if (reservation == null || payload.state != WalletKnsPendingRevealState.Staged ||
                payload.acceptedCommitTransactionId != null
            ) {
                corruptRecord()
            }
            validateMediaChainTicket(
                ticket = ticket,
                payload = payload,
            )
            // The ticket must have been issued against exactly this row version. For example, a
            // row with updatedAt 5,000 and a ticket claimSource of 5,000 passes, while a
            // claimSource of 4,999 gives DuplicateConflict.
            if (current.updatedAtMillis != ticket.claimSourceUpdatedAtMillis) {
                recoveryFail(WalletKnsPendingRevealRecoveryFailure.DuplicateConflict)
            }
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = payload.recoveryHandle)
            // Nothing is written. The claim pairs the current snapshot with the reservation's
            // signed commit.
            payload.mediaChainCommitClaim()
        }
    }

    suspend fun markMediaChainCommitAccepted(
        ticket: WalletKnsMediaChainExecutionTicket,
        acceptance: WalletKnsMediaChainAcceptance,
    ): WalletKnsPersistedMediaChainExecutionSnapshot {
        // Screens the evidence before any database work: the accepted id must equal the ticket's
        // expected commit id and be canonical. Network and evidence-source checks follow inside
        // the transaction.
        val evidenceValid = acceptance.hasValidProvenance() &&
            acceptance.transactionId == ticket.expectedCommitTransactionId &&
            isCanonicalTransactionId(acceptance.transactionId)
        if (!evidenceValid) {
            corruptRecord()
        }
        ensureRestartRecovery(ticket.recoveryHandle)
        val now = validatedNow()
        return database.withTransaction {
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = ticket.recoveryHandle)
            val current = requiredRecord(ticket.recoveryHandle)
            val payload = decodeAndValidate(current)
            val reservation = payload.mediaChainReservation
            if (reservation == null) {
                corruptRecord()
            }
            validateMediaChainTicket(
                ticket = ticket,
                payload = payload,
            )
            validateMediaChainAcceptance(acceptance, payload.expectedCommitTransactionId, payload)
            // The row's updatedAt must equal journalUpdatedAtMillis, not
            // claimSourceUpdatedAtMillis. validateMediaChainTicket requires journal to be greater
            // than claimSource, so a row still at the version the commit was claimed from is
            // rejected here.
            if (current.updatedAtMillis != ticket.journalUpdatedAtMillis) {
                recoveryFail(WalletKnsPendingRevealRecoveryFailure.DuplicateConflict)
            }
            // Staged or Resuming rows with no accepted commit, the CommitReady and CommitUnknown
            // phases, may advance. A row already in CommitAccepted is rejected as corruption.
            when (payload.state) {
                WalletKnsPendingRevealState.Staged,
                WalletKnsPendingRevealState.Resuming,
                -> if (payload.acceptedCommitTransactionId != null) {
                    corruptRecord()
                }
                WalletKnsPendingRevealState.CommitAccepted -> corruptRecord()
            }
            // updatedAt never moves backwards: with a previous value of 7,000 and a clock reading
            // of 6,500, the row keeps 7,000.
            val updatedAt = transitionTime(candidate = now, previous = payload.updatedAtMillis)
            val updated = payload.copy(
                state = WalletKnsPendingRevealState.CommitAccepted,
                acceptedCommitTransactionId = acceptance.transactionId,
                updatedAtMillis = updatedAt,
            )
            // Expiry and createdAt are carried over unchanged, and only state, accepted commit id
            // and updatedAt change. The write lands only if the row still has the state and
            // updatedAt read above.
            transitionExact(
                current = current,
                metadata = WalletKnsPendingRevealClearMetadata.of(
                    recoveryHandle = updated.recoveryHandle,
                    state = updated.state,
                    recoveryExpiresAtMillis = updated.recoveryExpiresAtMillis,
                    createdAtMillis = updated.createdAtMillis,
                    updatedAtMillis = updated.updatedAtMillis,
                ),
                payload = updated,
            )
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = updated.recoveryHandle)
            updated.persistedMediaChainExecutionSnapshot()
        }
    }

    // Issues the reveal claim without changing state. The snapshot's phase, for example
    // RevealReady for a CommitAccepted row, tells the caller where the row stands. The row must
    // still be at the ticket's journalUpdatedAtMillis version.
    suspend fun claimMediaChainReveal(ticket: WalletKnsMediaChainExecutionTicket): WalletKnsMediaChainRevealClaim {
        ensureRestartRecovery(ticket.recoveryHandle)
        val now = validatedNow()
        return database.withTransaction {
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = ticket.recoveryHandle)
            val current = requiredRecord(ticket.recoveryHandle)
            val payload = decodeAndValidate(current)
            val reservation = payload.mediaChainReservation
            if (reservation == null) {
                corruptRecord()
            }
            validateMediaChainTicket(
                ticket = ticket,
                payload = payload,
            )
            if (current.updatedAtMillis != ticket.journalUpdatedAtMillis) {
                recoveryFail(WalletKnsPendingRevealRecoveryFailure.DuplicateConflict)
            }
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = payload.recoveryHandle)
            payload.mediaChainRevealClaim()
        }
    }

    suspend fun rearmMediaChainRevealAfterAuthoritativeNotFound(
        ticket: WalletKnsMediaChainExecutionTicket,
        revealNotFound: WalletKnsMediaChainNotFound,
        commitAcceptance: WalletKnsMediaChainAcceptance,
    ): WalletKnsPersistedMediaChainExecutionSnapshot {
        // Both pieces of evidence must name the ticket's transactions and come from the same
        // network and evidence source before the row is read.
        val evidenceValid = revealNotFound.hasValidProvenance() && commitAcceptance.hasValidProvenance() &&
            revealNotFound.transactionId == ticket.expectedRevealTransactionId &&
            commitAcceptance.transactionId == ticket.expectedCommitTransactionId &&
            revealNotFound.network == commitAcceptance.network &&
            revealNotFound.evidenceSource == commitAcceptance.evidenceSource
        if (!evidenceValid) {
            corruptRecord()
        }
        ensureRestartRecovery(ticket.recoveryHandle)
        val now = validatedNow()
        return database.withTransaction {
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = ticket.recoveryHandle)
            val current = requiredRecord(ticket.recoveryHandle)
            val payload = decodeAndValidate(current)
            val reservation = payload.mediaChainReservation
            if (reservation == null) {
                corruptRecord()
            }
            validateMediaChainTicket(
                ticket = ticket,
                payload = payload,
            )
            validateMediaChainNotFound(revealNotFound, payload.expectedRevealTransactionId, payload)
            validateMediaChainAcceptance(commitAcceptance, payload.expectedCommitTransactionId, payload)
            // Re-arming applies only to a Resuming row whose accepted commit is the expected one,
            // the RevealUnknown phase, and only at the ticket's journal version. Anything else is
            // a DuplicateConflict.
            if (payload.state != WalletKnsPendingRevealState.Resuming ||
                payload.acceptedCommitTransactionId != payload.expectedCommitTransactionId ||
                current.updatedAtMillis != ticket.journalUpdatedAtMillis
            ) {
                recoveryFail(WalletKnsPendingRevealRecoveryFailure.DuplicateConflict)
            }
            val updatedAt = transitionTime(candidate = now, previous = payload.updatedAtMillis)
            // Setting CommitAccepted moves the phase from RevealUnknown back to RevealReady. The
            // accepted commit id and the expiry are kept.
            val updated = payload.copy(
                state = WalletKnsPendingRevealState.CommitAccepted,
                updatedAtMillis = updatedAt,
            )
            transitionExact(
                current = current,
                metadata = WalletKnsPendingRevealClearMetadata.of(
                    recoveryHandle = updated.recoveryHandle,
                    state = updated.state,
                    recoveryExpiresAtMillis = updated.recoveryExpiresAtMillis,
                    createdAtMillis = updated.createdAtMillis,
                    updatedAtMillis = updated.updatedAtMillis,
                ),
                payload = updated,
            )
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = updated.recoveryHandle)
            updated.persistedMediaChainExecutionSnapshot()
        }
    }

    // Requires a Resuming row with the expected commit accepted, at the ticket's journal version,
    // like rearm does. Here, though, the acceptance must be for the expected reveal id. Nothing is
    // written, and the authorization records the row's current updatedAt as its claim source.
    suspend fun authorizeMediaChainRevealCompletion(
        ticket: WalletKnsMediaChainExecutionTicket,
        acceptance: WalletKnsMediaChainAcceptance,
    ): WalletKnsMediaChainRevealCompletionAuthorization {
        val evidenceValid = acceptance.hasValidProvenance() &&
            acceptance.transactionId == ticket.expectedRevealTransactionId &&
            isCanonicalTransactionId(acceptance.transactionId)
        if (!evidenceValid) {
            corruptRecord()
        }
        ensureRestartRecovery(ticket.recoveryHandle)
        val now = validatedNow()
        return database.withTransaction {
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = ticket.recoveryHandle)
            val current = requiredRecord(ticket.recoveryHandle)
            val payload = decodeAndValidate(current)
            val reservation = payload.mediaChainReservation
            if (reservation == null) {
                corruptRecord()
            }
            validateMediaChainTicket(
                ticket = ticket,
                payload = payload,
            )
            validateMediaChainAcceptance(acceptance, payload.expectedRevealTransactionId, payload)
            if (payload.state != WalletKnsPendingRevealState.Resuming ||
                payload.acceptedCommitTransactionId != payload.expectedCommitTransactionId ||
                current.updatedAtMillis != ticket.journalUpdatedAtMillis
            ) {
                recoveryFail(WalletKnsPendingRevealRecoveryFailure.DuplicateConflict)
            }
            pruneExpiredAuthenticated(now, protectedRecoveryHandle = payload.recoveryHandle)
            // uploadJournalHandle is taken from recoveryHandle. The two are equal for every
            // validated media row, because validateMediaChainReservation requires it.
            WalletKnsMediaChainRevealCompletionAuthorization.issue(
                issuer = WalletKnsMediaChainRevealCompletionAuthorizationIssuanceSeal,
                uploadJournalHandle = payload.recoveryHandle,
                journalUpdatedAtMillis = ticket.journalUpdatedAtMillis,
                recoveryHandle = payload.recoveryHandle,
                chainIntentSha256 = reservation.chainIntentSha256,
                reservationFingerprintSha256 = ticket.reservationFingerprintSha256,
                expectedCommitTransactionId = payload.expectedCommitTransactionId,
                acceptedRevealTransactionId = acceptance.transactionId,
                claimSourceUpdatedAtMillis = current.updatedAtMillis,
            )
        }
    }

    suspend fun removeMediaChainAfterCompletion(
        receipt: WalletKnsMediaChainCompletionReceipt,
    ): WalletKnsMediaChainCleanupReceipt {
        // Checks the receipt's own fields first: both handles equal and canonical, every id
        // canonical, and completionUpdatedAtMillis strictly after a non-negative
        // chainTicketUpdatedAtMillis.
        validateMediaChainCompletionReceiptForCleanup(receipt)
        ensureRestartRecovery(receipt.recoveryHandle)
        // There is no prune and no clock read, so this removal works even after the row's expiry
        // has passed.
        return database.withTransaction {
            val current = requiredRecord(receipt.recoveryHandle)
            val payload = decodeAndValidate(current)
            // Every receipt field must match the stored row exactly, including
            // completionUpdatedAtMillis equal to the row's updatedAt. The row must be a schema 2
            // media row in CommitAccepted, and any mismatch is treated as corruption.
            if (payload.mediaChainReservation == null ||
                payload.schemaVersion != 2 ||
                payload.recoveryHandle != receipt.recoveryHandle ||
                payload.state != WalletKnsPendingRevealState.CommitAccepted ||
                payload.expectedRevealTransactionId != receipt.acceptedRevealTransactionId ||
                payload.intentSha256 != receipt.chainIntentSha256 ||
                payload.expectedCommitTransactionId != receipt.expectedCommitTransactionId ||
                payload.updatedAtMillis != receipt.completionUpdatedAtMillis
            ) {
                corruptRecord()
            }
            // Deletion is matched on the state and updatedAt just read. A count other than 1 means
            // the row changed or vanished in between.
            if (dao.deleteExact(current.recoveryHandle, current.state, current.updatedAtMillis) != 1) {
                corruptRecord()
            }
            receipt.issueMediaChainCleanupReceipt()
        }
    }

    override suspend fun markCommitAccepted(recoveryHandle: String, transactionId: String) {
        ensureRestartRecovery()
        val now = validatedNow()
        database.withTransaction {
            // No handle is protected. If this row has expired and has no media reservation, it is
            // deleted here and the lookup below fails with NotFound.
            pruneExpiredAuthenticated(now)
            val current = requiredRecord(recoveryHandle)
            val payload = decodeAndValidate(current)
            // A repeat call with the already accepted, expected id returns without writing. A
            // different id against an already accepted row is corruption. A Resuming media row
            // with no accepted commit falls through and moves to CommitAccepted.
            when (payload.state) {
                WalletKnsPendingRevealState.Staged -> Unit
                WalletKnsPendingRevealState.CommitAccepted,
                WalletKnsPendingRevealState.Resuming,
                -> {
                    if (payload.acceptedCommitTransactionId == transactionId &&
                        transactionId == payload.expectedCommitTransactionId
                    ) {
                        return@withTransaction
                    }
                    if (payload.acceptedCommitTransactionId != null) {
                        corruptRecord()
                    }
                }
            }
            // transactionId has not been compared with the expected commit id at this point.
            // transitionExact re-validates the updated payload, and both validation paths reject
            // an accepted id that differs from the expected one, so such a call ends in
            // corruptRecord before anything is written.
            val updatedAt = maxOf(now, payload.updatedAtMillis)
            val updated = payload.copy(
                state = WalletKnsPendingRevealState.CommitAccepted,
                acceptedCommitTransactionId = transactionId,
                updatedAtMillis = updatedAt,
            )
            transitionExact(
                current = current,
                metadata = WalletKnsPendingRevealClearMetadata.of(
                    recoveryHandle = recoveryHandle,
                    state = updated.state,
                    recoveryExpiresAtMillis = payload.recoveryExpiresAtMillis,
                    createdAtMillis = payload.createdAtMillis,
                    updatedAtMillis = updatedAt,
                ),
                payload = updated,
            )
            pruneExpiredAuthenticated(now)
        }
    }

    // Hands out the reveal and marks the row Resuming with a fresh expiry. It requires the
    // expected commit to be accepted. Media rows must be in CommitAccepted, so a media row already
    // Resuming fails with RevealNotAccepted, while a plain Resuming row passes.
    override suspend fun beginReveal(recoveryHandle: String): WalletKnsPendingReveal {
        ensureRestartRecovery()
        val now = validatedNow()
        return database.withTransaction {
            pruneExpiredAuthenticated(now)
            val current = requiredRecord(recoveryHandle)
            val payload = decodeAndValidate(current)
            val revealTransactionId = payload.acceptedCommitTransactionId
                ?: recoveryFail(WalletKnsPendingRevealRecoveryFailure.RevealNotAccepted)
            if (revealTransactionId != payload.expectedCommitTransactionId) {
                corruptRecord()
            }
            if (payload.mediaChainReservation != null &&
                payload.state != WalletKnsPendingRevealState.CommitAccepted
            ) {
                recoveryFail(WalletKnsPendingRevealRecoveryFailure.RevealNotAccepted)
            }
            when (payload.state) {
                WalletKnsPendingRevealState.CommitAccepted,
                WalletKnsPendingRevealState.Resuming,
                -> Unit
                WalletKnsPendingRevealState.Staged ->
                    recoveryFail(WalletKnsPendingRevealRecoveryFailure.RevealNotAccepted)
            }
            // The write is skipped only when the row is already Resuming with the expiry this
            // instant would give. Example: now 1,000 gives expiry 86,401,000; a second call at
            // 1,000 returns without writing, while a call at 2,000 rewrites the expiry to
            // 86,402,000.
            val needsWrite = payload.state != WalletKnsPendingRevealState.Resuming ||
                payload.recoveryExpiresAtMillis != retentionFrom(now)
            if (!needsWrite) {
                return@withTransaction payload.toPendingReveal()
            }
            val updatedAt = transitionTime(candidate = now, previous = payload.updatedAtMillis)
            // Retention is counted from now, not from createdAt, so each begin extends the row's
            // lifetime.
            val updated = payload.copy(
                state = WalletKnsPendingRevealState.Resuming,
                recoveryExpiresAtMillis = retentionFrom(now),
                updatedAtMillis = updatedAt,
            )
            transitionExact(
                current = current,
                metadata = WalletKnsPendingRevealClearMetadata.of(
                    recoveryHandle = recoveryHandle,
                    state = updated.state,
                    recoveryExpiresAtMillis = updated.recoveryExpiresAtMillis,
                    createdAtMillis = updated.createdAtMillis,
                    updatedAtMillis = updated.updatedAtMillis,
                ),
                payload = updated,
            )
            pruneExpiredAuthenticated(now)
            updated.toPendingReveal()
        }
    }

    // Moves a Resuming row back to CommitAccepted and keeps its expiry. A Staged row with no
    // accepted commit and a row already in CommitAccepted are left untouched. A missing or
    // unexpected accepted id outside that Staged case is corruption, and that includes a Resuming
    // media row with no accepted commit.
    override suspend fun releaseResuming(recoveryHandle: String) {
        ensureRestartRecovery()
        val now = validatedNow()
        database.withTransaction {
            pruneExpiredAuthenticated(now)
            val current = requiredRecord(recoveryHandle)
            val payload = decodeAndValidate(current)
            val revealTransactionId = payload.acceptedCommitTransactionId
            if (payload.state == WalletKnsPendingRevealState.Staged && revealTransactionId == null) {
                return@withTransaction
            }
            if (revealTransactionId == null || revealTransactionId != payload.expectedCommitTransactionId) {
                corruptRecord()
            }
            if (payload.state != WalletKnsPendingRevealState.Resuming) {
                return@withTransaction
            }
            val updatedAt = maxOf(now, payload.updatedAtMillis)
            val updated = payload.copy(
                state = WalletKnsPendingRevealState.CommitAccepted,
                updatedAtMillis = updatedAt,
            )
            transitionExact(
                current = current,
                metadata = WalletKnsPendingRevealClearMetadata.of(
                    recoveryHandle = recoveryHandle,
                    state = updated.state,
                    recoveryExpiresAtMillis = updated.recoveryExpiresAtMillis,
                    createdAtMillis = updated.createdAtMillis,
                    updatedAtMillis = updated.updatedAtMillis,
                ),
                payload = updated,
            )
            pruneExpiredAuthenticated(now)
        }
    }

    // Removes a plain row after its reveal, without reading the clock or pruning. The row must be
    // Resuming, carry no media reservation, have the expected commit accepted and expect exactly
    // this reveal id; otherwise the result is DuplicateConflict.
    override suspend fun removeAfterAcceptedReveal(recoveryHandle: String, transactionId: String) {
        ensureRestartRecovery()
        database.withTransaction {
            val current = requiredRecord(recoveryHandle)
            val payload = decodeAndValidate(current)
            if (payload.state != WalletKnsPendingRevealState.Resuming ||
                payload.mediaChainReservation != null ||
                payload.acceptedCommitTransactionId != payload.expectedCommitTransactionId ||
                payload.expectedRevealTransactionId != transactionId
            ) {
                recoveryFail(WalletKnsPendingRevealRecoveryFailure.DuplicateConflict)
            }
            if (dao.deleteExact(current.recoveryHandle, current.state, current.updatedAtMillis) != 1) {
                corruptRecord()
            }
        }
    }

    override suspend fun recoveryCandidates(): List<WalletKnsPendingRevealRecoveryCandidate> {
        ensureRestartRecovery()
        val now = validatedNow()
        // Delegates to the private overload of the same name, with one clock reading, inside one
        // transaction; inspectRecovery below follows the same pattern.
        return database.withTransaction { recoveryCandidates(now) }
    }

    override suspend fun inspectRecovery(recoveryHandle: String): WalletKnsPendingRevealRecoveryInspection {
        ensureRestartRecovery()
        val now = validatedNow()
        return database.withTransaction { inspectRecovery(now, recoveryHandle) }
    }

    override suspend fun discardStaged(recoveryHandle: String) {
        ensureRestartRecovery()
        val now = validatedNow()
        database.withTransaction {
            pruneExpiredAuthenticated(now)
            val current = requiredRecord(recoveryHandle)
            val payload = decodeAndValidate(current)
            // Only a Staged row with no accepted commit may be discarded. Anything else, including
            // a Staged row that has an accepted id, is a DuplicateConflict.
            if (payload.state != WalletKnsPendingRevealState.Staged ||
                payload.acceptedCommitTransactionId != null
            ) {
                recoveryFail(WalletKnsPendingRevealRecoveryFailure.DuplicateConflict)
            }
            if (dao.deleteExact(current.recoveryHandle, current.state, current.updatedAtMillis) != 1) {
                corruptRecord()
            }
        }
    }

    override fun close() = database.close()

    // Runs the expired-row prune once per store instance, on the first call that reaches it. The
    // flag is checked again under the mutex, so a coroutine that waited on the lock does not prune
    // a second time.
    private suspend fun ensureRestartRecovery(
        protectedRecoveryHandle: String? = null,
    ) {
        if (restartRecoveryCompleted) {
            return
        }
        restartRecoveryMutex.withLock {
            if (!restartRecoveryCompleted) {
                val now = validatedNow()
                database.withTransaction {
                    pruneExpiredAuthenticated(now, protectedRecoveryHandle)
                }
            }
            // Reached only when the prune above did not throw, or when another caller had already
            // completed it.
            restartRecoveryCompleted = true
        }
    }

    // Tries at most 8 generated values. Each value is trimmed and lowercased, then must be a
    // canonical UUID not already used as a handle. When all 8 fail, the store reports Capacity.
    internal suspend fun uniqueHandle(): String {
        repeat(MaximumHandleGenerationAttempts) {
            val handle = handleGenerator().trim().lowercase(Locale.US)
            if (isCanonicalUuid(handle) && dao.record(handle) == null) {
                return handle
            }
        }
        recoveryFail(WalletKnsPendingRevealRecoveryFailure.Capacity)
    }

    // Each lookup first checks the whole table for oversized payloads, so one bad row fails every
    // lookup, not just its own. A handle with no row gives NotFound.
    internal suspend fun requiredRecord(recoveryHandle: String): WalletKnsPendingRevealEntity {
        rejectOversizedEncryptedPayloads()
        return dao.record(recoveryHandle)
            ?: recoveryFail(WalletKnsPendingRevealRecoveryFailure.NotFound)
    }

    // Writes a row only if it is unchanged since it was read. The update passes the row's handle
    // together with the state and updatedAt it was read with, and any result other than exactly
    // one changed row is corruption.
    internal suspend fun transitionExact(
        current: WalletKnsPendingRevealEntity,
        metadata: WalletKnsPendingRevealClearMetadata,
        payload: WalletKnsPendingRevealPayload,
    ) {
        // Rewritten records are always stored with the current payload schema.
        val normalized = payload.copy(schemaVersion = 2)
        // The rewritten payload is validated before encryption, so a transition that would produce
        // an inconsistent row never reaches the database. Stored schema 1 rows are rewritten as
        // schema 2.
        validatePayload(normalized, metadata)
        // The same metadata supplies the associated data here and the new column values below,
        // keeping the two in step.
        val encrypted = encrypt(normalized, metadata)
        val changed = dao.transition(
            recoveryHandle = current.recoveryHandle,
            expectedState = current.state,
            expectedUpdatedAtMillis = current.updatedAtMillis,
            newState = metadata.state,
            newRecoveryExpiresAtMillis = metadata.recoveryExpiresAtMillis,
            newUpdatedAtMillis = metadata.updatedAtMillis,
            newEncryptedPayload = encrypted,
        )
        if (changed != 1) {
            corruptRecord()
        }
    }

    // Builds a fresh row for insertion. Unlike transitionExact, it neither forces schema version 2
    // nor validates the payload.
    internal fun entity(
        metadata: WalletKnsPendingRevealClearMetadata,
        payload: WalletKnsPendingRevealPayload,
    ) = WalletKnsPendingRevealEntity(
        recoveryHandle = metadata.recoveryHandle,
        state = metadata.state,
        recoveryExpiresAtMillis = metadata.recoveryExpiresAtMillis,
        createdAtMillis = metadata.createdAtMillis,
        updatedAtMillis = metadata.updatedAtMillis,
        encryptedPayload = encrypt(payload, metadata),
    )

    // The associated data combines the clear metadata with the retention constant, so decryption
    // must present the same values. Any codec exception becomes corruptRecord.
    private fun encrypt(
        payload: WalletKnsPendingRevealPayload,
        metadata: WalletKnsPendingRevealClearMetadata,
    ): ByteArray = codecBoundary {
        encryptionCodec.encrypt(
            plaintext = WalletKnsPendingRevealPayloadCodec.encode(payload),
            aad = WalletKnsPendingRevealAadCodec.encode(metadata, RecoveryRetentionMillis),
        )
    }

    // Decrypts with associated data rebuilt from the entity's own clear columns, decodes the
    // plaintext, then requires the payload to agree with those columns field by field.
    internal fun decodeAndValidate(entity: WalletKnsPendingRevealEntity): WalletKnsPendingRevealPayload {
        val metadata = entity.clearMetadata()
        val payload = codecBoundary {
            WalletKnsPendingRevealPayloadCodec.decode(
                encoded = encryptionCodec.decrypt(
                    encryptedPayload = entity.encryptedPayload,
                    aad = WalletKnsPendingRevealAadCodec.encode(metadata, RecoveryRetentionMillis),
                ),
            )
        }
        validatePayload(payload, metadata)
        return payload
    }

    // Runs on every row that is read and every row that is rewritten. It enforces agreement
    // between the clear and encrypted values, timestamp ordering, canonical ids, and a signed
    // reveal that allows orphan and carries the expected reveal id.
    internal fun validatePayload(
        payload: WalletKnsPendingRevealPayload,
        metadata: WalletKnsPendingRevealClearMetadata,
    ) {
        // && binds tighter than ||, so the expiry-after-updatedAt rule covers only rows without a
        // reservation. A plain row with updatedAt 5,000 and expiry 5,000 is corrupt, while a media
        // row with the same values passes. Schema 1 rows may not carry a reservation, and
        // SetPrimaryDomain payloads are always rejected.
        if ((payload.schemaVersion != 1 && payload.schemaVersion != 2) ||
            payload.schemaVersion == 1 && payload.mediaChainReservation != null ||
            payload.recoveryHandle != metadata.recoveryHandle ||
            payload.state.storageValue != metadata.state ||
            payload.retentionMillis != RecoveryRetentionMillis ||
            payload.recoveryExpiresAtMillis != metadata.recoveryExpiresAtMillis ||
            payload.createdAtMillis != metadata.createdAtMillis ||
            payload.updatedAtMillis != metadata.updatedAtMillis ||
            !isCanonicalUuid(payload.recoveryHandle) ||
            payload.createdAtMillis <= 0L ||
            payload.updatedAtMillis < payload.createdAtMillis ||
            payload.recoveryExpiresAtMillis <= payload.createdAtMillis ||
            payload.mediaChainReservation == null &&
            payload.recoveryExpiresAtMillis <= payload.updatedAtMillis ||
            payload.operation == WalletKnsOperation.SetPrimaryDomain ||
            payload.route.surface != WalletAddressSurface.Kns ||
            payload.route.address.isBlank() ||
            payload.route.publicKeyHex.isBlank() ||
            payload.route.account < 0 ||
            payload.route.chain < 0 ||
            payload.route.index < 0 ||
            payload.identitySequence < 0L ||
            !isCanonicalTransactionId(payload.intentSha256) ||
            !isCanonicalTransactionId(payload.expectedCommitTransactionId) ||
            !isCanonicalTransactionId(payload.expectedRevealTransactionId) ||
            payload.signedReveal.transactionIdHex != payload.expectedRevealTransactionId ||
            !payload.signedReveal.allowOrphan ||
            payload.signedReveal.transactionHex.isBlank() ||
            payload.signedReveal.transactionModelJson.isBlank()
        ) {
            corruptRecord()
        }
        validateMediaChainReservation(payload)
        // Plain rows: Staged must have no accepted commit, and CommitAccepted or Resuming must
        // have exactly the expected commit accepted. Media rows follow the phase rules instead,
        // under which a Resuming row may have no accepted commit.
        if (payload.mediaChainReservation == null) {
            when (payload.state) {
                WalletKnsPendingRevealState.Staged -> {
                    if (payload.acceptedCommitTransactionId != null) {
                        corruptRecord()
                    }
                }
                WalletKnsPendingRevealState.CommitAccepted,
                WalletKnsPendingRevealState.Resuming,
                -> {
                    if (payload.acceptedCommitTransactionId != payload.expectedCommitTransactionId) {
                        corruptRecord()
                    }
                }
            }
        } else {
            mediaChainExecutionPhase(payload)
        }
    }

    private fun validateMediaChainReservation(payload: WalletKnsPendingRevealPayload) {
        val reservation = payload.mediaChainReservation ?: return
        // Recomputes the reference hash from a fixed label followed by the descriptor hash, the
        // provider proof hash and the URL, newline separated. The stored mediaReferenceSha256 must
        // equal it.
        val verifiedReferenceSha256 = Hashing.sha256Hex(
            "ALNEMEX_KNS_IMAGE_REFERENCE_V1\n" +
                "${reservation.descriptorSha256}\n" +
                "${reservation.providerProofSha256}\n" +
                reservation.immutableMediaUrl,
        )
        // The signed commit must not allow orphan, while the reveal checked in validatePayload
        // must. The commit id must match expectedCommitTransactionId and the chain intent must
        // match the payload intent. Only AvatarUrl and BannerUrl qualify, and only on a
        // communication route.
        if (payload.schemaVersion != 2 ||
            payload.operation != WalletKnsOperation.ProfileFieldUpdate ||
            !WalletKnsRouteValidator.isCommunication(payload.route) ||
            reservation.uploadJournalHandle != payload.recoveryHandle ||
            !isCanonicalUuid(reservation.uploadJournalHandle) ||
            !isCanonicalTransactionId(reservation.mediaReferenceSha256) ||
            !isCanonicalTransactionId(reservation.descriptorSha256) ||
            !isCanonicalTransactionId(reservation.providerProofSha256) ||
            !isCanonicalTransactionId(reservation.chainIntentSha256) ||
            reservation.chainIntentSha256 != payload.intentSha256 ||
            reservation.mediaReferenceSha256 != verifiedReferenceSha256 ||
            !isCanonicalMediaAssetId(reservation.assetId) ||
            (
                reservation.profileFieldKey != KnsProfileFieldKey.AvatarUrl &&
                    reservation.profileFieldKey != KnsProfileFieldKey.BannerUrl
                ) ||
            !isCanonicalImmutableMediaUrl(
                value = reservation.immutableMediaUrl,
                fieldKey = reservation.profileFieldKey,
            ) ||
            reservation.signedCommit.allowOrphan ||
            reservation.signedCommit.transactionIdHex != payload.expectedCommitTransactionId ||
            reservation.signedCommit.transactionHex.isBlank() ||
            reservation.signedCommit.transactionModelJson.isBlank()
        ) {
            corruptRecord()
        }
        // The result is discarded. Computing the fingerprint is itself a check, because an
        // IllegalArgumentException from it ends in corruptRecord.
        reservation.mediaReservationFingerprint(payload)
    }

    // Staged with no accepted commit gives CommitReady, and CommitAccepted with the expected id
    // gives RevealReady. Resuming with none gives CommitUnknown, and Resuming with the expected id
    // gives RevealUnknown. Every other combination is corruption.
    internal fun mediaChainExecutionPhase(
        payload: WalletKnsPendingRevealPayload,
    ): WalletKnsPersistedMediaChainExecutionPhase {
        if (payload.mediaChainReservation == null) {
            corruptRecord()
        }
        return when (payload.state) {
            WalletKnsPendingRevealState.Staged -> {
                if (payload.acceptedCommitTransactionId != null) {
                    corruptRecord()
                }
                WalletKnsPersistedMediaChainExecutionPhase.CommitReady
            }
            WalletKnsPendingRevealState.CommitAccepted -> {
                if (payload.acceptedCommitTransactionId != payload.expectedCommitTransactionId) {
                    corruptRecord()
                }
                WalletKnsPersistedMediaChainExecutionPhase.RevealReady
            }
            WalletKnsPendingRevealState.Resuming -> when (payload.acceptedCommitTransactionId) {
                null -> WalletKnsPersistedMediaChainExecutionPhase.CommitUnknown
                payload.expectedCommitTransactionId ->
                    WalletKnsPersistedMediaChainExecutionPhase.RevealUnknown
                else -> corruptRecord()
            }
        }
    }

    // Both ticket handles must equal the row's handle, and the intent must match both payload and
    // reservation. The fingerprint is recomputed from the stored data. journalUpdatedAtMillis must
    // be strictly greater than a non-negative claimSourceUpdatedAtMillis: 0 and 1 pass, 5 and 5
    // fail.
    internal fun validateMediaChainTicket(
        ticket: WalletKnsMediaChainExecutionTicket,
        payload: WalletKnsPendingRevealPayload,
    ) {
        val reservation = payload.mediaChainReservation ?: corruptRecord()
        if (runCatching { ticket.hasValidProvenance() }.getOrDefault(false).not() ||
            ticket.uploadJournalHandle != reservation.uploadJournalHandle ||
            ticket.recoveryHandle != payload.recoveryHandle ||
            ticket.recoveryHandle != reservation.uploadJournalHandle ||
            ticket.chainIntentSha256 != payload.intentSha256 ||
            ticket.chainIntentSha256 != reservation.chainIntentSha256 ||
            ticket.reservationFingerprintSha256 != reservation.mediaReservationFingerprint(payload) ||
            ticket.expectedCommitTransactionId != payload.expectedCommitTransactionId ||
            ticket.expectedRevealTransactionId != payload.expectedRevealTransactionId ||
            ticket.claimSourceUpdatedAtMillis < 0L ||
            ticket.journalUpdatedAtMillis <= ticket.claimSourceUpdatedAtMillis
        ) {
            corruptRecord()
        }
    }

    // The evidence must name the expected id and sit on the route's network, both in its own field
    // and in its source. The source must have the ConsensusStatus purpose and its isTrusted flag
    // set. A provenance check that throws counts as invalid.
    internal fun validateMediaChainAcceptance(
        acceptance: WalletKnsMediaChainAcceptance,
        expectedTransactionId: String,
        payload: WalletKnsPendingRevealPayload,
    ) {
        if (runCatching { acceptance.hasValidProvenance() }.getOrDefault(false).not() ||
            acceptance.transactionId != expectedTransactionId ||
            acceptance.network != payload.route.network ||
            acceptance.evidenceSource.network != payload.route.network ||
            acceptance.evidenceSource.purpose != WalletKnsEvidencePurpose.ConsensusStatus ||
            !acceptance.evidenceSource.isTrusted
        ) {
            corruptRecord()
        }
    }

    // Applies the rules of validateMediaChainAcceptance to not-found evidence.
    internal fun validateMediaChainNotFound(
        capability: WalletKnsMediaChainNotFound,
        expectedTransactionId: String,
        payload: WalletKnsPendingRevealPayload,
    ) {
        if (runCatching { capability.hasValidProvenance() }.getOrDefault(false).not() ||
            capability.transactionId != expectedTransactionId ||
            capability.network != payload.route.network ||
            capability.evidenceSource.network != payload.route.network ||
            capability.evidenceSource.purpose != WalletKnsEvidencePurpose.ConsensusStatus ||
            !capability.evidenceSource.isTrusted
        ) {
            corruptRecord()
        }
    }

    // The default argument fails with corruptRecord before anything is issued when the payload has
    // no reservation. Phase and fingerprint are recomputed from the payload on every call.
    internal fun WalletKnsPendingRevealPayload.persistedMediaChainReservation(
        reservation: WalletKnsPendingRevealMediaChainReservation = mediaChainReservation ?: corruptRecord(),
    ): WalletKnsPersistedMediaChainReservation = WalletKnsPersistedMediaChainReservation.issue(
        issuer = WalletKnsPersistedMediaChainReservationIssuanceSeal,
        uploadJournalHandle = reservation.uploadJournalHandle,
        recoveryHandle = recoveryHandle,
        phase = mediaChainExecutionPhase(this),
        mediaReferenceSha256 = reservation.mediaReferenceSha256,
        descriptorSha256 = reservation.descriptorSha256,
        providerProofSha256 = reservation.providerProofSha256,
        route = route,
        identitySequence = identitySequence,
        assetId = reservation.assetId,
        profileFieldKey = reservation.profileFieldKey,
        immutableMediaUrl = reservation.immutableMediaUrl,
        chainIntentSha256 = reservation.chainIntentSha256,
        acceptedCommitTransactionId = acceptedCommitTransactionId,
        reservationFingerprintSha256 = reservation.mediaReservationFingerprint(this),
        expectedCommitTransactionId = expectedCommitTransactionId,
        expectedRevealTransactionId = expectedRevealTransactionId,
    )

    // Carries everything the reservation view has, plus recoveryExpiresAtMillis and
    // updatedAtMillis. That updatedAt is the row version the claim and transition methods compare
    // with a ticket's recorded values.
    internal fun WalletKnsPendingRevealPayload.persistedMediaChainExecutionSnapshot(
        reservation: WalletKnsPendingRevealMediaChainReservation = mediaChainReservation ?: corruptRecord(),
    ): WalletKnsPersistedMediaChainExecutionSnapshot = WalletKnsPersistedMediaChainExecutionSnapshot.issue(
        issuer = WalletKnsPersistedMediaChainExecutionSnapshotIssuanceSeal,
        uploadJournalHandle = reservation.uploadJournalHandle,
        recoveryHandle = recoveryHandle,
        phase = mediaChainExecutionPhase(this),
        recoveryExpiresAtMillis = recoveryExpiresAtMillis,
        updatedAtMillis = updatedAtMillis,
        mediaReferenceSha256 = reservation.mediaReferenceSha256,
        descriptorSha256 = reservation.descriptorSha256,
        providerProofSha256 = reservation.providerProofSha256,
        route = route,
        identitySequence = identitySequence,
        assetId = reservation.assetId,
        profileFieldKey = reservation.profileFieldKey,
        immutableMediaUrl = reservation.immutableMediaUrl,
        chainIntentSha256 = reservation.chainIntentSha256,
        acceptedCommitTransactionId = acceptedCommitTransactionId,
        reservationFingerprintSha256 = reservation.mediaReservationFingerprint(this),
        expectedCommitTransactionId = expectedCommitTransactionId,
        expectedRevealTransactionId = expectedRevealTransactionId,
    )

    // Pairs the execution snapshot with the reservation's signed commit.
    internal fun WalletKnsPendingRevealPayload.mediaChainCommitClaim(
        reservation: WalletKnsPendingRevealMediaChainReservation = mediaChainReservation ?: corruptRecord(),
    ): WalletKnsMediaChainCommitClaim = WalletKnsMediaChainCommitClaim.issue(
        issuer = WalletKnsMediaChainCommitClaimIssuanceSeal,
        snapshot = persistedMediaChainExecutionSnapshot(reservation),
        signedCommit = reservation.signedCommit,
    )

    // Pairs the snapshot with the payload's signed reveal. Building the snapshot fails with
    // corruptRecord when the payload has no reservation.
    internal fun WalletKnsPendingRevealPayload.mediaChainRevealClaim(): WalletKnsMediaChainRevealClaim =
        WalletKnsMediaChainRevealClaim.issue(
            issuer = WalletKnsMediaChainRevealClaimIssuanceSeal,
            snapshot = persistedMediaChainExecutionSnapshot(),
            signedReveal = signedReveal,
        )

    // Checks only the receipt's own consistency; matching against the stored row happens in
    // removeMediaChainAfterCompletion.
    private fun validateMediaChainCompletionReceiptForCleanup(
        receipt: WalletKnsMediaChainCompletionReceipt,
    ) {
        if (runCatching { receipt.hasValidProvenance() }.getOrDefault(false).not() ||
            receipt.recoveryHandle != receipt.uploadJournalHandle ||
            !isCanonicalUuid(receipt.recoveryHandle) ||
            !isCanonicalTransactionId(receipt.chainIntentSha256) ||
            !isCanonicalTransactionId(receipt.reservationFingerprintSha256) ||
            !isCanonicalTransactionId(receipt.expectedCommitTransactionId) ||
            !isCanonicalTransactionId(receipt.acceptedRevealTransactionId) ||
            receipt.chainTicketUpdatedAtMillis < 0L ||
            receipt.completionUpdatedAtMillis <= receipt.chainTicketUpdatedAtMillis
        ) {
            corruptRecord()
        }
    }

    // Copies the receipt's fields one to one into the cleanup receipt.
    internal fun WalletKnsMediaChainCompletionReceipt.issueMediaChainCleanupReceipt(): WalletKnsMediaChainCleanupReceipt =
        WalletKnsMediaChainCleanupReceipt.issue(
            issuer = WalletKnsMediaChainCleanupReceiptIssuanceSeal,
            uploadJournalHandle = uploadJournalHandle,
            chainTicketUpdatedAtMillis = chainTicketUpdatedAtMillis,
            completionUpdatedAtMillis = completionUpdatedAtMillis,
            recoveryHandle = recoveryHandle,
            chainIntentSha256 = chainIntentSha256,
            reservationFingerprintSha256 = reservationFingerprintSha256,
            expectedCommitTransactionId = expectedCommitTransactionId,
            acceptedRevealTransactionId = acceptedRevealTransactionId,
        )

    // True only for a still-Staged media row whose every field equals the preparation's. The
    // fingerprint comparison sits in runCatching, so a fingerprint failure, which would otherwise
    // end in corruptRecord, yields false instead.
    internal fun WalletKnsPendingRevealPayload.matchesExactMediaStage(
        preparation: WalletKnsVerifiedMediaChainPreparation,
    ): Boolean {
        val reservation = mediaChainReservation
        return state == WalletKnsPendingRevealState.Staged &&
            acceptedCommitTransactionId == null &&
            operation == WalletKnsOperation.ProfileFieldUpdate &&
            route == preparation.ownerRoute &&
            identitySequence == preparation.identitySequence &&
            intentSha256 == preparation.chainIntentSha256 &&
            expectedCommitTransactionId == preparation.expectedCommitTransactionId &&
            expectedRevealTransactionId == preparation.expectedRevealTransactionId &&
            signedReveal == preparation.signedReveal &&
            reservation?.uploadJournalHandle == preparation.uploadJournalHandle &&
            reservation?.mediaReferenceSha256 == preparation.verifiedMediaReference.referenceSha256 &&
            reservation?.descriptorSha256 == preparation.verifiedMediaReference.descriptorSha256 &&
            reservation?.providerProofSha256 == preparation.verifiedMediaReference.providerProofSha256 &&
            reservation?.assetId == preparation.assetId &&
            reservation?.profileFieldKey == preparation.profileFieldKey &&
            reservation?.immutableMediaUrl == preparation.immutableMediaUrl &&
            reservation?.chainIntentSha256 == preparation.chainIntentSha256 &&
            reservation?.signedCommit == preparation.signedCommit &&
            runCatching {
                reservation != null &&
                    reservation.mediaReservationFingerprint(this) == preparation.reservationFingerprint
            }.getOrDefault(false)
    }

    // Turns an IllegalArgumentException from the fingerprint function into corruptRecord; other
    // exception types propagate unchanged.
    private fun WalletKnsPendingRevealMediaChainReservation.mediaReservationFingerprint(
        payload: WalletKnsPendingRevealPayload,
    ): String = try {
        mediaChainReservationFingerprint(
            uploadJournalHandle = uploadJournalHandle,
            mediaReferenceSha256 = mediaReferenceSha256,
            descriptorSha256 = descriptorSha256,
            providerProofSha256 = providerProofSha256,
            ownerRoute = payload.route,
            identitySequence = payload.identitySequence,
            assetId = assetId,
            profileFieldKey = profileFieldKey,
            immutableMediaUrl = immutableMediaUrl,
            chainIntentSha256 = chainIntentSha256,
            expectedCommitTransactionId = payload.expectedCommitTransactionId,
            expectedRevealTransactionId = payload.expectedRevealTransactionId,
        )
    } catch (_: IllegalArgumentException) {
        corruptRecord()
    }

    // Deletes expired rows that have no media reservation and are not the protected handle. Every
    // expired row is decrypted and validated first, so one undecodable expired row aborts the
    // surrounding transaction.
    internal suspend fun pruneExpiredAuthenticated(
        atMillis: Long,
        protectedRecoveryHandle: String? = null,
    ) {
        rejectOversizedEncryptedPayloads()
        // Asks for at most 65 rows, so a full batch can be told apart from one above the 64-row
        // limit. A result of 65 is treated as corruption rather than pruned in part.
        val expired = dao.expiredRecords(atMillis = atMillis, maximumRows = 65)
        if (expired.size > MaximumAuthenticatedRows) {
            corruptRecord()
        }
        expired
            .forEach { current ->
                // Media chain records are left in place here; only the completion
                // cleanup path removes them.
                if (decodeAndValidate(current).mediaChainReservation == null &&
                    current.recoveryHandle != protectedRecoveryHandle
                ) {
                    if (dao.deleteExact(current.recoveryHandle, current.state, current.updatedAtMillis) != 1) {
                        corruptRecord()
                    }
                }
            }
    }

    // Counts rows over the fixed size limit across the whole table. Any such row fails the current
    // operation before decryption is attempted.
    internal suspend fun rejectOversizedEncryptedPayloads() {
        if (dao.oversizedEncryptedPayloadCount(524356) != 0) {
            corruptRecord()
        }
    }

    // A missing accepted commit is corruption here; beginReveal checks that one is present before
    // calling this.
    internal fun WalletKnsPendingRevealPayload.toPendingReveal() = WalletKnsPendingReveal(
        recoveryHandle = recoveryHandle,
        operation = operation,
        route = route,
        identitySequence = identitySequence,
        intentSha256 = intentSha256,
        expectedCommitTransactionId = expectedCommitTransactionId,
        expectedRevealTransactionId = expectedRevealTransactionId,
        signedReveal = signedReveal,
        acceptedCommitTransactionId = acceptedCommitTransactionId ?: corruptRecord(),
        state = state,
        mediaChainReservation = mediaChainReservation,
    )

    // A clock reading at or below zero fails the operation as corruption, before any transaction
    // starts.
    private fun validatedNow(): Long {
        val moment = nowMillis()
        if (moment <= 0L) {
            corruptRecord()
        }
        return moment
    }

    // Guards the addition against Long overflow: any moment above Long.MAX_VALUE minus 86,400,000
    // is rejected. Otherwise the expiry is the moment plus 86,400,000, so 1,000 gives 86,401,000.
    internal fun retentionFrom(moment: Long): Long {
        if (moment > Long.MAX_VALUE - RecoveryRetentionMillis) {
            corruptRecord()
        }
        return moment + RecoveryRetentionMillis
    }

    // Keeps updatedAt from going backwards when the clock steps back; validatePayload also
    // requires updatedAt to be no earlier than createdAt.
    internal fun transitionTime(
        candidate: Long,
        previous: Long,
    ): Long = maxOf(candidate, previous)

    // Recovery exceptions raised inside the block propagate unchanged, and any other Exception
    // becomes corruptRecord. Throwables that are not Exceptions are not caught.
    private inline fun <T> codecBoundary(block: () -> T): T = try {
        block()
    } catch (failure: WalletKnsPendingRevealRecoveryException) {
        throw failure
    } catch (_: Exception) {
        corruptRecord()
    }

    companion object {
        const val DatabaseName: String = "alnemex-wallet-kns-pending-reveal-v1.db"

        /**
         * Builds the store on the application context rather than the given one, using write-ahead
         * logging for the Room database.
         */
        fun openPersistent(
            context: Context,
            encryptionCodec: WalletKnsPendingRevealEncryptionCodec =
                WalletKnsAesGcmPendingRevealEncryptionCodec(
                    AndroidKeystoreWalletKnsPendingRevealKeyProvider(),
                ),
            databaseName: String = DatabaseName,
            maximumPendingReveals: Int = 64,
            nowMillis: () -> Long = System::currentTimeMillis,
            handleGenerator: () -> String = {
                UUID.randomUUID().toString().lowercase(Locale.US)
            },
        ): WalletKnsSqlitePendingRevealRecoveryStore {
            // Repeats the constructor's bound and also rejects a blank database name, so bad
            // arguments fail before any database is built.
            require(databaseName.isNotBlank() && maximumPendingReveals in 1..MaximumAuthenticatedRows)
            val appContext = context.applicationContext
            return WalletKnsSqlitePendingRevealRecoveryStore(
                database = Room.databaseBuilder(
                    appContext,
                    WalletKnsPendingRevealDatabase::class.java,
                    databaseName,
                )
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .build(),
                encryptionCodec = encryptionCodec,
                maximumPendingReveals = maximumPendingReveals,
                nowMillis = nowMillis,
                handleGenerator = handleGenerator,
            )
        }
    }

    // A fresh lowercase random UUID, generated once per store instance.
    internal val mediaChainExecutionCoordinationId: String =
        UUID.randomUUID().toString().lowercase(Locale.US)
}

/**
 * Used in the associated data and compared with each payload's retentionMillis, so any other value
 * makes every existing row fail validation.
 */
private const val RecoveryRetentionMillis: Long = 86_400_000L

/**
 * Upper bound for maximumPendingReveals and for the number of expired rows a single prune accepts.
 */
private const val MaximumAuthenticatedRows = 64

/**
 * Number of generated values uniqueHandle tries before it reports Capacity.
 */
private const val MaximumHandleGenerationAttempts = 8
