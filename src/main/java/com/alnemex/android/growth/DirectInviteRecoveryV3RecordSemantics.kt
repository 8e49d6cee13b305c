/*
 * Decides whether a persisted direct-invite recovery record is internally consistent, without side
 * effects or shared mutable state. isValid is the entry point: it checks identifier, hash and
 * timestamp formats, validates each nested receipt, materialization and transport object on its
 * own, pairs the security-terminal fields with the phase, and then hands off to a per-role
 * checker. The per-role checkers tie the presence of each optional field to the current flow
 * phase. The transport helpers cross-check the handoff transport against the stored owner handoff
 * by recomputing a SHA-256 of the alias and decoding the canonical JSON wrapper.
 * isSanitizedSecurityTerminal runs isValid first and then also requires that a security-terminal
 * record has been stripped of its payload fields.
 */
package com.alnemex.android.growth

import java.security.MessageDigest

internal object DirectInviteRecoveryV3RecordSemantics {
    /**
     * Lowercase hex SHA-256 digest: exactly 64 characters from 0-9 and a-f. Uppercase hex is
     * rejected, which is why sha256Hex formats each byte in lowercase.
     */
    private val SHA256 = Regex("^[0-9a-f]{64}$")
    /**
     * Record identifiers are 1 to 192 characters drawn from letters, digits, '.', '_', ':' and
     * '-'.
     */
    private val IDENTIFIER = Regex("^[A-Za-z0-9._:-]{1,192}$")
    /**
     * Invite slugs are exactly 24 characters of letters, digits, '_' or '-'.
     */
    private val SLUG = Regex("^[A-Za-z0-9_-]{24}$")
    /**
     * Full route aliases are a fixed prefix, then 16 lowercase hex characters, then a fixed
     * suffix. validTransport applies this to both the expected and the observed alias.
     */
    private val ALIAS = Regex("^crin_[0-9a-f]{16}__kbs1$")

    /**
     * Every flow phase a Sender-role record may hold. validSender rejects any phase outside this
     * set before it checks any field.
     */
    private val senderPhases = setOf(
        DirectInviteRecoveryV3FlowPhase.SenderIdle,
        DirectInviteRecoveryV3FlowPhase.SenderDisclosure,
        DirectInviteRecoveryV3FlowPhase.SenderCreatePrepared,
        DirectInviteRecoveryV3FlowPhase.SenderCreateInFlight,
        DirectInviteRecoveryV3FlowPhase.SenderCreateRecovery,
        DirectInviteRecoveryV3FlowPhase.SenderActiveGatePaused,
        DirectInviteRecoveryV3FlowPhase.SenderShareReady,
        DirectInviteRecoveryV3FlowPhase.SenderActive,
        DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
        DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
        DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery,
        DirectInviteRecoveryV3FlowPhase.SenderRevoked,
        DirectInviteRecoveryV3FlowPhase.SenderExpired,
        DirectInviteRecoveryV3FlowPhase.SenderWalletPaused,
        DirectInviteRecoveryV3FlowPhase.SenderTerminalSecurity,
        DirectInviteRecoveryV3FlowPhase.SenderConsumed
    )

    /**
     * Every flow phase a Claimant-role record may hold. validClaimant also requires
     * claimantFlowPhase to mirror the chosen phase by wire value.
     */
    private val claimantPhases = setOf(
        DirectInviteRecoveryV3FlowPhase.ClaimantPending,
        DirectInviteRecoveryV3FlowPhase.ClaimantInspecting,
        DirectInviteRecoveryV3FlowPhase.ClaimantVerifiedPreview,
        DirectInviteRecoveryV3FlowPhase.ClaimantConnectDisclosure,
        DirectInviteRecoveryV3FlowPhase.ClaimantBootstrapPrepared,
        DirectInviteRecoveryV3FlowPhase.ClaimantClaimPrepared,
        DirectInviteRecoveryV3FlowPhase.ClaimantClaimInFlight,
        DirectInviteRecoveryV3FlowPhase.ClaimantClaimRecovery,
        DirectInviteRecoveryV3FlowPhase.ClaimantReceiptStored,
        DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt,
        DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued,
        DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization,
        DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized,
        DirectInviteRecoveryV3FlowPhase.ClaimantChatOpen,
        DirectInviteRecoveryV3FlowPhase.ClaimantComplete,
        DirectInviteRecoveryV3FlowPhase.ClaimantTerminalExpired,
        DirectInviteRecoveryV3FlowPhase.ClaimantTerminalRevoked,
        DirectInviteRecoveryV3FlowPhase.ClaimantTerminalConsumed,
        DirectInviteRecoveryV3FlowPhase.ClaimantTerminalSecurity,
        DirectInviteRecoveryV3FlowPhase.ClaimantInspectRecovery,
        DirectInviteRecoveryV3FlowPhase.ClaimantClaimGatePaused,
        DirectInviteRecoveryV3FlowPhase.ClaimantTerminalUnavailable
    )

