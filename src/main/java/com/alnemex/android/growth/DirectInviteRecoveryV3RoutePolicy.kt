/*
 * Authenticates a recovery claim route by checking a caller-built expectation against a
 * transaction fetched by its id. The result is one of four outcomes: Verified evidence, a
 * retryable pause, GateOff, or a security-terminal result. authenticate runs local checks first,
 * then fetches the raw transaction and passes a verified fetch to authenticateVerified for
 * envelope, alias, payload and peer-binding checks. The claim gate and a fresh wallet lease on one
 * fixed handle are re-checked around the fetch and again before Verified is returned, so a gate
 * turned off or a lost lease during the call overrides success.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardAuthority
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletGuardResult

import java.util.Locale

internal class DirectInviteRecoveryV3RoutePolicy(
    private val gates: DirectInviteRecoveryV3EffectiveGateProvider,
    private val rawTransactions: DirectInviteRecoveryV3RawTransactionClient,
    private val authority: ActiveWalletGuardAuthority,
) {
    /**
     * Checks run in a fixed order and the first failure returns. The gate is read first, so with
     * the gate off no validation, lease or fetch happens. Early failures carry no measured
     * evidence, since nothing has been fetched yet.
     */
    fun authenticate(
        expectation: DirectInviteRecoveryV3RouteExpectation,
    ): DirectInviteRecoveryV3RouteResult {
        if (!gates.current().canClaim) return DirectInviteRecoveryV3RouteResult.GateOff
        // Converted once so every lease check in this call validates the same handle.
        val boundAuthority = expectation.authority.toHandle()
        if (!validExpectation(expectation) || !freshAuthorityProof(boundAuthority)) {
            return terminal(DirectInviteRecoveryV3SecurityReason.RecordGuardInvalid)
        }
        // The expected alias is hashed as ASCII and compared as a string, so it must reproduce the
        // stored route alias hash exactly.
        if (expectation.expectedFullAlias.toByteArray(Charsets.US_ASCII).sha256Hex() !=
            expectation.expectedRouteAliasSha256
        ) return terminal(DirectInviteRecoveryV3SecurityReason.RouteAliasMismatch)
        // The contextual sender must be the exact signed claimant string; no trimming or case
        // folding is applied here, unlike in peerBinding.
        if (expectation.transientContextualSender != expectation.signedClaimantAddress) {
            return terminal(DirectInviteRecoveryV3SecurityReason.PeerBindingMismatch)
        }
        // Gate and wallet lease are re-checked before and after the fetch.
        if (!gates.current().canClaim) return DirectInviteRecoveryV3RouteResult.GateOff
        if (!freshAuthorityProof(boundAuthority)) {
            return terminal(DirectInviteRecoveryV3SecurityReason.RecordGuardInvalid)
        }
        // The fetch is the slow step, so the gate or the lease can change while it runs; the
        // checks below discard its result if either did.
        val raw = rawTransactions.fetch(expectation.requestedTransactionId)
        if (!gates.current().canClaim) return DirectInviteRecoveryV3RouteResult.GateOff
        if (!freshAuthorityProof(boundAuthority)) {
            return terminal(DirectInviteRecoveryV3SecurityReason.RecordGuardInvalid)
        }
        return when (raw) {
            is DirectInviteRecoveryV3RawTransactionResult.Retryable -> {
                DirectInviteRecoveryV3RouteResult.PausedRetryable(raw.reason)
            }

            is DirectInviteRecoveryV3RawTransactionResult.SecurityTerminal -> {
                terminal(raw.reason.securityReason())
            }

            is DirectInviteRecoveryV3RawTransactionResult.Verified -> {
                authenticateVerified(expectation, raw.transaction).also {
                    // Only a Verified outcome gets the final gate and lease re-check. Terminal
                    // results from authenticateVerified are returned unchanged, and these returns
                    // exit authenticate, replacing the verified value.
                    if ((it as? DirectInviteRecoveryV3RouteResult.Verified) != null) {
                        if (!gates.current().canClaim) {
                            return DirectInviteRecoveryV3RouteResult.GateOff
                        }
                        if (!freshAuthorityProof(boundAuthority)) {
                            return terminal(DirectInviteRecoveryV3SecurityReason.RecordGuardInvalid)
                        }
                    }
                }
            }
        }
    }

    private fun authenticateVerified(
        expectation: DirectInviteRecoveryV3RouteExpectation,
        transaction: DirectInviteRecoveryV3RawTransaction,
    ): DirectInviteRecoveryV3RouteResult {
        // Every resolved input must be the signed claimant. An empty list is rejected explicitly,
        // because any on an empty list is false and would let it pass.
        if (transaction.resolvedInputAddresses.isEmpty() ||
            transaction.resolvedInputAddresses.any { it != expectation.signedClaimantAddress }
        ) return terminal(DirectInviteRecoveryV3SecurityReason.PeerBindingMismatch)
        val payload = transaction.payload.exactBytes()
        // From here on, failures record the payload size, the wire hash and the observed
        // transaction id as evidence.
        val envelope = strictOuterEnvelope(payload) ?: return terminal(
            reason = DirectInviteRecoveryV3SecurityReason.WrapperInvalid,
            measuredBytes = payload.size.toLong(),
            payloadSha256 = transaction.payload.wireSha256,
            observedTxId = transaction.transactionId,
        )
        if (envelope.alias != expectation.expectedFullAlias) {
            return terminal(
                reason = DirectInviteRecoveryV3SecurityReason.RouteAliasMismatch,
                measuredBytes = payload.size.toLong(),
                payloadSha256 = transaction.payload.wireSha256,
                routeAliasSha256 = envelope.alias.toByteArray(Charsets.US_ASCII).sha256Hex(),
                observedTxId = transaction.transactionId,
            )
        }
        // The fetched payload must equal the stored outer wire byte for byte. A difference counts
        // as an invalid record guard, not a wrapper error.
        if (!payload.contentEquals(expectation.durableOuterWire().exactBytes())) {
            return terminal(
                reason = DirectInviteRecoveryV3SecurityReason.RecordGuardInvalid,
                measuredBytes = payload.size.toLong(),
                payloadSha256 = transaction.payload.wireSha256,
                observedTxId = transaction.transactionId,
            )
        }
        // The binding is recomputed from the normalized sender, so a sender that is empty or
        // non-ASCII after normalizing fails as a peer mismatch.
        val bindingHash = peerBinding(expectation.transientContextualSender)
            ?: return terminal(DirectInviteRecoveryV3SecurityReason.PeerBindingMismatch)
        if (bindingHash != expectation.expectedPeerBindingHash) {
            return terminal(DirectInviteRecoveryV3SecurityReason.PeerBindingMismatch)
        }
        return DirectInviteRecoveryV3RouteResult.Verified(
            DirectInviteRecoveryV3AuthenticatedRouteEvidence(
                observedTransactionId = transaction.transactionId,
                observedOuterPayloadSha256 = transaction.payload.wireSha256,
                observedFullAlias = envelope.alias,
                routeAliasSha256 = envelope.alias
                    .toByteArray(Charsets.US_ASCII)
                    .sha256Hex(),
                peerBindingHash = bindingHash,
                provenance = DIRECT_INVITE_D5_AUTHENTICATED_ROUTE_PROVENANCE,
            ),
        )
    }

    /**
     * Rejects any expectation not built by the factory and checks field formats: the transaction
     * id against the raw-transaction contract, hashes as 64 lowercase hex characters, non-negative
     * revisions, a positive authority generation, and a claimant of printable ASCII. The claimant
     * range 33..126 excludes the space character (32).
     */
    private fun validExpectation(
        value: DirectInviteRecoveryV3RouteExpectation,
    ): Boolean = value.isFactoryProduced &&
        DirectInviteRecoveryV3RawTransactionContract.transactionId
        .matches(value.requestedTransactionId) &&
        FULL_DIRECT_ALIAS.matches(value.expectedFullAlias) &&
        SHA256.matches(value.expectedRouteAliasSha256) &&
        SHA256.matches(value.expectedPeerBindingHash) &&
        SHA256.matches(value.canonicalRecordSha256) &&
        SHA256.matches(value.planDigestSha256) && value.recordId.isNotEmpty() &&
        value.recordRevision >= 0 && value.expectedVaultRevision >= 0 &&
        value.authority.generation > 0 && value.signedClaimantAddress.isNotEmpty() &&
        value.signedClaimantAddress.all { it.code in 33..126 } &&
        value.transientContextualSender.isNotEmpty()

    /**
     * The optional facts default to null and pass through safeEvidence with the reason before
     * being attached.
     */
    private fun terminal(
        reason: DirectInviteRecoveryV3SecurityReason,
        measuredBytes: Long? = null,
        payloadSha256: String? = null,
        routeAliasSha256: String? = null,
        observedTxId: String? = null,
    ): DirectInviteRecoveryV3RouteResult.SecurityTerminalRequired =
        DirectInviteRecoveryV3RouteResult.SecurityTerminalRequired(
            reason = reason,
            evidence = safeEvidence(
                reason,
                measuredBytes,
                payloadSha256,
                routeAliasSha256,
                observedTxId,
            ),
        )

    /**
     * Acquires a new lease on each call and checks that it is valid for an in-flight operation;
     * use closes the lease afterwards. A non-Allowed result, a null value or a failed validation
     * yields false.
     */
    private fun freshAuthorityProof(
        expectedHandle: ActiveWalletGuardHandle,
    ): Boolean = (authority.acquireLease(expectedHandle) as? WalletGuardResult.Allowed)
        ?.value
        ?.use { authority.validateHeldLeaseForInFlightOperation(it) } == true

    // Hash of a domain tag, a zero byte and the normalized ASCII sender.
    private fun peerBinding(sender: String): String? {
        // Locale.US keeps lowercasing independent of the device locale; for example, "ABC" becomes
        // "abc".
        val peer = sender.trimAsciiSpaces().lowercase(Locale.US)
        // Non-ASCII characters are rejected rather than replaced, so the ASCII encoding below
        // loses nothing.
        if (peer.isEmpty() || peer.any { it.code > 0x7F }) return null
        // The zero byte separates the fixed domain tag from the peer bytes, so the two parts
        // cannot run together.
        return "alnemex_direct_invite_peer_binding_v1"
            .toByteArray(Charsets.UTF_8)
            .plus(0)
            .plus(peer.toByteArray(Charsets.US_ASCII))
            .sha256Hex()
    }

    private companion object {
        /**
         * Uppercase hex does not match, so every hash field must be lowercase.
         */
        val SHA256: Regex = Regex("^[0-9a-f]{64}$")
        /**
         * A fixed prefix, exactly 16 lowercase hex characters, then a fixed suffix.
         */
        val FULL_DIRECT_ALIAS: Regex = Regex("^crin_[0-9a-f]{16}__kbs1$")
    }
}
