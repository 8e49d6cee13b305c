/*
 * Converts a pending invite into a canonical source, derives a deterministic transfer identity
 * from that source's hash and a wallet binding hash, and builds a fresh Claimant recovery record
 * keyed by that identity. The two check methods confirm that a stored record still looks exactly
 * like one buildMinimalTarget would produce. isStructurallyMinimalTarget re-derives the id from
 * the record's own legacyTransfer and the current authority context, and it requires every
 * progress field to hold its starting value. isMinimalTarget also ties the record to one
 * particular source. The object holds only constants, so the same inputs always yield the same id.
 */
package com.alnemex.android.growth

import java.security.MessageDigest

internal object DirectInviteRecoveryV3B06Transfer {
    private const val TRANSFER_DOMAIN: String = "alnemex_b06_to_b08_v3"
    /**
     * Accepts only exactly 64 lowercase hex characters, the form sha256Hex emits. An uppercase or
     * otherwise formatted hash makes derivation return null instead of producing a second id for
     * the same digest.
     */
    private val SHA256: Regex = Regex("^[0-9a-f]{64}$")

    fun canonicalize(
        pending: GrowthPendingInvite
    ): DirectInviteRecoveryV3B06CanonicalSource? = DirectInviteRecoveryV3B06CanonicalSource.canonicalize(pending)

    /**
     * A source that fails isValid yields null before any hashing. Otherwise the source's
     * sourceSha256 is the hash that gets bound to the wallet.
     */
    fun deriveIdentity(
        source: DirectInviteRecoveryV3B06CanonicalSource,
        walletBindingHash: String
    ): DirectInviteRecoveryV3B06TransferIdentity? {
        if (!source.isValid()) return null
        return deriveIdentity(source.sourceSha256, walletBindingHash)
    }

    /**
     * Both hashes are checked first, so each contributes a fixed 64 ASCII characters to the
     * preimage. That keeps the byte layout unambiguous. The returned identity also carries the
     * exact bytes that were hashed.
     */
    private fun deriveIdentity(
        sourceRecordHash: String,
        walletBindingHash: String
    ): DirectInviteRecoveryV3B06TransferIdentity? {
        if (
            !SHA256.matches(sourceRecordHash) ||
            !SHA256.matches(walletBindingHash)
        ) {
            return null
        }
        // Domain tag, source hash and wallet binding hash, separated by zero bytes.
        val bytes =
            (TRANSFER_DOMAIN.encodeToByteArray() + byteArrayOf(0) +
                sourceRecordHash.toByteArray(Charsets.US_ASCII) +
                byteArrayOf(0) +
                walletBindingHash.toByteArray(Charsets.US_ASCII)
                )
        // The transferId is the prefix followed by the 64-character digest, for example 13 + 64 =
        // 77 characters in all.
        val hash = sha256Hex(bytes)
        return DirectInviteRecoveryV3B06TransferIdentity(
            sourceSha256 = sourceRecordHash,
            transferSha256 = hash,
            transferId = "b06-transfer-$hash",
            preimage = bytes
        )
    }

    fun buildMinimalTarget(
        source: DirectInviteRecoveryV3B06CanonicalSource,
        authority: DirectInviteRecoveryV3AuthorityGuardContext,
        nowEpochMs: Long
    ): DirectInviteRecoveryV3Record? {
        // The time must be positive, not earlier than the receive time, and strictly before the
        // local expiry. For example, with a receive time of 1000, an expiry of 5000 and a now of
        // 5000, the result is null. This also ensures that the preinspect expiry exceeds the
        // import time, which isStructurallyMinimalTarget later requires.
        if (
            nowEpochMs <= 0 ||
            source.record.receivedAtMillis > nowEpochMs ||
            nowEpochMs >= source.record.localExpiresAtMillis ||
            authority.generation <= 0
        ) {
            return null
        }
        // A malformed wallet binding hash or an invalid source gives no record at all.
        val identity = deriveIdentity(source, authority.walletBindingHash)
            ?: return null
        // Every progress field starts at the initial value that isStructurallyMinimalTarget tests
        // for, so a change to a value here needs the matching change there. The created, updated
        // and imported times all equal nowEpochMs.
        return DirectInviteRecoveryV3Record(
            recordId = identity.transferId,
            role = DirectInviteRecoveryV3Role.Claimant,
            walletBindingHash = authority.walletBindingHash,
            walletRevision = authority.walletRevision,
            walletSessionEpochHash = authority.walletSessionEpochHash,
            recordRevision = 0,
            pauseReason = DirectInviteRecoveryV3PauseReason.None,
            flowPhase = DirectInviteRecoveryV3FlowPhase.ClaimantPending,
            claimantFlowPhase =
                DirectInviteRecoveryV3ClaimantFlowPhase.ClaimantPending,
            handoffDeliveryStatus =
                DirectInviteRecoveryV3DeliveryStatus.NotEnqueued,
            peerBindingHash = null,
            bootstrapCiphertext = null,
            ownerHandoff = null,
            handoffTransport = null,
            preparedRequests = emptyPreparedRequests(),
            authenticatedResponses = emptyAuthenticatedResponses(),
            receiptVerification = notStartedReceipt(),
            materialization = DirectInviteRecoveryV3Materialization(
                status = DirectInviteRecoveryV3MaterializationStatus.NotStarted,
                localContactIdHash = null,
                materializedAtEpochMs = null,
                chatEnabled = false,
                peerBarrierState = DirectInviteRecoveryV3PeerBarrierState.Blocked
            ),
            securityTerminalReasonCode = null,
            securityEvidence = null,
            legacyTransfer =
                DirectInviteRecoveryV3LegacyTransfer(
                    transferId = identity.transferId,
                    sourceRecordHash = source.sourceSha256,
                    importedAtEpochMs = nowEpochMs,
                    preinspectExpiresAtEpochMs = source.record.localExpiresAtMillis,
                    authorityGeneration = authority.generation
                ),
            createdAtEpochMs = nowEpochMs,
            updatedAtEpochMs = nowEpochMs,
            inviteSlug = source.record.opaqueSlug,
            inspectRecovery = DirectInviteRecoveryV3InspectRecovery
        )
    }

