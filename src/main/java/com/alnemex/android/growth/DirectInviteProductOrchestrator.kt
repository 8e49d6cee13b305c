/*
 * Drives the direct-invite flows for both sides: a sender creates, lists, refreshes and revokes
 * invites, and a claimant inspects a pending invite, claims it and delivers an owner handoff to
 * the invite owner. Most mutating steps follow one pattern: resolve the current wallet guard
 * handle, load a record from the recovery vault, build the next record with the transition
 * factory, and commit it by compare-and-swap against the loaded vault and record revisions. Around
 * each remote client call, the code checks again that the handle, stored wallet and runtime gate
 * are unchanged before it persists the outcome. Failures come back as DirectInviteProductResult
 * values rather than exceptions, with Conflict meaning the stored state or the active wallet moved
 * during the call. Invite creation is serialized by one mutex shared by every instance.
 */
package com.alnemex.android.growth

import android.content.Context

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.profile.AlneMexProfileDisplayNamePolicy
import com.alnemex.android.protocol.DirectInviteBootstrapCodec
import com.alnemex.android.protocol.DirectInviteCapabilityV1
import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.protocol.DirectInviteContactBootstrapV1
import com.alnemex.android.protocol.DirectInviteErrorCode
import com.alnemex.android.protocol.DirectInviteOwnerHandoffEnvelopeV1
import com.alnemex.android.protocol.DirectInviteOwnerHandoffV1
import com.alnemex.android.protocol.NativeDirectInviteRawUtf8Verifier
import com.alnemex.android.protocol.PreparedDirectInviteRevokeRequest
import com.alnemex.android.protocol.WalletRepositoryDirectInviteSigner
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletGuardRuntimeProvider
import com.alnemex.android.wallet.WalletRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Instances come only from the companion create, because the constructor is private. When
 * pendingStore is null, inspectPending cannot move a pending invite that is not yet in the vault,
 * and it returns Unavailable instead.
 */
