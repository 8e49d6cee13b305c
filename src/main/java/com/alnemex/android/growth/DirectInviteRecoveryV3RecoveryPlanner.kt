/*
 * Chooses the single next recovery step for a validated record, given the effective gates and what
 * was last observed, or returns null when no step is allowed. The first plan overload checks
 * record validity and the master gate, handles a mass-rejected transaction on its own, then
 * branches on the record's flow phase, passing revoke and handoff phases to private helpers.
 * effectIntent runs that plan again and binds the result to the record revision, vault revision,
 * hashes and authority through a digest. The second plan overload turns a terminalization seed
 * into a sanitized terminal CAS plan.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal object DirectInviteRecoveryV3RecoveryPlanner {
    fun plan(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        gates: DirectInviteRecoveryV3EffectiveGateDecision,
        observation: DirectInviteRecoveryV3PlannerObservation,
    ): DirectInviteRecoveryV3Plan? {
        val record = candidate.record
        // An invalid record or a disabled master gate ends planning before the phase is looked at.
        if (!DirectInviteRecoveryV3RecordSemantics.isValid(record)) return null
        if (!gates.masterEnabled) return null
        // This observation is settled here for every phase. Only a record in
        // ClaimantHandoffEnqueued with a recorded transport, and with the claim gate open, gets
        // the liquidity pause. The pause plan carries no exactSource, so effectIntent drops it at
        // its source check.
        if (observation == DirectInviteRecoveryV3PlannerObservation.TransactionMassRejected) {
            return if (
                gates.canClaim &&
                record.flowPhase == DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued &&
                record.handoffTransport != null
            ) {
                DirectInviteRecoveryV3Plan(DirectInviteRecoveryV3PlanAction.PauseLiquidityNoCandidateTerminal)
            } else null
        }
        when (record.flowPhase) {
            // Both create phases need canCreate and a stored create request. The prepared phase
            // submits that exact request, while the recovery phase only queries by its request ID.
            DirectInviteRecoveryV3FlowPhase.SenderCreatePrepared -> {
                if (!gates.canCreate) return null
                val request = record.preparedRequests.create ?: return null
                return DirectInviteRecoveryV3Plan(
                    DirectInviteRecoveryV3PlanAction.CreateSubmitExact,
                    exactSource = request,
                    networkBoundaryPolicy = networkBoundaryPolicy(),
                )
            }
            DirectInviteRecoveryV3FlowPhase.SenderCreateRecovery -> {
                if (!gates.canCreate) return null
                val request = record.preparedRequests.create ?: return null
                return DirectInviteRecoveryV3Plan(
                    DirectInviteRecoveryV3PlanAction.CreateQueryByRequestID,
                    exactSource = request,
                    networkBoundaryPolicy = networkBoundaryPolicy(),
                )
            }
            // None of the three revoke phases checks canCreate or canClaim here. planRevoke
            // consults only createEnabled, and only on GateRollback.
            DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
            DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
            DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery,
            -> return planRevoke(record, gates, observation)
            // In-flight and recovering claims plan the same query. A missing claim request or a
            // missing invite slug yields null.
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimInFlight,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimRecovery,
            -> {
                if (!gates.canClaim) return null
                val request = record.preparedRequests.claim ?: return null
                val slug = record.inviteSlug ?: return null
                return DirectInviteRecoveryV3Plan(
                    DirectInviteRecoveryV3PlanAction.ClaimQueryExactSlug,
                    exactSource = request,
                    encryptedInviteSlug = slug,
                    networkBoundaryPolicy = networkBoundaryPolicy(),
                )
            }
            // A handoff that has been built but not yet enqueued is resumed only after a restart.
            // Every other observation yields null for this phase.
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt -> {
                if (!gates.canClaim || observation != DirectInviteRecoveryV3PlannerObservation.Restart) return null
                return planHandoff(record, observation)
            }
            DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued -> {
                if (!gates.canClaim) return null
                return planHandoff(record, observation)
            }
            // The one prepared verification request serves as both exactSource and
            // preparedReceiptVerificationRequest. The step list orders raw-transaction and
            // route-evidence authentication first, then online receipt verification, and only then
            // permits bootstrap decrypt planning.
            DirectInviteRecoveryV3FlowPhase.OwnerReceiptVerifyPending -> {
                if (!gates.canClaim) return null
                val verification = record.receiptVerification ?: return null
                val request = verification.preparedVerificationRequest ?: return null
                val slug = record.inviteSlug ?: return null
                return DirectInviteRecoveryV3Plan(
                    DirectInviteRecoveryV3PlanAction.RawTransactionThenReceiptBeforeBootstrapDecrypt,
                    exactSource = request,
                    encryptedInviteSlug = slug,
                    preparedReceiptVerificationRequest = request,
                    networkBoundaryPolicy = networkBoundaryPolicy(),
                    ownerReceiptSteps = listOf(
                        DirectInviteRecoveryV3OwnerReceiptStep.AuthenticateRawTransactionAndDurableRouteEvidence,
                        DirectInviteRecoveryV3OwnerReceiptStep.VerifyExactReceiptOnline,
                        DirectInviteRecoveryV3OwnerReceiptStep.PermitBootstrapDecryptPlanning,
                    ),
                )
            }
            else -> return null
        }
    }

    /**
     * No record is consulted here. A plan is produced only when the master gate is on and the seed
     * validates against the current wallet guard handle.
     */
    fun plan(
        seed: DirectInviteRecoveryV3TerminalizationSeed,
        gates: DirectInviteRecoveryV3EffectiveGateDecision,
        currentHandle: ActiveWalletGuardHandle,
    ): DirectInviteRecoveryV3Plan? = if (gates.masterEnabled && seed.isValid(currentHandle)) {
        DirectInviteRecoveryV3Plan(DirectInviteRecoveryV3PlanAction.SanitizedTerminalCAS, terminalizationSeed = seed)
    } else null

    /**
     * Returns null whenever plan returns null, the action names no required effect gate, or the
     * plan has no exact source.
     */
    fun effectIntent(
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        gates: DirectInviteRecoveryV3EffectiveGateDecision,
        observation: DirectInviteRecoveryV3PlannerObservation,
    ): DirectInviteRecoveryV3EffectIntent? {
        val plan = plan(candidate, gates, observation) ?: return null
        val requiredGate = plan.action.requiredEffectGate() ?: return null
        val source = plan.exactSource ?: return null
        // Only plans built with the lease-release boundary policy can become intents.
        if (plan.networkBoundaryPolicy != DirectInviteRecoveryV3NetworkBoundaryPolicy.ReleaseLeaseBeforeNetworkFreshLeaseForCAS) return null
        // When an outer payload hash is present, it must equal the source's wire hash. Handoff
        // plans take both values from transport.outerPayloadWire, and plans without an outer hash
        // skip this check.
        if (plan.outerPayloadSha256 != null && plan.outerPayloadSha256 != source.wireSha256) return null
        val record = candidate.record
        // Null when the record has no handoff transport. The same value goes into both the digest
        // and the intent.
        val fullAlias = record.handoffTransport?.expectedFullAlias
        // The digest covers every intent field except requiredGate, provenance and the exact
        // source itself, which is represented only by its wire hash.
        val planDigest = effectIntentDigest(
            action = plan.action,
            recordId = record.recordId,
            recordRevision = record.recordRevision,
            vaultRevision = candidate.expectedVaultRevision,
            role = record.role,
            canonicalRecordSha256 = candidate.canonicalRecordSha256,
            sourceSha256 = source.wireSha256,
            encryptedInviteSlug = plan.encryptedInviteSlug,
            preparedTransactionId = plan.preparedTransactionId,
            outerPayloadSha256 = plan.outerPayloadSha256,
            expectedFullAlias = fullAlias,
            authority = candidate.authority,
        )
        return DirectInviteRecoveryV3EffectIntent(
            action = plan.action,
            recordId = record.recordId,
            recordRevision = record.recordRevision,
            expectedVaultRevision = candidate.expectedVaultRevision,
            role = record.role,
            canonicalRecordSha256 = candidate.canonicalRecordSha256,
            requiredGate = requiredGate,
            encryptedInviteSlug = plan.encryptedInviteSlug,
            preparedTransactionId = plan.preparedTransactionId,
            outerPayloadSha256 = plan.outerPayloadSha256,
            expectedFullAlias = fullAlias,
            planDigestSha256 = planDigest,
            authority = candidate.authority,
            exactSource = source,
            provenance = DIRECT_INVITE_D5_PLANNER_PROVENANCE,
        )
    }

    /**
     * Revoke planning requires a prepared revoke request. The chosen action depends only on the
     * observation, apart from the createEnabled check on gate rollback.
     */
    private fun planRevoke(
        record: DirectInviteRecoveryV3Record,
        gates: DirectInviteRecoveryV3EffectiveGateDecision,
        observation: DirectInviteRecoveryV3PlannerObservation,
    ): DirectInviteRecoveryV3Plan? {
        val request = record.preparedRequests.revoke ?: return null
        val action = when (observation) {
            DirectInviteRecoveryV3PlannerObservation.DefinitiveNotAccepted -> DirectInviteRecoveryV3PlanAction.RevokeRepostExact
            // For example, a rollback while createEnabled is still true yields null, and once it
            // is false the plan is RevokeRecovery.
            DirectInviteRecoveryV3PlannerObservation.GateRollback -> if (gates.createEnabled) return null else DirectInviteRecoveryV3PlanAction.RevokeRecovery
            DirectInviteRecoveryV3PlannerObservation.TransactionMassRejected -> return null
            // When the outcome is unknown, whether after a restart or an ambiguous response, the
            // plan queries the authoritative state instead of reposting.
            DirectInviteRecoveryV3PlannerObservation.Restart,
            DirectInviteRecoveryV3PlannerObservation.Ambiguous,
            -> DirectInviteRecoveryV3PlanAction.RevokeQueryAuthoritativeState
        }
        return DirectInviteRecoveryV3Plan(action, exactSource = request, networkBoundaryPolicy = networkBoundaryPolicy())
    }

    /**
     * Every handoff plan uses the transport's outer payload wire as its source and carries its
     * hash. The action is chosen from the observation and whether a transaction ID is known.
     */
    private fun planHandoff(
        record: DirectInviteRecoveryV3Record,
        observation: DirectInviteRecoveryV3PlannerObservation,
    ): DirectInviteRecoveryV3Plan? {
        val transport = record.handoffTransport ?: return null
        // The prepared ID takes precedence over the submitted one. For example, with prepared null
        // and submitted "t", txId is "t".
        val txId = transport.preparedTxId ?: transport.submittedTxId
        val action = when (observation) {
            // After a restart with no transaction ID, the stored outer wire is reused before
            // preparing. Once an ID exists, that prepared transaction is queried first.
            DirectInviteRecoveryV3PlannerObservation.Restart -> if (txId == null) DirectInviteRecoveryV3PlanAction.ReuseOuterWireBeforePrepare else DirectInviteRecoveryV3PlanAction.QueryPreparedTransactionIDFirst
            DirectInviteRecoveryV3PlannerObservation.DefinitiveNotAccepted -> DirectInviteRecoveryV3PlanAction.NewTransactionSameOuterWire
            // An ambiguous result with no transaction ID gives nothing to query, so no plan is
            // made.
            DirectInviteRecoveryV3PlannerObservation.Ambiguous -> if (txId == null) return null else DirectInviteRecoveryV3PlanAction.QueryTransactionIDAndOuterSHA
            DirectInviteRecoveryV3PlannerObservation.GateRollback -> return null
            DirectInviteRecoveryV3PlannerObservation.TransactionMassRejected -> DirectInviteRecoveryV3PlanAction.PauseLiquidityNoCandidateTerminal
        }
        return DirectInviteRecoveryV3Plan(
            action,
            exactSource = transport.outerPayloadWire,
            preparedTransactionId = txId,
            outerPayloadSha256 = transport.outerPayloadWire.wireSha256,
            networkBoundaryPolicy = networkBoundaryPolicy(),
        )
    }

    /**
     * Every plan that carries an exact source shares this one policy, which effectIntent requires.
     */
    private fun networkBoundaryPolicy(): DirectInviteRecoveryV3NetworkBoundaryPolicy = DirectInviteRecoveryV3NetworkBoundaryPolicy.ReleaseLeaseBeforeNetworkFreshLeaseForCAS
}