    /**
     * Every flow phase an Owner-role record may hold.
     */
    private val ownerPhases = setOf(
        DirectInviteRecoveryV3FlowPhase.OwnerHandoffReceived,
        DirectInviteRecoveryV3FlowPhase.OwnerCryptoVerified,
        DirectInviteRecoveryV3FlowPhase.OwnerReceiptVerifyPending,
        DirectInviteRecoveryV3FlowPhase.OwnerGatePaused,
        DirectInviteRecoveryV3FlowPhase.OwnerVerified,
        DirectInviteRecoveryV3FlowPhase.OwnerMaterializing,
        DirectInviteRecoveryV3FlowPhase.OwnerMaterialized,
        DirectInviteRecoveryV3FlowPhase.OwnerSecurityTerminal,
        DirectInviteRecoveryV3FlowPhase.OwnerComplete
    )

    /**
     * Returns false at the first failed rule, so the checks here act as a gate that the
     * role-specific checkers can rely on. For example, a nested transport has already passed
     * validTransport before validClaimant or validOwner compares its fields.
     */
    fun isValid(record: DirectInviteRecoveryV3Record): Boolean {
        // A record id that fails the IDENTIFIER pattern is rejected, whatever its role.
        if (!IDENTIFIER.matches(record.recordId)) return false
        // The wallet binding and session epoch must be well-formed lowercase hashes, and the
        // wallet revision must be positive, so 0 is rejected.
        if (!SHA256.matches(record.walletBindingHash) || record.walletRevision <= 0L || !SHA256.matches(record.walletSessionEpochHash)) return false
        // Record revision 0 is allowed, but createdAt must be positive and updatedAt may not
        // precede it. For example, created 1000 with updated 999 fails, and equal values pass.
        if (record.recordRevision < 0L || record.createdAtEpochMs <= 0L || record.updatedAtEpochMs < record.createdAtEpochMs) return false
        // A null slug is allowed here. The role checkers decide, by phase, whether it must be
        // present.
        if (record.inviteSlug != null && !SLUG.matches(record.inviteSlug)) return false
        // A recipient label is allowed only on Sender records, and only in canonical form. Any
        // other role that carries a label fails.
        if (record.senderRecipientLabel != null &&
            (record.role != DirectInviteRecoveryV3Role.Sender ||
                !DirectInviteSenderRecipientLabel.isCanonical(record.senderRecipientLabel))
        ) return false
        // The slug and inspectRecovery are present or absent together. The role checkers can
        // therefore test the slug alone and rely on this pairing for the other field.
        if ((record.inviteSlug == null) != (record.inspectRecovery == null)) return false
        // Each nested object that is present must be self-consistent for its own status. An absent
        // object is left for the role checkers to require or forbid.
        record.receiptVerification?.let { if (!validReceipt(it)) return false }
        record.materialization?.let { if (!validMaterialization(it)) return false }
        record.handoffTransport?.let { if (!validTransport(it)) return false }
        // The security reason code and the security evidence must be both null or both set. When
        // both are set, the evidence must carry the same reason code.
        if ((record.securityTerminalReasonCode == null) != (record.securityEvidence == null)) return false
        if (record.securityTerminalReasonCode != null &&
            record.securityEvidence?.reasonCode != record.securityTerminalReasonCode
        ) return false
        // Exhaustive over the three roles, so adding a role forces this block and the dispatch
        // below to be updated.
        val securityPhase = when (record.role) {
            DirectInviteRecoveryV3Role.Sender -> record.flowPhase == DirectInviteRecoveryV3FlowPhase.SenderTerminalSecurity
            DirectInviteRecoveryV3Role.Claimant -> record.flowPhase == DirectInviteRecoveryV3FlowPhase.ClaimantTerminalSecurity
            DirectInviteRecoveryV3Role.Owner -> record.flowPhase == DirectInviteRecoveryV3FlowPhase.OwnerSecurityTerminal
        }
        // Ties the role's security-terminal phase to the presence of a reason code in both
        // directions. For example, a Claimant in ClaimantTerminalSecurity with no reason code
        // fails, and so does a Sender holding a reason code in SenderActive.
        if (securityPhase != (record.securityTerminalReasonCode != null)) return false
        // Dispatches to the per-role rules, which cover phase membership and which phase-dependent
        // fields must be present.
        return when (record.role) {
            DirectInviteRecoveryV3Role.Sender -> validSender(record)
            DirectInviteRecoveryV3Role.Claimant -> validClaimant(record)
            DirectInviteRecoveryV3Role.Owner -> validOwner(record)
        }
    }