    /**
     * Adds source-specific checks on top of the structural ones: the same source hash, the same
     * expiry and the same invite slug.
     */
    fun isMinimalTarget(
        target: DirectInviteRecoveryV3Record,
        authority: DirectInviteRecoveryV3AuthorityGuardContext,
        source: DirectInviteRecoveryV3B06CanonicalSource
    ): Boolean {
        val transfer = target.legacyTransfer ?: return false
        return isStructurallyMinimalTarget(target, authority) &&
            transfer.sourceRecordHash == source.sourceSha256 &&
            transfer.preinspectExpiresAtEpochMs == source.record.localExpiresAtMillis &&
            target.inviteSlug == source.record.opaqueSlug
    }

    /**
     * The id is recomputed from the stored source hash and the current authority's wallet binding
     * hash. A record built under a different wallet binding, wallet revision, session epoch or
     * generation therefore fails. Both timestamps must still equal the import time.
     */
    fun isStructurallyMinimalTarget(
        target: DirectInviteRecoveryV3Record,
        authority: DirectInviteRecoveryV3AuthorityGuardContext
    ): Boolean {
        val transfer = target.legacyTransfer ?: return false
        val identity = deriveIdentity(transfer.sourceRecordHash, authority.walletBindingHash)
            ?: return false
        return target.recordId == transfer.transferId &&
            target.recordId == identity.transferId &&
            target.role == DirectInviteRecoveryV3Role.Claimant &&
            target.recordRevision == 0L &&
            target.walletBindingHash == authority.walletBindingHash &&
            target.walletRevision == authority.walletRevision &&
            target.walletSessionEpochHash == authority.walletSessionEpochHash &&
            transfer.authorityGeneration == authority.generation &&
            target.pauseReason == DirectInviteRecoveryV3PauseReason.None &&
            target.flowPhase ==
                DirectInviteRecoveryV3FlowPhase.ClaimantPending &&
            target.claimantFlowPhase ==
                DirectInviteRecoveryV3ClaimantFlowPhase.ClaimantPending &&
            target.handoffDeliveryStatus ==
                DirectInviteRecoveryV3DeliveryStatus.NotEnqueued &&
            target.peerBindingHash == null &&
            target.bootstrapCiphertext == null &&
            target.ownerHandoff == null &&
            target.handoffTransport == null &&
            preparedRequestsEmpty(target.preparedRequests) &&
            authenticatedResponsesEmpty(target.authenticatedResponses) &&
            receiptNotStarted(target.receiptVerification) &&
            materializationNotStarted(target.materialization) &&
            target.securityTerminalReasonCode == null &&
            target.securityEvidence == null &&
            target.inviteSlug != null &&
            target.inspectRecovery != null &&
            target.createdAtEpochMs == transfer.importedAtEpochMs &&
            target.updatedAtEpochMs == transfer.importedAtEpochMs &&
            transfer.preinspectExpiresAtEpochMs > transfer.importedAtEpochMs &&
            SHA256.matches(transfer.sourceRecordHash)
    }

    private fun preparedRequestsEmpty(
        value: DirectInviteRecoveryV3PreparedRequests
    ): Boolean = value.create == null && value.claim == null && value.revoke == null

    private fun authenticatedResponsesEmpty(
        value: DirectInviteRecoveryV3AuthenticatedResponses
    ): Boolean = value.create == null && value.inspect == null && value.claim == null

    /**
     * A null receipt counts as not minimal. It must exist, with every field at its initial value
     * and an attempt revision of zero.
     */
    private fun receiptNotStarted(
        value: DirectInviteRecoveryV3ReceiptVerification?
    ): Boolean = value != null &&
        value.status == DirectInviteRecoveryV3ReceiptStatus.NotStarted &&
        value.receiptBindingHash == null &&
        value.preparedVerificationRequest == null &&
        value.authenticatedVerificationResponse == null &&
        value.onlineVerifiedAtEpochMs == null &&
        value.verificationAttemptRevision == 0L

    /**
     * A null materialization also fails. Chat must be disabled and the peer barrier must still be
     * Blocked.
     */
    private fun materializationNotStarted(
        value: DirectInviteRecoveryV3Materialization?
    ): Boolean = value != null &&
        value.status == DirectInviteRecoveryV3MaterializationStatus.NotStarted &&
        value.localContactIdHash == null &&
        value.materializedAtEpochMs == null &&
        !value.chatEnabled &&
        value.peerBarrierState == DirectInviteRecoveryV3PeerBarrierState.Blocked

    /**
     * Each byte is masked to 0..255 and padded to two lowercase hex digits. For example, byte -1
     * becomes 255, which gives "ff", and byte 10 gives "0a". The result is always the 64-character
     * form that SHA256 accepts.
     */
    private fun sha256Hex(bytes: ByteArray): String = MessageDigest
        .getInstance("SHA-256")
        .digest(bytes)
        .joinToString(separator = "") { byte ->
            ((byte.toInt() and 0xff).toString(16)
                .padStart(2, '0'))
        }
}
