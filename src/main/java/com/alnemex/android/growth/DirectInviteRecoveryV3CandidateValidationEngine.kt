/*
 * Checks a recovery record candidate against caller-supplied context, wallet authority and size
 * limits, then returns either a validated candidate or a seed for a security-terminal record.
 * DirectInviteRecoveryV3CandidateValidationEngine.validate runs the checks in a fixed order and
 * stops at the first failing one. Every failure that reaches terminal() becomes a
 * DirectInviteRecoveryV3TerminalizationSeed, which carries a sanitized record whose record and
 * vault revisions are each one above the expected ones. A broken precondition in the input itself
 * is not turned into a terminal result. It goes straight to
 * DirectInviteRecoveryV3CandidateValidationRejected.fail().
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.WalletGuardIdentityCodec
import com.alnemex.android.wallet.WalletGuardResult
import java.security.MessageDigest

internal object DirectInviteRecoveryV3CandidateValidationEngine {
    /**
     * Runs the checks in this order: input preconditions, measured sizes, vault record count,
     * candidate kind, record guard fields, handoff payload size, peer binding, and record
     * semantics. The validatedCandidate callback runs only when every check passes, so nothing is
     * built for a rejected candidate.
     */
    fun validate(
        input: DirectInviteRecoveryV3CandidateValidationInput,
        validatedCandidate: (DirectInviteRecoveryV3Record) -> DirectInviteRecoveryV3ValidatedCandidate,
    ): DirectInviteRecoveryV3CandidateValidationResult {
        // Runs before anything else, so every later step and terminal() can rely on non-negative
        // revisions below Long.MAX_VALUE and a consistent authority and handle.
        requireTrustedContext(input)
        // Size limits come before the vault count and the candidate content. An oversized wrapper
        // is therefore reported as oversized even when its decoding also failed.
        classifySizeFailure(input.measuredSizes)?.let { (reason, evidence) ->
            return terminal(input, reason, evidence)
        }
        // A candidate vault may hold at most 64 records.
        if (input.candidateVaultRecordCount > 64) {
            // A count of exactly 64 passes and 65 fails. The evidence records only the reason, not
            // the count.
            return terminal(
                input,
                DirectInviteRecoveryV3SecurityReason.StorageLimitExceeded,
                safeEvidence(DirectInviteRecoveryV3SecurityReason.StorageLimitExceeded),
            )
        }
        // Only a Decoded candidate produces a record. Both rejected kinds return a terminal result
        // from inside their branch.
        val record = when (val candidate = input.candidate) {
            is DirectInviteRecoveryV3AuthenticatedCandidate.Rejected -> {
                // Two structural failures share CanonicalJsonInvalid. The when has no else branch,
                // so every failure kind must be mapped here.
                val reason = when (candidate.failure) {
                    DirectInviteRecoveryV3AuthenticatedStructuralFailure.CanonicalJsonInvalid,
                    DirectInviteRecoveryV3AuthenticatedStructuralFailure.UnknownAuthenticatedStructure,
                    -> DirectInviteRecoveryV3SecurityReason.CanonicalJsonInvalid
                    DirectInviteRecoveryV3AuthenticatedStructuralFailure.DuplicateRecordId ->
                        DirectInviteRecoveryV3SecurityReason.DuplicateRecordId
                    DirectInviteRecoveryV3AuthenticatedStructuralFailure.WrapperInvalid ->
                        DirectInviteRecoveryV3SecurityReason.WrapperInvalid
                }
                // Evidence from the candidate is used when present; otherwise fresh evidence is
                // made from the mapped reason. Either way it must name that same reason and pass
                // isSafe(). Evidence that names DuplicateRecordId for a WrapperInvalid failure
                // goes to fail() instead of a terminal result.
                val evidence = candidate.authenticatedSafeEvidence ?: safeEvidence(reason)
                if (evidence.reasonCode != reason || !evidence.isSafe()) {
                    DirectInviteRecoveryV3CandidateValidationRejected.fail()
                }
                return terminal(input, reason, evidence)
            }
            is DirectInviteRecoveryV3AuthenticatedCandidate.RouteRejected -> {
                // A route rejection may only carry a reason from authenticatedRouteReasons. Its
                // evidence must name that reason and pass isSafe(). For example,
                // StorageLimitExceeded here goes to fail().
                if (
                    candidate.reason !in authenticatedRouteReasons ||
                    candidate.authenticatedSafeEvidence.reasonCode != candidate.reason ||
                    !candidate.authenticatedSafeEvidence.isSafe()
                ) {
                    DirectInviteRecoveryV3CandidateValidationRejected.fail()
                }
                return terminal(input, candidate.reason, candidate.authenticatedSafeEvidence)
            }
            is DirectInviteRecoveryV3AuthenticatedCandidate.Decoded -> candidate.record
        }

        // The decoded record must match the input field by field. When legacyTransfer is null, the
        // generation comparison falls back to the authority's own generation and cannot fail. With
        // authority generation 3 and a legacyTransfer generation of 2, the record gets
        // RecordGuardInvalid.
        if (
            record.recordId != input.trustedContext.recordHandle.recordId ||
            record.role != input.trustedContext.role ||
            record.recordRevision != input.expectedRecordRevision ||
            record.createdAtEpochMs != input.trustedContext.createdAtEpochMs ||
            record.senderRecipientLabel != input.trustedContext.senderRecipientLabel ||
            record.walletBindingHash != input.authority.walletBindingHash ||
            record.walletRevision != input.authority.walletRevision ||
            record.walletSessionEpochHash != input.authority.walletSessionEpochHash ||
            (record.legacyTransfer?.authorityGeneration ?: input.authority.generation) != input.authority.generation
        ) {
            return terminal(
                input,
                DirectInviteRecoveryV3SecurityReason.RecordGuardInvalid,
                safeEvidence(DirectInviteRecoveryV3SecurityReason.RecordGuardInvalid),
            )
        }
        // This is reached only when the measured sizes passed. Here the flag comes from the
        // decoded transport. The evidence is computed from the actual inner payload bytes: their
        // length and the lowercase hex SHA-256.
        record.handoffTransport?.takeIf {
            it.innerPayloadExceedsRuntimeLimit
        }?.let { transport ->
            val payload = transport.innerPayload()
            return terminal(
                input,
                DirectInviteRecoveryV3SecurityReason.PayloadTooLarge,
                safeEvidence(
                    DirectInviteRecoveryV3SecurityReason.PayloadTooLarge,
                    measuredPayloadBytes = payload.size.toLong(),
                    payloadSha256 = sha256Hex(payload),
                ),
            )
        }
        // Skipped when no peer evidence is given. When it is given, the expected hash must equal
        // the observed one and the record's peer binding hash must equal the expected one. A
        // mismatch in either comparison gives PeerBindingMismatch.
        input.expectedPeerBindingEvidence?.let { evidence ->
            if (
                evidence.expectedPeerBindingHash != evidence.authenticatedObservedPeerBindingHash ||
                record.peerBindingHash != evidence.expectedPeerBindingHash
            ) {
                return terminal(
                    input,
                    DirectInviteRecoveryV3SecurityReason.PeerBindingMismatch,
                    safeEvidence(DirectInviteRecoveryV3SecurityReason.PeerBindingMismatch),
                )
            }
        }
        // The full semantic check runs last, after the cheaper field comparisons. Its failure
        // reuses RecordGuardInvalid.
        if (!DirectInviteRecoveryV3RecordSemantics.isValid(record)) {
            return terminal(
                input,
                DirectInviteRecoveryV3SecurityReason.RecordGuardInvalid,
                safeEvidence(DirectInviteRecoveryV3SecurityReason.RecordGuardInvalid),
            )
        }
        return DirectInviteRecoveryV3CandidateValidationResult.Valid(validatedCandidate(record))
    }

    /**
     * Checks the caller's input, not the candidate. Any breach is handed to fail() rather than to
     * a terminal record. Excluding Long.MAX_VALUE for both revisions keeps checkedNext in
     * terminal() from overflowing. Because && binds tighter than ||, a sender recipient label must
     * be null, or belong to the Sender role and be canonical. The optional wallet identity and
     * previous record are each accepted when null, through the "!= false" tests. When present, the
     * identity must re-derive to Allowed(identity), and the previous record must agree with the
     * context and authority.
     */
    private fun requireTrustedContext(input: DirectInviteRecoveryV3CandidateValidationInput) {
        val valid = input.candidateVaultRecordCount >= 0 &&
            input.expectedRecordRevision >= 0L &&
            input.expectedRecordRevision != Long.MAX_VALUE &&
            input.expectedVaultRevision >= 0L &&
            input.expectedVaultRevision != Long.MAX_VALUE &&
            input.trustedContext.recordHandle.recordRevision == input.expectedRecordRevision &&
            input.trustedContext.recordHandle.recordId.isNotEmpty() &&
            input.trustedContext.createdAtEpochMs > 0L &&
            input.trustedContext.terminalUpdatedAtEpochMs >= input.trustedContext.createdAtEpochMs &&
            (
                input.trustedContext.senderRecipientLabel == null ||
                    input.trustedContext.role == DirectInviteRecoveryV3Role.Sender &&
                    DirectInviteSenderRecipientLabel.isCanonical(
                        input.trustedContext.senderRecipientLabel,
                    )
                ) &&
            input.authority.walletRevision > 0L &&
            input.authority.generation > 0L &&
            input.authority.walletBindingHash.matches(SHA256) &&
            input.authority.walletSessionEpochHash.matches(SHA256) &&
            input.authority.matches(input.currentHandle) &&
            listOf(
                input.measuredSizes.innerPayloadDecodedBytes,
                input.measuredSizes.innerPayloadBase64UrlCharacters,
                input.measuredSizes.wrapperDecodedBytes,
                input.measuredSizes.wrapperBase64UrlCharacters,
            ).all { it == null || it >= 0L } &&
            input.authenticatedWalletIdentity?.let { identity ->
                identity.walletBindingHash == input.currentHandle.walletBindingHash &&
                    WalletGuardIdentityCodec.derive(
                        identity.network,
                        identity.address,
                        identity.publicKeyHex,
                    ) == WalletGuardResult.Allowed(identity)
            } != false &&
            input.lastAuthenticatedValidRecord?.let { previous ->
                DirectInviteRecoveryV3RecordSemantics.isValid(previous) &&
                    previous.recordId == input.trustedContext.recordHandle.recordId &&
                    previous.role == input.trustedContext.role &&
                    previous.recordRevision == input.trustedContext.recordHandle.recordRevision &&
                    previous.createdAtEpochMs == input.trustedContext.createdAtEpochMs &&
                    previous.senderRecipientLabel ==
                    input.trustedContext.senderRecipientLabel &&
                    previous.updatedAtEpochMs <= input.trustedContext.terminalUpdatedAtEpochMs &&
                    previous.walletBindingHash == input.authority.walletBindingHash &&
                    previous.walletRevision == input.authority.walletRevision &&
                    previous.walletSessionEpochHash == input.authority.walletSessionEpochHash &&
                    (previous.legacyTransfer?.authorityGeneration ?: input.authority.generation) ==
                    input.authority.generation
            } != false
        if (!valid) DirectInviteRecoveryV3CandidateValidationRejected.fail()
    }

    /**
     * A null size is treated as 0, so an unmeasured size never trips a limit. The wrapper is
     * checked first, so when both the wrapper and the payload are over their limits,
     * WrapperTooLarge is returned. For example, wrapperDecodedBytes of 43782 fails and 43781
     * passes. When only the character count is over, measuredPayloadBytes may still be null.
     */
    private fun classifySizeFailure(
        sizes: DirectInviteRecoveryV3MeasuredSizeEvidence,
    ): Pair<DirectInviteRecoveryV3SecurityReason, DirectInviteRecoveryV3SecurityEvidence>? {
        // Limits are in decoded bytes and base64url characters; unmeasured sizes never exceed them.
        val wrapperTooLarge =
            (sizes.wrapperDecodedBytes ?: 0L) > 43781L ||
                (sizes.wrapperBase64UrlCharacters ?: 0L) > 58375L
        if (wrapperTooLarge) {
            return DirectInviteRecoveryV3SecurityReason.WrapperTooLarge to safeEvidence(
                DirectInviteRecoveryV3SecurityReason.WrapperTooLarge,
                measuredPayloadBytes = sizes.wrapperDecodedBytes,
                payloadSha256 = sizes.wrapperSha256,
            )
        }
        val payloadTooLarge =
            (sizes.innerPayloadDecodedBytes ?: 0L) > 32768L ||
                (sizes.innerPayloadBase64UrlCharacters ?: 0L) > 43691L
        if (payloadTooLarge) {
            return DirectInviteRecoveryV3SecurityReason.PayloadTooLarge to safeEvidence(
                DirectInviteRecoveryV3SecurityReason.PayloadTooLarge,
                measuredPayloadBytes = sizes.innerPayloadDecodedBytes,
                payloadSha256 = sizes.innerPayloadSha256,
            )
        }
        return null
    }

    /**
     * This is the only place a SecurityTerminalRequired result is built. It re-checks the
     * authority against the current handle, the timestamp order and the previous record, so any
     * caller, including a future one, gets the same guarantees before a seed is made.
     */
    private fun terminal(
        input: DirectInviteRecoveryV3CandidateValidationInput,
        reason: DirectInviteRecoveryV3SecurityReason,
        evidence: DirectInviteRecoveryV3SecurityEvidence,
    ): DirectInviteRecoveryV3CandidateValidationResult.SecurityTerminalRequired {
        if (!input.authority.matches(input.currentHandle)) {
            DirectInviteRecoveryV3CandidateValidationRejected.fail()
        }
        if (
            input.trustedContext.terminalUpdatedAtEpochMs <
            input.trustedContext.createdAtEpochMs
        ) {
            DirectInviteRecoveryV3CandidateValidationRejected.fail()
        }
        // The previous record's revision must equal the expected revision, and the terminal update
        // time may not be earlier than the previous update time.
        input.lastAuthenticatedValidRecord?.let { previous ->
            if (
                !DirectInviteRecoveryV3RecordSemantics.isValid(previous) ||
                previous.recordId != input.trustedContext.recordHandle.recordId ||
                previous.role != input.trustedContext.role ||
                previous.recordRevision != input.expectedRecordRevision ||
                previous.walletBindingHash != input.authority.walletBindingHash ||
                previous.walletRevision != input.authority.walletRevision ||
                previous.walletSessionEpochHash != input.authority.walletSessionEpochHash ||
                (previous.legacyTransfer?.authorityGeneration ?: input.authority.generation) !=
                    input.authority.generation ||
                previous.createdAtEpochMs != input.trustedContext.createdAtEpochMs ||
                previous.senderRecipientLabel != input.trustedContext.senderRecipientLabel ||
                input.trustedContext.terminalUpdatedAtEpochMs < previous.updatedAtEpochMs
            ) {
                DirectInviteRecoveryV3CandidateValidationRejected.fail()
            }
        }
        // Both revisions advance by exactly one, so expected record revision 7 becomes 8. The same
        // applies to the vault revision.
        val nextRecordRevision = checkedNext(input.expectedRecordRevision)
        val nextVaultRevision = checkedNext(input.expectedVaultRevision)
        val sanitized = sanitizedTerminalRecord(input, nextRecordRevision, reason, evidence)
        // Both policy strings are fixed labels copied into every seed. The sanitized record built
        // just above is the only record the seed carries.
        val seed = DirectInviteRecoveryV3TerminalizationSeed(
            trustedContext = input.trustedContext,
            trustedRole = input.trustedContext.role,
            trustedRecordHandle = input.trustedContext.recordHandle,
            trustedRecordId = input.trustedContext.recordHandle.recordId,
            authority = input.authority,
            expectedRecordRevision = input.expectedRecordRevision,
            nextRecordRevision = nextRecordRevision,
            expectedVaultRevision = input.expectedVaultRevision,
            nextVaultRevision = nextVaultRevision,
            reasonCode = reason,
            securityEvidence = evidence,
            sourceAuthenticated = true,
            casPolicy =
            "fresh-live-lease-all-guards-and-exact-revisions",
            untrustedFieldsPolicy =
            "all-raw-identity-route-payload-request-response-and-slug-fields-null",
            sanitizedTerminalRecord = sanitized,
        )
        // The completed seed is checked once more against the current handle before it is
        // returned.
        if (!seed.isValid(input.currentHandle)) DirectInviteRecoveryV3CandidateValidationRejected.fail()
        return DirectInviteRecoveryV3CandidateValidationResult.SecurityTerminalRequired(seed)
    }

    /**
     * Builds the terminal record only from the input's context and authority, plus the reason and
     * evidence. No field comes from the candidate. The constructor arguments are positional, so
     * changing the order of DirectInviteRecoveryV3Record's parameters requires changing this call.
     */
    private fun sanitizedTerminalRecord(
        input: DirectInviteRecoveryV3CandidateValidationInput,
        nextRecordRevision: Long,
        reason: DirectInviteRecoveryV3SecurityReason,
        evidence: DirectInviteRecoveryV3SecurityEvidence,
    ): DirectInviteRecoveryV3Record {
        val role = input.trustedContext.role
        // A sender gets no receipt and no materialization. A claimant or owner gets a not-started
        // receipt and a security-terminal materialization.
        val receipt = if (role == DirectInviteRecoveryV3Role.Sender) null else notStartedReceipt()
        val materialization =
            if (role == DirectInviteRecoveryV3Role.Sender) null else securityTerminalMaterialization()
        // The when has no else branch, so a new role must be given its terminal phase here.
        val phase = when (role) {
            DirectInviteRecoveryV3Role.Sender -> DirectInviteRecoveryV3FlowPhase.SenderTerminalSecurity
            DirectInviteRecoveryV3Role.Claimant -> DirectInviteRecoveryV3FlowPhase.ClaimantTerminalSecurity
            DirectInviteRecoveryV3Role.Owner -> DirectInviteRecoveryV3FlowPhase.OwnerSecurityTerminal
        }
        return DirectInviteRecoveryV3Record(
            input.trustedContext.recordHandle.recordId,
            role,
            input.authority.walletBindingHash,
            input.authority.walletRevision,
            input.authority.walletSessionEpochHash,
            nextRecordRevision,
            DirectInviteRecoveryV3PauseReason.None,
            phase,
            if (role == DirectInviteRecoveryV3Role.Claimant) DirectInviteRecoveryV3ClaimantFlowPhase.ClaimantTerminalSecurity else null,
            if (role == DirectInviteRecoveryV3Role.Claimant) DirectInviteRecoveryV3DeliveryStatus.SecurityTerminal else null,
            null,
            emptyPreparedRequests(),
            emptyAuthenticatedResponses(),
            null,
            null,
            null,
            receipt,
            materialization,
            reason,
            evidence,
            null,
            input.trustedContext.createdAtEpochMs,
            input.trustedContext.terminalUpdatedAtEpochMs,
            null,
            null,
            input.trustedContext.senderRecipientLabel,
        )
    }

    /**
     * Math.addExact throws on overflow, runCatching turns that into null, and a negative input is
     * also refused. For example, 5 gives 6, Long.MAX_VALUE goes to fail(), and -1 goes to fail()
     * even though adding one would give 0.
     */
    private fun checkedNext(value: Long): Long =
        runCatching { Math.addExact(value, 1L) }.getOrNull()?.takeIf { value >= 0L }
            ?: DirectInviteRecoveryV3CandidateValidationRejected.fail()

    /**
     * Masking with 0xff turns each signed byte into two lowercase hex digits. The 32-byte digest
     * becomes 64 characters.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Accepts exactly 64 lowercase hex characters. Uppercase hex or any other length fails the
     * authority checks in requireTrustedContext.
     */
    private val SHA256 = Regex("^[0-9a-f]{64}$")
    /**
     * These are the only reasons a RouteRejected candidate may carry. StorageLimitExceeded and
     * DuplicateRecordId are not in the set, so either one on a route rejection goes to fail().
     */
    private val authenticatedRouteReasons = setOf(
        DirectInviteRecoveryV3SecurityReason.CanonicalJsonInvalid,
        DirectInviteRecoveryV3SecurityReason.CryptographicValidationFailed,
        DirectInviteRecoveryV3SecurityReason.PayloadTooLarge,
        DirectInviteRecoveryV3SecurityReason.PeerBindingMismatch,
        DirectInviteRecoveryV3SecurityReason.RecordGuardInvalid,
        DirectInviteRecoveryV3SecurityReason.RouteAliasMismatch,
        DirectInviteRecoveryV3SecurityReason.RouteAliasMissing,
        DirectInviteRecoveryV3SecurityReason.WrapperInvalid,
        DirectInviteRecoveryV3SecurityReason.WrapperTooLarge,
        DirectInviteRecoveryV3SecurityReason.WrongContentType,
    )
}