    /**
     * Stricter than isValid: the record must pass isValid and must also have every payload-bearing
     * field cleared, in the per-role form checked below.
     */
    fun isSanitizedSecurityTerminal(record: DirectInviteRecoveryV3Record): Boolean {
        if (!isValid(record)) return false
        // The same fields that isSanitizedFieldsOnly clears, repeated here so that every role,
        // including ones whose checkers skip that helper, is held to it.
        if (record.peerBindingHash != null ||
            record.inviteSlug != null ||
            record.inspectRecovery != null ||
            record.bootstrapCiphertext != null ||
            record.ownerHandoff != null ||
            record.handoffTransport != null ||
            record.legacyTransfer != null ||
            !record.preparedRequests.isEmpty() ||
            !record.authenticatedResponses.isEmpty()
        ) return false
        // The expected form differs by role. A Sender keeps no receipt, materialization or
        // claimant state. Claimant and Owner records keep a receipt in NotStarted status and a
        // materialization in SecurityTerminal status. The `?: return false` exits the whole
        // function when either object is missing.
        return when (record.role) {
            DirectInviteRecoveryV3Role.Sender ->
                record.flowPhase == DirectInviteRecoveryV3FlowPhase.SenderTerminalSecurity &&
                    record.receiptVerification == null &&
                    record.materialization == null &&
                    record.claimantFlowPhase == null &&
                    record.handoffDeliveryStatus == null
            // A Claimant must also show the security-terminal claimant phase and the
            // SecurityTerminal delivery status.
            DirectInviteRecoveryV3Role.Claimant ->
                record.claimantFlowPhase == DirectInviteRecoveryV3ClaimantFlowPhase.ClaimantTerminalSecurity &&
                    record.handoffDeliveryStatus == DirectInviteRecoveryV3DeliveryStatus.SecurityTerminal &&
                    (record.receiptVerification ?: return false).isNotStarted() &&
                    (record.materialization ?: return false).isSecurityTerminal()
            // An Owner carries no claimant phase and no delivery status.
            DirectInviteRecoveryV3Role.Owner ->
                record.claimantFlowPhase == null &&
                    record.handoffDeliveryStatus == null &&
                    (record.receiptVerification ?: return false).isNotStarted() &&
                    (record.materialization ?: return false).isSecurityTerminal()
        }
    }

