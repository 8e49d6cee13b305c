/*
 * Keeps an encrypted, revisioned vault of direct invite recovery records for the active wallet and
 * runs every change to it as a check-then-write. Most public operations pass through
 * withStoreLease, or withExistingB06LeaseStoreAccess when the lease is already held: a wallet
 * guard lease, a process lock, a storage preflight and then a file lock, in that order. Inside,
 * the body reads the sealed bytes, opens them with the key provider's key and scopes records by
 * the lease's wallet binding hash, wallet revision and session epoch hash. Writes build a payload
 * at vaultRevision + 1, validate it by encoding, seal it and replace it durably. Storage, key or
 * crypto failures surface as SecurityLocked, and wallet mismatches as GuardRejected.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteRawUtf8Verifier
import com.alnemex.android.protocol.DirectInviteRecoveryV3CommittedBootstrapDecryptOperation
import com.alnemex.android.protocol.NativeDirectInviteRawUtf8Verifier
import com.alnemex.android.wallet.ActiveWalletGuardAuthority
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.ActiveWalletGuardLease
import com.alnemex.android.wallet.WalletGuardResult
import javax.crypto.SecretKey

/**
 * Every field is fixed at construction. crypto, receiptGates and receiptVerifier have defaults
 * that callers may replace. beforeAtomicReceiptCommitForTesting defaults to a no-op and is invoked
 * once per receipt commit, after all derivations and before the final gate and guard checks.
 * keyProvider is consulted on every open. It is asked to create a key only when the vault file is
 * absent and a first payload is written.
 */
