/*
 * Handles an incoming transaction for the active wallet by classifying its payload. For an
 * intercepted direct invite, it opens the wrapper, checks it layer by layer, stores a record in
 * the vault and then confirms the raw transaction. Every failed integrity check ends in
 * SecurityTerminal, while gate-off, guard, vault-conflict and retryable outcomes end in
 * ConsumedPending. Vault writes must run in order: insertRecordIfAbsent first, and then
 * compare-and-swap commits keyed to that snapshot's vault revision and the record's own revision.
 * The claim gate is read twice: once before anything is opened, and again just before the network
 * fetch.
 */
package com.alnemex.android.growth

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.protocol.DirectInviteBootstrapCodec
import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.protocol.NativeDirectInviteRawUtf8Verifier
import com.alnemex.android.wallet.ActiveWalletGuardHandle

/**
 * The raw transaction client and the gate provider default to a fresh client and the runtime gate
 * provider when no others are passed.
 */
internal class DirectInviteRecoveryV3OwnerIngressCoordinator(
    private val vaultStore: DirectInviteRecoveryV3VaultStore,
    private val initialOpen: DirectInviteRecoveryV3InitialIngressOpenPrimitive,
    private val rawTransactions: DirectInviteRecoveryV3RawTransactionClient =
        DirectInviteRecoveryV3RawTransactionClient(),
    private val gates: DirectInviteRecoveryV3EffectiveGateProvider =
        DirectInviteRecoveryV3RuntimeGateProvider,
) {
    /**
     * Returns NotIntercepted for payloads the classifier does not claim, and Persisted only when a
     * record is confirmed in the vault. For claimed payloads it otherwise returns ConsumedPending
     * or SecurityTerminal. The raw fetch later checks its transaction against transactionId.
     */
    fun ingest(
        expectedHandle: ActiveWalletGuardHandle,
        wallet: StoredWallet,
        indexerAlias: String?,
        exactPayloadWire: ByteArray?,
        transientContextualSender: String?,
        transactionId: String,
        nowEpochMs: Long,
    ): DirectInviteProductOwnerIngressResult {
        // Normalizes the sender once so that all later comparisons use the same form: "  Ab1 "
        // becomes "ab1", and a null or blank value becomes null.
        val sender = transientContextualSender
            ?.trim()
            ?.lowercase()
            ?.takeIf(String::isNotEmpty)
        val classified = DirectInviteRecoveryV3IngressClassifier.classify(
            indexerAlias = indexerAlias,
            exactPayloadWire = exactPayloadWire,
            transientContextualSender = sender,
        )
        // A retained direct candidate is consumed as pending, only an intercepted one takes the
        // full path, and any other classification is left to other handlers.
        return when (classified) {
            is DirectInviteRecoveryV3IngressClassification.DirectCandidateRetained ->
                DirectInviteProductOwnerIngressResult.ConsumedPending
            is DirectInviteRecoveryV3IngressClassification.DirectIntercepted -> {
                // Both early exits run before the open step, so nothing is opened or stored while
                // claiming is off or when there is no sender.
                if (!gates.current().canClaim) {
                    return DirectInviteProductOwnerIngressResult.ConsumedPending
                }
                if (sender == null) {
                    return DirectInviteProductOwnerIngressResult.ConsumedPending
                }
                // Gate-off and guard rejection from the open step count as pending and may be
                // retried, and only an explicit terminal request ends terminally.
                when (val opened = initialOpen.open(expectedHandle, classified)) {
                    DirectInviteRecoveryV3InitialIngressOpenResult.GateOff,
                    DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected,
                    -> DirectInviteProductOwnerIngressResult.ConsumedPending
                    DirectInviteRecoveryV3InitialIngressOpenResult.SecurityTerminalRequired ->
                        DirectInviteProductOwnerIngressResult.SecurityTerminal
                    is DirectInviteRecoveryV3InitialIngressOpenResult.Opened -> {
                        val wrapper = opened.plaintext
                        if (!wrapper.isWalletProduced) {
                            return DirectInviteProductOwnerIngressResult.SecurityTerminal
                        }
                        val validated = DirectInviteRecoveryV3PlaintextWrapperValidator
                            .validateStructure(wrapper.exactPlaintextBytes())
                        // Any validation result that does not yield an inner payload ends as
                        // SecurityTerminal.
                        val inner = (validated as? DirectInviteRecoveryV3WrapperValidationResult.Verified)
                            ?.exactInnerPayload
                            ?: return when (validated) {
                                is DirectInviteRecoveryV3WrapperValidationResult.SecurityTerminalRequired ->
                                    DirectInviteProductOwnerIngressResult.SecurityTerminal
                                is DirectInviteRecoveryV3WrapperValidationResult.Verified ->
                                    DirectInviteProductOwnerIngressResult.SecurityTerminal
                            }
                        val decoded = DirectInviteBootstrapCodec.decodeOwnerHandoffEnvelope(
                            inner.exactBytes(),
                            NativeDirectInviteRawUtf8Verifier,
                        ) ?: return DirectInviteProductOwnerIngressResult.SecurityTerminal
                        val claim = decoded.handoff.signedClaim
                        // The signed claim must name the normalized sender and carry a non-blank
                        // key and slug. The wallet must not be invited by its own address. The
                        // wrapper alias must equal the direct-route alias derived from this
                        // wallet's address.
                        if (
                            claim.claimantAddress != sender ||
                            claim.claimantPublicKey.isBlank() ||
                            claim.slug.isBlank() ||
                            wallet.address == sender ||
                            wrapper.alias != DirectInviteRecoveryV3CompletionHashes.directRouteAlias(wallet.address)
                        ) {
                            return DirectInviteProductOwnerIngressResult.SecurityTerminal
                        }
                        val bootstrap = DirectInviteBootstrapCodec.decodeBootstrapCiphertext(
                            decoded.handoff.bootstrapCiphertextBase64Url,
                        ) ?: return DirectInviteProductOwnerIngressResult.SecurityTerminal
                        // Ties the decoded bootstrap bytes to the signed claim: their SHA-256 must
                        // equal the hash the claim carries.
                        if (DirectInviteRecoveryV3CompletionHashes.sha256(bootstrap) != claim.bootstrapCiphertextHash) {
                            return DirectInviteProductOwnerIngressResult.SecurityTerminal
                        }
                        val receiptVerify = DirectInviteCodec.prepareReceiptVerify(
                            claim.slug,
                            decoded.handoff.receipt,
                        ) ?: return DirectInviteProductOwnerIngressResult.SecurityTerminal
                        val outerWire = classified.exactOuterWire()
                        // Builds the record to store from the exact bytes of each layer (outer
                        // wire, wrapper plaintext, inner payload, bootstrap and receipt body). It
                        // adds the SHA-256 of the receipt's canonical JSON encoded as UTF-8. A
                        // null result ends terminally.
                        val eligible = ownerPausedBeforeRaw(
                            expectedHandle,
                            transactionId,
                            sender,
                            wrapper.alias,
                            outerWire,
                            DirectInviteRecoveryV3ExactWire(wrapper.exactPlaintextBytes()),
                            inner,
                            DirectInviteRecoveryV3ExactWire(bootstrap),
                            claim.slug,
                            DirectInviteRecoveryV3ExactWire(receiptVerify.exactBodyBytes()),
                            DirectInviteRecoveryV3CompletionHashes.sha256(
                                decoded.handoff.receipt.canonicalJson().toByteArray(Charsets.UTF_8),
                            ),
                            nowEpochMs,
                        ) ?: return DirectInviteProductOwnerIngressResult.SecurityTerminal
                        // A record that already exists and matches returns its snapshot just as a
                        // fresh insert does, so repeated delivery continues from the stored state.
                        // Every other outcome leaves the transaction pending.
                        val inserted = vaultStore.insertRecordIfAbsent(expectedHandle, eligible)
                        val snapshot = when (inserted) {
                            is DirectInviteRecoveryV3InsertOutcome.Inserted -> inserted.snapshot
                            is DirectInviteRecoveryV3InsertOutcome.AlreadyMatching -> inserted.snapshot
                            DirectInviteRecoveryV3InsertOutcome.Conflict,
                            DirectInviteRecoveryV3InsertOutcome.SessionAdoptionRequired,
                            DirectInviteRecoveryV3InsertOutcome.GuardRejected,
                            DirectInviteRecoveryV3InsertOutcome.SecurityLocked,
                            -> return DirectInviteProductOwnerIngressResult.ConsumedPending
                        }
                        // Zero records, or more than one, with the eligible id in the snapshot are
                        // treated as pending rather than guessed at.
                        val record = snapshot.records.singleOrNull {
                            it.recordId == eligible.recordId
                        } ?: return DirectInviteProductOwnerIngressResult.ConsumedPending
                        // A record already in OwnerReceiptVerifyPending is reported as persisted
                        // without another fetch. Only OwnerGatePaused goes on to the raw check,
                        // and every other phase is pending.
                        val target = when (record.flowPhase) {
                            DirectInviteRecoveryV3FlowPhase.OwnerReceiptVerifyPending ->
                                return DirectInviteProductOwnerIngressResult.Persisted(record.recordId)
                            DirectInviteRecoveryV3FlowPhase.OwnerGatePaused -> record
                            else -> return DirectInviteProductOwnerIngressResult.ConsumedPending
                        }
                        // The gate is read again because the vault insert happened after the first
                        // check, and a gate turned off in between must stop the network fetch.
                        if (!gates.current().canClaim) {
                            return DirectInviteProductOwnerIngressResult.ConsumedPending
                        }
                        return when (val fetched = rawTransactions.fetch(transactionId)) {
                            is DirectInviteRecoveryV3RawTransactionResult.Retryable ->
                                DirectInviteProductOwnerIngressResult.ConsumedPending
                            is DirectInviteRecoveryV3RawTransactionResult.SecurityTerminal -> {
                                // The replacement record is committed best-effort: the commit
                                // result is ignored, so SecurityTerminal is returned even if the
                                // compare-and-swap loses. A null replacement skips the commit.
                                val paused = ownerSecurityTerminal(target, nowEpochMs)
                                    ?: return DirectInviteProductOwnerIngressResult.SecurityTerminal
                                commit(expectedHandle, snapshot, target, paused)
                                DirectInviteProductOwnerIngressResult.SecurityTerminal
                            }
                            is DirectInviteRecoveryV3RawTransactionResult.Verified -> {
                                // The fetched id must also match, and the payload must byte-equal
                                // the classified outer wire. An empty input list fails on its own,
                                // because all() returns true for an empty list.
                                val transaction = fetched.transaction
                                // Every resolved input must come from the contextual sender.
                                val exact = transaction.transactionId == transactionId &&
                                    transaction.payload.exactBytes() contentEquals outerWire.exactBytes() &&
                                    transaction.resolvedInputAddresses.isNotEmpty() &&
                                    transaction.resolvedInputAddresses.all { it == sender }
                                if (!exact) {
                                    val paused = ownerSecurityTerminal(target, nowEpochMs)
                                        ?: return DirectInviteProductOwnerIngressResult.SecurityTerminal
                                    commit(expectedHandle, snapshot, target, paused)
                                    return DirectInviteProductOwnerIngressResult.SecurityTerminal
                                }
                                // Persisted is returned only when the compare-and-swap succeeds.
                                // If another writer changed the vault or record revision after the
                                // snapshot, the result stays pending.
                                val verified = ownerRawVerified(target, transactionId, nowEpochMs)
                                    ?: return DirectInviteProductOwnerIngressResult.SecurityTerminal
                                if (commit(expectedHandle, snapshot, target, verified)) {
                                    DirectInviteProductOwnerIngressResult.Persisted(target.recordId)
                                } else {
                                    DirectInviteProductOwnerIngressResult.ConsumedPending
                                }
                            }
                        }
                    }
                }
            }
            else -> DirectInviteProductOwnerIngressResult.NotIntercepted
        }
    }

    /**
     * The swap succeeds only if the handle still matches, the vault is still at the snapshot's
     * revision and the record is still at its read revision. Any outcome other than Updated
     * returns false, for example when another write bumped either revision in between.
     */
    private fun commit(
        handle: ActiveWalletGuardHandle,
        snapshot: DirectInviteRecoveryV3VaultSnapshot,
        current: DirectInviteRecoveryV3Record,
        replacement: DirectInviteRecoveryV3Record,
    ): Boolean = vaultStore.compareAndSwap(
        expectedHandle = handle,
        expectedVaultRevision = snapshot.vaultRevision,
        recordId = current.recordId,
        expectedRecordRevision = current.recordRevision,
        replacement = replacement,
    ) is DirectInviteRecoveryV3CompareAndSwapOutcome.Updated
}
