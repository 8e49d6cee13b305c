/*
 * Runs one beneficiary recovery from start to finish. It checks the feature flags and the artifact
 * size, projects the policy and the chain-binding request from the artifact, and requires the two
 * to agree and to match exactly one own key. Then, while holding a per-request in-flight
 * reservation, it fetches and authenticates chain-binding evidence, projects and cross-checks a
 * submission candidate, submits it once and verifies the reported chain acceptance. Each rejection
 * is thrown as InactivityRecoveryBeneficiaryExecutionException carrying a failure code. The only
 * shared mutable state is the set of in-flight request hashes, and the clock is read again at each
 * time-sensitive stage.
 */
package com.alnemex.android.wallet


/**
 * Composes beneficiary-local policy, chain-binding evidence, native submission
 * preparation, transport submission and public acceptance without constructing
 * partner authorization or contract bytes in Kotlin.
 */
class InactivityRecoveryBeneficiaryExecutionCoordinator(
    private val policyAdapter: InactivityRecoveryBeneficiaryPolicyNativeAdapter,
    private val requestAdapter: InactivityRecoveryChainBindingRequestNativeAdapter,
    private val submissionCandidateAdapter: InactivityRecoverySubmissionCandidateNativeAdapter,
    private val attestationSession: InactivityRecoveryChainBindingEvidenceAttestationSession,
    private val evidencePort: InactivityRecoveryBeneficiaryEvidencePort,
    private val submitPort: InactivityRecoveryBeneficiarySubmitPort,
    private val acceptancePort: InactivityRecoveryBeneficiaryAcceptancePort,
    private val wallClock: () -> Long = System::currentTimeMillis
) {
    /**
     * Guards inFlightRequestHashes, so concurrent execute calls on one instance see one consistent
     * set.
     */
    private val inFlightLock = Any()
    /**
     * Holds the chainBindingRequestSha256 of each execution currently past reserve. A second
     * execute for the same hash fails while the first is still running.
     */
    private val inFlightRequestHashes = mutableSetOf<String>()

    /**
     * Feature, artifact, projection, binding and beneficiary checks all run before reserve. A call
     * rejected at any of those stages never touches the in-flight set.
     */
    suspend fun execute(
        artifact: InactivityRecoveryBeneficiaryExecutionArtifact,
        ownPublicKeyHexes: Set<String>,
        selectedOwnPublicKeyHex: String,
        configuration: WalletV2FeatureConfiguration
    ): InactivityRecoveryBeneficiaryExecutionResult {
        requireEnabled(configuration)
        // The size must be between 1 and MAXIMUM_ARTIFACT_BYTES (98_304). A 98_305-byte package is
        // rejected here before any adapter sees it.
        if (!artifact.isStructurallyValid() || artifact.packageSize !in 1..MAXIMUM_ARTIFACT_BYTES) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.ARTIFACT_REJECTED)
        }
        // Policy and request are projected by separate adapter calls. Argument or state errors
        // from either call are reported as ARTIFACT_REJECTED.
        val policy = mapSynchronousFailure(
            InactivityRecoveryBeneficiaryExecutionFailure.ARTIFACT_REJECTED
        ) { artifact.projectPolicy(policyAdapter, configuration) }
        val request = mapSynchronousFailure(
            InactivityRecoveryBeneficiaryExecutionFailure.ARTIFACT_REJECTED
        ) { artifact.projectChainBindingRequest(requestAdapter, configuration) }
        validateProjectionBinding(policy, request)
        val selectedBeneficiary = selectBeneficiary(
            policy = policy,
            ownPublicKeyHexes = ownPublicKeyHexes,
            selectedOwnPublicKeyHex = selectedOwnPublicKeyHex
        )
        // The request hash is the reservation key, so two artifacts that project to the same
        // request share one slot.
        val requestHash = request.chainBindingRequestSha256
        // reserve sits outside the try block. A duplicate whose reservation fails therefore never
        // reaches the finally block, and so cannot remove the entry owned by the call already
        // running.
        reserve(requestHash)
        return try {
            executeReserved(artifact, request, selectedBeneficiary, configuration)
        } finally {
            // The release runs on success and on every exception thrown from executeReserved,
            // including cancellation of the suspend call.
            release(requestHash)
        }
    }

    private suspend fun executeReserved(
        artifact: InactivityRecoveryBeneficiaryExecutionArtifact,
        request: InactivityRecoveryChainBindingRequestV1,
        selectedBeneficiary: InactivityRecoveryBeneficiaryMatchV1,
        configuration: WalletV2FeatureConfiguration
    ): InactivityRecoveryBeneficiaryExecutionResult {
        // Exceptions from the evidence port are not wrapped by mapSynchronousFailure. They reach
        // the caller unchanged, after the release in execute has run.
        val candidatePayload = evidencePort.fetchCandidate(request)
        val candidate = mapSynchronousFailure(
            InactivityRecoveryBeneficiaryExecutionFailure.EVIDENCE_REJECTED
        ) {
            InactivityRecoveryChainBindingEvidenceAdapter.decodeV1(
                response = candidatePayload,
                request = request,
                configuration = configuration
            )
        }
        // The first readiness and freshness check runs against the unauthenticated candidate,
        // before a challenge is issued for it.
        requireReadyAndFresh(candidate, wallClock())
        val challenge = mapSynchronousFailure(
            InactivityRecoveryBeneficiaryExecutionFailure.EVIDENCE_REJECTED
        ) { attestationSession.issueChallenge(request, candidate, configuration) }
        val envelope = evidencePort.fetchSignedEnvelope(challenge)
        // The envelope must hold 1 to 16_384 bytes. An empty envelope or one above 16 KiB is
        // rejected before authentication.
        if (envelope.size !in 1..MAXIMUM_SIGNED_ENVELOPE_BYTES) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.EVIDENCE_REJECTED)
        }
        val authenticated = mapSynchronousFailure(
            InactivityRecoveryBeneficiaryExecutionFailure.EVIDENCE_REJECTED
        ) {
            attestationSession.authenticate(envelope, challenge, request, configuration)
        }
        // One timestamp is used for the candidate projection and for every check that follows, so
        // those checks all judge against the same instant.
        val submissionNow = positiveNow()
        val submissionCandidate = mapSynchronousFailure(
            InactivityRecoveryBeneficiaryExecutionFailure.SUBMISSION_CANDIDATE_REJECTED
        ) {
            artifact.projectSubmissionCandidate(
                adapter = submissionCandidateAdapter,
                envelopeBytes = envelope,
                contextBytes = challenge.contextBytes,
                nowMillis = submissionNow,
                configuration = configuration
            )
        }
        // The authenticated evidence must equal the candidate fetched earlier, compared with
        // equals. Its window must also contain submissionNow: for example, issued at 1_000,
        // expiring at 2_000 and now at 2_001 is rejected.
        if (authenticated.evidence != candidate ||
            authenticated.issuedAtMillis > submissionNow ||
            authenticated.expiresAtMillis < submissionNow
        ) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.EVIDENCE_REJECTED)
        }
        // Readiness and freshness are checked again at submissionNow, because time has passed
        // since the first check at the earlier wallClock reading.
        requireReadyAndFresh(authenticated.evidence, submissionNow)
        validateSubmissionCandidate(
            submissionCandidate = submissionCandidate,
            request = request,
            authenticated = authenticated,
            challenge = challenge,
            nowMillis = submissionNow
        )
        // The clock is read again just before transport, so expiry and age reflect any time spent
        // in native projection and validation. For example, evidence observed at 1_000_000 with
        // transportNow at 1_060_001 is 60_001 ms old, past the 60_000 ms limit, and is rejected.
        val transportNow = positiveNow()
        if (
            submissionCandidate.evidenceExpiresAtMillis < transportNow ||
            !isFresh(
                observedAtMillis = submissionCandidate.evidenceObservedAtMillis,
                nowMillis = transportNow,
                maximumAgeMillis = MAXIMUM_EVIDENCE_AGE_MILLIS
            )
        ) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.SUBMISSION_CANDIDATE_REJECTED)
        }
        val submitRequest = InactivityRecoveryBeneficiarySubmissionRequest(
            candidate = submissionCandidate,
            request = request,
            selectedBeneficiary = selectedBeneficiary,
            authenticatedEvidence = authenticated,
            requestedAtMillis = transportNow
        )
        // Only Submitted lets execution go on. Rejected, DoubleSpend and Unknown all end with
        // SUBMISSION_REJECTED, and there is no retry.
        val submitted = when (val outcome = submitPort.submit(submitRequest)) {
            is InactivityRecoveryBeneficiarySubmitOutcome.Submitted -> outcome
            InactivityRecoveryBeneficiarySubmitOutcome.Rejected,
            InactivityRecoveryBeneficiarySubmitOutcome.DoubleSpend,
            InactivityRecoveryBeneficiarySubmitOutcome.Unknown ->
                executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.SUBMISSION_REJECTED)
        }
        // The port must report the same transaction id that the native candidate committed to.
        if (submitted.transactionId != submissionCandidate.transactionId) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.SUBMISSION_TRANSACTION_MISMATCH)
        }
        val acceptanceQuery = InactivityRecoveryBeneficiaryAcceptanceQuery(
            network = submissionCandidate.network,
            networkId = submissionCandidate.networkId,
            transactionId = submissionCandidate.transactionId,
            chainBindingRequestSha256 = submissionCandidate.chainBindingRequestSha256,
            revisionSha256 = submissionCandidate.readyRevisionSha256,
            readyReceiptId = submissionCandidate.readyReceiptId,
            minimumDaaScore = maxOf(
                submissionCandidate.readyDaaScore,
                submissionCandidate.virtualDaaScore
            ),
            notBeforeMillis = positiveNow()
        )
        // Missing, Reorged and Rejected are all treated as the same failure. Only an Accepted
        // observation goes on to binding checks.
        return when (val observed = acceptancePort.observe(acceptanceQuery)) {
            InactivityRecoveryBeneficiaryAcceptanceObservation.Missing,
            InactivityRecoveryBeneficiaryAcceptanceObservation.Reorged,
            InactivityRecoveryBeneficiaryAcceptanceObservation.Rejected ->
                executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.ACCEPTANCE_REJECTED)
            is InactivityRecoveryBeneficiaryAcceptanceObservation.Accepted -> {
                val acceptance = observed.acceptance
                // wallClock is read directly here, not through positiveNow. A non-positive reading
                // still fails, because isFresh returns false and that yields ACCEPTANCE_STALE.
                validateAcceptance(
                    acceptance = acceptance,
                    query = acceptanceQuery,
                    nowMillis = wallClock()
                )
                // Every field copied from the acceptance has just been matched to the query,
                // except the block hash, block score and observation time. Those three were
                // range-checked.
                InactivityRecoveryBeneficiaryExecutionResult(
                    transactionId = acceptance.transactionId,
                    chainBindingRequestSha256 = acceptance.chainBindingRequestSha256,
                    revisionSha256 = acceptance.revisionSha256,
                    readyReceiptId = acceptance.readyReceiptId,
                    selectedBeneficiary = selectedBeneficiary,
                    blockHash = acceptance.blockHash,
                    blockDaaScore = acceptance.blockDaaScore,
                    observedAtMillis = acceptance.observedAtMillis
                )
            }
        }
    }

    /**
     * Both preflight results must show authorization, package digest and script commitments
     * verified, the native package attested, and keyless set. Both must not yet claim chain
     * binding verified or submission ready, and must not allow mainnet. State hash and beneficiary
     * commitment must then be equal across the two projections.
     */
    private fun validateProjectionBinding(
        policy: InactivityRecoveryBeneficiaryPolicyProjectionV1,
        request: InactivityRecoveryChainBindingRequestV1
    ) {
        val policyBoundary = policy.preflight
        val requestBoundary = request.preflight
        if (
            !policyBoundary.authorizationVerified ||
            !policyBoundary.packageDigestVerified ||
            !policyBoundary.scriptCommitmentsVerified ||
            !policyBoundary.nativePackageAttested ||
            policyBoundary.chainBindingVerified ||
            policyBoundary.submissionReady ||
            !policyBoundary.keyless ||
            policyBoundary.mainnetAllowed ||
            !requestBoundary.authorizationVerified ||
            !requestBoundary.packageDigestVerified ||
            !requestBoundary.scriptCommitmentsVerified ||
            !requestBoundary.nativePackageAttested ||
            requestBoundary.chainBindingVerified ||
            requestBoundary.submissionReady ||
            !requestBoundary.keyless ||
            requestBoundary.mainnetAllowed ||
            policy.stateHash != request.stateHash ||
            policy.beneficiaryCommitment != request.beneficiaryCommitment
        ) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.POLICY_REQUEST_MISMATCH)
        }
    }

    /**
     * Exactly one policy entry must match the supplied own keys, and it must be the selected key.
     * For example, two own keys that each match a slot give two matches, and selection is rejected
     * even when the selected key is one of them.
     */
    private fun selectBeneficiary(
        policy: InactivityRecoveryBeneficiaryPolicyProjectionV1,
        ownPublicKeyHexes: Set<String>,
        selectedOwnPublicKeyHex: String
    ): InactivityRecoveryBeneficiaryMatchV1 {
        // Argument or state errors raised during matching are reported as
        // BENEFICIARY_SELECTION_REJECTED.
        val matches = mapSynchronousFailure(
            InactivityRecoveryBeneficiaryExecutionFailure.BENEFICIARY_SELECTION_REJECTED
        ) { policy.matchOwnPublicKeyHexes(ownPublicKeyHexes) }
        if (
            selectedOwnPublicKeyHex !in ownPublicKeyHexes ||
            matches.size != 1 ||
            matches.single().publicKey.hex != selectedOwnPublicKeyHex
        ) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.BENEFICIARY_SELECTION_REJECTED)
        }
        return matches.single()
    }

    /**
     * Readiness is checked before age. Evidence that is both not ready and old is reported as
     * EVIDENCE_NOT_READY, not EVIDENCE_STALE.
     */
    private fun requireReadyAndFresh(
        evidence: InactivityRecoveryChainBindingEvidenceCandidateV1,
        nowMillis: Long
    ) {
        if (
            evidence.kind != InactivityRecoveryChainBindingEvidenceKindV1.Ready ||
            !evidence.evidenceComplete ||
            !evidence.exactOutpointPresent ||
            !evidence.deadlineReached ||
            evidence.virtualDaaScore < evidence.readyDaaScore ||
            evidence.readyReceiptId == null
        ) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.EVIDENCE_NOT_READY)
        }
        if (
            !isFresh(
                observedAtMillis = evidence.observedAtMillis,
                nowMillis = nowMillis,
                maximumAgeMillis = MAXIMUM_EVIDENCE_AGE_MILLIS
            )
        ) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.EVIDENCE_STALE)
        }
    }

    /**
     * Ties every field of the native candidate to the request, the authenticated evidence, the
     * authentication metadata or the challenge. It also requires a single input spending the
     * contract outpoint and a policy of one attempt, no orphans, a fresh recheck, chain binding
     * verified, submission ready, keyless and no mainnet. Chain binding verified and submission
     * ready are the two flags that had to be false at the preflight stage.
     */
    private fun validateSubmissionCandidate(
        submissionCandidate: InactivityRecoverySubmissionCandidateV1,
        request: InactivityRecoveryChainBindingRequestV1,
        authenticated: AuthenticatedInactivityRecoveryChainBindingEvidenceV1,
        challenge: InactivityRecoveryChainBindingEvidenceChallengeV1,
        nowMillis: Long
    ) {
        val evidence = authenticated.evidence
        // singleOrNull gives null for zero inputs and for more than one, and both cases fail the
        // null check below.
        val transactionInput = submissionCandidate.transaction.inputs.singleOrNull()
        if (
            submissionCandidate.network != request.network ||
            submissionCandidate.networkId != request.network.exactNetworkId() ||
            submissionCandidate.transactionId != request.recoveryTransactionId ||
            submissionCandidate.chainBindingRequestSha256 != request.chainBindingRequestSha256 ||
            submissionCandidate.readyRevisionSha256 != evidence.revisionSha256 ||
            submissionCandidate.readyReceiptId != evidence.readyReceiptId ||
            submissionCandidate.chainBindingEvidenceSha256 != evidence.chainBindingEvidenceSha256 ||
            submissionCandidate.cursorBlockHash != evidence.cursorBlockHash ||
            submissionCandidate.sinkHash != evidence.sinkHash ||
            submissionCandidate.pruningPointHash != evidence.pruningPointHash ||
            submissionCandidate.readyDaaScore != evidence.readyDaaScore ||
            submissionCandidate.virtualDaaScore != evidence.virtualDaaScore ||
            submissionCandidate.evidenceObservedAtMillis != evidence.observedAtMillis ||
            submissionCandidate.evidenceIssuedAtMillis != authenticated.issuedAtMillis ||
            submissionCandidate.evidenceExpiresAtMillis != authenticated.expiresAtMillis ||
            submissionCandidate.watchtowerId != authenticated.watchtowerId ||
            submissionCandidate.attestorKeyId != authenticated.attestorKeyId ||
            submissionCandidate.audience != authenticated.audience ||
            submissionCandidate.challengeNonce != authenticated.challengeNonce ||
            submissionCandidate.challengeNonce != challenge.challengeNonce ||
            submissionCandidate.challengeIssuedAtMillis != authenticated.challengeIssuedAtMillis ||
            submissionCandidate.challengeIssuedAtMillis != challenge.challengeIssuedAtMillis ||
            submissionCandidate.evidenceExpiresAtMillis < nowMillis ||
            transactionInput == null ||
            transactionInput.previousOutpoint.transactionId != request.contractOutpoint.transactionId ||
            transactionInput.previousOutpoint.index != request.contractOutpoint.index ||
            submissionCandidate.allowOrphan ||
            submissionCandidate.maximumSubmitAttempts != 1 ||
            !submissionCandidate.requiresFreshEvidenceRecheck ||
            !submissionCandidate.nativePackageAttested ||
            !submissionCandidate.chainBindingVerified ||
            !submissionCandidate.submissionReady ||
            !submissionCandidate.keyless ||
            submissionCandidate.mainnetAllowed
        ) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.SUBMISSION_CANDIDATE_REJECTED)
        }
    }

    /**
     * Binding and block checks run before time checks, so a mismatched acceptance is reported as
     * ACCEPTANCE_BINDING_MISMATCH whatever its age.
     */
    private fun validateAcceptance(
        acceptance: InactivityRecoveryBeneficiaryChainAcceptance,
        query: InactivityRecoveryBeneficiaryAcceptanceQuery,
        nowMillis: Long
    ) {
        if (
            acceptance.network != query.network ||
            acceptance.networkId != query.networkId ||
            acceptance.transactionId != query.transactionId ||
            acceptance.chainBindingRequestSha256 != query.chainBindingRequestSha256 ||
            acceptance.revisionSha256 != query.revisionSha256 ||
            acceptance.readyReceiptId != query.readyReceiptId ||
            !acceptance.blockHash.isLowerHex(32) ||
            acceptance.blockHash.all { it == '0' } ||
            acceptance.blockDaaScore < query.minimumDaaScore
        ) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.ACCEPTANCE_BINDING_MISMATCH)
        }
        // The observation must fall at or after the query's notBeforeMillis. It must also be at
        // most 60_000 ms old, or at most 5_000 ms ahead of nowMillis.
        if (
            acceptance.observedAtMillis < query.notBeforeMillis ||
            !isFresh(
                observedAtMillis = acceptance.observedAtMillis,
                nowMillis = nowMillis,
                maximumAgeMillis = MAXIMUM_ACCEPTANCE_AGE_MILLIS
            )
        ) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.ACCEPTANCE_STALE)
        }
    }

    /**
     * Execution needs the foundation, contract execution and inactivity vault flags on, and
     * mainnet transactions off.
     */
    private fun requireEnabled(configuration: WalletV2FeatureConfiguration) {
        if (
            !configuration.foundationEnabled ||
            !configuration.toccataContractExecutionEnabled ||
            !configuration.inactivityVaultEnabled ||
            configuration.mainnetTransactionsEnabled
        ) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.FEATURE_DISABLED)
        }
    }

    private fun reserve(requestHash: String) {
        val entered = synchronized(inFlightLock) {
            // add returns false when the hash is already present, and that becomes
            // REQUEST_ALREADY_IN_FLIGHT.
            inFlightRequestHashes.add(requestHash)
        }
        if (!entered) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.REQUEST_ALREADY_IN_FLIGHT)
        }
    }

    private fun release(requestHash: String) {
        synchronized(inFlightLock) {
            // check throws IllegalStateException if the hash is no longer in the set.
            check(inFlightRequestHashes.remove(requestHash))
        }
    }

    /**
     * A clock reading of zero or below ends execution as EVIDENCE_STALE.
     */
    private fun positiveNow(): Long {
        val now = wallClock()
        if (now <= 0L) {
            executionFailure(InactivityRecoveryBeneficiaryExecutionFailure.EVIDENCE_STALE)
        }
        return now
    }

    /**
     * The when has no else branch, so a new network value will not compile until it gets an id
     * here.
     */
    private fun InactivityRecoveryChainBindingNetworkV1.exactNetworkId(): String =
        when (this) {
            InactivityRecoveryChainBindingNetworkV1.Devnet -> "devnet"
            InactivityRecoveryChainBindingNetworkV1.Testnet -> "testnet-10"
        }

    /**
     * Errors raised in the block as IllegalArgumentException or IllegalStateException are
     * rewrapped with the failure code for the current stage. Any other exception type passes
     * through unchanged.
     */
    private inline fun <T> mapSynchronousFailure(
        failure: InactivityRecoveryBeneficiaryExecutionFailure,
        block: () -> T
    ): T = try {
        block()
    } catch (error: InactivityRecoveryBeneficiaryExecutionException) {
        throw error
    } catch (error: IllegalArgumentException) {
        throw InactivityRecoveryBeneficiaryExecutionException(failure, error)
    } catch (error: IllegalStateException) {
        throw InactivityRecoveryBeneficiaryExecutionException(failure, error)
    }

    /**
     * The argument counts bytes, so 32 requires exactly 64 characters drawn from 0-9 and a-f.
     */
    private fun String.isLowerHex(bytes: Int): Boolean =
        length == bytes * 2 && all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Returns false when either time is zero or below. A future observation is allowed up to
     * MAXIMUM_FUTURE_SKEW_MILLIS ahead; a past one up to maximumAgeMillis old. For example,
     * observed at 10_000 with now at 70_000 is exactly 60_000 ms old and passes, while observed at
     * 76_000 with now at 70_000 is 6_000 ms ahead and fails.
     */
    private fun isFresh(
        observedAtMillis: Long,
        nowMillis: Long,
        maximumAgeMillis: Long
    ): Boolean {
        if (observedAtMillis <= 0L || nowMillis <= 0L) return false
        return if (observedAtMillis > nowMillis) {
            observedAtMillis - nowMillis <= MAXIMUM_FUTURE_SKEW_MILLIS
        } else {
            nowMillis - observedAtMillis <= maximumAgeMillis
        }
    }

    private companion object {
        /**
         * 96 KiB, or 98_304 bytes, is the upper bound on packageSize.
         */
        const val MAXIMUM_ARTIFACT_BYTES = 96 * 1024
        /**
         * 16 KiB, or 16_384 bytes, is the upper bound on the signed envelope.
         */
        const val MAXIMUM_SIGNED_ENVELOPE_BYTES = 16 * 1024
        const val MAXIMUM_EVIDENCE_AGE_MILLIS = 60_000L
        const val MAXIMUM_ACCEPTANCE_AGE_MILLIS = 60_000L
        /**
         * Shared by evidence and acceptance freshness checks for observations stamped later than
         * the local clock.
         */
        const val MAXIMUM_FUTURE_SKEW_MILLIS = 5_000L
    }
}

/**
 * Returns Nothing, so calls fit where a value is expected, as in the when branches for rejected
 * submit and acceptance outcomes.
 */
internal fun executionFailure(
    failure: InactivityRecoveryBeneficiaryExecutionFailure,
): Nothing = throw InactivityRecoveryBeneficiaryExecutionException(failure)