internal class DirectInviteRecoveryV3VaultStore(
    private val authority: ActiveWalletGuardAuthority,
    private val persistence: DirectInviteRecoveryV3VaultPersistence,
    private val keyProvider: DirectInviteRecoveryV3KeyProvider,
    private val crypto: DirectInviteRecoveryV3VaultCrypto = DirectInviteRecoveryV3VaultCrypto(),
    private val receiptGates: DirectInviteRecoveryV3EffectiveGateProvider =
        DirectInviteRecoveryV3RuntimeGateProvider,
    private val receiptVerifier: DirectInviteRawUtf8Verifier =
        NativeDirectInviteRawUtf8Verifier,
    private val beforeAtomicReceiptCommitForTesting: () -> Unit = {},
) {
    // Takes no lease and no lock, so the result describes storage at this moment and may be stale
    // once any locked operation starts.
    fun passiveSafetyArtifactsPreflight(): DirectInviteRecoveryV3StoragePreflight =
        persistence.preflightWithoutCreatingArtifacts()

    // A null recordId loads every record that belongs to this wallet. A given recordId narrows the
    // snapshot to that one record. The absentWithoutArtifacts callback lets a preflight that
    // proves storage empty answer Absent without taking the file lock.
    fun load(
        expectedHandle: ActiveWalletGuardHandle,
        recordId: String? = null,
    ): DirectInviteRecoveryV3LoadOutcome =
        withStoreLease(
            expectedHandle,
            guardRejected = { DirectInviteRecoveryV3LoadOutcome.GuardRejected },
            securityLocked = { DirectInviteRecoveryV3LoadOutcome.SecurityLocked },
            absentWithoutArtifacts = { DirectInviteRecoveryV3LoadOutcome.Absent },
            operation = { lease ->
            when (val opened = openLocked()) {
                // Reached only when the read under the file lock finds no vault file.
                OpenedVault.Absent -> DirectInviteRecoveryV3LoadOutcome.Absent
                // Unavailable means the bounded read threw. SecurityLocked means the key was
                // missing or unusable, or opening the envelope failed. Callers of load cannot tell
                // these apart.
                OpenedVault.SecurityLocked,
                OpenedVault.Unavailable ->
                    DirectInviteRecoveryV3LoadOutcome.SecurityLocked
                is OpenedVault.Present ->
                    if (recordId == null && opened.payload.records.isNotEmpty() &&
                        opened.payload.records.none {
                            // Only the binding hash and wallet revision are compared here. A
                            // record of this wallet from an older session epoch therefore falls
                            // through to scopedSnapshot and yields SessionAdoptionRequired instead
                            // of Absent.
                            it.walletBindingHash == lease.walletBindingHash &&
                                it.walletRevision == lease.walletRevision
                        }
                    ) {
                        // Example: a vault holding only another wallet's records loads as Absent
                        // for this wallet. Without this branch, scopedSnapshot would report
                        // GuardRejected for the same vault.
                        DirectInviteRecoveryV3LoadOutcome.Absent
                    } else {
                        // With a recordId that is not among this wallet's records, scopedSnapshot
                        // returns GuardRejected, not Absent.
                        when (val scoped = scopedSnapshot(opened.payload, lease, recordId)) {
                            ScopedSnapshot.GuardRejected ->
                                DirectInviteRecoveryV3LoadOutcome.GuardRejected
                            // Any record of this wallet with a different session epoch hash blocks
                            // the load until adoptAuthenticatedSession rewrites it.
                            ScopedSnapshot.SessionAdoptionRequired ->
                                DirectInviteRecoveryV3LoadOutcome.SessionAdoptionRequired
                            is ScopedSnapshot.Ready -> {
                                // The snapshot keeps the whole vault's revision but only this
                                // wallet's records, and carries the lease generation as its
                                // authorityGeneration.
                                DirectInviteRecoveryV3LoadOutcome.Loaded(scoped.snapshot)
                            }
                        }
                    }
                }
            },
        )

    // No absentWithoutArtifacts callback is passed. A ProvenAbsent preflight therefore still runs
    // the body under the file lock, where the vault can be created. An existing vault is never
    // overwritten: only a LockedRead.Absent read leads to a write.
    fun createIfAbsent(
        expectedHandle: ActiveWalletGuardHandle,
        candidate: DirectInviteRecoveryV3VaultPayload,
    ): DirectInviteRecoveryV3CreateOutcome =
        withStoreLease(
            expectedHandle,
            guardRejected = { DirectInviteRecoveryV3CreateOutcome.GuardRejected },
            securityLocked = { DirectInviteRecoveryV3CreateOutcome.SecurityLocked },
            operation = { lease ->
            when (val read = readLocked()) {
                // A bounded read that threw is treated as locked rather than absent, so a vault is
                // not created over a file that could not be read.
                LockedRead.Unavailable -> DirectInviteRecoveryV3CreateOutcome.SecurityLocked
                is LockedRead.Present -> when (val opened = openPresentLocked(read.bytes)) {
                    OpenedVault.SecurityLocked,
                    OpenedVault.Unavailable ->
                        DirectInviteRecoveryV3CreateOutcome.SecurityLocked
                    // openPresentLocked has no path that returns Absent. If this were ever
                    // reached, the thrown error would be caught by withStoreLease and become
                    // SecurityLocked.
                    OpenedVault.Absent -> error("A present read cannot become absent")
                    is OpenedVault.Present ->
                        if (opened.payload.records.any {
                                it.walletBindingHash == lease.walletBindingHash &&
                                    it.walletRevision == lease.walletRevision &&
                                    it.walletSessionEpochHash != lease.walletSessionEpochHash
                            }
                        ) {
                            DirectInviteRecoveryV3CreateOutcome.SessionAdoptionRequired
                        } else {
                            // Returned for any readable existing vault without stale-session
                            // records of this wallet, including one whose records all belong to
                            // other wallets.
                            DirectInviteRecoveryV3CreateOutcome.AlreadyExists
                        }
                }
                // The file lock is still held, so no other writer can create the vault between
                // this absent read and the write in createLocked.
                LockedRead.Absent -> createLocked(candidate, lease)
            }
        },
    )

    // The caller passes the vault and record revisions it last observed. The swap succeeds only if
    // both are still current, and the replacement must carry the next record revision.
    fun compareAndSwap(
        expectedHandle: ActiveWalletGuardHandle,
        expectedVaultRevision: Long,
        recordId: String,
        expectedRecordRevision: Long,
        replacement: DirectInviteRecoveryV3Record,
    ): DirectInviteRecoveryV3CompareAndSwapOutcome =
        withStoreLease(
            expectedHandle,
            guardRejected = { DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected },
            securityLocked = { DirectInviteRecoveryV3CompareAndSwapOutcome.SecurityLocked },
            absentWithoutArtifacts = { DirectInviteRecoveryV3CompareAndSwapOutcome.Conflict },
            operation = { lease ->
            when (val opened = openLocked()) {
                // A missing vault is a lost race for the caller, reported as Conflict. The same
                // Conflict is returned when the preflight alone proves storage absent.
                OpenedVault.Absent -> DirectInviteRecoveryV3CompareAndSwapOutcome.Conflict
                // Both read failure and key or crypto failure map to SecurityLocked here.
                OpenedVault.SecurityLocked,
                OpenedVault.Unavailable ->
                    DirectInviteRecoveryV3CompareAndSwapOutcome.SecurityLocked
                is OpenedVault.Present ->
                    compareAndSwapLocked(
                        opened,
                        lease,
                        expectedVaultRevision,
                        recordId,
                        expectedRecordRevision,
                        replacement,
                    )
            }
        },
    )

    // Commits an already verified network receipt into the single pending record of this wallet.
    // The receipt is written only after a restart permit rebuilt from the would-be committed state
    // agrees with the request. A successful commit moves the record to OwnerVerified with a
    // Prepared materialization and returns the hashes it committed.
    fun commitFreshReceipt(
        expectedHandle: ActiveWalletGuardHandle,
        request: DirectInviteRecoveryV3AtomicReceiptCommitRequest,
    ): DirectInviteRecoveryV3AtomicReceiptCommitOutcome {
        // These checks need no lock. A request not produced by its factory, or bound to another
        // handle or wallet binding hash, is rejected before any lease is taken.
        if (
            !request.isFactoryProduced() ||
            request.expectedHandle != expectedHandle ||
            request.walletIdentity.walletBindingHash != expectedHandle.walletBindingHash
        ) {
            return DirectInviteRecoveryV3AtomicReceiptCommitOutcome.GuardRejected
        }
        // receiptGates.current() is read afresh at each of the four checks in this method. A gate
        // switched off while waiting for the lease, or during the derivations, still ends in
        // GateOff before anything is written.
        if (!receiptGates.current().canClaim) {
            return DirectInviteRecoveryV3AtomicReceiptCommitOutcome.GateOff
        }
        return withStoreLease(
            expectedHandle,
            guardRejected = {
                DirectInviteRecoveryV3AtomicReceiptCommitOutcome.GuardRejected
            },
            securityLocked = {
                DirectInviteRecoveryV3AtomicReceiptCommitOutcome.SecurityLocked
            },
            absentWithoutArtifacts = {
                DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Absent
            },
            operation = { lease ->
                if (!receiptGates.current().canClaim) {
                    // This second check runs under the process and file locks, so the decision it
                    // sees is at least as recent as any work done while waiting.
                    return@withStoreLease DirectInviteRecoveryV3AtomicReceiptCommitOutcome.GateOff
                }
                when (val opened = openLocked()) {
                    OpenedVault.Absent -> DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Absent
                    OpenedVault.SecurityLocked,
                    OpenedVault.Unavailable ->
                        DirectInviteRecoveryV3AtomicReceiptCommitOutcome.SecurityLocked
                    is OpenedVault.Present -> {
                        // A null recordId scopes to all of this wallet's records. A stale session
                        // epoch on any of them stops the commit with SessionAdoptionRequired.
                        when (val scoped = scopedSnapshot(opened.payload, lease, null)) {
                            ScopedSnapshot.GuardRejected ->
                                DirectInviteRecoveryV3AtomicReceiptCommitOutcome.GuardRejected
                            ScopedSnapshot.SessionAdoptionRequired ->
                                DirectInviteRecoveryV3AtomicReceiptCommitOutcome
                                    .SessionAdoptionRequired
                            is ScopedSnapshot.Ready -> {
                                // The decision is kept in a local because the same object is
                                // passed to every evidence factory call below, so all candidates
                                // are judged against one gate state.
                                val decision = receiptGates.current()
                                if (!decision.canClaim) {
                                    return@withStoreLease DirectInviteRecoveryV3AtomicReceiptCommitOutcome.GateOff
                                }
                                // Each record of this wallet is tried in turn. A record that fails
                                // fresh-candidate validation, or for which no post-network
                                // evidence can be built from the request's projection, is dropped.
                                // Only pairs of candidate and evidence survive.
                                val candidates = scoped.snapshot.records.mapNotNull { record ->
                                    val candidate = DirectInviteRecoveryV3FreshCandidate
                                        .validate(
                                            scoped.snapshot,
                                            expectedHandle,
                                            record.recordId,
                                            request.walletIdentity,
                                        ) ?: return@mapNotNull null
                                    val evidence = DirectInviteRecoveryV3ReceiptAwaitEvidenceFactory
                                        .createPostnetwork(
                                            candidate,
                                            decision,
                                            request.projection,
                                            receiptVerifier,
                                        ) ?: return@mapNotNull null
                                    candidate to evidence
                                }
                                // Exactly one record must qualify. Example: two pending records
                                // that both match the projection give a size of 2 and a Conflict,
                                // and none give 0 and the same Conflict.
                                if (candidates.size != 1) {
                                    return@withStoreLease DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Conflict
                                }
                                val (candidate, evidence) = candidates.single()
                                // The record must still be Pending, for the same verification
                                // attempt revision as the projection, and its evidence must hash
                                // to the request's exact request hash. Revisions at Long.MAX_VALUE
                                // are refused so that the +1 steps below cannot overflow.
                                if (
                                    candidate.record.receiptVerification == null ||
                                    candidate.record.recordRevision == Long.MAX_VALUE ||
                                    candidate.expectedVaultRevision == Long.MAX_VALUE ||
                                    candidate.record.receiptVerification.status !=
                                        DirectInviteRecoveryV3ReceiptStatus.Pending ||
                                    candidate.record.receiptVerification.verificationAttemptRevision !=
                                        request.projection.verificationAttemptRevision ||
                                    evidence.exactRequestSha256 != request.exactRequestSha256
                                ) {
                                    return@withStoreLease DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Conflict
                                }
                                // The response bytes are taken once and reused for both the stored
                                // wire value and the hash check that follows, so the stored and
                                // the checked bytes are the same array.
                                val exactResponseBytes = request.exactResponseBytes()
                                // updatedAtEpochMs never moves backward. Example: a record updated
                                // at 1000 with an observation at 900 keeps 1000, and an
                                // observation at 1200 gives 1200. The pause reason is cleared, and
                                // materialization starts Prepared with chat disabled and the peer
                                // barrier Blocked.
                                val updated = candidate.record.rebuilt(
                                    recordRevision = candidate.record.recordRevision + 1,
                                    updatedAtEpochMs = maxOf(
                                        candidate.record.updatedAtEpochMs,
                                        request.observedOnlineAtMillis,
                                    ),
                                    receiptVerification = DirectInviteRecoveryV3ReceiptVerification(
                                        status = DirectInviteRecoveryV3ReceiptStatus.Valid,
                                        receiptBindingHash = evidence.receiptBindingHash,
                                        preparedVerificationRequest = evidence.exactRequest(),
                                        authenticatedVerificationResponse = DirectInviteRecoveryV3ExactWire(
                                            exactResponseBytes,
                                        ),
                                        onlineVerifiedAtEpochMs = request.observedOnlineAtMillis,
                                        verificationAttemptRevision =
                                            evidence.verificationAttemptRevision,
                                    ),
                                    flowPhase = DirectInviteRecoveryV3FlowPhase.OwnerVerified,
                                    pauseReason = DirectInviteRecoveryV3PauseReason.None,
                                    materialization = DirectInviteRecoveryV3Materialization(
                                        status = DirectInviteRecoveryV3MaterializationStatus
                                            .Prepared,
                                        localContactIdHash = evidence.localContactIdHash,
                                        materializedAtEpochMs = null,
                                        chatEnabled = false,
                                        peerBarrierState =
                                            DirectInviteRecoveryV3PeerBarrierState.Blocked,
                                    ),
                                )
                                // The rebuilt record must pass record semantics, and the SHA-256
                                // of the response bytes must equal the hash declared in the
                                // request. Otherwise nothing is written.
                                if (
                                    !DirectInviteRecoveryV3RecordSemantics.isValid(updated) ||
                                    DirectInviteRecoveryV3CompletionHashes.sha256(
                                        exactResponseBytes,
                                    ) != request.exactResponseSha256
                                ) {
                                    return@withStoreLease DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Conflict
                                }
                                // This snapshot exists only in memory. Nothing is persisted until
                                // compareAndSwapLocked, so returning Conflict from here leaves the
                                // vault unchanged.
                                val committedSnapshot =
                                    DirectInviteRecoveryV3VaultSnapshot(
                                        vaultRevision = candidate.expectedVaultRevision + 1,
                                        records = scoped.snapshot.records.map { current ->
                                            if (current.recordId == updated.recordId) {
                                                updated
                                            } else {
                                                current
                                            }
                                        },
                                        authorityGeneration =
                                            scoped.snapshot.authorityGeneration,
                                    )
                                // The record is re-validated as a fresh candidate against the
                                // post-commit snapshot, so that the state about to be written is
                                // itself acceptable.
                                val committedCandidate =
                                    DirectInviteRecoveryV3FreshCandidate.validate(
                                        committedSnapshot,
                                        expectedHandle,
                                        evidence.recordId,
                                        request.walletIdentity,
                                    )
                                        ?: return@withStoreLease DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Conflict
                                // A permit is rebuilt from the committed candidate alone, as it
                                // would be after a process restart. This shows that the durable
                                // record is enough to reproduce the receipt.
                                val restartPermit =
                                    DirectInviteRecoveryV3ReceiptCommittedPermitFactory
                                        .fromDurableRestart(
                                            committedCandidate,
                                            receiptVerifier,
                                        )
                                        ?: return@withStoreLease DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Conflict
                                // The rebuilt permit must match the committed candidate and repeat
                                // the request's request hash, response hash and observation time
                                // exactly. Any difference is a Conflict.
                                if (
                                    !restartPermit.matchesCommittedCandidate(committedCandidate) ||
                                    restartPermit.exactRequestSha256 !=
                                        request.exactRequestSha256 ||
                                    restartPermit.exactResponseSha256 !=
                                        request.exactResponseSha256 ||
                                    restartPermit.onlineVerifiedAtEpochMs !=
                                        request.observedOnlineAtMillis
                                ) {
                                    return@withStoreLease DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Conflict
                                }
                                // This is the last point before the final gate, lease and handle
                                // checks and the write. State changed here must be caught by the
                                // checks that follow.
                                beforeAtomicReceiptCommitForTesting()
                                // This is the fourth and final gate read in this method.
                                if (!receiptGates.current().canClaim) {
                                    return@withStoreLease DirectInviteRecoveryV3AtomicReceiptCommitOutcome.GateOff
                                }
                                // The lease must still be valid for an in-flight operation, and
                                // the guard authority's current handle must still equal the
                                // caller's. A wallet switch during the work ends in GuardRejected.
                                if (
                                    !authority.validateHeldLeaseForInFlightOperation(lease) ||
                                    authority.currentHandle() != expectedHandle
                                ) {
                                    return@withStoreLease DirectInviteRecoveryV3AtomicReceiptCommitOutcome.GuardRejected
                                }
                                // The write goes through the general swap path using the revisions
                                // captured in the evidence. The swap checks them again against the
                                // payload opened under this same file lock, and checks the
                                // replacement's revision step and wallet fields.
                                when (
                                    val returned = compareAndSwapLocked(
                                        opened,
                                        lease,
                                        evidence.expectedVaultRevision,
                                        evidence.recordId,
                                        evidence.recordRevision,
                                        updated,
                                    )
                                ) {
                                    is DirectInviteRecoveryV3CompareAndSwapOutcome.Updated ->
                                        DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Committed(
                                            DirectInviteRecoveryV3AtomicReceiptCommitReceipt(
                                                recordId = updated.recordId,
                                                recordRevision = updated.recordRevision,
                                                vaultRevision = returned.snapshot.vaultRevision,
                                                canonicalRecordSha256 =
                                                    committedCandidate.canonicalRecordSha256,
                                                exactRequestSha256 = request.exactRequestSha256,
                                                exactResponseSha256 = request.exactResponseSha256,
                                                observedOnlineAtMillis =
                                                    request.observedOnlineAtMillis,
                                            ),
                                        )
                                    // The remaining swap outcomes map one to one onto commit
                                    // outcomes. Only Updated produces a receipt, whose
                                    // vaultRevision comes from the persisted snapshot.
                                    DirectInviteRecoveryV3CompareAndSwapOutcome.Conflict ->
                                        DirectInviteRecoveryV3AtomicReceiptCommitOutcome.Conflict
                                    DirectInviteRecoveryV3CompareAndSwapOutcome
                                        .SessionAdoptionRequired ->
                                        DirectInviteRecoveryV3AtomicReceiptCommitOutcome
                                            .SessionAdoptionRequired
                                    DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected ->
                                        DirectInviteRecoveryV3AtomicReceiptCommitOutcome
                                            .GuardRejected
                                    DirectInviteRecoveryV3CompareAndSwapOutcome.SecurityLocked ->
                                        DirectInviteRecoveryV3AtomicReceiptCommitOutcome
                                            .SecurityLocked
                                }
                            }
                        }
                    }
                }
            },
        )
    }

    /**
     * Confirms, without writing, that the record still matches the expected
     * vault revision, record revision and canonical record hash.
     */
    fun compareAndRetain(
        expectedHandle: ActiveWalletGuardHandle,
        expectedVaultRevision: Long,
        recordId: String,
        expectedRecordRevision: Long,
        expectedCanonicalRecordSha256: String,
    ): DirectInviteRecoveryV3CompareAndRetainOutcome =
        withStoreLease(
            expectedHandle,
            guardRejected = {
                DirectInviteRecoveryV3CompareAndRetainOutcome.GuardRejected
            },
            securityLocked = {
                DirectInviteRecoveryV3CompareAndRetainOutcome.SecurityLocked
            },
            absentWithoutArtifacts = {
                DirectInviteRecoveryV3CompareAndRetainOutcome.Conflict
            },
            operation = { lease ->
                when (val opened = openLocked()) {
                    // With no vault there is nothing to retain, so the result is Conflict, the
                    // same as with a stale revision.
                    OpenedVault.Absent ->
                        DirectInviteRecoveryV3CompareAndRetainOutcome.Conflict
                    OpenedVault.SecurityLocked,
                    OpenedVault.Unavailable ->
                        DirectInviteRecoveryV3CompareAndRetainOutcome.SecurityLocked
                    is OpenedVault.Present -> {
                        // The record is located by id across all wallets. Ownership is checked
                        // afterwards by recordGuard, so a foreign record gives GuardRejected
                        // rather than Conflict.
                        val index = opened.payload.records.indexOfFirst {
                            it.recordId == recordId
                        }
                        // Only the vault revision is compared before the guard. A changed vault
                        // revision fails even when this record itself is untouched.
                        if (index < 0 || opened.payload.vaultRevision != expectedVaultRevision) {
                            DirectInviteRecoveryV3CompareAndRetainOutcome.Conflict
                        } else {
                            // The guard compares wallet binding and revision first, then the
                            // session epoch.
                            when (recordGuard(opened.payload.records[index], lease)) {
                                RecordGuard.Rejected ->
                                    DirectInviteRecoveryV3CompareAndRetainOutcome.GuardRejected
                                RecordGuard.AdoptionRequired ->
                                    DirectInviteRecoveryV3CompareAndRetainOutcome
                                        .SessionAdoptionRequired
                                RecordGuard.Matched -> {
                                    val record = opened.payload.records[index]
                                    // The expected hash must be 64 lowercase hex digits, as
                                    // canonicalRecordSha256 produces. An uppercase hash of the
                                    // same record therefore gives Conflict. The record revision is
                                    // compared before any hashing.
                                    if (
                                        record.recordRevision == expectedRecordRevision &&
                                        expectedCanonicalRecordSha256.matches(sha256Pattern) &&
                                        canonicalRecordSha256(opened.payload, index) ==
                                            expectedCanonicalRecordSha256
                                    ) {
                                        DirectInviteRecoveryV3CompareAndRetainOutcome.Retained
                                    } else {
                                        DirectInviteRecoveryV3CompareAndRetainOutcome.Conflict
                                    }
                                }
                            }
                        }
                    }
                }
            },
        )

    // Decrypts the bootstrap ciphertext carried in the request with the caller's operation. The
    // plaintext is returned only if the record's committed receipt state can be rebuilt into a
    // permit that the request matches. The vault is only read, never written.
    fun decryptCommittedBootstrap(
        expectedHandle: ActiveWalletGuardHandle,
        request: DirectInviteRecoveryV3BootstrapDecryptRequest,
        operation: DirectInviteRecoveryV3CommittedBootstrapDecryptOperation,
    ): DirectInviteRecoveryV3BootstrapDecryptOutcome {
        // Decryption runs only once the request matches a permit rebuilt from
        // the durable record; gate, lease and handle are checked both before
        // and after the operation is invoked.
        if (
            !request.isFactoryProduced() ||
            request.expectedHandle != expectedHandle ||
            request.walletIdentity.walletBindingHash != expectedHandle.walletBindingHash
        ) {
            // These checks need no lock. The request must be factory-produced and bound to this
            // handle and wallet binding hash.
            return DirectInviteRecoveryV3BootstrapDecryptOutcome.GuardRejected
        }
        // The gate is read again under the locks, before decryption and after decryption, each
        // time through a fresh current() call.
        if (!receiptGates.current().canClaim) {
            return DirectInviteRecoveryV3BootstrapDecryptOutcome.GateOff
        }
        return withStoreLease(
            expectedHandle,
            guardRejected = {
                DirectInviteRecoveryV3BootstrapDecryptOutcome.GuardRejected
            },
            securityLocked = {
                DirectInviteRecoveryV3BootstrapDecryptOutcome.SecurityLocked
            },
            absentWithoutArtifacts = {
                DirectInviteRecoveryV3BootstrapDecryptOutcome.Conflict
            },
            operation = { lease ->
                if (!receiptGates.current().canClaim) {
                    return@withStoreLease DirectInviteRecoveryV3BootstrapDecryptOutcome.GateOff
                }
                when (val opened = openLocked()) {
                    OpenedVault.Absent ->
                        DirectInviteRecoveryV3BootstrapDecryptOutcome.Conflict
                    OpenedVault.SecurityLocked,
                    OpenedVault.Unavailable ->
                        DirectInviteRecoveryV3BootstrapDecryptOutcome.SecurityLocked
                    is OpenedVault.Present -> {
                        // The scope is narrowed to the request's source record. A source id not
                        // owned by this wallet gives GuardRejected, and a stale session gives
                        // SessionAdoptionRequired.
                        when (val scoped = scopedSnapshot(
                            opened.payload,
                            lease,
                            request.sourceRecordId,
                        )) {
                            ScopedSnapshot.GuardRejected ->
                                DirectInviteRecoveryV3BootstrapDecryptOutcome.GuardRejected
                            ScopedSnapshot.SessionAdoptionRequired ->
                                DirectInviteRecoveryV3BootstrapDecryptOutcome
                                    .SessionAdoptionRequired
                            is ScopedSnapshot.Ready -> {
                                // The source record must still validate as a fresh candidate in
                                // the scoped snapshot. Otherwise the request refers to a state
                                // that is no longer current.
                                val candidate = DirectInviteRecoveryV3FreshCandidate
                                    .validate(
                                        scoped.snapshot,
                                        expectedHandle,
                                        request.sourceRecordId,
                                        request.walletIdentity,
                                    )
                                    ?: return@withStoreLease DirectInviteRecoveryV3BootstrapDecryptOutcome.Conflict
                                // The permit is rebuilt from stored data only, the same way the
                                // receipt commit checks it before writing.
                                val restartPermit =
                                    DirectInviteRecoveryV3ReceiptCommittedPermitFactory
                                        .fromDurableRestart(candidate, receiptVerifier)
                                        ?: return@withStoreLease DirectInviteRecoveryV3BootstrapDecryptOutcome.Conflict
                                // The request and the committed candidate must
                                // both match the durable permit.
                                if (
                                    !request.matches(restartPermit) ||
                                    !restartPermit.matchesCommittedCandidate(candidate)
                                ) {
                                    return@withStoreLease DirectInviteRecoveryV3BootstrapDecryptOutcome.Conflict
                                }
                                // operation.isReady() is checked together with the gate, the lease
                                // and the handle, so a decrypt operation that is not ready is
                                // reported as GuardRejected rather than Conflict.
                                if (
                                    !receiptGates.current().canClaim ||
                                    !authority.validateHeldLeaseForInFlightOperation(lease) ||
                                    authority.currentHandle() != expectedHandle ||
                                    !operation.isReady()
                                ) {
                                    return@withStoreLease DirectInviteRecoveryV3BootstrapDecryptOutcome.GuardRejected
                                }
                                // The operation is handed the request's exact ciphertext. A null
                                // result counts as GuardRejected, the same outcome as a failed
                                // guard check.
                                val plaintext = operation.decryptExactCiphertext(
                                    request.exactCiphertext(),
                                ) ?: return@withStoreLease DirectInviteRecoveryV3BootstrapDecryptOutcome.GuardRejected
                                // The request is matched against the permit once more. If any
                                // check fails, the plaintext already produced is dropped and
                                // GuardRejected is returned instead.
                                if (
                                    !receiptGates.current().canClaim ||
                                    !authority.validateHeldLeaseForInFlightOperation(lease) ||
                                    authority.currentHandle() != expectedHandle ||
                                    !operation.isReady() ||
                                    !request.matches(restartPermit)
                                ) {
                                    return@withStoreLease DirectInviteRecoveryV3BootstrapDecryptOutcome.GuardRejected
                                }
                                // This is the only path that returns plaintext. It is reached only
                                // after the second full round of checks succeeds.
                                DirectInviteRecoveryV3BootstrapDecryptOutcome.Decrypted(
                                    plaintext,
                                )
                            }
                        }
                    }
                }
            },
        )
    }

    // Sets the cause's pause reason on every record of this wallet in one write. updatedAtEpochMs
    // is the caller's clock value and must be positive.
    fun pauseAuthenticatedRecords(
        expectedHandle: ActiveWalletGuardHandle,
        cause: DirectInviteRecoveryV3PauseCause,
        updatedAtEpochMs: Long,
    ): DirectInviteRecoveryV3PauseOutcome =
        withStoreLease(
            expectedHandle,
            guardRejected = { DirectInviteRecoveryV3PauseOutcome.GuardRejected },
            securityLocked = { DirectInviteRecoveryV3PauseOutcome.SecurityLocked },
            absentWithoutArtifacts = { DirectInviteRecoveryV3PauseOutcome.Absent },
            operation = { lease ->
            when (val opened = openLocked()) {
                // A missing vault means there are no records to pause.
                OpenedVault.Absent -> DirectInviteRecoveryV3PauseOutcome.Absent
                OpenedVault.SecurityLocked,
                OpenedVault.Unavailable ->
                    DirectInviteRecoveryV3PauseOutcome.SecurityLocked
                is OpenedVault.Present -> {
                    // The indexes are positions in the full payload, so the records are rewritten
                    // in place and other wallets' records keep their positions.
                    val indexes = opened.payload.records.indices.filter { index ->
                        val record = opened.payload.records[index]
                        record.walletBindingHash == lease.walletBindingHash &&
                            record.walletRevision == lease.walletRevision
                    }
                    // A vault that holds only other wallets' records also counts as Absent for
                    // this wallet.
                    if (indexes.isEmpty()) {
                        DirectInviteRecoveryV3PauseOutcome.Absent
                    } else if (indexes.any { index ->
                            opened.payload.records[index].walletSessionEpochHash !=
                                lease.walletSessionEpochHash
                        }
                    ) {
                        // One stale-session record blocks the whole pause. Nothing is written
                        // until the session is adopted.
                        DirectInviteRecoveryV3PauseOutcome.SessionAdoptionRequired
                    } else {
                        val requiredReason = cause.pauseReason
                        // If every record already carries the reason, nothing is written and no
                        // revision changes.
                        if (indexes.all { index ->
                                opened.payload.records[index].pauseReason == requiredReason
                            }
                        ) {
                            DirectInviteRecoveryV3PauseOutcome.AlreadyPaused
                        } else if (
                            updatedAtEpochMs <= 0 ||
                            opened.payload.vaultRevision == Long.MAX_VALUE ||
                            indexes.any { index ->
                                opened.payload.records[index].recordRevision == Long.MAX_VALUE
                            }
                        ) {
                            // Rejected when the timestamp is zero or negative, or when either
                            // revision increment would overflow Long.MAX_VALUE.
                            DirectInviteRecoveryV3PauseOutcome.GuardRejected
                        } else {
                            // Every record of this wallet is rebuilt, including those that already
                            // had the reason. Example: records at revisions 3 and 7, one already
                            // paused, become revisions 4 and 8.
                            val records = opened.payload.records.toMutableList()
                            indexes.forEach { index ->
                                val current = opened.payload.records[index]
                                records[index] = current.rebuilt(
                                    recordRevision = current.recordRevision + 1,
                                    updatedAtEpochMs = maxOf(
                                        current.updatedAtEpochMs,
                                        updatedAtEpochMs,
                                    ),
                                    pauseReason = requiredReason,
                                )
                            }
                            // Exactly one vault revision step is taken for the whole batch,
                            // however many records change.
                            val candidate = DirectInviteRecoveryV3VaultPayload(
                                vaultRevision = opened.payload.vaultRevision + 1,
                                records = records,
                            )
                            // Encoding the candidate validates it. A payload over capacity or
                            // rejected by the schema becomes GuardRejected and is not written.
                            when (validateCandidate(candidate)) {
                                CandidateValidation.CapacityExceeded,
                                CandidateValidation.SchemaRejected ->
                                    DirectInviteRecoveryV3PauseOutcome.GuardRejected
                                CandidateValidation.Valid -> when (
                                    sealAndPersist(candidate, opened.key)
                                ) {
                                    // The returned snapshot is filtered to this wallet and
                                    // session, and reflects the payload just persisted.
                                    PersistResult.Confirmed ->
                                        DirectInviteRecoveryV3PauseOutcome.Updated(
                                            snapshot(candidate, lease),
                                        )
                                    PersistResult.SecurityLocked,
                                    PersistResult.Unavailable ->
                                        DirectInviteRecoveryV3PauseOutcome.SecurityLocked
                                }
                            }
                        }
                    }
                }
            }
        },
    )

    // No absentWithoutArtifacts callback is passed, so a provably empty store still runs the
    // insert, which creates the vault with this record as the first entry.
    fun insertRecordIfAbsent(
        expectedHandle: ActiveWalletGuardHandle,
        candidateRecord: DirectInviteRecoveryV3Record,
    ): DirectInviteRecoveryV3InsertOutcome =
        withStoreLease(
            expectedHandle,
            guardRejected = { DirectInviteRecoveryV3InsertOutcome.GuardRejected },
            securityLocked = { DirectInviteRecoveryV3InsertOutcome.SecurityLocked },
            operation = { lease ->
                insertRecordIfAbsentLocked(candidateRecord, lease)
            },
        )

    // The returned lease is not closed by this store. The B06 methods below take it as already
    // held, only validate it and never close it, so closing is the caller's job.
    fun acquireB06AuthorityLease(
        expectedHandle: ActiveWalletGuardHandle,
    ): WalletGuardResult<ActiveWalletGuardLease> =
        authority.acquireLease(expectedHandle)

    /**
     * Loads a single record under an already held lease.
     */
    fun loadB06Record(
        lease: ActiveWalletGuardLease,
        recordId: String,
    ): DirectInviteRecoveryV3LoadOutcome =
        withExistingB06LeaseStoreAccess(
            lease,
            guardRejected = { DirectInviteRecoveryV3LoadOutcome.GuardRejected },
            securityLocked = { DirectInviteRecoveryV3LoadOutcome.SecurityLocked },
            absentWithoutArtifacts = { DirectInviteRecoveryV3LoadOutcome.Absent },
        ) {
            // Unlike load, there is no Absent fallback for a vault holding only other wallets'
            // records. A recordId that is not this wallet's gives GuardRejected.
            when (val opened = openLocked()) {
                OpenedVault.Absent -> DirectInviteRecoveryV3LoadOutcome.Absent
                OpenedVault.SecurityLocked,
                OpenedVault.Unavailable ->
                    DirectInviteRecoveryV3LoadOutcome.SecurityLocked
                is OpenedVault.Present -> when (
                    val scoped = scopedSnapshot(opened.payload, lease, recordId)
                ) {
                    ScopedSnapshot.GuardRejected ->
                        DirectInviteRecoveryV3LoadOutcome.GuardRejected
                    ScopedSnapshot.SessionAdoptionRequired ->
                        DirectInviteRecoveryV3LoadOutcome.SessionAdoptionRequired
                    is ScopedSnapshot.Ready -> {
                        DirectInviteRecoveryV3LoadOutcome.Loaded(scoped.snapshot)
                    }
                }
            }
        }

    /**
     * Builds the minimal transfer record from [source] and inserts it under
     * the already held lease.
     */
    fun insertB06TransferRecordIfAbsent(
        lease: ActiveWalletGuardLease,
        source: DirectInviteRecoveryV3B06CanonicalSource,
        nowEpochMs: Long,
    ): DirectInviteRecoveryV3B06InsertAttempt =
        withExistingB06LeaseStoreAccess(
            lease,
            guardRejected = {
                DirectInviteRecoveryV3B06InsertAttempt(
                    outcome = DirectInviteRecoveryV3InsertOutcome.GuardRejected,
                    target = null,
                )
            },
            securityLocked = {
                DirectInviteRecoveryV3B06InsertAttempt(
                    outcome = DirectInviteRecoveryV3InsertOutcome.SecurityLocked,
                    target = null,
                )
            },
        ) {
            // The authority context is taken from the held lease. It is attached to every attempt
            // built inside this body, but not to the guardRejected or securityLocked results of
            // the wrapper.
            val context = DirectInviteRecoveryV3AuthorityGuardContext(
                lease.walletBindingHash,
                lease.walletRevision,
                lease.walletSessionEpochHash,
                lease.generation,
            )
            // A source from which no minimal target can be built ends here without touching the
            // vault.
            val candidate = DirectInviteRecoveryV3B06Transfer.buildMinimalTarget(
                source,
                context,
                nowEpochMs,
            ) ?: return@withExistingB06LeaseStoreAccess DirectInviteRecoveryV3B06InsertAttempt(
                    outcome = DirectInviteRecoveryV3InsertOutcome.GuardRejected,
                    target = null,
                    authority = context,
                )
            // The identity is derived from the source and the lease's wallet binding hash. It is
            // returned with every later attempt, including a rejected one.
            val identity = DirectInviteRecoveryV3B06Transfer.deriveIdentity(
                source,
                lease.walletBindingHash,
            ) ?: return@withExistingB06LeaseStoreAccess DirectInviteRecoveryV3B06InsertAttempt(
                    outcome = DirectInviteRecoveryV3InsertOutcome.GuardRejected,
                    target = null,
                    authority = context,
                )
            // The built candidate must be checked again against the context and source before
            // insertion. A mismatch is rejected and carries the identity.
            if (!DirectInviteRecoveryV3B06Transfer.isMinimalTarget(
                    candidate,
                    context,
                    source,
                )
            ) {
                return@withExistingB06LeaseStoreAccess DirectInviteRecoveryV3B06InsertAttempt(
                        outcome = DirectInviteRecoveryV3InsertOutcome.GuardRejected,
                        target = null,
                        authority = context,
                        identity = identity,
                    )
            }
            // The shared insert path applies the guard, the legacy transfer generation check,
            // record semantics and duplicate handling.
            val outcome = insertRecordIfAbsentLocked(candidate, lease)
            // target is set only when the vault now holds exactly this record, whether just
            // inserted or already present with identical canonical bytes. Conflicts and failures
            // leave it null.
            DirectInviteRecoveryV3B06InsertAttempt(
                outcome = outcome,
                target = candidate
                    .takeIf {
                        outcome is DirectInviteRecoveryV3InsertOutcome.Inserted ||
                            outcome is DirectInviteRecoveryV3InsertOutcome.AlreadyMatching
                    },
                authority = context,
                identity = identity,
            )
        }

    // The caller must name the exact vault revision, record revision and canonical record hash it
    // last saw. Only a record still matching all three is removed.
    fun deleteIfMatches(
        expectedHandle: ActiveWalletGuardHandle,
        expectedVaultRevision: Long,
        recordId: String,
        expectedRecordRevision: Long,
        expectedCanonicalSourceSha256: String,
    ): DirectInviteRecoveryV3DeleteOutcome =
        withStoreLease(
            expectedHandle,
            guardRejected = { DirectInviteRecoveryV3DeleteOutcome.GuardRejected },
            securityLocked = { DirectInviteRecoveryV3DeleteOutcome.SecurityLocked },
            absentWithoutArtifacts = { DirectInviteRecoveryV3DeleteOutcome.Absent },
            operation = { lease ->
                when (val opened = openLocked()) {
                    // Deleting from a missing vault reports Absent, not Conflict.
                    OpenedVault.Absent -> DirectInviteRecoveryV3DeleteOutcome.Absent
                    OpenedVault.SecurityLocked,
                    OpenedVault.Unavailable ->
                        DirectInviteRecoveryV3DeleteOutcome.SecurityLocked
                    is OpenedVault.Present ->
                        deleteLocked(
                            opened,
                            lease,
                            expectedVaultRevision,
                            recordId,
                            expectedRecordRevision,
                            expectedCanonicalSourceSha256,
                        )
                }
            },
        )

    // Removes the entire vault, but only if every record in it belongs to this wallet and session.
    // The purge is confirmed against the exact bytes that were opened.
    fun purge(
        expectedHandle: ActiveWalletGuardHandle,
    ): DirectInviteRecoveryV3PurgeOutcome =
        withStoreLease(
            expectedHandle,
            guardRejected = { DirectInviteRecoveryV3PurgeOutcome.GuardRejected },
            securityLocked = { DirectInviteRecoveryV3PurgeOutcome.SecurityLocked },
            absentWithoutArtifacts = { DirectInviteRecoveryV3PurgeOutcome.Absent },
            operation = { lease ->
                when (val opened = openLocked()) {
                    // Absent is returned both when the preflight proves storage empty and when the
                    // locked read finds no file.
                    OpenedVault.Absent -> DirectInviteRecoveryV3PurgeOutcome.Absent
                    OpenedVault.SecurityLocked,
                    OpenedVault.Unavailable ->
                        DirectInviteRecoveryV3PurgeOutcome.SecurityLocked
                    is OpenedVault.Present -> {
                        // Any record of another wallet binding or revision refuses the purge, so
                        // one wallet never erases another's records.
                        if (opened.payload.records.any {
                                it.walletBindingHash != lease.walletBindingHash ||
                                    it.walletRevision != lease.walletRevision
                            }
                        ) {
                            DirectInviteRecoveryV3PurgeOutcome.GuardRejected
                        } else {
                            // After the ownership check, the scoped view only adds the session
                            // check. A stale epoch on any record requires adoption first.
                            when (val scoped = scopedSnapshot(opened.payload, lease, null)) {
                                ScopedSnapshot.GuardRejected ->
                                    DirectInviteRecoveryV3PurgeOutcome.GuardRejected
                                ScopedSnapshot.SessionAdoptionRequired ->
                                    DirectInviteRecoveryV3PurgeOutcome.SessionAdoptionRequired
                                is ScopedSnapshot.Ready -> {
                                    // Every record must appear in the scoped view. An empty vault
                                    // passes with 0 equal to 0 and is purged.
                                    if (scoped.snapshot.records.size != opened.payload.records.size) {
                                        DirectInviteRecoveryV3PurgeOutcome.GuardRejected
                                    } else {
                                        // The digest is taken over the envelope bytes copied when
                                        // the vault was opened.
                                        val digest = java.security.MessageDigest
                                            .getInstance("SHA-256")
                                            .digest(opened.envelopeBytes)
                                        // The same size bound is passed here as to readBounded and
                                        // replaceAndConfirm.
                                        when (
                                            persistence.purgeAndConfirm(
                                                opened.envelopeBytes,
                                                digest,
                                                1398224,
                                            )
                                        ) {
                                            DirectInviteRecoveryV3DurabilityResult.Confirmed ->
                                                DirectInviteRecoveryV3PurgeOutcome.Purged
                                            // Both an ambiguous and a failed purge report
                                            // SecurityLocked, so the caller cannot assume the file
                                            // is gone.
                                            DirectInviteRecoveryV3DurabilityResult.Ambiguous,
                                            DirectInviteRecoveryV3DurabilityResult.Failed ->
                                                DirectInviteRecoveryV3PurgeOutcome.SecurityLocked
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            },
        )

    // Rewrites this wallet's records that carry an older session epoch to the lease's epoch. If
    // none are stale, the scoped snapshot is returned without writing.
    fun adoptAuthenticatedSession(
        expectedHandle: ActiveWalletGuardHandle,
    ): DirectInviteRecoveryV3AdoptionOutcome =
        withStoreLease(
            expectedHandle,
            guardRejected = {
                DirectInviteRecoveryV3AdoptionOutcome.GuardRejected
            },
            securityLocked = {
                DirectInviteRecoveryV3AdoptionOutcome.SecurityLocked
            },
            absentWithoutArtifacts = {
                DirectInviteRecoveryV3AdoptionOutcome.Conflict
            },
            operation = { lease ->
                when (val opened = openLocked()) {
                    // With no vault there is nothing to adopt, and the result is Conflict.
                    OpenedVault.Absent -> DirectInviteRecoveryV3AdoptionOutcome.Conflict
                    OpenedVault.SecurityLocked,
                    OpenedVault.Unavailable ->
                        DirectInviteRecoveryV3AdoptionOutcome.SecurityLocked
                    is OpenedVault.Present -> adoptLocked(opened, lease)
                }
            },
        )

    // Called only after a locked read found no vault file. The candidate must be wholly this
    // wallet's and session's. A missing key is created here, and only here or in
    // insertIntoAbsentVault.
    private fun createLocked(
        candidate: DirectInviteRecoveryV3VaultPayload,
        lease: ActiveWalletGuardLease,
    ): DirectInviteRecoveryV3CreateOutcome {
        // Every record must match binding, revision and session epoch. A candidate carrying
        // another wallet's record is rejected outright.
        if (candidate.records.any { recordGuard(it, lease) != RecordGuard.Matched }) {
            return DirectInviteRecoveryV3CreateOutcome.GuardRejected
        }
        // scopedSnapshot rejects a non-empty candidate with no records of this wallet. An empty
        // candidate passes as Ready and creates an empty vault.
        val scoped = scopedSnapshot(candidate, lease, null)
        if (scoped == ScopedSnapshot.GuardRejected || scoped == ScopedSnapshot.SessionAdoptionRequired) {
            return DirectInviteRecoveryV3CreateOutcome.GuardRejected
        }
        // Encoding the candidate checks its size and schema before a key is looked up or created.
        when (validateCandidate(candidate)) {
            CandidateValidation.CapacityExceeded,
            CandidateValidation.SchemaRejected ->
                return DirectInviteRecoveryV3CreateOutcome.GuardRejected
            CandidateValidation.Valid -> Unit
        }
        // An unusable key stops creation with SecurityLocked. An absent key is created only
        // because no vault exists yet to need the old one.
        val key = when (val lookup = keyProvider.lookup()) {
            is DirectInviteRecoveryV3KeyLookup.Available -> lookup.key
            DirectInviteRecoveryV3KeyLookup.Unusable ->
                return DirectInviteRecoveryV3CreateOutcome.SecurityLocked
            DirectInviteRecoveryV3KeyLookup.Absent -> when (
                val creation = keyProvider.createIfAbsent()
            ) {
                is DirectInviteRecoveryV3KeyCreation.Available -> creation.key
                DirectInviteRecoveryV3KeyCreation.Unusable ->
                    return DirectInviteRecoveryV3CreateOutcome.SecurityLocked
            }
        }
        // Both durability failures map to SecurityLocked, so no Created result is returned unless
        // the write is confirmed.
        return when (sealAndPersist(candidate, key)) {
            PersistResult.Confirmed ->
                DirectInviteRecoveryV3CreateOutcome.Created(snapshot(candidate, lease))
            PersistResult.SecurityLocked ->
                DirectInviteRecoveryV3CreateOutcome.SecurityLocked
            PersistResult.Unavailable ->
                DirectInviteRecoveryV3CreateOutcome.SecurityLocked
        }
    }

    // The common write path for a single record replacement, used by compareAndSwap and the
    // receipt commit. Checks run in this order: vault revision, ownership, record revision,
    // overflow, replacement shape, then schema.
    private fun compareAndSwapLocked(
        opened: OpenedVault.Present,
        lease: ActiveWalletGuardLease,
        expectedVaultRevision: Long,
        recordId: String,
        expectedRecordRevision: Long,
        replacement: DirectInviteRecoveryV3Record,
    ): DirectInviteRecoveryV3CompareAndSwapOutcome {
        // A record id missing from the vault, or a vault revision that has moved, is a Conflict.
        // The caller should reload and retry.
        val index = opened.payload.records.indexOfFirst { it.recordId == recordId }
        if (index < 0 || opened.payload.vaultRevision != expectedVaultRevision) {
            return DirectInviteRecoveryV3CompareAndSwapOutcome.Conflict
        }
        // A foreign record is GuardRejected, and a stale session on this wallet's record needs
        // adoption first.
        when (recordGuard(opened.payload.records[index], lease)) {
            RecordGuard.Matched -> Unit
            RecordGuard.Rejected ->
                return DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected
            RecordGuard.AdoptionRequired ->
                return DirectInviteRecoveryV3CompareAndSwapOutcome.SessionAdoptionRequired
        }
        // Example: the caller expected record revision 4 but the store holds 5, because another
        // write happened in between. The result is Conflict.
        if (opened.payload.records[index].recordRevision != expectedRecordRevision) {
            return DirectInviteRecoveryV3CompareAndSwapOutcome.Conflict
        }
        // A revision already at Long.MAX_VALUE cannot take its +1 step, so the swap is refused
        // instead of wrapping.
        if (
            opened.payload.vaultRevision == Long.MAX_VALUE ||
            opened.payload.records[index].recordRevision == Long.MAX_VALUE
        ) {
            return DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected
        }
        // The replacement must keep the record id, carry exactly the next revision and stay fully
        // bound to the lease. Example: stored revision 4 needs replacement revision 5, and the
        // vault goes from 10 to 11.
        if (
            replacement.recordId != opened.payload.records[index].recordId ||
            replacement.recordRevision != opened.payload.records[index].recordRevision + 1 ||
            recordGuard(replacement, lease) != RecordGuard.Matched
        ) {
            return DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected
        }
        // The record is replaced in place, so the order of records in the payload does not change.
        val records = opened.payload.records.toMutableList()
        records[index] = replacement
        val candidate = DirectInviteRecoveryV3VaultPayload(
            opened.payload.vaultRevision + 1,
            records,
        )
        // A replacement that makes the payload too large or breaks the schema is refused before
        // anything is sealed.
        when (validateCandidate(candidate)) {
            CandidateValidation.CapacityExceeded,
            CandidateValidation.SchemaRejected ->
                return DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected
            CandidateValidation.Valid -> Unit
        }
        // The vault is resealed with the key that opened it, so a swap never creates or rotates a
        // key.
        return when (sealAndPersist(candidate, opened.key)) {
            PersistResult.Confirmed ->
                DirectInviteRecoveryV3CompareAndSwapOutcome.Updated(snapshot(candidate, lease))
            PersistResult.SecurityLocked ->
                DirectInviteRecoveryV3CompareAndSwapOutcome.SecurityLocked
            PersistResult.Unavailable ->
                DirectInviteRecoveryV3CompareAndSwapOutcome.SecurityLocked
        }
    }

    // Validates the candidate record before any read. The record must be fully bound to the lease,
    // a legacy transfer it carries must name the lease generation, and it must pass record
    // semantics. A one-record payload containing it must also encode.
    private fun insertRecordIfAbsentLocked(
        candidateRecord: DirectInviteRecoveryV3Record,
        lease: ActiveWalletGuardLease,
    ): DirectInviteRecoveryV3InsertOutcome {
        // The value is copied to a local so the null check and the generation comparison read the
        // same value.
        val legacyTransfer = candidateRecord.legacyTransfer
        if (
            recordGuard(candidateRecord, lease) != RecordGuard.Matched ||
            (legacyTransfer != null &&
                legacyTransfer.authorityGeneration != lease.generation) ||
            !DirectInviteRecoveryV3RecordSemantics.isValid(candidateRecord) ||
            // A one-record payload validates the candidate on its own.
            validateCandidate(
                DirectInviteRecoveryV3VaultPayload(0, listOf(candidateRecord)),
            ) != CandidateValidation.Valid
        ) {
            return DirectInviteRecoveryV3InsertOutcome.GuardRejected
        }
        // The vault is read only after the candidate passes. An unreadable file is SecurityLocked
        // and is never treated as absent.
        val opened = when (val read = readLocked()) {
            // With no vault file, the record becomes the first and only entry of a new vault.
            LockedRead.Absent -> return insertIntoAbsentVault(candidateRecord, lease)
            LockedRead.Unavailable ->
                return DirectInviteRecoveryV3InsertOutcome.SecurityLocked
            is LockedRead.Present -> when (val decoded = openPresentLocked(read.bytes)) {
                // openPresentLocked cannot produce Absent from present bytes. The thrown error
                // would surface as SecurityLocked through the lease wrapper.
                OpenedVault.Absent -> error("A present read cannot become absent")
                OpenedVault.SecurityLocked,
                OpenedVault.Unavailable ->
                    return DirectInviteRecoveryV3InsertOutcome.SecurityLocked
                is OpenedVault.Present -> decoded
            }
        }
        // Duplicate handling and the capacity limit are applied against the vault that was opened.
        return insertIntoPresentVault(opened, candidateRecord, lease)
    }

    // The new vault starts at revision 0 with this record alone.
    private fun insertIntoAbsentVault(
        candidateRecord: DirectInviteRecoveryV3Record,
        lease: ActiveWalletGuardLease,
    ): DirectInviteRecoveryV3InsertOutcome {
        val candidate = DirectInviteRecoveryV3VaultPayload(
            vaultRevision = 0,
            records = listOf(candidateRecord),
        )
        if (validateCandidate(candidate) != CandidateValidation.Valid) {
            return DirectInviteRecoveryV3InsertOutcome.GuardRejected
        }
        // A key is looked up first and created only if absent. An unusable key gives
        // SecurityLocked and writes nothing.
        val key = when (val lookup = keyProvider.lookup()) {
            is DirectInviteRecoveryV3KeyLookup.Available -> lookup.key
            DirectInviteRecoveryV3KeyLookup.Unusable ->
                return DirectInviteRecoveryV3InsertOutcome.SecurityLocked
            DirectInviteRecoveryV3KeyLookup.Absent -> when (
                val creation = keyProvider.createIfAbsent()
            ) {
                is DirectInviteRecoveryV3KeyCreation.Available -> creation.key
                DirectInviteRecoveryV3KeyCreation.Unusable ->
                    return DirectInviteRecoveryV3InsertOutcome.SecurityLocked
            }
        }
        // A successful write returns Inserted with a snapshot that holds this one record.
        return when (sealAndPersist(candidate, key)) {
            PersistResult.Confirmed ->
                DirectInviteRecoveryV3InsertOutcome.Inserted(snapshot(candidate, lease))
            PersistResult.SecurityLocked ->
                DirectInviteRecoveryV3InsertOutcome.SecurityLocked
            PersistResult.Unavailable ->
                DirectInviteRecoveryV3InsertOutcome.SecurityLocked
        }
    }

    // Duplicate ids are handled before capacity. A record already stored with identical canonical
    // bytes returns AlreadyMatching without a write, which makes retried inserts idempotent.
    private fun insertIntoPresentVault(
        opened: OpenedVault.Present,
        candidateRecord: DirectInviteRecoveryV3Record,
        lease: ActiveWalletGuardLease,
    ): DirectInviteRecoveryV3InsertOutcome {
        // Any stale-session record of this wallet blocks the insert, even if the candidate's id is
        // new.
        if (
            opened.payload.records.any {
                it.walletBindingHash == lease.walletBindingHash &&
                    it.walletRevision == lease.walletRevision &&
                    it.walletSessionEpochHash != lease.walletSessionEpochHash
            }
        ) {
            return DirectInviteRecoveryV3InsertOutcome.SessionAdoptionRequired
        }
        // When the id already exists, the existing record decides. A record owned by another
        // wallet is a Conflict here, not GuardRejected.
        opened.payload.records.firstOrNull { it.recordId == candidateRecord.recordId }?.let {
            return when (recordGuard(it, lease)) {
                RecordGuard.Rejected -> DirectInviteRecoveryV3InsertOutcome.Conflict
                RecordGuard.AdoptionRequired ->
                    DirectInviteRecoveryV3InsertOutcome.SessionAdoptionRequired
                RecordGuard.Matched ->
                    if (canonicalRecordBytes(it).contentEquals(canonicalRecordBytes(candidateRecord))) {
                        DirectInviteRecoveryV3InsertOutcome.AlreadyMatching(snapshot(opened.payload, lease))
                    } else {
                        DirectInviteRecoveryV3InsertOutcome.Conflict
                    }
            }
        }
        // The insert is refused once the vault holds 64 records, or when the vault revision cannot
        // be incremented.
        if (
            opened.payload.records.size >= 64 ||
            opened.payload.vaultRevision == Long.MAX_VALUE
        ) {
            return DirectInviteRecoveryV3InsertOutcome.GuardRejected
        }
        // Records are kept sorted by id using canonical-JSON key ordering, so the stored order
        // does not depend on the order in which records were inserted.
        val candidate = DirectInviteRecoveryV3VaultPayload(
            vaultRevision = opened.payload.vaultRevision + 1,
            records = (opened.payload.records + candidateRecord).sortedWith { left, right ->
                DirectInviteRecoveryV3CanonicalJson.compareKeys(left.recordId, right.recordId)
            },
        )
        // The grown payload is encoded again, because 64 records could still exceed the codec's
        // size limits.
        if (validateCandidate(candidate) != CandidateValidation.Valid) {
            return DirectInviteRecoveryV3InsertOutcome.GuardRejected
        }
        // The vault is resealed with its existing key.
        return when (sealAndPersist(candidate, opened.key)) {
            PersistResult.Confirmed ->
                DirectInviteRecoveryV3InsertOutcome.Inserted(snapshot(candidate, lease))
            PersistResult.SecurityLocked ->
                DirectInviteRecoveryV3InsertOutcome.SecurityLocked
            PersistResult.Unavailable ->
                DirectInviteRecoveryV3InsertOutcome.SecurityLocked
        }
    }

    // Removes one record after matching the vault revision, ownership, record revision and
    // canonical hash. A record that is removed leaves the remaining records in their order.
    private fun deleteLocked(
        opened: OpenedVault.Present,
        lease: ActiveWalletGuardLease,
        expectedVaultRevision: Long,
        recordId: String,
        expectedRecordRevision: Long,
        expectedCanonicalSourceSha256: String,
    ): DirectInviteRecoveryV3DeleteOutcome {
        val index = opened.payload.records.indexOfFirst { it.recordId == recordId }
        if (index < 0 || opened.payload.vaultRevision != expectedVaultRevision) {
            return DirectInviteRecoveryV3DeleteOutcome.Conflict
        }
        // The guard is checked before the revision and hash comparison, so another wallet's record
        // gives GuardRejected even when the revisions match.
        when (recordGuard(opened.payload.records[index], lease)) {
            RecordGuard.Matched -> Unit
            RecordGuard.Rejected -> return DirectInviteRecoveryV3DeleteOutcome.GuardRejected
            RecordGuard.AdoptionRequired ->
                return DirectInviteRecoveryV3DeleteOutcome.SessionAdoptionRequired
        }
        // The hash must be 64 lowercase hex digits and equal the canonical hash of the stored
        // record. A record changed in place at the same revision still fails here.
        if (
            opened.payload.records[index].recordRevision != expectedRecordRevision ||
            !expectedCanonicalSourceSha256.matches(sha256Pattern) ||
            canonicalRecordSha256(opened.payload, index) != expectedCanonicalSourceSha256
        ) {
            return DirectInviteRecoveryV3DeleteOutcome.Conflict
        }
        // Only the vault revision is incremented, because the deleted record needs no new
        // revision.
        if (opened.payload.vaultRevision == Long.MAX_VALUE) {
            return DirectInviteRecoveryV3DeleteOutcome.GuardRejected
        }
        val records = opened.payload.records.toMutableList()
        // Deleting the last record leaves an empty vault at the next revision. The file itself
        // stays; purge removes it.
        records.removeAt(index)
        val candidate = DirectInviteRecoveryV3VaultPayload(
            opened.payload.vaultRevision + 1,
            records,
        )
        // The vault is resealed with its existing key. Both durability failures report
        // SecurityLocked.
        return when (sealAndPersist(candidate, opened.key)) {
            PersistResult.Confirmed -> DirectInviteRecoveryV3DeleteOutcome.Deleted
            PersistResult.SecurityLocked ->
                DirectInviteRecoveryV3DeleteOutcome.SecurityLocked
            PersistResult.Unavailable ->
                DirectInviteRecoveryV3DeleteOutcome.SecurityLocked
        }
    }

    private fun adoptLocked(
        opened: OpenedVault.Present,
        lease: ActiveWalletGuardLease,
    ): DirectInviteRecoveryV3AdoptionOutcome {
        // The indexes select this wallet's records, and their positions are kept for in-place
        // replacement.
        val indexes = opened.payload.records.indices.filter { index ->
            val record = opened.payload.records[index]
            record.walletBindingHash == lease.walletBindingHash &&
                record.walletRevision == lease.walletRevision
        }
        // A vault with no records of this wallet has nothing to adopt.
        if (indexes.isEmpty()) return DirectInviteRecoveryV3AdoptionOutcome.Conflict
        val stale = indexes.filter { index ->
            opened.payload.records[index].walletSessionEpochHash !=
                lease.walletSessionEpochHash
        }
        // When every record already carries the lease's epoch, the current snapshot is returned
        // and nothing is written.
        if (stale.isEmpty()) {
            return DirectInviteRecoveryV3AdoptionOutcome.Loaded(snapshot(opened.payload, lease))
        }
        // Adoption bumps the vault revision and each stale record's revision, so any of them at
        // Long.MAX_VALUE refuses adoption.
        if (
            opened.payload.vaultRevision == Long.MAX_VALUE ||
            stale.any { opened.payload.records[it].recordRevision == Long.MAX_VALUE }
        ) {
            return DirectInviteRecoveryV3AdoptionOutcome.GuardRejected
        }
        val records = opened.payload.records.toMutableList()
        // Only stale records are rewritten. Records of this wallet already on the current epoch
        // keep their revision, and other wallets' records are untouched.
        stale.forEach { index -> records[index] = adoptedRecord(opened.payload.records[index], lease) }
        val candidate = DirectInviteRecoveryV3VaultPayload(
            vaultRevision = opened.payload.vaultRevision + 1,
            records = records,
        )
        // The adopted payload is encoded again to check its size and schema before it is sealed.
        when (validateCandidate(candidate)) {
            CandidateValidation.Valid -> Unit
            CandidateValidation.CapacityExceeded,
            CandidateValidation.SchemaRejected ->
                return DirectInviteRecoveryV3AdoptionOutcome.GuardRejected
        }
        // The returned snapshot now includes the adopted records under the lease's session.
        return when (sealAndPersist(candidate, opened.key)) {
            PersistResult.Confirmed ->
                DirectInviteRecoveryV3AdoptionOutcome.Adopted(snapshot(candidate, lease))
            PersistResult.SecurityLocked ->
                DirectInviteRecoveryV3AdoptionOutcome.SecurityLocked
            PersistResult.Unavailable ->
                DirectInviteRecoveryV3AdoptionOutcome.SecurityLocked
        }
    }

    // Absent and Unavailable come only from the raw read. Key or crypto problems are reported by
    // openPresentLocked.
    private fun openLocked(): OpenedVault = when (val read = readLocked()) {
        LockedRead.Absent -> OpenedVault.Absent
        LockedRead.Unavailable -> OpenedVault.Unavailable
        is LockedRead.Present -> openPresentLocked(read.bytes)
    }

    // Present bytes with a missing or unusable key are SecurityLocked, never Absent. Any exception
    // from opening the envelope is also SecurityLocked, whatever its cause.
    private fun openPresentLocked(bytes: ByteArray): OpenedVault =
        when (val lookup = keyProvider.lookup()) {
            DirectInviteRecoveryV3KeyLookup.Absent,
            DirectInviteRecoveryV3KeyLookup.Unusable ->
                OpenedVault.SecurityLocked
            is DirectInviteRecoveryV3KeyLookup.Available -> try {
                val envelope = crypto.open(bytes, lookup.key)
                // A copy of the bytes is kept for purge's digest, so later changes to the read
                // buffer cannot alter what is purged.
                OpenedVault.Present(envelope.payload, lookup.key, bytes.copyOf())
            } catch (e: Exception) {
                OpenedVault.SecurityLocked
            }
        }

    // The read is bounded by the same size as writes and purge. Any exception, including one
    // raised by the bound, becomes Unavailable rather than propagating.
    private fun readLocked(): LockedRead =
        try {
            when (
                val read = persistence.readBounded(
                    1398224,
                )
            ) {
                DirectInviteRecoveryV3RawRead.Absent -> LockedRead.Absent
                is DirectInviteRecoveryV3RawRead.Present -> LockedRead.Present(read.bytes())
            }
        } catch (e: Exception) {
            LockedRead.Unavailable
        }

    // Seals the payload, then replaces the stored file and waits for confirmation. A sealing
    // exception counts as SecurityLocked, an ambiguous write as SecurityLocked, and a failed write
    // as Unavailable.
    private fun sealAndPersist(
        payload: DirectInviteRecoveryV3VaultPayload,
        key: SecretKey,
    ): PersistResult {
        val bytes = try {
            crypto.seal(payload, key).envelopeBytes()
        } catch (e: Exception) {
            return PersistResult.SecurityLocked
        }
        // The digest of the new envelope bytes is passed along with them to the persistence layer.
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest(bytes)
        return when (
            persistence.replaceAndConfirm(
                bytes,
                digest,
                1398224,
            )
        ) {
            DirectInviteRecoveryV3DurabilityResult.Confirmed -> PersistResult.Confirmed
            DirectInviteRecoveryV3DurabilityResult.Ambiguous -> PersistResult.SecurityLocked
            DirectInviteRecoveryV3DurabilityResult.Failed -> PersistResult.Unavailable
        }
    }

    // The encoded bytes are thrown away; encoding only serves as the check. Codec size failures
    // map to CapacityExceeded, and any other codec failure or exception maps to SchemaRejected.
    private fun validateCandidate(payload: DirectInviteRecoveryV3VaultPayload): CandidateValidation =
        try {
            DirectInviteRecoveryV3ModelCodec.encodeVault(payload)
            CandidateValidation.Valid
        } catch (error: DirectInviteRecoveryV3CodecException) {
            when (error.failure) {
                DirectInviteRecoveryV3CodecFailure.InputTooLarge,
                DirectInviteRecoveryV3CodecFailure.DecodedValueTooLarge ->
                    CandidateValidation.CapacityExceeded
                else -> CandidateValidation.SchemaRejected
            }
        } catch (e: Exception) {
            CandidateValidation.SchemaRejected
        }

    // Uses a lease the caller already holds. It only validates that lease, with no handle
    // comparison, and does not close it. Locking and preflight follow the same order as
    // withStoreLease.
    private fun <T> withExistingB06LeaseStoreAccess(
        lease: ActiveWalletGuardLease,
        guardRejected: () -> T,
        securityLocked: () -> T,
        absentWithoutArtifacts: (() -> T)? = null,
        operation: () -> T,
    ): T {
        if (!authority.validateHeldLeaseForInFlightOperation(lease)) {
            return guardRejected()
        }
        return try {
            // The process lock is held across the preflight and the file lock, so no other caller
            // in this process can run between the preflight and the operation.
            DirectInviteRecoveryV3ProcessLock.withExclusiveAccess {
                when (persistence.preflightWithoutCreatingArtifacts()) {
                    DirectInviteRecoveryV3StoragePreflight.Invalid ->
                        securityLocked()
                    // Storage proven empty short-circuits to the absent result when one is given.
                    // Otherwise the operation still runs under the file lock and may create the
                    // vault.
                    DirectInviteRecoveryV3StoragePreflight.ProvenAbsent ->
                        if (absentWithoutArtifacts != null) {
                            absentWithoutArtifacts()
                        } else {
                            persistence.withExclusiveFileLock(operation)
                        }
                    DirectInviteRecoveryV3StoragePreflight.RequiresLockedAccess ->
                        persistence.withExclusiveFileLock(operation)
                }
            }
        } catch (e: Exception) {
            // Any exception from the locks, the preflight or the operation itself becomes the
            // securityLocked result.
            securityLocked()
        }
    }

    // The handle is compared before a lease is requested, which avoids acquiring a lease for a
    // wallet that is no longer current. A lease it acquires is always closed in finally, including
    // on exceptions and on the early returns from operation.
    private fun <T> withStoreLease(
        expectedHandle: ActiveWalletGuardHandle,
        guardRejected: () -> T,
        securityLocked: () -> T,
        absentWithoutArtifacts: (() -> T)? = null,
        operation: (ActiveWalletGuardLease) -> T,
    ): T {
        if (authority.currentHandle() != expectedHandle) return guardRejected()
        // A guard rejection from acquireLease returns directly, without any lock or preflight.
        return when (val acquired = authority.acquireLease(expectedHandle)) {
            is WalletGuardResult.Allowed -> {
                val lease = acquired.value
                try {
                    // The process lock comes first, then the preflight, then the file lock.
                    // Operations never take these locks themselves.
                    DirectInviteRecoveryV3ProcessLock.withExclusiveAccess {
                        when (persistence.preflightWithoutCreatingArtifacts()) {
                            DirectInviteRecoveryV3StoragePreflight.Invalid ->
                                securityLocked()
                            DirectInviteRecoveryV3StoragePreflight.ProvenAbsent ->
                                if (absentWithoutArtifacts != null) {
                                    absentWithoutArtifacts()
                                } else {
                                    persistence.withExclusiveFileLock { operation(lease) }
                                }
                            DirectInviteRecoveryV3StoragePreflight.RequiresLockedAccess ->
                                persistence.withExclusiveFileLock { operation(lease) }
                        }
                    }
                } catch (e: Exception) {
                    // An exception thrown inside an operation, such as a failed cast in
                    // canonicalRecordSha256, surfaces as securityLocked instead of propagating.
                    securityLocked()
                } finally {
                    lease.close()
                }
            }
            is WalletGuardResult.GuardRejected -> guardRejected()
        }
    }

    // A different wallet binding or revision always wins over a session difference. Example: a
    // record of another wallet with the same epoch is Rejected, not Matched.
    private fun recordGuard(
        record: DirectInviteRecoveryV3Record,
        lease: ActiveWalletGuardLease,
    ): RecordGuard =
        when {
            record.walletBindingHash != lease.walletBindingHash ||
                record.walletRevision != lease.walletRevision ->
                RecordGuard.Rejected
            record.walletSessionEpochHash != lease.walletSessionEpochHash ->
                RecordGuard.AdoptionRequired
            else -> RecordGuard.Matched
        }

    // Returns this wallet's records, optionally narrowed to one id. An empty result is Ready only
    // for a wholly empty vault with no id requested; otherwise it is GuardRejected. Any stale
    // epoch among the selected records requires adoption.
    private fun scopedSnapshot(
        payload: DirectInviteRecoveryV3VaultPayload,
        lease: ActiveWalletGuardLease,
        recordId: String?,
    ): ScopedSnapshot {
        var records = payload.records.filter {
            it.walletBindingHash == lease.walletBindingHash && it.walletRevision == lease.walletRevision
        }
        // Narrowing happens after the wallet filter, so an id owned by another wallet leaves the
        // list empty.
        recordId?.let { selected -> records = records.filter { it.recordId == selected } }
        if (records.isEmpty()) {
            return if (recordId == null && payload.records.isEmpty()) {
                // With an empty vault, snapshot returns an empty list at the vault's revision.
                // This lets callers such as the receipt commit and purge proceed on a vault with
                // no records.
                ScopedSnapshot.Ready(snapshot(payload, lease))
            } else {
                ScopedSnapshot.GuardRejected
            }
        }
        // Only the selected records are checked. With a recordId, a stale record under another id
        // does not block.
        if (records.any { it.walletSessionEpochHash != lease.walletSessionEpochHash }) {
            return ScopedSnapshot.SessionAdoptionRequired
        }
        return ScopedSnapshot.Ready(
            DirectInviteRecoveryV3VaultSnapshot(
                vaultRevision = payload.vaultRevision,
                records = records,
                authorityGeneration = lease.generation,
            ),
        )
    }

    // Filters on binding, revision and session epoch. A stale record is silently left out rather
    // than reported, so it is used where staleness has already been ruled out or just resolved.
    private fun snapshot(
        payload: DirectInviteRecoveryV3VaultPayload,
        lease: ActiveWalletGuardLease,
    ): DirectInviteRecoveryV3VaultSnapshot {
        val records = payload.records.filter {
            it.walletBindingHash == lease.walletBindingHash &&
                it.walletRevision == lease.walletRevision &&
                it.walletSessionEpochHash == lease.walletSessionEpochHash
        }
        return DirectInviteRecoveryV3VaultSnapshot(
            vaultRevision = payload.vaultRevision,
            records = records,
            authorityGeneration = lease.generation,
        )
    }

    // Copies every field explicitly and changes only the session epoch hash, set to the lease's,
    // and the record revision, incremented by one. updatedAtEpochMs is kept unchanged.
    private fun adoptedRecord(
        record: DirectInviteRecoveryV3Record,
        lease: ActiveWalletGuardLease,
    ): DirectInviteRecoveryV3Record =
        DirectInviteRecoveryV3Record(
            recordId = record.recordId,
            role = record.role,
            walletBindingHash = record.walletBindingHash,
            walletRevision = record.walletRevision,
            walletSessionEpochHash = lease.walletSessionEpochHash,
            recordRevision = record.recordRevision + 1,
            pauseReason = record.pauseReason,
            flowPhase = record.flowPhase,
            claimantFlowPhase = record.claimantFlowPhase,
            handoffDeliveryStatus = record.handoffDeliveryStatus,
            peerBindingHash = record.peerBindingHash,
            preparedRequests = record.preparedRequests,
            authenticatedResponses = record.authenticatedResponses,
            bootstrapCiphertext = record.bootstrapCiphertext,
            ownerHandoff = record.ownerHandoff,
            handoffTransport = record.handoffTransport,
            receiptVerification = record.receiptVerification,
            materialization = record.materialization,
            securityTerminalReasonCode = record.securityTerminalReasonCode,
            securityEvidence = record.securityEvidence,
            legacyTransfer = record.legacyTransfer,
            createdAtEpochMs = record.createdAtEpochMs,
            updatedAtEpochMs = record.updatedAtEpochMs,
            inviteSlug = record.inviteSlug,
            inspectRecovery = record.inspectRecovery,
        )

    // Encodes the whole payload, decodes it back as canonical JSON within a fixed size limit, then
    // hashes the canonical encoding of the record at the given index in the "records" array. A
    // decode result of an unexpected type would throw a cast exception.
    private fun canonicalRecordSha256(
        payload: DirectInviteRecoveryV3VaultPayload,
        index: Int,
    ): String {
        val root = DirectInviteRecoveryV3CanonicalJson.decodeCanonical(
            DirectInviteRecoveryV3ModelCodec.encodeVault(payload),
            1048576,
        ) as DirectInviteRecoveryV3JsonObject
        val records = root["records"] as DirectInviteRecoveryV3JsonArray
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(DirectInviteRecoveryV3CanonicalJson.encode(records[index]))
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
        // characters in the form sha256Pattern accepts.
        return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    // Wraps the record alone in a revision-0 vault so it passes through the same codec path as
    // stored records. Both sides of an equality check are then normalized the same way.
    private fun canonicalRecordBytes(record: DirectInviteRecoveryV3Record): ByteArray {
        val root = DirectInviteRecoveryV3CanonicalJson.decodeCanonical(
            DirectInviteRecoveryV3ModelCodec.encodeVault(
                DirectInviteRecoveryV3VaultPayload(0, listOf(record)),
            ),
            1048576,
        ) as DirectInviteRecoveryV3JsonObject
        val records = root["records"] as DirectInviteRecoveryV3JsonArray
        return DirectInviteRecoveryV3CanonicalJson.encode(records[0])
    }

    // SchemaRejected covers every codec failure other than the two size failures, and also
    // non-codec exceptions raised during encoding.
    private enum class CandidateValidation {
        Valid,
        SchemaRejected,
        CapacityExceeded,
    }

    // Absent means no file was found. SecurityLocked means a key or crypto problem. Unavailable
    // means the raw read failed.
    private sealed interface OpenedVault {
        data object Absent : OpenedVault
        data object SecurityLocked : OpenedVault
        data object Unavailable : OpenedVault
        /**
         * The payload is kept together with the key that opened it, so writes reseal with the same
         * key. The copied envelope bytes are kept for purge.
         */
        class Present(
            val payload: DirectInviteRecoveryV3VaultPayload,
            val key: SecretKey,
            val envelopeBytes: ByteArray,
        ) : OpenedVault
    }

    // Ready may hold an empty record list only when the whole vault is empty.
    private sealed interface ScopedSnapshot {
        class Ready(val snapshot: DirectInviteRecoveryV3VaultSnapshot) : ScopedSnapshot
        data object GuardRejected : ScopedSnapshot
        data object SessionAdoptionRequired : ScopedSnapshot
    }

    // Callers map AdoptionRequired to SessionAdoptionRequired and Rejected to GuardRejected,
    // except insertIntoPresentVault, which maps Rejected to Conflict.
    private enum class RecordGuard { Matched, AdoptionRequired, Rejected }

    // Present holds the raw sealed bytes. They are still unopened at this point.
    private sealed interface LockedRead {
        data object Absent : LockedRead
        data object Unavailable : LockedRead
        class Present(
            val bytes: ByteArray,
        ) : LockedRead
    }

    // Unavailable comes only from a failed durable write. A sealing failure and an ambiguous write
    // both give SecurityLocked.
    private enum class PersistResult { Confirmed, SecurityLocked, Unavailable }

    private companion object {
        /**
         * The pattern accepts only lowercase hex, exactly 64 characters long and anchored at both
         * ends.
         */
        val sha256Pattern = Regex("^[0-9a-f]{64}$")
    }
}