internal class DirectInviteProductOrchestrator private constructor(
    private val walletRepository: WalletRepository,
    internal val client: DirectInviteClient,
    private val vault: DirectInviteRecoveryV3VaultStore,
    private val pendingStore: GrowthPendingInviteStore?,
    private val fastHandoff: DirectInviteFastHandoffPort,
    private val fastCompletionStore: DirectInviteFastCompletionStore,
    private val fastPeerMaterializer: DirectInviteFastPeerMaterializer,
    private val appContext: Context,
) {
    suspend fun createInvite(
        ownerDisplayName: String,
        senderRecipientLabel: String,
        disclosureConfirmed: Boolean,
    ): DirectInviteProductResult = senderCreateMutex.withLock {
        // Every create, from any instance, waits on the companion mutex. So for creates made
        // through this class, the quota check and the vault insert of one create finish before the
        // next create reads its snapshot.
        createInviteLocked(ownerDisplayName, senderRecipientLabel, disclosureConfirmed)
    }

    /**
     * The cheap local checks run first: disclosure, gate, display name, recipient label, wallet
     * consistency, handle and quota. An early return from any of them leaves the vault untouched.
     * After the insert, the record stays in the vault whatever happens next, so a later failure is
     * left for the recovery paths rather than undone.
     */
    private suspend fun createInviteLocked(
        ownerDisplayNameInput: String,
        senderRecipientLabelInput: String,
        disclosureConfirmed: Boolean,
    ): DirectInviteProductResult {
        // Without the confirmed disclosure, nothing is signed or stored, and the caller gets
        // Unavailable rather than a gate or quota result.
        if (!DirectInviteProductDisclosurePolicy.allowsCreate(disclosureConfirmed)) return DirectInviteProductResult.Unavailable
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canCreate) return DirectInviteProductResult.GatePaused
        // A display name or recipient label that fails normalization ends the create before any
        // wallet access.
        val ownerDisplayName = AlneMexProfileDisplayNamePolicy.normalize(ownerDisplayNameInput)
            ?: return DirectInviteProductResult.Unavailable
        val senderRecipientLabel = DirectInviteSenderManagementPolicy.normalizedRecipientLabel(senderRecipientLabelInput)
            ?: return DirectInviteProductResult.Unavailable
        // CancellationException is rethrown so that coroutine cancellation still propagates. Any
        // other exception from loadWallet is treated like a missing wallet and gives Unavailable.
        val summary = try {
            walletRepository.loadWallet()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return DirectInviteProductResult.Unavailable
        // The stored wallet must agree with the loaded summary on address, public key, network
        // wire name and creation time. A mismatch in any one field, for example after a wallet
        // switch between the two reads, gives Unavailable.
        val wallet = walletRepository.loadStoredWallet()
            ?.takeIf {
                it.address == summary.address &&
                    it.publicKeyHex == summary.publicKeyHex &&
                    it.network == summary.network.wireName &&
                    it.createdAtMillis == summary.createdAtMillis
            }
            ?: return DirectInviteProductResult.Unavailable
        // The handle is resolved only after the wallet has been confirmed. Resolving it may adopt
        // an authenticated vault session as a side effect.
        val handle = currentProductHandle() ?: return DirectInviteProductResult.Unavailable
        // This one timestamp feeds the quota snapshot, the signed creation time and the initial
        // transition, so all three agree.
        val nowMillis = System.currentTimeMillis()
        val currentSnapshot = senderManagementSnapshot(handle, nowMillis)
            ?: return DirectInviteProductResult.Unavailable
        // The quota is checked before any signing or network work, so an over-quota create costs
        // nothing and leaves no record behind.
        if (!DirectInviteSenderManagementPolicy.canCreate(currentSnapshot)) return DirectInviteProductResult.Quota
        // Each create gets two fresh opaque ids, one for the invite and one for the request, and
        // is signed through the wallet repository. When prepareCreate returns null, the result is
        // GatePaused, not SecurityError.
        val prepared = client.prepareCreate(
            ownerAddress = wallet.address,
            ownerDisplayName = ownerDisplayName,
            ownerPublicKey = wallet.publicKeyHex,
            inviteId = newOpaqueId(),
            createRequestId = newOpaqueId(),
            createdAtMillis = nowMillis,
            signer = WalletRepositoryDirectInviteSigner(walletRepository),
        ) ?: return DirectInviteProductResult.GatePaused
        // Preparing and signing happen before this check. If the active handle changed meanwhile,
        // the record would be bound to a stale handle, so the create stops before anything is
        // persisted.
        if (walletRepository.directInviteRecoveryV3CurrentHandle() != handle) return DirectInviteProductResult.Conflict
        // A null from the transition factory means the prepared request could not form a valid
        // initial sender record. That is reported as SecurityError.
        val initial = DirectInviteRecoveryV3TransitionFactory.senderCreatePrepared(
            handle = handle,
            prepared = prepared,
            nowEpochMs = nowMillis,
            senderRecipientLabel = senderRecipientLabel,
        ) ?: return DirectInviteProductResult.SecurityError
        // AlreadyMatching is treated like Inserted, so a repeated insert of an identical record
        // carries on with the stored snapshot. Session adoption, guard and lock outcomes all
        // collapse to Unavailable.
        val inserted = when (val outcome = vault.insertRecordIfAbsent(handle, initial)) {
            is DirectInviteRecoveryV3InsertOutcome.Inserted -> outcome.snapshot
            is DirectInviteRecoveryV3InsertOutcome.AlreadyMatching -> outcome.snapshot
            DirectInviteRecoveryV3InsertOutcome.Conflict -> return DirectInviteProductResult.Conflict
            DirectInviteRecoveryV3InsertOutcome.SessionAdoptionRequired,
            DirectInviteRecoveryV3InsertOutcome.GuardRejected,
            DirectInviteRecoveryV3InsertOutcome.SecurityLocked,
            -> return DirectInviteProductResult.Unavailable
        }
        // The returned snapshot must hold exactly one record with the new record id. That record,
        // not the in-memory initial one, is the base for the later compare-and-swap.
        val active = inserted.records.singleOrNull { record -> record.recordId == initial.recordId }
            ?: return DirectInviteProductResult.Conflict
        // This check sits before the remote create, and the same check sits after it. The first
        // stops a send once the gate or wallet has changed. The second stops a response received
        // under one wallet from being committed after another wallet became active.
        createAuthorityFailure(handle, wallet)?.let { return it }
        val authoritativeResult = client.createExact(prepared)
        createAuthorityFailure(handle, wallet)?.let { return it }
        // The reducer folds any client result, not just a success, into the stored record, with a
        // fresh timestamp. A null means the result cannot be recorded, and it is translated by
        // mapClientFailure.
        val post = DirectInviteRecoveryV3PostEffectReducer.reduceCreate(
            current = active,
            result = authoritativeResult,
            nowEpochMs = System.currentTimeMillis(),
        ) ?: return mapClientFailure(authoritativeResult)
        // The commit happens before the result is checked for success. So a failure the reducer
        // accepted is still made durable, and a later restore or recovery can see it.
        val final = commit(handle, inserted, active, post)
            ?: return DirectInviteProductResult.Conflict
        val mutation = authoritativeResult as? DirectInviteClientResult.MutationSuccess
            ?: return mapClientFailure(authoritativeResult)
        // A success with any disposition other than Continue keeps the committed record but does
        // not show an invite to the user.
        if (mutation.disposition != DirectInviteClientResult.MutationSuccess.Disposition.Continue) {
            return DirectInviteProductResult.RecoveryRequired
        }
        val response = mutation.value
        // The invite is reported only when the committed record is in SenderShareReady and its
        // stored create response has the same bytes as the response just received. This way the
        // URL and expiry returned come from bytes that are now durable.
        if (final.flowPhase != DirectInviteRecoveryV3FlowPhase.SenderShareReady ||
            final.authenticatedResponses.create?.exactBytes()?.contentEquals(response.exactResponseBytes()) != true
        ) {
            return DirectInviteProductResult.Conflict
        }
        return DirectInviteProductResult.SenderActive(
            recordId = final.recordId,
            url = response.value.url,
            expiresAtMillis = response.value.signedCreate.expiresAtMillis,
            recipientLabel = final.senderRecipientLabel,
        )
    }

    /**
     * Rebuilds the share card of the newest sender invite that still has a verifiable, unexpired
     * create response. It reads only the vault and makes no network call. It returns null when
     * there is no handle, the vault is not Loaded, or no record qualifies.
     */
    fun restoreActiveSender(): DirectInviteProductResult.SenderActive? {
        val handle = currentProductHandle() ?: return null
        val snapshot = (vault.load(handle) as? DirectInviteRecoveryV3LoadOutcome.Loaded)?.snapshot ?: return null
        val now = System.currentTimeMillis()
        // The three stable sorts run in turn, so the last one decides first: the order is by
        // recordRevision, ties by updatedAtEpochMs, then createdAtEpochMs. For example, two
        // records at revision 5 updated at 10 and 20 come out with the one updated at 20 first.
        return snapshot.records
            .asSequence()
            .filter { it.role == DirectInviteRecoveryV3Role.Sender }
            .sortedByDescending { it.createdAtEpochMs }
            .sortedByDescending { it.updatedAtEpochMs }
            .sortedByDescending { it.recordRevision }
            .firstNotNullOfOrNull { record ->
                when (record.flowPhase) {
                    /**
                     * Revoke phases are still listed, because a revoke that has not been confirmed
                     * may not have taken effect. Those records are returned with needsRecovery
                     * set.
                     */
                    DirectInviteRecoveryV3FlowPhase.SenderShareReady,
                    DirectInviteRecoveryV3FlowPhase.SenderActive,
                    DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
                    DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
                    DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery,
                    -> {
                        // A record with no stored create response, or one whose response fails
                        // decoding and verification, is skipped, and the next candidate is tried.
                        val create = record.authenticatedResponses.create ?: return@firstNotNullOfOrNull null
                        val response = DirectInviteCodec.decodeCreateResponse(
                            body = create.exactBytes(),
                            verifier = NativeDirectInviteRawUtf8Verifier,
                        ) ?: return@firstNotNullOfOrNull null
                        // An expiry equal to now counts as expired. With expiresAtMillis 1000 and
                        // now 1000, the record is skipped.
                        if (response.signedCreate.expiresAtMillis <= now) return@firstNotNullOfOrNull null
                        DirectInviteProductResult.SenderActive(
                            recordId = record.recordId,
                            url = response.url,
                            expiresAtMillis = response.signedCreate.expiresAtMillis,
                            needsRecovery = record.flowPhase in setOf(
                                DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
                                DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
                                DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery,
                            ),
                            recipientLabel = record.senderRecipientLabel,
                        )
                    }
                    else -> null
                }
            }
    }

    /**
     * Like [restoreActiveSender], but when storage requires locked access it first establishes
     * passive-safety authority for the active wallet and then retries.
     */
    suspend fun restoreActiveSenderEnsuringPassiveSafety(): DirectInviteProductResult.SenderActive? {
        // The plain restore is tried first. The preflight is read only when that restore found
        // nothing, and only RequiresLockedAccess goes on to request passive-safety authority.
        restoreActiveSender()?.let { return it }
        if (vault.passiveSafetyArtifactsPreflight() != DirectInviteRecoveryV3StoragePreflight.RequiresLockedAccess) {
            return null
        }
        walletRepository.ensureDirectInviteRecoveryPassiveSafetyAuthority() ?: return null
        return restoreActiveSender()
    }

    /**
     * Returns null when no authenticated handle is current or the vault cannot be read.
     */
    fun restoreSenderManagement(nowMillis: Long = System.currentTimeMillis()): DirectInviteSenderManagementSnapshot? {
        // The handle lookup can itself adopt an authenticated session before the projection reads
        // the vault.
        val handle = currentProductHandle() ?: return null
        return senderManagementSnapshot(handle, nowMillis)
    }

    /**
     * Like [restoreSenderManagement], but when storage requires locked access it first establishes
     * passive-safety authority for the active wallet and then retries.
     */
    suspend fun restoreSenderManagementEnsuringPassiveSafety(
        nowMillis: Long = System.currentTimeMillis(),
    ): DirectInviteSenderManagementSnapshot? {
        // The same timestamp is passed to both attempts, so the retry projects the same instant as
        // the first try.
        restoreSenderManagement(nowMillis)?.let { return it }
        if (vault.passiveSafetyArtifactsPreflight() != DirectInviteRecoveryV3StoragePreflight.RequiresLockedAccess) {
            return null
        }
        walletRepository.ensureDirectInviteRecoveryPassiveSafetyAuthority() ?: return null
        return restoreSenderManagement(nowMillis)
    }

    /**
     * Inspects the eligible sender invites remotely and folds the observations into the
     * management snapshot. Claimed and expired observations are written back to the sender row.
     */
    suspend fun refreshSenderManagement(
        trigger: DirectInviteManagementRefreshTrigger,
        nowMillis: Long = System.currentTimeMillis(),
    ): DirectInviteSenderManagementSnapshot? {
        // A trigger outside the allowed set returns null, not the unrefreshed snapshot.
        if (!DirectInviteManagementRefreshPolicy.allowedTriggers.contains(trigger)) return null
        val handle = currentProductHandle() ?: return null
        val initial = senderManagementSnapshot(handle, nowMillis) ?: return null
        // When claiming is gated off, the local snapshot is returned tagged with the trigger, and
        // no remote inspect is made.
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return initial.withTrigger(trigger)
        }
        // Only items that the refresh policy selects and that carry a remote identity are
        // inspected. If none remain, nothing goes over the network.
        val decoderEligible = initial.items.filter(DirectInviteManagementRefreshPolicy::shouldInspect)
        val observedIdentities = decoderEligible.mapNotNull { it.remoteIdentity }
        if (observedIdentities.isEmpty()) return initial.withTrigger(trigger)
        // The semaphore caps concurrent inspects at four. All the async calls run inside
        // coroutineScope, so the method waits for every one of them. Results are keyed by record
        // id, and if two identities share a record id, the later one overwrites the earlier.
        val gate = Semaphore(4)
        val observed = coroutineScope {
            observedIdentities.associate { identity ->
                identity.recordId to async {
                    gate.withPermit {
                        senderRemoteObservation(client.inspectExact(identity.slug))
                    }
                }
            }.mapValues { (_, deferred) -> deferred.await() }
        }
        // The inspects can take a while. If the active handle changed meanwhile, the observations
        // belong to another session, so nothing is written.
        if (walletRepository.directInviteRecoveryV3CurrentHandle() != handle) return null

        // Claimed and expired observations are materialized on the sender row; once durable the
        // row itself carries the terminal state and the remote observation is dropped.
        val terminalResolved = observed.toMutableMap()
        // Terminal observations are written one record at a time. Active, Revoked, Recovery and
        // Security observations are passed through unchanged.
        observedIdentities.forEach { identity ->
            val terminal = when (val observation = observed[identity.recordId]) {
                DirectInviteSenderRemoteObservation.Claimed,
                DirectInviteSenderRemoteObservation.Expired,
                -> observation
                else -> null
            } ?: return@forEach
            // Durable drops the observation, because the row now shows the terminal phase itself.
            // Security replaces it, so a Claimed observation that could not be written shows as
            // Security.
            when (materializeAuthoritativeSenderTerminal(handle, identity, terminal, System.currentTimeMillis())) {
                SenderTerminalMaterializationResult.Durable -> terminalResolved.remove(identity.recordId)
                SenderTerminalMaterializationResult.Security -> terminalResolved[identity.recordId] = DirectInviteSenderRemoteObservation.Security
            }
        }
        // The handle is checked again after the writes, so the final projection never mixes two
        // sessions.
        if (walletRepository.directInviteRecoveryV3CurrentHandle() != handle) return null
        // The snapshot is projected from a fresh vault load, so rows just written are seen
        // together with the observations that remain.
        return senderManagementSnapshot(
            handle = handle,
            nowMillis = System.currentTimeMillis(),
            remoteObservations = terminalResolved,
        )?.withTrigger(trigger)
    }

    /**
     * The executor decides which records to revoke and collects the results. Each record goes
     * through the full single revoke below.
     */
    suspend fun revokeAll(snapshot: DirectInviteRevokeAllSnapshot): DirectInviteRevokeAllResult =
        DirectInviteRevokeAllExecutor.execute(snapshot) { recordId -> revoke(recordId) }

    fun restorePendingFastHandoff(): DirectInviteProductResult.VerifiedPreview? {
        // Resume is offered only when claiming is enabled, the latest claimant record has a
        // handoff transport, and the resume policy accepts its phase and transaction ids.
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) return null
        val handle = currentProductHandle() ?: return null
        val wallet = walletRepository.loadStoredWallet() ?: return null
        // Only the latest claimant record is considered, meaning the last one in stored order. An
        // older claimant with a pending handoff is not resumed here.
        val latest = loadLatestClaimant(handle) ?: return null
        val current = latest.second
        val transport = current.handoffTransport ?: return null
        val resumePhase = current.flowPhase
        val policyResumable = DirectInviteFastResumePolicy.isCandidate(
            phase = resumePhase,
            enqueuedAtEpochMs = transport.enqueuedAtEpochMs,
            preparedTxId = transport.preparedTxId,
            submittedTxId = transport.submittedTxId,
            observedTxId = transport.observedTxId,
        )
        if (!policyResumable) return null
        val ownerCapability = claimantOwnerCapability(current) ?: return null
        // The plan is rebuilt from the stored outer wire with the record's updatedAt as build
        // time. Its fastMessageId is then the key checked against the completion store.
        val plan = DirectInviteFastHandoffPlanner.plan(
            senderWallet = wallet.address,
            ownerWallet = ownerCapability.ownerAddress,
            ownerPublicKeyHex = ownerCapability.ownerPublicKey,
            exactOuterWire = transport.outerPayloadWire.exactBytes(),
            builtAtMillis = current.updatedAtEpochMs,
        ) ?: return null
        // A handoff already marked complete for this record, message and wallet pair is not
        // offered again.
        if (fastCompletionStore.isCompleted(
                recordId = current.recordId,
                fastMessageId = plan.envelope.fastMessageId,
                localWallet = wallet.address,
                peerWallet = ownerCapability.ownerAddress,
            )
        ) return null
        // previewFromRecord adds its own checks on phase and wallet binding, so it can still
        // return null at this point.
        return previewFromRecord(handle, current)
    }

    fun restoreVerifiedClaimantPreview(): DirectInviteProductResult.VerifiedPreview? {
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) return null
        val handle = currentProductHandle() ?: return null
        val current = loadLatestClaimant(handle)?.second ?: return null
        // Only a record sitting exactly in ClaimantVerifiedPreview gives a preview. Later claimant
        // phases are reported through other methods.
        if (current.flowPhase != DirectInviteRecoveryV3FlowPhase.ClaimantVerifiedPreview) return null
        return previewFromRecord(handle, current)
    }

    /**
     * True when the claimant record stores a decodable authenticated claim response.
     */
    fun hasDurableSuccessfulClaim(recordId: String): Boolean {
        val handle = currentProductHandle() ?: return false
        val record = loadRecord(handle, recordId)?.second ?: return false
        // The claim response is only decoded here, with no verifier passed. A stored claim
        // response that fails to decode counts as no successful claim.
        return record.role == DirectInviteRecoveryV3Role.Claimant &&
            record.authenticatedResponses.claim?.let { response ->
                DirectInviteCodec.decodeClaimResponse(response.exactBytes()) != null
            } == true
    }

    suspend fun revoke(recordId: String): DirectInviteProductResult {
        // Unlike the other entry points, revoke can go ahead without a current handle. When the
        // vault needs locked access, ensuring passive-safety authority supplies the handle. A
        // ProvenAbsent or Invalid preflight ends the revoke with Unavailable.
        val boundHandle = walletRepository.directInviteRecoveryV3CurrentHandle()
            ?: when (vault.passiveSafetyArtifactsPreflight()) {
                DirectInviteRecoveryV3StoragePreflight.RequiresLockedAccess ->
                    walletRepository.ensureDirectInviteRecoveryPassiveSafetyAuthority()
                DirectInviteRecoveryV3StoragePreflight.ProvenAbsent,
                DirectInviteRecoveryV3StoragePreflight.Invalid,
                -> null
            }
            ?: return DirectInviteProductResult.Unavailable
        // Even a handle obtained through passive safety must load or adopt the vault and still be
        // the current handle.
        val handle = authenticatedProductHandle(boundHandle) ?: return DirectInviteProductResult.Unavailable
        // A record id that is not present exactly once in the vault is a Conflict, not
        // Unavailable.
        val loaded = loadRecord(handle, recordId) ?: return DirectInviteProductResult.Conflict
        var current = loaded.second
        val wallet = walletRepository.loadStoredWallet() ?: return DirectInviteProductResult.Unavailable
        // The stored create request is verified again and must carry this wallet's address and
        // public key. Only the wallet that created an invite can sign its revoke.
        val createWire = current.preparedRequests.create ?: return DirectInviteProductResult.SecurityError
        val createRequest = DirectInviteCodec.parseAndVerifyCreateRequest(
            createWire.exactBytes(),
            NativeDirectInviteRawUtf8Verifier,
        ) ?: return DirectInviteProductResult.SecurityError
        if (createRequest.ownerAddress != wallet.address || createRequest.ownerPublicKey != wallet.publicKeyHex) {
            return DirectInviteProductResult.SecurityError
        }
        val request: PreparedDirectInviteRevokeRequest
        val snapshot: DirectInviteRecoveryV3VaultSnapshot
        // A revoke already prepared is replayed from its stored bytes. Those bytes must still
        // match this wallet, the invite id and the record's slug, so a revoke interrupted after
        // sending is repeated rather than re-signed.
        if (current.flowPhase in setOf(
                DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
                DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
                DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery,
            )
        ) {
            // An already prepared revoke is replayed exactly as stored.
            val revokeBytes = current.preparedRequests.revoke?.exactBytes()
                ?: return DirectInviteProductResult.SecurityError
            val revokeRequest = DirectInviteCodec.parseAndVerifyRevokeRequest(
                revokeBytes,
                NativeDirectInviteRawUtf8Verifier,
            ) ?: return DirectInviteProductResult.SecurityError
            if (revokeRequest.ownerAddress != wallet.address ||
                revokeRequest.ownerPublicKey != wallet.publicKeyHex ||
                revokeRequest.inviteId != createRequest.inviteId ||
                revokeRequest.slug != current.inviteSlug
            ) {
                return DirectInviteProductResult.SecurityError
            }
            request = PreparedDirectInviteRevokeRequest(revokeRequest, revokeBytes)
            // Nothing was committed on this branch, so the snapshot from the first load is still
            // the base for the later commit.
            snapshot = loaded.first
        } else {
            val inviteSlug = current.inviteSlug ?: return DirectInviteProductResult.SecurityError
            // A new revoke is signed for the record's slug and invite id, with a fresh opaque
            // request id.
            request = DirectInviteCodec.prepareRevoke(
                System.currentTimeMillis(),
                createRequest.inviteId,
                wallet.address,
                wallet.publicKeyHex,
                newOpaqueId(),
                inviteSlug,
                WalletRepositoryDirectInviteSigner(walletRepository),
            ) ?: return DirectInviteProductResult.SecurityError
            val prepared = DirectInviteRecoveryV3TransitionFactory.senderRevokePrepared(
                current,
                request,
                System.currentTimeMillis(),
            ) ?: return DirectInviteProductResult.Conflict
            // The prepared revoke is committed before any network call. If the process dies after
            // sending, the next attempt finds a revoke phase and replays the same request.
            current = commit(handle, loaded.first, current, prepared)
                ?: return DirectInviteProductResult.Conflict
            // The vault is reloaded because the commit changed the vault revision. The next
            // compare-and-swap needs the revision as it is after that commit.
            snapshot = loadRecord(handle, recordId)?.first ?: return DirectInviteProductResult.Conflict
        }
        // The handle and stored wallet are checked both before and after the remote revoke. A
        // change on either side returns Conflict without writing the outcome.
        if (walletRepository.directInviteRecoveryV3CurrentHandle() != handle ||
            walletRepository.loadStoredWallet() != wallet
        ) {
            return DirectInviteProductResult.Conflict
        }
        val result = client.revoke(request)
        if (walletRepository.directInviteRecoveryV3CurrentHandle() != handle ||
            walletRepository.loadStoredWallet() != wallet
        ) {
            return DirectInviteProductResult.Conflict
        }
        return when (result) {
            is DirectInviteClientResult.MutationSuccess -> {
                // Continue moves the record to SenderRevoked. Any other disposition moves it to
                // revoke recovery.
                val next = if (result.disposition == DirectInviteClientResult.MutationSuccess.Disposition.Continue) {
                    DirectInviteRecoveryV3TransitionFactory.senderRevoked(current, System.currentTimeMillis())
                } else {
                    DirectInviteRecoveryV3TransitionFactory.senderRevokeRecovery(current, System.currentTimeMillis())
                }
                // A failed or impossible commit returns Conflict even though the server may
                // already have revoked. The result follows the phase that was actually committed.
                if (next != null && commit(handle, snapshot, current, next) != null) {
                    if (next.flowPhase == DirectInviteRecoveryV3FlowPhase.SenderRevoked) {
                        DirectInviteProductResult.Revoked
                    } else {
                        DirectInviteProductResult.RecoveryRequired
                    }
                } else {
                    DirectInviteProductResult.Conflict
                }
            }
            is DirectInviteClientResult.ClientFailure -> {
                // The recovery phase is written on a best-effort basis. RecoveryRequired is
                // returned whether or not that commit succeeded.
                DirectInviteRecoveryV3TransitionFactory.senderRevokeRecovery(current, System.currentTimeMillis())
                    ?.let { commit(handle, snapshot, current, it) }
                DirectInviteProductResult.RecoveryRequired
            }
            // Gate and service failures leave the stored revoke phase as it was, so a later call
            // replays the same request. A read result from a mutation call is treated as a
            // security error.
            DirectInviteClientResult.GateOff -> DirectInviteProductResult.GatePaused
            is DirectInviteClientResult.ServiceFailure -> mapServiceFailure(result.error.code)
            is DirectInviteClientResult.ReadSuccess -> DirectInviteProductResult.SecurityError
        }
    }

    suspend fun inspectPending(expected: GrowthPendingInvite): DirectInviteProductResult {
        // Canonicalizing the pending invite and deriving its identity from the wallet binding hash
        // gives a transfer id. That transfer id is used as the claimant record id.
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) return DirectInviteProductResult.GatePaused
        val handle = currentProductHandle() ?: return DirectInviteProductResult.Unavailable
        val source = DirectInviteRecoveryV3B06Transfer.canonicalize(expected)
            ?: return DirectInviteProductResult.SecurityError
        val identity = DirectInviteRecoveryV3B06Transfer.deriveIdentity(source, handle.walletBindingHash)
            ?: return DirectInviteProductResult.SecurityError
        // When the record is not yet in the vault, the B06 transfer coordinator moves the pending
        // invite from the pending store into the vault, and the record is loaded again.
        var loaded = loadRecord(handle, identity.transferId)
        if (loaded == null) {
            val store = pendingStore ?: return DirectInviteProductResult.Unavailable
            val transfer = DirectInviteRecoveryV3B06TransferCoordinator(store, vault)
                .transfer(handle, System.currentTimeMillis())
            when (transfer.result) {
                // Each success outcome is accepted only when the transferred identity and target
                // record id equal the expected transfer id. Otherwise a different pending invite
                // was moved, and the result is Conflict.
                DirectInviteRecoveryV3B06Result.TargetPersisted,
                DirectInviteRecoveryV3B06Result.TargetPersistedSourcePresent,
                DirectInviteRecoveryV3B06Result.Complete,
                DirectInviteRecoveryV3B06Result.SameTransferId,
                -> {
                    val transferIdentity = transfer.identity ?: return DirectInviteProductResult.Conflict
                    if (transferIdentity.transferId != identity.transferId ||
                        transfer.target?.recordId != identity.transferId
                    ) return DirectInviteProductResult.Conflict
                    loaded = loadRecord(handle, identity.transferId)
                }
                // An expired pending invite that was discarded during transfer ends as
                // TerminalExpired, not Unavailable.
                DirectInviteRecoveryV3B06Result.ExpiredDiscarded -> return DirectInviteProductResult.TerminalExpired
                DirectInviteRecoveryV3B06Result.Conflict,
                DirectInviteRecoveryV3B06Result.SessionAdoptionRequired,
                -> return DirectInviteProductResult.Conflict
                DirectInviteRecoveryV3B06Result.GuardRejected -> return DirectInviteProductResult.SecurityError
                DirectInviteRecoveryV3B06Result.SecurityLocked -> return DirectInviteProductResult.RecoveryRequired
            }
        }
        // A transfer that reported success but left no loadable record gives Unavailable.
        val found = loaded ?: return DirectInviteProductResult.Unavailable
        val current = found.second
        // The record must be this transfer's claimant record, bound to the current wallet binding,
        // wallet revision and session epoch, and must carry the expected slug. Any mismatch is a
        // SecurityError.
        val sourceCompatible = current.recordId == identity.transferId &&
            current.role == DirectInviteRecoveryV3Role.Claimant &&
            current.walletBindingHash == handle.walletBindingHash &&
            current.walletRevision == handle.walletRevision &&
            current.walletSessionEpochHash == handle.walletSessionEpochHash &&
            current.inviteSlug == expected.opaqueSlug
        if (!sourceCompatible) return DirectInviteProductResult.SecurityError
        // A claimant already past the preview stage is reported as handoff pending or
        // recovery-required instead of being inspected again.
        pendingClaimantResult(current)?.let { return it }
        // When the record cannot move to inspecting, its existing preview is returned if it is
        // still resumable, and Conflict otherwise.
        val phase = DirectInviteRecoveryV3TransitionFactory.claimantInspecting(
            current,
            System.currentTimeMillis(),
        ) ?: return previewFromRecord(handle, current) ?: DirectInviteProductResult.Conflict
        // The inspecting phase is committed before the network call, so an interrupted inspect can
        // be seen on the next load.
        val inspecting = commit(handle, found.first, current, phase)
            ?: return DirectInviteProductResult.Conflict
        // The reload gives the vault revision after the inspecting commit, which the outcome
        // commits below compare against.
        val active = loadRecord(handle, inspecting.recordId) ?: return DirectInviteProductResult.Conflict
        val result = client.inspectExact(slug = inspecting.inviteSlug ?: "")
        // After the network call, both the handle and the claim gate are checked again. If either
        // changed, the response is dropped without being stored.
        if (walletRepository.directInviteRecoveryV3CurrentHandle() != handle) {
            return DirectInviteProductResult.Conflict
        }
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) return DirectInviteProductResult.GatePaused
        return when (result) {
            is DirectInviteClientResult.ReadSuccess -> {
                // The response is verified into a preview transition, and the result is committed
                // before it is used. A null transition means the response did not verify and gives
                // SecurityError.
                val verified = DirectInviteRecoveryV3TransitionFactory.claimantVerifiedPreview(
                    current = inspecting,
                    response = result.value,
                    nowEpochMs = System.currentTimeMillis(),
                ) ?: return DirectInviteProductResult.SecurityError
                val stored = commit(handle, active.first, inspecting, verified)
                    ?: return DirectInviteProductResult.Conflict
                val capability = DirectInviteCodec.capabilityFromVerifiedCreate(
                    result.value.value.signedCreate,
                ) ?: return DirectInviteProductResult.SecurityError
                // The committed record must be in ClaimantVerifiedPreview, and the signed create
                // must name a non-blank owner, before a preview is returned.
                if (stored.flowPhase != DirectInviteRecoveryV3FlowPhase.ClaimantVerifiedPreview ||
                    capability.ownerDisplayName.isBlank()
                ) {
                    return DirectInviteProductResult.Conflict
                }
                previewFromRecord(handle, stored) ?: DirectInviteProductResult.SecurityError
            }
            is DirectInviteClientResult.ServiceFailure -> {
                // AlreadyClaimed, Revoked, Expired and NotFound move the record to a terminal
                // phase, and other codes move it to inspect recovery. For example, NotFound
                // commits ClaimantTerminalUnavailable and returns Unavailable, while RateLimited
                // commits recovery and returns RateLimited.
                val terminal = terminalPhase(result.error.code)
                val transition = terminal?.let {
                    DirectInviteRecoveryV3TransitionFactory.claimantTerminal(
                        current = inspecting,
                        phase = it,
                        nowEpochMs = System.currentTimeMillis(),
                    )
                } ?: DirectInviteRecoveryV3TransitionFactory.claimantInspectRecovery(
                    current = inspecting,
                    nowEpochMs = System.currentTimeMillis(),
                )
                // The commit is best effort. Its failure does not change the result returned to
                // the caller.
                transition?.let { commit(handle, active.first, inspecting, it) }
                terminal?.let(::terminalResult) ?: mapServiceFailure(result.error.code)
            }
            is DirectInviteClientResult.ClientFailure -> {
                val transition = DirectInviteRecoveryV3TransitionFactory.claimantInspectRecovery(
                    current = inspecting,
                    nowEpochMs = System.currentTimeMillis(),
                )
                transition?.let { commit(handle, active.first, inspecting, it) }
                // A protocol violation is reported as a security error even though the record was
                // moved to recovery.
                if (result.reason == DirectInviteClientResult.Reason.ProtocolViolation) {
                    DirectInviteProductResult.SecurityError
                } else {
                    DirectInviteProductResult.RecoveryRequired
                }
            }
            DirectInviteClientResult.GateOff -> DirectInviteProductResult.GatePaused
            is DirectInviteClientResult.MutationSuccess -> DirectInviteProductResult.SecurityError
        }
    }

    /**
     * Prepares and sends the claim for a verified preview, persisting each step, and then
     * delivers the resulting owner handoff.
     */
    suspend fun connect(
        preview: DirectInviteProductResult.VerifiedPreview,
        claimantDisplayName: String,
        disclosureConfirmed: Boolean,
    ): DirectInviteProductResult {
        // connect moves a verified preview through bootstrap-prepared, claim-prepared, post-claim
        // and handoff-built. Each step is committed before the next side effect, and the vault is
        // reloaded after each commit for a fresh revision. A record already at
        // ClaimantHandoffBuilt skips straight to delivery.
        if (!DirectInviteProductDisclosurePolicy.allowsConnect(disclosureConfirmed)) {
            return DirectInviteProductResult.Unavailable
        }
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) return DirectInviteProductResult.GatePaused
        val handle = currentProductHandle() ?: return DirectInviteProductResult.Unavailable
        val wallet = walletRepository.loadStoredWallet() ?: return DirectInviteProductResult.Unavailable
        val first = loadRecord(handle, preview.recordId) ?: return DirectInviteProductResult.Conflict
        // The preview must still match the current handle and the stored record. A stale preview,
        // for example from an earlier session, gives Conflict.
        if (!preview.authorizes(handle, first.second)) return DirectInviteProductResult.Conflict
        if (first.second.flowPhase == DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt) {
            val outer = first.second.handoffTransport?.outerPayloadWire?.exactBytes()
                ?: return DirectInviteProductResult.SecurityError
            // The stored outer payload wire is sent as is, so a retried connect does not
            // re-encrypt, re-sign or claim again.
            return deliverBuiltHandoff(handle, first.second, wallet, outer)
        }
        // With no fast handoff channel, the same preview is handed back as retryable before
        // anything is signed or stored.
        if (!fastHandoff.available) return DirectInviteProductResult.HandoffRetryable(preview)
        // It is the claimant's own display name that is normalized here, despite the variable's
        // name.
        val ownerDisplayName = AlneMexProfileDisplayNamePolicy.normalize(claimantDisplayName)
            ?: return DirectInviteProductResult.Unavailable
        val inspect = first.second.authenticatedResponses.inspect
            ?: return DirectInviteProductResult.Conflict
        // The stored inspect response is verified again, and the owner capability comes from its
        // signed create. This capability supplies the encryption key, the invite id and the owner
        // address used below.
        val inspectResponse = DirectInviteCodec.decodeInspectResponse(
            body = inspect.exactBytes(),
            verifier = NativeDirectInviteRawUtf8Verifier,
        ) ?: return DirectInviteProductResult.SecurityError
        val capability = DirectInviteCodec.capabilityFromVerifiedCreate(
            request = inspectResponse.signedCreate,
        ) ?: return DirectInviteProductResult.SecurityError
        // The bootstrap carries the claimant's address, normalized name and public key, plus the
        // owner's signed create. It is encrypted to the owner's public key.
        val bootstrap = DirectInviteBootstrapCodec.encodeContactBootstrap(
            DirectInviteContactBootstrapV1(
                claimantAddress = wallet.address,
                claimantDisplayName = ownerDisplayName,
                claimantPublicKey = wallet.publicKeyHex,
                signedCreate = inspectResponse.signedCreate,
            ),
            NativeDirectInviteRawUtf8Verifier,
        ) ?: return DirectInviteProductResult.SecurityError
        // runCatching turns any exception from the native encryption into a null, and so into
        // SecurityError.
        val proofBacked = runCatching {
            NativeAlneMexCore.encryptKasiaUtf8(
                capability.ownerPublicKey,
                bootstrap.toString(Charsets.UTF_8),
            )
        }.getOrNull() ?: return DirectInviteProductResult.SecurityError
        // The ciphertext is encoded to its wire form and decoded back. The claim and the stored
        // record use the decoded form, and the handoff envelope carries the encoded string.
        val sealedWire = DirectInviteBootstrapCodec.encodeBootstrapCiphertext(proofBacked)
            ?: return DirectInviteProductResult.SecurityError
        val bootstrapWire = DirectInviteBootstrapCodec.decodeBootstrapCiphertext(sealedWire)
            ?: return DirectInviteProductResult.SecurityError
        val prepared = DirectInviteRecoveryV3TransitionFactory.claimantBootstrapPrepared(
            current = first.second,
            bootstrapCiphertext = bootstrapWire,
            nowEpochMs = System.currentTimeMillis(),
        ) ?: return DirectInviteProductResult.Conflict
        // The bootstrap is committed before the claim is signed. The record is then reloaded,
        // because the claim commit needs the vault revision as it is after this one.
        val storedBootstrap = commit(handle, first.first, first.second, prepared)
            ?: return DirectInviteProductResult.Conflict
        val bootstrapFresh = loadRecord(handle, preview.recordId) ?: return DirectInviteProductResult.Conflict
        // The claim is signed for the inspected slug and the capability's invite id, with a fresh
        // opaque claim id.
        val request = DirectInviteCodec.prepareClaim(
            bootstrapCiphertext = bootstrapWire,
            claimId = newOpaqueId(),
            claimantAddress = wallet.address,
            claimantPublicKey = wallet.publicKeyHex,
            createdAtMillis = System.currentTimeMillis(),
            inviteId = capability.inviteId,
            slug = inspectResponse.slug,
            signer = WalletRepositoryDirectInviteSigner(walletRepository),
        ) ?: return DirectInviteProductResult.SecurityError
        val claimPrepared = DirectInviteRecoveryV3TransitionFactory.claimantClaimPrepared(
            current = storedBootstrap,
            prepared = request,
            nowEpochMs = System.currentTimeMillis(),
        ) ?: return DirectInviteProductResult.Conflict
        val storedClaim = commit(handle, bootstrapFresh.first, storedBootstrap, claimPrepared)
            ?: return DirectInviteProductResult.Conflict
        val claimFresh = loadRecord(handle, preview.recordId) ?: return DirectInviteProductResult.Conflict
        // The gate, handle and wallet are checked both before and after sending the claim, so a
        // claim response is never committed for a different wallet.
        claimAuthorityFailure(handle, wallet)?.let { return it }
        // The dispatch policy runs the claim only when it allows it. A null from it gives
        // Unavailable.
        val dispatch = DirectInviteProductClaimDispatchPolicy.dispatch(disclosureConfirmed) {
            client.claimExact(request)
        } ?: return DirectInviteProductResult.Unavailable
        claimAuthorityFailure(handle, wallet)?.let { return it }
        // As with create, the reducer records any outcome, failures included. The record is
        // committed before the code checks whether the claim succeeded.
        val post = DirectInviteRecoveryV3PostEffectReducer.reduceClaim(
            current = storedClaim,
            result = dispatch,
            nowEpochMs = System.currentTimeMillis(),
        ) ?: return mapClientFailure(dispatch)
        val storedPost = commit(handle, claimFresh.first, storedClaim, post)
            ?: return DirectInviteProductResult.Conflict
        val mutation = dispatch as? DirectInviteClientResult.MutationSuccess
            ?: return mapClientFailure(dispatch)
        // A claim success with any disposition other than Continue stops before the handoff is
        // built, leaving the committed state for recovery.
        if (mutation.disposition != DirectInviteClientResult.MutationSuccess.Disposition.Continue) {
            return DirectInviteProductResult.RecoveryRequired
        }
        val response = mutation.value.value
        // The owner handoff bundles the sealed bootstrap string, the server receipt and the signed
        // claim, so the owner can check the claim and decrypt the bootstrap.
        val outer = DirectInviteBootstrapCodec.encodeOwnerHandoffEnvelope(
            DirectInviteOwnerHandoffEnvelopeV1(
                handoff = DirectInviteOwnerHandoffV1(
                    bootstrapCiphertextBase64Url = sealedWire,
                    receipt = response.receipt,
                    signedClaim = request.request,
                ),
            ),
            NativeDirectInviteRawUtf8Verifier,
        ) ?: return DirectInviteProductResult.SecurityError
        val fastPayload = encodePlaintextWrapper(outer) ?: return DirectInviteProductResult.SecurityError
        val routeAlias = DirectInviteRecoveryV3CompletionHashes.directRouteAlias(capability.ownerAddress)
            ?: return DirectInviteProductResult.SecurityError
        // The sealer gets the runtime gates and the wallet guard authority, and must produce an
        // outer wire bound to the expected handle, the owner's key and route alias, and the exact
        // plaintext and inner payload.
        val sealResult = DirectInviteRecoveryV3InitialKasiaSealer(
            gates = DirectInviteRecoveryV3RuntimeGateProvider,
            authority = WalletGuardRuntimeProvider.get(appContext).authority,
        ).seal(
            expectedHandle = handle,
            recipientPublicKeyHex = capability.ownerPublicKey,
            expectedFullAlias = routeAlias,
            exactPlaintextWrapper = fastPayload,
            expectedInnerPayload = outer,
        )
        // Only an Unpersisted seal result is used. GateOff gives GatePaused, and every other
        // result gives SecurityError.
        val fastOuterPayloadWire = (sealResult as? DirectInviteRecoveryV3InitialKasiaSealResult.Unpersisted)
            ?.outerWire
            ?.copyForD3Persistence()
            ?: return if (sealResult is DirectInviteRecoveryV3InitialKasiaSealResult.GateOff) {
                DirectInviteProductResult.GatePaused
            } else {
                DirectInviteProductResult.SecurityError
            }
        // The vault is reloaded for its latest revision, since the post-claim commit changed it.
        val currentPhase = loadRecord(handle, preview.recordId)?.first ?: return DirectInviteProductResult.Conflict
        val handoffBuilt = DirectInviteRecoveryV3TransitionFactory.claimantHandoffBuilt(
            current = storedPost,
            exactOwnerHandoff = outer,
            exactPlaintextWrapper = fastPayload,
            exactOuterPayloadWire = fastOuterPayloadWire,
            expectedFullAlias = routeAlias,
            nowEpochMs = System.currentTimeMillis(),
        ) ?: return DirectInviteProductResult.SecurityError
        // The built handoff is committed before the first send. resumeHandoff and a repeated
        // connect can then resend these exact bytes.
        val durableHandoff = commit(handle, currentPhase, storedPost, handoffBuilt)
            ?: return DirectInviteProductResult.Conflict
        return deliverBuiltHandoff(handle, durableHandoff, wallet, fastOuterPayloadWire)
    }

    /** Retries delivery of a handoff that has already been built and persisted. */
    suspend fun resumeHandoff(preview: DirectInviteProductResult.VerifiedPreview): DirectInviteProductResult {
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) return DirectInviteProductResult.GatePaused
        val handle = currentProductHandle() ?: return DirectInviteProductResult.Unavailable
        val wallet = walletRepository.loadStoredWallet() ?: return DirectInviteProductResult.Unavailable
        val record = loadRecord(handle, preview.recordId)?.second ?: return DirectInviteProductResult.Conflict
        // A preview that no longer matches the stored record, or a record not at
        // ClaimantHandoffBuilt, gives Conflict.
        if (!preview.authorizes(handle, record) ||
            record.flowPhase != DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt
        ) return DirectInviteProductResult.Conflict
        val outer = record.handoffTransport?.outerPayloadWire?.exactBytes()
            ?: return DirectInviteProductResult.SecurityError
        claimAuthorityFailure(handle, wallet)?.let { return it }
        return deliverBuiltHandoff(handle, record, wallet, outer)
    }

    /**
     * deliverBuiltHandoff is shared by connect and resumeHandoff. Delivery is idempotent per
     * record and message, because the completion store is checked before each send and marked only
     * through the materializer.
     */
    private suspend fun deliverBuiltHandoff(
        handle: ActiveWalletGuardHandle,
        built: DirectInviteRecoveryV3Record,
        wallet: StoredWallet,
        outer: ByteArray,
    ): DirectInviteProductResult {
        // The authority check repeats here because resumeHandoff and the built-handoff branch of
        // connect reach this point straight from a vault read.
        claimAuthorityFailure(handle, wallet)?.let { return it }
        val owner = claimantOwnerCapability(built) ?: return DirectInviteProductResult.SecurityError
        // The plan is derived from the outer wire and the record's updatedAt. Its fastMessageId is
        // the completion key for this handoff.
        val plan = DirectInviteFastHandoffPlanner.plan(
            senderWallet = wallet.address,
            ownerWallet = owner.ownerAddress,
            ownerPublicKeyHex = owner.ownerPublicKey,
            exactOuterWire = outer,
            builtAtMillis = built.updatedAtEpochMs,
        ) ?: return DirectInviteProductResult.SecurityError
        // A handoff already marked complete returns Completed without sending again.
        if (fastCompletionStore.isCompleted(built.recordId, plan.envelope.fastMessageId, wallet.address, owner.ownerAddress)) {
            return DirectInviteProductResult.Completed
        }
        return when (fastHandoff.send(plan)) {
            // A retryable send returns a preview when the record is still resumable, and
            // RecoveryRequired when it is not.
            DirectInviteFastHandoffSendResult.Retryable ->
                previewFromRecord(handle, built)?.let(DirectInviteProductResult::HandoffRetryable)
                    ?: DirectInviteProductResult.RecoveryRequired
            DirectInviteFastHandoffSendResult.SecurityTerminal -> DirectInviteProductResult.SecurityError
            is DirectInviteFastHandoffSendResult.Accepted -> {
                // The gate, handle and wallet are checked again before the peer is created
                // locally, since the send may have taken time.
                claimAuthorityFailure(handle, wallet)?.let { return it }
                // The completion callback marks the store for this record, message and wallet
                // pair. A false result is treated as retryable, so a later resume sends again.
                val completed = fastPeerMaterializer.materialize(
                    expectedHandle = handle,
                    localWallet = wallet.address,
                    peerWallet = owner.ownerAddress,
                    peerDisplayName = owner.ownerDisplayName,
                    nowMillis = System.currentTimeMillis(),
                    completion = {
                        fastCompletionStore.markCompleted(
                            recordId = built.recordId,
                            fastMessageId = plan.envelope.fastMessageId,
                            localWallet = wallet.address,
                            peerWallet = owner.ownerAddress,
                        )
                    },
                )
                if (!completed) {
                    previewFromRecord(handle, built)?.let(DirectInviteProductResult::HandoffRetryable)
                        ?: DirectInviteProductResult.RecoveryRequired
                } else {
                    DirectInviteProductResult.Completed
                }
            }
        }
    }

    /**
     * The owner capability is derived from the verified inspect response stored on the record. A
     * record with no inspect response, or one that fails verification, gives null.
     */
    private fun claimantOwnerCapability(record: DirectInviteRecoveryV3Record): DirectInviteCapabilityV1? {
        val inspect = record.authenticatedResponses.inspect ?: return null
        val response = DirectInviteCodec.decodeInspectResponse(
            body = inspect.exactBytes(),
            verifier = NativeDirectInviteRawUtf8Verifier,
        ) ?: return null
        return DirectInviteCodec.capabilityFromVerifiedCreate(response.signedCreate)
    }

    /**
     * Returns null when creation may go on. Otherwise it returns GatePaused if the create gate is
     * off, and Conflict if the current handle or stored wallet no longer equals the expected one.
     */
    private fun createAuthorityFailure(
        expectedHandle: ActiveWalletGuardHandle,
        expectedWallet: StoredWallet,
    ): DirectInviteProductResult? {
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canCreate) {
            return DirectInviteProductResult.GatePaused
        }
        return if (walletRepository.directInviteRecoveryV3CurrentHandle() == expectedHandle &&
            walletRepository.loadStoredWallet() == expectedWallet
        ) {
            null
        } else {
            DirectInviteProductResult.Conflict
        }
    }

    /**
     * Works like createAuthorityFailure but reads the claim gate. This is why claimant paths pause
     * when claiming is turned off even if creating is still allowed.
     */
    private fun claimAuthorityFailure(
        expectedHandle: ActiveWalletGuardHandle,
        expectedWallet: StoredWallet,
    ): DirectInviteProductResult? {
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteProductResult.GatePaused
        }
        return if (walletRepository.directInviteRecoveryV3CurrentHandle() == expectedHandle &&
            walletRepository.loadStoredWallet() == expectedWallet
        ) {
            null
        } else {
            DirectInviteProductResult.Conflict
        }
    }

    private fun previewFromRecord(
        handle: ActiveWalletGuardHandle,
        record: DirectInviteRecoveryV3Record,
    ): DirectInviteProductResult.VerifiedPreview? {
        // A preview is rebuilt only for a resumable phase and only for a record bound to the
        // current handle's wallet binding, wallet revision and session epoch.
        if (record.flowPhase !in resumablePreviewPhases ||
            record.walletBindingHash != handle.walletBindingHash ||
            record.walletRevision != handle.walletRevision ||
            record.walletSessionEpochHash != handle.walletSessionEpochHash
        ) return null
        val inspect = record.authenticatedResponses.inspect ?: return null
        val response = DirectInviteCodec.decodeInspectResponse(
            body = inspect.exactBytes(),
            verifier = NativeDirectInviteRawUtf8Verifier,
        ) ?: return null
        val capability = DirectInviteCodec.capabilityFromVerifiedCreate(response.signedCreate)
            ?: return null
        // The preview captures the handle's binding fields, the record revision and the inspect
        // response hash together with the verified owner identity.
        return DirectInviteProductResult.VerifiedPreview(
            recordId = record.recordId,
            ownerAddress = capability.ownerAddress,
            ownerDisplayName = capability.ownerDisplayName,
            walletBindingHash = handle.walletBindingHash,
            walletRevision = handle.walletRevision,
            walletSessionEpochHash = handle.walletSessionEpochHash,
            recordRevision = record.recordRevision,
            inspectResponseSha256 = record.authenticatedResponses.inspect?.wireSha256 ?: return null,
            provenance = VERIFIED_PREVIEW_PROVENANCE,
        )
    }

    /**
     * Maps claimant phases past the preview stage. Handoff phases give HandoffPending, claim and
     * receipt phases give RecoveryRequired, and every other phase gives null so the caller goes
     * on.
     */
    private fun pendingClaimantResult(record: DirectInviteRecoveryV3Record): DirectInviteProductResult? = when (record.flowPhase) {
        DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued,
        DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization,
        -> DirectInviteProductResult.HandoffPending
        DirectInviteRecoveryV3FlowPhase.ClaimantBootstrapPrepared,
        DirectInviteRecoveryV3FlowPhase.ClaimantClaimPrepared,
        DirectInviteRecoveryV3FlowPhase.ClaimantClaimInFlight,
        DirectInviteRecoveryV3FlowPhase.ClaimantClaimRecovery,
        DirectInviteRecoveryV3FlowPhase.ClaimantReceiptStored,
        -> DirectInviteProductResult.RecoveryRequired
        else -> null
    }

    /**
     * Returns null when the repository has no current handle or the vault rejects it.
     */
    private fun currentProductHandle(): ActiveWalletGuardHandle? {
        val handle = walletRepository.directInviteRecoveryV3CurrentHandle() ?: return null
        return authenticatedProductHandle(handle)
    }

    private fun authenticatedProductHandle(handle: ActiveWalletGuardHandle): ActiveWalletGuardHandle? {
        // Absent counts as accepted, so a wallet with no invites still gets a handle.
        // SessionAdoptionRequired triggers adoption, which is accepted when it adopts or loads.
        val accepted = when (vault.load(handle)) {
            DirectInviteRecoveryV3LoadOutcome.Absent,
            is DirectInviteRecoveryV3LoadOutcome.Loaded,
            -> true
            DirectInviteRecoveryV3LoadOutcome.SessionAdoptionRequired ->
                when (vault.adoptAuthenticatedSession(handle)) {
                    is DirectInviteRecoveryV3AdoptionOutcome.Adopted,
                    is DirectInviteRecoveryV3AdoptionOutcome.Loaded,
                    -> true
                    DirectInviteRecoveryV3AdoptionOutcome.Conflict,
                    DirectInviteRecoveryV3AdoptionOutcome.GuardRejected,
                    DirectInviteRecoveryV3AdoptionOutcome.SecurityLocked,
                    -> false
                }
            DirectInviteRecoveryV3LoadOutcome.GuardRejected,
            DirectInviteRecoveryV3LoadOutcome.SecurityLocked,
            -> false
        }
        // The handle is compared with the repository's current one after any adoption, so a wallet
        // switch during the load gives null.
        return handle.takeIf { accepted && walletRepository.directInviteRecoveryV3CurrentHandle() == handle }
    }

    private fun loadLatestClaimant(
        handle: ActiveWalletGuardHandle,
    ): Pair<DirectInviteRecoveryV3VaultSnapshot, DirectInviteRecoveryV3Record>? {
        // Unlike senderManagementSnapshot, an Absent vault gives null here.
        val outcome = vault.load(handle) as? DirectInviteRecoveryV3LoadOutcome.Loaded ?: return null
        val snapshot = outcome.snapshot ?: return null
        // asReversed picks the last claimant record in stored list order, not the one with the
        // newest timestamp.
        val record = snapshot.records.asReversed().firstOrNull {
            it.role == DirectInviteRecoveryV3Role.Claimant
        } ?: return null
        return snapshot to record
    }

    private fun loadRecord(
        handle: ActiveWalletGuardHandle,
        recordId: String,
    ): Pair<DirectInviteRecoveryV3VaultSnapshot, DirectInviteRecoveryV3Record>? {
        // The record id goes to the vault load as well, and the returned snapshot must hold
        // exactly one record with that id.
        val outcome = vault.load(handle, recordId) as? DirectInviteRecoveryV3LoadOutcome.Loaded ?: return null
        val snapshot = outcome.snapshot ?: return null
        val record = snapshot.records.singleOrNull { it.recordId == recordId } ?: return null
        return snapshot to record
    }

    /**
     * Absent maps to the Empty snapshot. Session, guard and lock outcomes give null, which the
     * callers pass on as null or as Unavailable.
     */
    private fun senderManagementSnapshot(
        handle: ActiveWalletGuardHandle,
        nowMillis: Long,
        remoteObservations: Map<String, DirectInviteSenderRemoteObservation> = emptyMap(),
    ): DirectInviteSenderManagementSnapshot? = when (val outcome = vault.load(handle)) {
        DirectInviteRecoveryV3LoadOutcome.Absent -> DirectInviteSenderManagementSnapshot.Empty
        is DirectInviteRecoveryV3LoadOutcome.Loaded -> DirectInviteSenderManagementProjector.project(
            records = outcome.snapshot.records,
            nowMillis = nowMillis,
            remoteObservations = remoteObservations,
        )
        DirectInviteRecoveryV3LoadOutcome.SessionAdoptionRequired,
        DirectInviteRecoveryV3LoadOutcome.GuardRejected,
        DirectInviteRecoveryV3LoadOutcome.SecurityLocked,
        -> null
    }

    /**
     * Maps one inspect result to an observation. Only the three definitive service codes become
     * Claimed, Revoked or Expired, and anything else becomes Recovery or Security.
     */
    internal fun senderRemoteObservation(result: DirectInviteClientResult<*>): DirectInviteSenderRemoteObservation {
        return when (result) {
            is DirectInviteClientResult.ReadSuccess -> DirectInviteSenderRemoteObservation.Active
            is DirectInviteClientResult.ServiceFailure ->
                when (result.error.code) {
                    DirectInviteErrorCode.AlreadyClaimed -> DirectInviteSenderRemoteObservation.Claimed
                    DirectInviteErrorCode.Revoked -> DirectInviteSenderRemoteObservation.Revoked
                    DirectInviteErrorCode.Expired -> DirectInviteSenderRemoteObservation.Expired
                    else -> if (result.error.code.retryable) {
                        DirectInviteSenderRemoteObservation.Recovery
                    } else {
                        DirectInviteSenderRemoteObservation.Security
                    }
                }
            is DirectInviteClientResult.ClientFailure -> when (result.reason) {
                DirectInviteClientResult.Reason.Transport,
                DirectInviteClientResult.Reason.MutationTransportAmbiguous,
                -> DirectInviteSenderRemoteObservation.Recovery
                DirectInviteClientResult.Reason.InvalidInput,
                DirectInviteClientResult.Reason.ProtocolViolation,
                -> DirectInviteSenderRemoteObservation.Security
            }
            // A closed gate is treated as retryable. A mutation success from a read inspect cannot
            // be expected, so it counts as Security.
            DirectInviteClientResult.GateOff -> DirectInviteSenderRemoteObservation.Recovery
            is DirectInviteClientResult.MutationSuccess -> DirectInviteSenderRemoteObservation.Security
        }
    }

    /**
     * Writes a Claimed or Expired observation onto the sender row with compare-and-swap. It
     * returns Durable when the row shows that terminal state, whether written now or earlier, and
     * Security in every other case.
     */
    private fun materializeAuthoritativeSenderTerminal(
        handle: ActiveWalletGuardHandle,
        identity: DirectInviteSenderRemoteIdentity,
        observation: DirectInviteSenderRemoteObservation,
        observedAtMillis: Long,
    ): SenderTerminalMaterializationResult {
        // A lost compare-and-swap race is retried a bounded number of times, each time from the
        // freshly loaded row.
        repeat(senderTerminalCasAttempts) {
            // Each attempt first checks that the handle is still current, so a wallet switch stops
            // the retries.
            if (walletRepository.directInviteRecoveryV3CurrentHandle() != handle) {
                return SenderTerminalMaterializationResult.Security
            }
            val (snapshot, row) = loadRecord(handle, identity.recordId)
                ?: return SenderTerminalMaterializationResult.Security
            // A row that already records this terminal state counts as Durable without a write, so
            // repeated refreshes make no further changes.
            if (DirectInviteSenderAuthoritativeTerminalPolicy.isDurableMatch(row, identity, observation)) {
                return SenderTerminalMaterializationResult.Durable
            }
            if (row.flowPhase in setOf(
                    DirectInviteRecoveryV3FlowPhase.SenderRevoked,
                    DirectInviteRecoveryV3FlowPhase.SenderConsumed,
                    DirectInviteRecoveryV3FlowPhase.SenderExpired,
                    DirectInviteRecoveryV3FlowPhase.SenderTerminalSecurity,
                )
            ) {
                // The row already holds a different terminal phase.
                return SenderTerminalMaterializationResult.Security
            }
            // The write time never goes behind the row's own time. An observation at 1000 on a row
            // updated at 1500 is written at 1500.
            val nowMillis = maxOf(observedAtMillis, row.updatedAtEpochMs)
            val replacement = DirectInviteSenderAuthoritativeTerminalPolicy.replacement(
                current = row,
                identity = identity,
                observation = observation,
                nowEpochMs = nowMillis,
            ) ?: return SenderTerminalMaterializationResult.Security
            when (
                val outcome = vault.compareAndSwap(
                    expectedHandle = handle,
                    expectedVaultRevision = snapshot.vaultRevision,
                    recordId = row.recordId,
                    expectedRecordRevision = row.recordRevision,
                    replacement = replacement,
                )
            ) {
                is DirectInviteRecoveryV3CompareAndSwapOutcome.Updated -> {
                    // After an update, the row read back from the returned snapshot must itself
                    // match the observation.
                    val updated = outcome.snapshot.records.singleOrNull { it.recordId == identity.recordId }
                    return if (updated != null && DirectInviteSenderAuthoritativeTerminalPolicy.isDurableMatch(
                            updated,
                            identity,
                            observation,
                        )
                    ) {
                        SenderTerminalMaterializationResult.Durable
                    } else {
                        SenderTerminalMaterializationResult.Security
                    }
                }
                // A lost race falls through to the next attempt, which reloads the row and vault
                // revision.
                DirectInviteRecoveryV3CompareAndSwapOutcome.Conflict -> Unit
                DirectInviteRecoveryV3CompareAndSwapOutcome.SessionAdoptionRequired,
                DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected,
                DirectInviteRecoveryV3CompareAndSwapOutcome.SecurityLocked,
                -> return SenderTerminalMaterializationResult.Security
            }
        }
        // Reached only after every attempt lost the compare-and-swap race.
        return SenderTerminalMaterializationResult.Security
    }

    /**
     * Commits a replacement only if neither the vault revision nor the record revision has moved
     * since the snapshot was read. This is why callers reload after each commit before committing
     * again. Every outcome except Updated gives null, which callers report as Conflict.
     */
    private fun commit(
        handle: ActiveWalletGuardHandle,
        snapshot: DirectInviteRecoveryV3VaultSnapshot,
        current: DirectInviteRecoveryV3Record,
        replacement: DirectInviteRecoveryV3Record,
    ): DirectInviteRecoveryV3Record? =
        when (
            val outcome = vault.compareAndSwap(
                expectedHandle = handle,
                expectedVaultRevision = snapshot.vaultRevision,
                recordId = current.recordId,
                expectedRecordRevision = current.recordRevision,
                replacement = replacement,
            )
        ) {
            is DirectInviteRecoveryV3CompareAndSwapOutcome.Updated ->
                outcome.snapshot.records.singleOrNull { it.recordId == current.recordId }
            DirectInviteRecoveryV3CompareAndSwapOutcome.Conflict,
            DirectInviteRecoveryV3CompareAndSwapOutcome.SessionAdoptionRequired,
            DirectInviteRecoveryV3CompareAndSwapOutcome.GuardRejected,
            DirectInviteRecoveryV3CompareAndSwapOutcome.SecurityLocked,
            -> null
        }

    /**
     * ClientFailure reasons other than protocol violation and invalid input, such as transport
     * failures, are treated as recoverable. A mutation success reaches this point only when the
     * reducer refused it, and it asks for recovery.
     */
    private fun mapClientFailure(result: DirectInviteClientResult<*>): DirectInviteProductResult = when (result) {
        is DirectInviteClientResult.ServiceFailure -> mapServiceFailure(result.error.code)
        is DirectInviteClientResult.ClientFailure -> when (result.reason) {
            DirectInviteClientResult.Reason.ProtocolViolation,
            DirectInviteClientResult.Reason.InvalidInput,
            -> DirectInviteProductResult.SecurityError
            else -> DirectInviteProductResult.RecoveryRequired
        }
        DirectInviteClientResult.GateOff -> DirectInviteProductResult.GatePaused
        is DirectInviteClientResult.MutationSuccess -> DirectInviteProductResult.RecoveryRequired
        is DirectInviteClientResult.ReadSuccess -> DirectInviteProductResult.SecurityError
    }

    /**
     * The five listed codes map to their own results. Other codes become RecoveryRequired when
     * marked retryable, and SecurityError when not.
     */
    private fun mapServiceFailure(code: DirectInviteErrorCode): DirectInviteProductResult = when (code) {
        DirectInviteErrorCode.AlreadyClaimed -> DirectInviteProductResult.TerminalConsumed
        DirectInviteErrorCode.Revoked -> DirectInviteProductResult.TerminalRevoked
        DirectInviteErrorCode.Expired -> DirectInviteProductResult.TerminalExpired
        DirectInviteErrorCode.QuotaExceeded -> DirectInviteProductResult.Quota
        DirectInviteErrorCode.RateLimited -> DirectInviteProductResult.RateLimited
        else -> if (code.retryable) DirectInviteProductResult.RecoveryRequired else DirectInviteProductResult.SecurityError
    }

    /**
     * NotFound is terminal only for claimant inspection, where it gives a terminal phase.
     * mapServiceFailure has no case for it.
     */
    private fun terminalPhase(code: DirectInviteErrorCode): DirectInviteRecoveryV3FlowPhase? = when (code) {
        DirectInviteErrorCode.AlreadyClaimed -> DirectInviteRecoveryV3FlowPhase.ClaimantTerminalConsumed
        DirectInviteErrorCode.Revoked -> DirectInviteRecoveryV3FlowPhase.ClaimantTerminalRevoked
        DirectInviteErrorCode.Expired -> DirectInviteRecoveryV3FlowPhase.ClaimantTerminalExpired
        DirectInviteErrorCode.NotFound -> DirectInviteRecoveryV3FlowPhase.ClaimantTerminalUnavailable
        else -> null
    }

    /**
     * ClaimantTerminalUnavailable, from NotFound, falls to the default case and gives Unavailable.
     */
    private fun terminalResult(phase: DirectInviteRecoveryV3FlowPhase): DirectInviteProductResult = when (phase) {
        DirectInviteRecoveryV3FlowPhase.ClaimantTerminalConsumed -> DirectInviteProductResult.TerminalConsumed
        DirectInviteRecoveryV3FlowPhase.ClaimantTerminalRevoked -> DirectInviteProductResult.TerminalRevoked
        DirectInviteRecoveryV3FlowPhase.ClaimantTerminalExpired -> DirectInviteProductResult.TerminalExpired
        else -> DirectInviteProductResult.Unavailable
    }

    companion object {
        /**
         * Wires the production dependencies. Returns null when no direct-invite client or
         * installed runtime is available.
         */
        fun create(
            context: Context,
            walletRepository: WalletRepository,
            pendingStore: GrowthPendingInviteStore?,
        ): DirectInviteProductOrchestrator? {
            // Returns null when there is no direct-invite client or no installed runtime. The
            // client is fetched before the runtime is checked.
            val client = GrowthAppGateBridge.directInviteClient() ?: return null
            if (!GrowthAppGateBridge.hasInstalledRuntime()) return null
            // Every collaborator is built from the application context, so the orchestrator never
            // holds a caller's own context.
            val vault = DirectInviteRecoveryV3VaultStoreProvider.get(context.applicationContext)
            val handoff = DirectInviteFastPushHandoffPort()
            val completionStore = DirectInviteFastCompletionStore(context.applicationContext)
            val database = AlneMexDatabaseProvider.get(context.applicationContext)
            val materializer = DirectInviteFastRoomPeerMaterializer(
                context = context.applicationContext,
                database = database,
                walletRepository = walletRepository,
            )
            return DirectInviteProductOrchestrator(
                walletRepository = walletRepository,
                client = client,
                vault = vault,
                pendingStore = pendingStore,
                fastHandoff = handoff,
                fastCompletionStore = completionStore,
                fastPeerMaterializer = materializer,
                appContext = context.applicationContext,
            )
        }

        /**
         * The bound on compare-and-swap attempts when writing a sender terminal phase. When every
         * attempt loses the race, the result is Security.
         */
        private const val senderTerminalCasAttempts = 3
        // Serializes invite creation across all orchestrator instances.
        private val senderCreateMutex = Mutex()
    }
}