    /**
     * Forbids all claimant- and owner-side fields, then lets the phase decide which create, revoke
     * and slug data must be present.
     */
    private fun validSender(record: DirectInviteRecoveryV3Record): Boolean {
        if (record.flowPhase !in senderPhases) return false
        // A Sender record never holds claim, inspect, handoff, receipt or materialization data in
        // any phase.
        if (record.claimantFlowPhase != null || record.handoffDeliveryStatus != null ||
            record.peerBindingHash != null || record.handoffTransport != null ||
            record.receiptVerification != null || record.materialization != null ||
            record.bootstrapCiphertext != null || record.ownerHandoff != null ||
            record.legacyTransfer != null ||
            record.preparedRequests.claim != null ||
            record.authenticatedResponses.inspect != null || record.authenticatedResponses.claim != null
        ) return false
        // Phases at or after a prepared create request, which must keep that request. SenderIdle,
        // SenderDisclosure and SenderTerminalSecurity are excluded.
        val create = record.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.SenderCreatePrepared,
            DirectInviteRecoveryV3FlowPhase.SenderCreateInFlight,
            DirectInviteRecoveryV3FlowPhase.SenderCreateRecovery,
            DirectInviteRecoveryV3FlowPhase.SenderActiveGatePaused,
            DirectInviteRecoveryV3FlowPhase.SenderShareReady,
            DirectInviteRecoveryV3FlowPhase.SenderActive,
            DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
            DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
            DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery,
            DirectInviteRecoveryV3FlowPhase.SenderRevoked,
            DirectInviteRecoveryV3FlowPhase.SenderExpired,
            DirectInviteRecoveryV3FlowPhase.SenderWalletPaused,
            DirectInviteRecoveryV3FlowPhase.SenderConsumed
        )
        // Phases after the create response was authenticated. The slug must be present in exactly
        // these phases.
        val active = record.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.SenderActiveGatePaused,
            DirectInviteRecoveryV3FlowPhase.SenderShareReady,
            DirectInviteRecoveryV3FlowPhase.SenderActive,
            DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
            DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
            DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery,
            DirectInviteRecoveryV3FlowPhase.SenderRevoked,
            DirectInviteRecoveryV3FlowPhase.SenderExpired,
            DirectInviteRecoveryV3FlowPhase.SenderWalletPaused,
            DirectInviteRecoveryV3FlowPhase.SenderConsumed
        )
        // Phases that must hold a prepared revoke request.
        val revoke = record.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
            DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
            DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery,
            DirectInviteRecoveryV3FlowPhase.SenderRevoked
        )
        // Each presence flag must equal its phase set. For SenderShareReady this means a create
        // request, a create response and a slug must all be present, with no revoke request. For
        // SenderCreateInFlight the create request is present but the response and slug are absent.
        // SenderTerminalSecurity additionally requires the sanitized field set.
        return (record.preparedRequests.create != null) == create &&
            (record.authenticatedResponses.create != null) == active &&
            (record.preparedRequests.revoke != null) == revoke &&
            (record.inviteSlug != null) == active &&
            (record.flowPhase != DirectInviteRecoveryV3FlowPhase.SenderTerminalSecurity ||
                isSanitizedFieldsOnly(record))
    }

    /**
     * Applies nested phase sets (inspect ⊇ bootstrap ⊇ claim ⊇ handoff ⊇ transport), so each later
     * phase must keep every earlier artifact. It then matches the delivery status, receipt state
     * and materialization state to the exact phase.
     */
    private fun validClaimant(record: DirectInviteRecoveryV3Record): Boolean {
        if (record.flowPhase !in claimantPhases) return false
        // The claimant-specific phase must agree with the general flow phase by wire value, so a
        // missing or mismatched claimant phase fails.
        if (record.claimantFlowPhase?.wireValue != record.flowPhase.wireValue) return false
        // These three are mandatory for every Claimant phase. After this check, the compiler
        // smart-casts them, so the later branches call their helpers without null checks.
        if (record.handoffDeliveryStatus == null || record.receiptVerification == null || record.materialization == null) return false
        // Sender-only requests and the create response are forbidden for claimants.
        if (record.preparedRequests.create != null || record.preparedRequests.revoke != null || record.authenticatedResponses.create != null) return false
        // Only the security-terminal phase may lack a slug, and that phase must lack it. All other
        // claimant phases, including the other terminals, keep the slug.
        val providerTerminal = record.flowPhase == DirectInviteRecoveryV3FlowPhase.ClaimantTerminalSecurity
        if ((record.inviteSlug == null) != providerTerminal) return false
        // ClaimantPending, ClaimantInspecting, ClaimantInspectRecovery and the non-security
        // terminals are absent from this set, so they must not hold an authenticated inspect
        // response.
        val inspect = record.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.ClaimantVerifiedPreview,
            DirectInviteRecoveryV3FlowPhase.ClaimantConnectDisclosure,
            DirectInviteRecoveryV3FlowPhase.ClaimantBootstrapPrepared,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimPrepared,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimInFlight,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimRecovery,
            DirectInviteRecoveryV3FlowPhase.ClaimantReceiptStored,
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt,
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued,
            DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization,
            DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized,
            DirectInviteRecoveryV3FlowPhase.ClaimantChatOpen,
            DirectInviteRecoveryV3FlowPhase.ClaimantComplete,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimGatePaused
        )
        val bootstrap = record.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.ClaimantBootstrapPrepared,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimPrepared,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimInFlight,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimRecovery,
            DirectInviteRecoveryV3FlowPhase.ClaimantReceiptStored,
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt,
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued,
            DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization,
            DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized,
            DirectInviteRecoveryV3FlowPhase.ClaimantChatOpen,
            DirectInviteRecoveryV3FlowPhase.ClaimantComplete,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimGatePaused
        )
        val claim = record.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimPrepared,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimInFlight,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimRecovery,
            DirectInviteRecoveryV3FlowPhase.ClaimantReceiptStored,
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt,
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued,
            DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization,
            DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized,
            DirectInviteRecoveryV3FlowPhase.ClaimantChatOpen,
            DirectInviteRecoveryV3FlowPhase.ClaimantComplete,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimGatePaused
        )
        val handoff = record.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.ClaimantReceiptStored,
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt,
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued,
            DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization,
            DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized,
            DirectInviteRecoveryV3FlowPhase.ClaimantChatOpen,
            DirectInviteRecoveryV3FlowPhase.ClaimantComplete
        )
        val transport = record.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt,
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued,
            DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization,
            DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized,
            DirectInviteRecoveryV3FlowPhase.ClaimantChatOpen,
            DirectInviteRecoveryV3FlowPhase.ClaimantComplete
        )
        // Each artifact's presence must equal its set. For example, ClaimantClaimGatePaused is in
        // the claim set but not the handoff set, so it keeps a prepared claim but must not hold a
        // claim response.
        if ((record.authenticatedResponses.inspect != null) != inspect) return false
        if ((record.bootstrapCiphertext != null) != bootstrap) return false
        if ((record.preparedRequests.claim != null) != claim) return false
        if ((record.authenticatedResponses.claim != null) != handoff) return false
        // The owner handoff and its transport appear together, starting at ClaimantHandoffBuilt.
        if ((record.ownerHandoff != null) != transport) return false
        if ((record.handoffTransport != null) != transport) return false
        // When a transport is present, it must still be outbound-only and tied to the stored owner
        // handoff.
        if (transport && (record.handoffTransport == null ||
                !validClaimantTransport(record, record.handoffTransport!!))
        ) return false
        // A legacy transfer is accepted only on a ClaimantPending record. It must also satisfy the
        // structural check in the transfer class, using a guard context built from this record's
        // wallet fields and the transfer's authority generation.
        record.legacyTransfer?.let { legacy ->
            if (record.flowPhase != DirectInviteRecoveryV3FlowPhase.ClaimantPending) return false
            if (!DirectInviteRecoveryV3B06Transfer.isStructurallyMinimalTarget(
                    record,
                    DirectInviteRecoveryV3AuthorityGuardContext(
                        walletBindingHash = record.walletBindingHash,
                        walletRevision = record.walletRevision,
                        walletSessionEpochHash = record.walletSessionEpochHash,
                        generation = legacy.authorityGeneration
                    )
                )
            ) return false
        }
        // Final per-phase match on delivery status, receipt and materialization. The else branch
        // is unreachable for members of claimantPhases but keeps the when exhaustive.
        return when (record.flowPhase) {
            DirectInviteRecoveryV3FlowPhase.ClaimantPending,
            DirectInviteRecoveryV3FlowPhase.ClaimantInspecting,
            DirectInviteRecoveryV3FlowPhase.ClaimantVerifiedPreview,
            DirectInviteRecoveryV3FlowPhase.ClaimantConnectDisclosure,
            DirectInviteRecoveryV3FlowPhase.ClaimantBootstrapPrepared,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimPrepared,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimInFlight,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimRecovery,
            DirectInviteRecoveryV3FlowPhase.ClaimantInspectRecovery,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimGatePaused ->
                record.handoffDeliveryStatus == DirectInviteRecoveryV3DeliveryStatus.NotEnqueued &&
                    record.receiptVerification.isNotStarted() && record.materialization.isNotStartedBlocked()
            // Once the claim receipt is stored, the receipt is in ClaimResponseAuthenticated
            // status and materialization moves to Prepared, still blocked.
            DirectInviteRecoveryV3FlowPhase.ClaimantReceiptStored ->
                record.handoffDeliveryStatus == DirectInviteRecoveryV3DeliveryStatus.NotEnqueued &&
                    record.receiptVerification.isClaimResponseAuthenticated() && record.materialization.isPreparedBlocked()
            // A built but not yet enqueued handoff has no enqueue or expiry time.
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt ->
                record.handoffDeliveryStatus == DirectInviteRecoveryV3DeliveryStatus.NotEnqueued &&
                    record.handoffTransport?.enqueuedAtEpochMs == null &&
                    record.handoffTransport?.expiresAtEpochMs == null &&
                    record.handoffTransport?.routeObservation == DirectInviteRecoveryV3RouteObservation.OutboundExpected &&
                    record.receiptVerification.isClaimResponseAuthenticated() && record.materialization.isPreparedBlocked()
            // Enqueuing sets the PendingLocal status along with both enqueue and expiry times.
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued ->
                record.handoffDeliveryStatus == DirectInviteRecoveryV3DeliveryStatus.PendingLocal &&
                    record.handoffTransport?.enqueuedAtEpochMs != null &&
                    record.handoffTransport?.expiresAtEpochMs != null &&
                    record.handoffTransport?.routeObservation == DirectInviteRecoveryV3RouteObservation.OutboundExpected &&
                    record.receiptVerification.isClaimResponseAuthenticated() && record.materialization.isPreparedBlocked()
            // From acceptance onward, validAcceptedTransport supplies the delivery and receipt
            // checks, so only the materialization state differs by phase.
            DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization ->
                validAcceptedTransport(record) && record.materialization.isPreparedBlocked()
            DirectInviteRecoveryV3FlowPhase.ClaimantMaterialized ->
                validAcceptedTransport(record) && record.materialization.isMaterializedReleasePending()
            DirectInviteRecoveryV3FlowPhase.ClaimantChatOpen,
            DirectInviteRecoveryV3FlowPhase.ClaimantComplete ->
                validAcceptedTransport(record) && record.materialization.isMaterializedReleased()
            // The non-security terminals look like the pre-claim phases: not enqueued, receipt not
            // started, materialization not started.
            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalExpired,
            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalRevoked,
            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalConsumed,
            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalUnavailable ->
                record.handoffDeliveryStatus == DirectInviteRecoveryV3DeliveryStatus.NotEnqueued &&
                    record.receiptVerification.isNotStarted() && record.materialization.isNotStartedBlocked()
            // The security terminal must keep no payload data and must carry SecurityTerminal
            // statuses.
            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalSecurity ->
                isSanitizedFieldsOnly(record) &&
                    record.handoffDeliveryStatus == DirectInviteRecoveryV3DeliveryStatus.SecurityTerminal &&
                    record.receiptVerification.isNotStarted() && record.materialization.isSecurityTerminal()
            else -> false
        }
    }

    /**
     * Owner records never hold requests, responses, claimant state or a legacy transfer. Outside
     * the security terminal, they must hold the full handoff context, with a transport that has
     * been route-observed.
     */
    private fun validOwner(record: DirectInviteRecoveryV3Record): Boolean {
        if (record.flowPhase !in ownerPhases) return false
        // The receipt and materialization must exist for every Owner phase, and this check lets
        // the later lines use them without null checks.
        if (record.claimantFlowPhase != null || record.handoffDeliveryStatus != null ||
            !record.preparedRequests.isEmpty() || !record.authenticatedResponses.isEmpty() ||
            record.receiptVerification == null || record.materialization == null
        ) return false
        if (record.legacyTransfer != null) return false
        // The security terminal is checked before the completeness rule below, because it must
        // have those fields cleared.
        if (record.flowPhase == DirectInviteRecoveryV3FlowPhase.OwnerSecurityTerminal) {
            return isSanitizedFieldsOnly(record) &&
                record.receiptVerification.isNotStarted() &&
                record.materialization.isSecurityTerminal()
        }
        // Every non-terminal Owner phase needs the slug, inspect recovery, peer binding, handoff,
        // bootstrap ciphertext and transport.
        if (record.inviteSlug == null || record.inspectRecovery == null || record.peerBindingHash == null ||
            record.ownerHandoff == null || record.bootstrapCiphertext == null || record.handoffTransport == null
        ) return false
        // The non-null assertion is backed by the null check just above.
        val transport = record.handoffTransport!!
        // The transport must wrap exactly the stored owner handoff, whatever the phase.
        if (!transportPayloadCouplingIsValid(record, transport)) return false
        // An Owner never accepts a transport that is still in the outbound-expected state.
        if (transport.routeObservation == DirectInviteRecoveryV3RouteObservation.OutboundExpected) return false
        // An unobserved route is only allowed while paused for a retryable route verification.
        if (transport.routeObservation == DirectInviteRecoveryV3RouteObservation.IndexerBucketUnobserved &&
            (record.flowPhase != DirectInviteRecoveryV3FlowPhase.OwnerGatePaused ||
                record.pauseReason != DirectInviteRecoveryV3PauseReason.RouteVerificationRetry ||
                record.receiptVerification?.status != DirectInviteRecoveryV3ReceiptStatus.Retryable)
        ) return false
        // Maps each Owner phase to a required transport form, receipt status and materialization
        // status. OwnerGatePaused is the only phase that takes the retryable, unobserved
        // transport. The else branch is unreachable for ownerPhases.
        return when (record.flowPhase) {
            DirectInviteRecoveryV3FlowPhase.OwnerHandoffReceived,
            DirectInviteRecoveryV3FlowPhase.OwnerCryptoVerified ->
                validRawVerifiedTransport(record) && record.receiptVerification.isNotStarted() &&
                    record.materialization.isNotStartedBlocked()
            DirectInviteRecoveryV3FlowPhase.OwnerReceiptVerifyPending ->
                validRawVerifiedTransport(record) && record.receiptVerification.isPending() &&
                    record.materialization.isNotStartedBlocked()
            // The paused phase requires a Retryable receipt. Together with the route rule above,
            // this is the only way an unobserved route is accepted.
            DirectInviteRecoveryV3FlowPhase.OwnerGatePaused ->
                validRetryableUnobservedTransport(record) &&
                    record.receiptVerification?.status == DirectInviteRecoveryV3ReceiptStatus.Retryable &&
                    record.materialization.isNotStartedBlocked()
            DirectInviteRecoveryV3FlowPhase.OwnerVerified ->
                validRawVerifiedTransport(record) && record.receiptVerification.isValidResult() &&
                    record.materialization.isPreparedBlocked()
            DirectInviteRecoveryV3FlowPhase.OwnerMaterializing ->
                validRawVerifiedTransport(record) && record.receiptVerification.isValidResult() &&
                    record.materialization.isMaterializedReleasePending()
            DirectInviteRecoveryV3FlowPhase.OwnerMaterialized,
            DirectInviteRecoveryV3FlowPhase.OwnerComplete ->
                validRawVerifiedTransport(record) && record.receiptVerification.isValidResult() &&
                    record.materialization.isMaterializedReleased()
            else -> false
        }
    }

    /**
     * Shape of a transport that has not yet been observed on the route: nothing is recorded as
     * observed, and the alias hash is recomputed.
     */
    private fun validClaimantTransport(
        record: DirectInviteRecoveryV3Record,
        transport: DirectInviteRecoveryV3HandoffTransport
    ): Boolean {
        // The stored route alias hash must equal the lowercase SHA-256 of the UTF-8 expected
        // alias, so editing the alias without recomputing the hash fails.
        return transport.routeObservation == DirectInviteRecoveryV3RouteObservation.OutboundExpected &&
            transport.observedFullAlias == null &&
            transport.authenticatedContextualSenderBindingHash == null &&
            transport.routeAliasSha256 == sha256Hex(transport.expectedFullAlias.toByteArray(Charsets.UTF_8)) &&
            transportPayloadCouplingIsValid(record, transport)
    }

    /**
     * Accepted delivery on the claimant side. The transport still looks outbound, but it records
     * matching prepared, submitted and observed transaction ids, a payload hash equal to the wire
     * hash, and a positive dedupe revision.
     */
    private fun validAcceptedTransport(record: DirectInviteRecoveryV3Record): Boolean {
        val transport = record.handoffTransport ?: return false
        // The prepared id must be present, and the submitted and observed ids must equal it. A
        // null submitted id therefore fails because it differs from the non-null prepared id.
        return record.handoffDeliveryStatus == DirectInviteRecoveryV3DeliveryStatus.Accepted &&
            record.ownerHandoff != null &&
            transport.enqueuedAtEpochMs != null &&
            transport.expiresAtEpochMs != null &&
            validClaimantTransport(record, transport) &&
            transport.lastTransportResult == DirectInviteRecoveryV3TransportResult.Accepted &&
            transport.preparedTxId != null &&
            transport.preparedTxId == transport.submittedTxId &&
            transport.observedTxId == transport.submittedTxId &&
            transport.observedPayloadSha256 == transport.outerPayloadWire.wireSha256 &&
            transport.dedupeRevision > 0L &&
            (record.receiptVerification ?: return false).isClaimResponseAuthenticated()
    }

    /**
     * Owner-side verified form: the observed alias equals the expected alias, and the
     * authenticated sender binding equals the record's peer binding.
     */
    private fun validRawVerifiedTransport(record: DirectInviteRecoveryV3Record): Boolean {
        val transport = record.handoffTransport ?: return false
        // Unlike the claimant form, no prepared transaction id is compared here. Only the
        // submitted and observed ids must match.
        return transport.routeObservation == DirectInviteRecoveryV3RouteObservation.RawTxVerified &&
            transport.observedFullAlias == transport.expectedFullAlias &&
            transport.authenticatedContextualSenderBindingHash == record.peerBindingHash &&
            transport.routeAliasSha256 == sha256Hex(transport.expectedFullAlias.toByteArray(Charsets.UTF_8)) &&
            transportPayloadCouplingIsValid(record, transport) &&
            transport.lastTransportResult == DirectInviteRecoveryV3TransportResult.Accepted &&
            transport.submittedTxId != null &&
            transport.observedTxId == transport.submittedTxId &&
            transport.observedPayloadSha256 == transport.outerPayloadWire.wireSha256 &&
            transport.dedupeRevision > 0L
    }

    /**
     * Owner transport while waiting on a retryable route check: all observation fields are empty,
     * the dedupe revision is still zero, and the last result is Retryable.
     */
    private fun validRetryableUnobservedTransport(record: DirectInviteRecoveryV3Record): Boolean {
        val transport = record.handoffTransport ?: return false
        // The same route rules as validTransport's IndexerBucketUnobserved branch, plus the alias
        // hash, the result and the payload coupling.
        return transport.routeObservation == DirectInviteRecoveryV3RouteObservation.IndexerBucketUnobserved &&
            transport.observedFullAlias == null &&
            transport.authenticatedContextualSenderBindingHash == null &&
            transport.observedTxId == null &&
            transport.observedPayloadSha256 == null &&
            transport.dedupeRevision == 0L &&
            transport.routeAliasSha256 == sha256Hex(transport.expectedFullAlias.toByteArray(Charsets.UTF_8)) &&
            transport.lastTransportResult == DirectInviteRecoveryV3TransportResult.Retryable &&
            transportPayloadCouplingIsValid(record, transport)
    }

    // The transport must carry the owner handoff bytes, wrapped in a canonical JSON envelope
    // whose payload matches the stored owner handoff.
    private fun transportPayloadCouplingIsValid(
        record: DirectInviteRecoveryV3Record,
        transport: DirectInviteRecoveryV3HandoffTransport
    ): Boolean {
        // A missing owner handoff makes coupling impossible, so the transport is rejected.
        val ownerHandoff = record.ownerHandoff ?: return false
        // The transport's inner payload must equal the handoff's exact bytes byte for byte, not
        // just hash the same.
        if (!transport.innerPayload().contentEquals(ownerHandoff.exactBytes())) return false
        // The plaintext wrapper is decoded as canonical JSON with the size argument shown, then
        // read through helpers. Any exception along the way turns into false instead of
        // propagating.
        return try {
            val wrapper = requireObject(
                DirectInviteRecoveryV3CanonicalJson.decodeCanonical(
                    transport.plaintextWrapper.exactBytes(),
                    43781
                ),
                "plaintext_wrapper"
            )
            // The key set must be exactly these three names, so an extra or missing key fails. The
            // content type must equal the fixed string, the payload must be the handoff's
            // base64url form, and the protocol version must be 1.
            wrapper.keys == setOf("content_type", "payload_b64url", "protocol_version") &&
                requireString(required(wrapper, "content_type"), "content_type") ==
                "kasia/direct-invite-handoff-v1" &&
                requireString(required(wrapper, "payload_b64url"), "payload_b64url") ==
                ownerHandoff.wireBase64Url &&
                requireLong(required(wrapper, "protocol_version"), "protocol_version") == 1L
        } catch (e: Exception) {
            // A decode or field-type failure rejects the record rather than throwing from a
            // validity check.
            false
        }
    }

    /**
     * Hex-encodes each digest byte as two lowercase digits. Masking with 0xff turns a negative
     * byte such as -1 into "ff" instead of a sign-extended value.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Dispatches on the stored status to the receipt's own consistency predicate. Pending and
     * Retryable share one rule, and so do Valid and Invalid.
     */
    private fun validReceipt(value: DirectInviteRecoveryV3ReceiptVerification): Boolean =
        when (value.status) {
            DirectInviteRecoveryV3ReceiptStatus.NotStarted -> value.isNotStarted()
            DirectInviteRecoveryV3ReceiptStatus.Pending,
            DirectInviteRecoveryV3ReceiptStatus.Retryable -> value.isPendingOrRetryable()
            DirectInviteRecoveryV3ReceiptStatus.Valid,
            DirectInviteRecoveryV3ReceiptStatus.Invalid -> value.isFinalResult()
            DirectInviteRecoveryV3ReceiptStatus.ClaimResponseAuthenticated -> value.isClaimResponseAuthenticated()
        }

    /**
     * Exhaustive over the materialization statuses. Prepared and Materialized are checked inline
     * here.
     */
    private fun validMaterialization(value: DirectInviteRecoveryV3Materialization): Boolean =
        when (value.status) {
            DirectInviteRecoveryV3MaterializationStatus.NotStarted -> value.isNotStartedBlocked()
            // Prepared needs a well-formed local contact hash, no materialization time, and chat
            // disabled.
            DirectInviteRecoveryV3MaterializationStatus.Prepared ->
                value.localContactIdHash?.let { SHA256.matches(it) } == true &&
                    value.materializedAtEpochMs == null && !value.chatEnabled
            // Materialized needs a contact hash and a positive timestamp. Chat may be enabled only
            // after the peer barrier is Released.
            DirectInviteRecoveryV3MaterializationStatus.Materialized ->
                value.localContactIdHash?.let { SHA256.matches(it) } == true &&
                    value.materializedAtEpochMs?.let { it > 0L } == true &&
                    (!value.chatEnabled || value.peerBarrierState == DirectInviteRecoveryV3PeerBarrierState.Released)
            DirectInviteRecoveryV3MaterializationStatus.SecurityTerminal -> value.isSecurityTerminal()
        }

    /**
     * Format and internal-consistency checks on a transport alone, without the record.
     * Phase-specific rules are applied later by the role checkers.
     */
    private fun validTransport(value: DirectInviteRecoveryV3HandoffTransport): Boolean {
        if (!ALIAS.matches(value.expectedFullAlias)) return false
        if (value.observedFullAlias != null && !ALIAS.matches(value.observedFullAlias)) return false
        if (!SHA256.matches(value.routeAliasSha256)) return false
        if (value.authenticatedContextualSenderBindingHash != null &&
            !SHA256.matches(value.authenticatedContextualSenderBindingHash)
        ) return false
        // Counts may be zero but not negative. The optional timestamps, when present, must be
        // positive.
        if (
            value.dedupeRevision < 0L || value.attemptCount < 0L ||
            value.enqueuedAtEpochMs?.let { it <= 0L } == true ||
            value.expiresAtEpochMs?.let { it <= 0L } == true ||
            value.nextAttemptAtEpochMs?.let { it <= 0L } == true
        ) return false
        // Every transaction id and the observed payload hash, when present, must be a lowercase
        // SHA-256 hex string.
        if (listOf(value.preparedTxId, value.submittedTxId, value.observedTxId, value.observedPayloadSha256)
                .any { it != null && !SHA256.matches(it) }
        ) return false
        // Each route observation implies which observation fields may be set. OutboundExpected
        // adds no constraint here.
        val validRoute = when (value.routeObservation) {
            DirectInviteRecoveryV3RouteObservation.OutboundExpected -> true
            DirectInviteRecoveryV3RouteObservation.IndexerBucketUnobserved -> {
                value.observedFullAlias == null &&
                    value.authenticatedContextualSenderBindingHash == null &&
                    value.observedTxId == null &&
                    value.observedPayloadSha256 == null &&
                    value.dedupeRevision == 0L
            }
            DirectInviteRecoveryV3RouteObservation.RawTxVerified -> {
            value.observedFullAlias != null &&
                value.authenticatedContextualSenderBindingHash != null &&
                value.submittedTxId != null &&
                value.observedTxId != null &&
                value.observedPayloadSha256 != null &&
                value.dedupeRevision > 0L &&
                value.lastTransportResult == DirectInviteRecoveryV3TransportResult.Accepted
            }
        }
        if (!validRoute) return false
        // Any Accepted result needs submitted and observed ids, an observed payload hash and a
        // positive dedupe revision, even on an OutboundExpected route.
        return value.lastTransportResult != DirectInviteRecoveryV3TransportResult.Accepted ||
            (value.submittedTxId != null && value.observedTxId != null &&
                value.observedPayloadSha256 != null && value.dedupeRevision > 0L)
    }

    /**
     * True when every payload-bearing field is absent and both the request and response containers
     * are empty. Security-terminal phases use this helper.
     */
    private fun isSanitizedFieldsOnly(record: DirectInviteRecoveryV3Record): Boolean =
        record.peerBindingHash == null &&
            record.inviteSlug == null &&
            record.inspectRecovery == null &&
            record.bootstrapCiphertext == null &&
            record.ownerHandoff == null &&
            record.handoffTransport == null &&
            record.legacyTransfer == null &&
            record.preparedRequests.isEmpty() &&
            record.authenticatedResponses.isEmpty()
}
