/*
 * Builds a deterministic spending plan for a private send from loader-supplied data, and re-checks
 * a stored plan against fresh data. plan loads the request and a candidate snapshot, validates
 * both, and normalizes the candidates against the address registry, the privacy clusters and the
 * balance snapshots. It then chooses inputs: a payment tries one address, then one cluster, then a
 * merge across clusters that needs explicit approval, while a sweep empties one cluster.
 * Validation errors travel as a private PlanningFailure exception and come back as a Failed
 * result. revalidate replans from the same loaders and binds only when the result equals the
 * expected plan, whose SHA-256 fingerprint covers every chosen field.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.DecodedKaspaAddress
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletAddressRegistry
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import com.alnemex.android.wallet.balance.WalletBalanceAddressSnapshot
import com.alnemex.android.wallet.balance.WalletBalanceScanStatus
import com.alnemex.android.wallet.balance.WalletBalanceSpendClass
import com.alnemex.android.wallet.privacy.WalletPrivacyEngineFailure
import com.alnemex.android.wallet.privacy.WalletPrivacyEvidence
import com.alnemex.android.wallet.privacy.WalletPrivacyGraph
import com.alnemex.android.wallet.privacy.WalletPrivacyObservationRecord
import com.alnemex.android.wallet.privacy.WalletPrivacySnapshot
import com.alnemex.android.wallet.privacy.WalletPrivacyValidationException
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no state between calls; each plan call creates its own ChangeResolver and
 * SelectionTracker, so concurrent calls share only immutable comparators and constants.
 */
object WalletPrivateSendPlanner {
    /**
     * Calls the loaders in a fixed order: request, candidates, hash function, fee policy. Change
     * records load later, and only the first time a change output is considered. Any early return
     * or thrown PlanningFailure becomes a Failed result rather than escaping to the caller.
     */
    fun plan(
        configuration: WalletV2FeatureConfiguration,
        network: CoreNetwork,
        loaders: WalletPrivateSendPlannerLoaders,
    ): WalletPrivateSendPlannerResult {
        // The feature gate is checked before any loader runs, so a disabled wallet never touches
        // its data sources.
        if (!isEnabled(configuration, network)) return WalletPrivateSendPlannerResult.Disabled

        val request =
            try {
                loaders.loadRequest()
            } catch (e: Exception) {
                // No request exists yet, so this failure carries no counts or amount.
                return failed(WalletPrivateSendFailureCode.SourceUnavailable)
            }
        val candidateSnapshot =
            try {
                loaders.loadCandidates()
            } catch (e: Exception) {
                // The request is known at this point, so its amount goes into the report; a sweep
                // has no amount and reports 0.
                return failed(
                    code = WalletPrivateSendFailureCode.SourceUnavailable,
                    requestedAmountSompi = request.amountSompi ?: 0L,
                )
            }

        // Every failure below is reported with the candidate count and requested amount. The catch
        // order maps fee computation errors to FeeUnavailable and arithmetic overflow or argument
        // errors to InvalidRequest.
        return try {
            validateRequest(request, network)
            // The size limits are checked before the hash function is loaded, so an oversized
            // snapshot is rejected without hashing anything.
            validateCheapLimits(candidateSnapshot)
            val sha256 =
                try {
                    loaders.loadSha256()
                } catch (e: Exception) {
                    throw PlanningFailure(WalletPrivateSendFailureCode.SourceUnavailable)
                }
            // Normalization runs before the fee policy is loaded. A malformed or stale snapshot
            // therefore reports InvalidRequest or RefreshRequired rather than FeeUnavailable.
            val source = normalizeCandidates(candidateSnapshot, request, sha256)
            val feePolicy =
                try {
                    normalizedFeePolicy(loaders.loadFeePolicy())
                } catch (e: Exception) {
                    throw PlanningFailure(
                        code = WalletPrivateSendFailureCode.FeeUnavailable,
                        candidateCount = candidateSnapshot.candidates.size,
                        requestedAmountSompi = request.amountSompi ?: 0L,
                    )
                }
            // Creating the resolver does not call loadChangeRecords. Records load lazily on the
            // first resolve call, so a plan that needs no change output never reads them.
            val changeResolver = ChangeResolver(loaders.loadChangeRecords, source, request)

            when (request.intent) {
                WalletPrivateSendIntent.Payment ->
                    planPayment(request, source, feePolicy, changeResolver, sha256)
                WalletPrivateSendIntent.Sweep -> planSweep(request, source, feePolicy, sha256)
            }
        } catch (failure: PlanningFailure) {
            failed(failure)
        } catch (failure: WalletPrivateSendFeeComputationException) {
            failed(
                code = WalletPrivateSendFailureCode.FeeUnavailable,
                candidateCount = candidateSnapshot.candidates.size,
                requestedAmountSompi = request.amountSompi ?: 0L,
            )
        } catch (failure: ArithmeticException) {
            failed(
                code = WalletPrivateSendFailureCode.InvalidRequest,
                candidateCount = candidateSnapshot.candidates.size,
                requestedAmountSompi = request.amountSompi ?: 0L,
            )
        } catch (failure: IllegalArgumentException) {
            failed(
                code = WalletPrivateSendFailureCode.InvalidRequest,
                candidateCount = candidateSnapshot.candidates.size,
                requestedAmountSompi = request.amountSompi ?: 0L,
            )
        }
    }

    /**
     * Confirms that a previously produced plan still holds by running plan again with the expected
     * request and the current candidates, fee policy and change records.
     */
    fun revalidate(
        configuration: WalletV2FeatureConfiguration,
        network: CoreNetwork,
        expectedPlan: WalletPrivateSendPlan,
        loaders: WalletPrivateSendRevalidationLoaders,
    ): WalletPrivateSendBindingResult {
        if (!isEnabled(configuration, network)) return WalletPrivateSendBindingResult.Disabled
        // finalizePlan stores the request without its merge approval. A merge plan therefore has
        // its approval rebuilt from the plan's own fingerprint and cluster ids, so an unchanged
        // source replans to the same merge instead of a MergeRequired preview.
        val approval = if (expectedPlan.sourceKind == WalletPrivateSendSourceKind.ApprovedMerge) {
            WalletPrivateSendMergeApproval(
                fingerprint = expectedPlan.fingerprint,
                clusterIds = expectedPlan.sourceClusterIds,
            )
        } else {
            null
        }
        val comparableRequest = expectedPlan.request.copy(mergeApproval = approval)
        val replanned = plan(
            configuration = configuration,
            network = network,
            loaders =
                WalletPrivateSendPlannerLoaders(
                    loadRequest = { comparableRequest },
                    loadCandidates = loaders.loadCandidates,
                    loadChangeRecords = loaders.loadChangeRecords,
                    loadFeePolicy = loaders.loadFeePolicy,
                    loadSha256 = loaders.loadSha256,
                ),
        )
        // Only a Planned result equal to expectedPlan binds. A Disabled, Failed or MergeRequired
        // replan, or any plan that differs, yields ReplanRequired.
        return if (replanned is WalletPrivateSendPlannerResult.Planned && replanned.plan == expectedPlan) {
            WalletPrivateSendBindingResult.Bound
        } else {
            WalletPrivateSendBindingResult.Failed(
                WalletPrivateSendFailureReport(
                    code = WalletPrivateSendFailureCode.ReplanRequired,
                    candidateCount =
                        when (replanned) {
                            is WalletPrivateSendPlannerResult.Failed -> replanned.report.candidateCount
                            is WalletPrivateSendPlannerResult.MergeRequired -> replanned.preview.inputCount
                            is WalletPrivateSendPlannerResult.Planned -> replanned.plan.inputs.size
                            WalletPrivateSendPlannerResult.Disabled -> 0
                        },
                    selectedInputCount = expectedPlan.inputs.size,
                    requestedAmountSompi = expectedPlan.request.amountSompi ?: 0L,
                    totalInputSompi = expectedPlan.totalInputSompi,
                    fingerprint = expectedPlan.fingerprint.takeIf { it.isCanonicalHash() },
                ),
            )
        }
    }

    /**
     * Every listed feature flag must be on. Testnet needs no further switch, but any other network
     * also needs mainnetTransactionsEnabled.
     */
    internal fun isEnabled(configuration: WalletV2FeatureConfiguration, network: CoreNetwork): Boolean =
        configuration.foundationEnabled &&
            configuration.privateReceiveEnabled &&
            configuration.balanceAggregationEnabled &&
            configuration.privacyClusterEnabled &&
            configuration.privateSendEnabled &&
            (network == CoreNetwork.Testnet || configuration.mainnetTransactionsEnabled)

    /**
     * Rejects any request that is not in canonical form, by throwing InvalidRequest with no
     * counts. Checks run in order: identity, recipient encoding, payload, then the rules for the
     * intent.
     */
    private fun validateRequest(request: WalletPrivateSendRequest, network: CoreNetwork) {
        if (!request.walletRootId.isCanonicalRootId() ||
            request.network != network ||
            !request.requestId.isCanonicalIdentifier(maximumLength = 128)
        ) {
            invalidRequest()
        }
        val recipient = canonicalAddressRecord(
            address = request.recipientAddress,
            publicKeyHex = null,
            network = network,
        )
        // The recipient must be a PubKey address, and the script must equal the one rebuilt from
        // the decoded payload. The caller-supplied script therefore cannot point anywhere other
        // than the address it names.
        if (recipient.type != KaspaAddressType.PubKey ||
            request.recipientScriptVersion != 0 ||
            request.recipientScriptPublicKeyHex != paymentScriptHex(recipient.payload.toHex())
        ) {
            invalidRequest()
        }
        // Mass quotes assume a zero-byte payload, so any payload is rejected rather than
        // under-quoted.
        if (request.payloadHex.isNotEmpty()) invalidRequest()
        when (request.intent) {
            WalletPrivateSendIntent.Payment -> {
                val amountSompi = request.amountSompi ?: invalidRequest()
                // The amount must exceed 10_000 sompi: 10_000 is rejected and 10_001 accepted. The
                // same floor is applied to change amounts and sweep outputs below.
                if (amountSompi <= 10_000L || request.sweepClusterId != null) {
                    invalidRequest()
                }
                // Caps the number of cluster ids in an approval, matching the 256-cluster limits
                // used elsewhere.
                if (request.mergeApproval?.clusterIds?.size?.let { it > 256 } == true) {
                    invalidRequest()
                }
            }
            WalletPrivateSendIntent.Sweep -> {
                // A sweep derives its amount from the cluster balance, so it must name a cluster
                // by a 64-character lowercase hex id and carry no amount or approval.
                if (request.amountSompi != null ||
                    !request.sweepClusterId.orEmpty().isCanonicalHash() ||
                    request.mergeApproval != null
                ) {
                    invalidRequest()
                }
            }
        }
    }

    /**
     * Applies size limits before any hashing or privacy-graph evaluation, so the cost of later
     * work is bounded. Cluster membership is summed as Long, and the combined membership of all
     * clusters is capped at 256 as well as each cluster's own size.
     */
    private fun validateCheapLimits(snapshot: WalletPrivateSendCandidateSnapshot) {
        val privacy = snapshot.privacySnapshot
        val totalClusterMembers = privacy.clusters.sumOf { it.members.size.toLong() }
        val valid =
            snapshot.registry.size <= 256 &&
                snapshot.addressSnapshots.size <= 256 &&
                snapshot.candidates.size <= 4_096 &&
                privacy.addresses.size <= 256 &&
                privacy.clusters.size <= 256 &&
                privacy.clusters.all { it.members.size <= 256 } &&
                totalClusterMembers <= 256L &&
                privacy.state.observations.size <= MaximumPrivacyStateRecordCount &&
                privacy.state.evidence.size <= MaximumPrivacyStateRecordCount
        if (!valid) invalidRequest(candidateCount = snapshot.candidates.size)
    }

    /**
     * Turns the raw snapshot into candidates that are each tied to a registry record, a balance
     * snapshot and a cluster id, after cross-checking all sources. Returns the payment candidates
     * and the subset that may be spent normally.
     */
    private fun normalizeCandidates(
        raw: WalletPrivateSendCandidateSnapshot,
        request: WalletPrivateSendRequest,
        sha256: WalletPrivateSendSha256,
    ): NormalizedSource {
        if (raw.walletRootId != request.walletRootId ||
            raw.network != request.network ||
            raw.privacySnapshot.walletRootId != request.walletRootId
        ) {
            invalidRequest(raw.candidates.size, request.amountSompi)
        }
        // Routes privacy-graph hashing through the injected hash function, so a hashing fault
        // becomes a PlanningFailure with SourceUnavailable.
        val digest = { bytes: ByteArray -> digestBytes(sha256, bytes) }
        val registry = try {
            WalletPrivacyGraph.validatedRegistry(raw.registry, request.walletRootId)
        } catch (e: Exception) {
            invalidRequest(raw.candidates.size, request.amountSompi)
        }
        // The stored privacy snapshot is sorted, then re-derived from its own prior state with no
        // new observations. Anything other than an exact match means the snapshot is not
        // self-consistent and is rejected.
        val privacy = raw.privacySnapshot.canonicalOrdering()
        val canonicalPrivacy = try {
            WalletPrivacyGraph.evaluate(
                walletRootId = request.walletRootId,
                registry = registry,
                observations = emptyList(),
                priorState = privacy.state,
                hashBytes = digest,
            )
        } catch (exception: WalletPrivacyValidationException) {
            // A hashing fault inside the graph is reported as a source problem, not as a malformed
            // request.
            if (exception.failure == WalletPrivacyEngineFailure.HashingFailure) {
                throw PlanningFailure(WalletPrivateSendFailureCode.SourceUnavailable)
            }
            invalidRequest(raw.candidates.size, request.amountSompi)
        }
        if (canonicalPrivacy != privacy) invalidRequest(raw.candidates.size, request.amountSompi)
        // An address listed in two clusters makes put return the earlier id, which rejects the
        // snapshot.
        val clusterByAddress = hashMapOf<String, String>()
        canonicalPrivacy.clusters.forEach { cluster ->
            cluster.members.forEach { address ->
                if (clusterByAddress.put(address, cluster.clusterId) != null) {
                    invalidRequest(raw.candidates.size, request.amountSompi)
                }
            }
        }
        // Addresses outside every privacy cluster get a synthetic cluster id derived from the address.
        val eligibleClusterByAddress = linkedMapOf<String, String>()
        // Iterates in registry order. An address with no cluster gets an id that is the hex
        // SHA-256 of four newline-joined lines: the domain, the root id, "1" and the address. Each
        // unclustered address thus acts as its own cluster.
        registry.keys.forEach { address ->
            eligibleClusterByAddress[address] = clusterByAddress[address] ?: digestHex(
                sha256,
                listOf(PrivacyClusterFingerprintDomain, request.walletRootId, "1", address),
            )
        }
        // Synthetic ids count toward the cluster limit too, so 200 real clusters plus 57
        // unclustered addresses would fail.
        if (eligibleClusterByAddress.values.toSet().size > 256) {
            invalidRequest(raw.candidates.size, request.amountSompi)
        }
        registry.values.forEach { record ->
            if (record.network != request.network.wireName) {
                invalidRequest(raw.candidates.size, request.amountSompi)
            }
            // The decoded result is discarded; the call rejects a record whose address is not
            // canonical or whose key does not match its address payload.
            canonicalAddressRecord(record.address, record.publicKeyHex, request.network)
            // A cluster id stored on a record must agree with the one derived from the privacy
            // snapshot. A null id is allowed.
            if (record.clusterId != null && record.clusterId != eligibleClusterByAddress[record.address]) {
                invalidRequest(raw.candidates.size, request.amountSompi)
            }
            validatePaymentMetadataIfApplicable(
                record = record,
                candidateCount = raw.candidates.size,
                requestedAmount = request.amountSompi,
            )
        }
        // associateBy keeps one snapshot per address, so a smaller map than list means an address
        // appears twice.
        val snapshots = raw.addressSnapshots.associateBy { it.address }
        if (snapshots.size != raw.addressSnapshots.size) {
            invalidRequest(raw.candidates.size, request.amountSompi)
        }
        raw.addressSnapshots.forEach { snapshot ->
            if (snapshot.walletRootId != request.walletRootId ||
                !registry.containsKey(snapshot.address)
            ) {
                invalidRequest(raw.candidates.size, request.amountSompi)
            }
            // A Fresh snapshot must carry a valid hash, which plannedInput later relies on through
            // checkNotNull.
            if (snapshot.scanStatus == WalletBalanceScanStatus.Fresh &&
                !snapshot.snapshotHash.orEmpty().isCanonicalHash()
            ) {
                invalidRequest(raw.candidates.size, request.amountSompi)
            }
        }
        val seen = HashSet<OutpointKey>(raw.candidates.size)
        val normalized = raw.candidates.map { entry ->
            val utxo = entry.utxo
            val record = registry[utxo.address] ?: invalidRequest(raw.candidates.size, request.amountSompi)
            val snapshot = snapshots[utxo.address] ?: invalidRequest(raw.candidates.size, request.amountSompi)
            val key = OutpointKey(utxo.transactionId, utxo.outputIndex)
            // The candidate's script must equal the one rebuilt from its registry key, which ties
            // every outpoint to a key the wallet holds.
            val scriptPublicKeyHex = paymentScriptHex(record.publicKeyHex)
            // Besides field checks, seen.add fails on a repeated transaction id and output index,
            // so duplicate outpoints are rejected.
            if (utxo.walletRootId != request.walletRootId ||
                utxo.amountSompi.value <= 0L ||
                !utxo.transactionId.isCanonicalHash() ||
                utxo.outputIndex !in 0L..MaximumOutputIndex ||
                !seen.add(key) ||
                entry.scriptPublicKeyHex != scriptPublicKeyHex ||
                !entry.scriptPublicKeyHex.isCanonicalHex(allowEmpty = false)
            ) {
                invalidRequest(raw.candidates.size, request.amountSompi)
            }
            NormalizedCandidate(
                raw = entry,
                record = record,
                snapshot = snapshot,
                clusterId = checkNotNull(eligibleClusterByAddress[record.address]),
            )
        }
        // An Unknown spend class on any candidate, payment or not, means the balance data must be
        // refreshed before planning.
        if (normalized.any { it.raw.utxo.spendClass == WalletBalanceSpendClass.Unknown }) {
            throw PlanningFailure(
                code = WalletPrivateSendFailureCode.RefreshRequired,
                candidateCount = raw.candidates.size,
                requestedAmountSompi = request.amountSompi ?: 0L,
            )
        }
        validateBalanceCompleteness(
            snapshotsByAddress = snapshots,
            candidates = normalized,
            candidateCount = raw.candidates.size,
            requestedAmount = request.amountSompi,
            network = request.network,
            sha256 = sha256,
        )
        // Without a single payment-compartment address there is nothing this planner may spend
        // from.
        val paymentAddresses = registry.values.filter(::isPaymentSourceRecord)
        if (paymentAddresses.isEmpty()) {
            throw PlanningFailure(
                code = WalletPrivateSendFailureCode.SourceUnavailable,
                candidateCount = raw.candidates.size,
                requestedAmountSompi = request.amountSompi ?: 0L,
            )
        }
        // Every payment address that could be spent needs a Fresh scan, even one with no
        // candidates. A stale address could otherwise hide coins or spends.
        paymentAddresses.filter(::isSpendAddressState).forEach { record ->
            val snapshot = snapshots[record.address]
            if (snapshot == null || snapshot.scanStatus != WalletBalanceScanStatus.Fresh) {
                throw PlanningFailure(
                    code = WalletPrivateSendFailureCode.RefreshRequired,
                    candidateCount = raw.candidates.size,
                    requestedAmountSompi = request.amountSompi ?: 0L,
                )
            }
        }
        normalized.filter { isPaymentSourceRecord(it.record) }.forEach { candidate ->
            if (candidate.raw.localSpendStatus == WalletPrivateSendLocalSpendStatus.Reorged ||
                candidate.raw.localSpendStatus == WalletPrivateSendLocalSpendStatus.Unknown
            ) {
                throw PlanningFailure(
                    code = WalletPrivateSendFailureCode.RefreshRequired,
                    candidateCount = raw.candidates.size,
                    requestedAmountSompi = request.amountSompi ?: 0L,
                )
            }
        }
        // Sweeps work from all payment candidates so they can notice unusable ones. Payments use
        // only the normally spendable subset.
        val allPayment = normalized.filter { isPaymentSourceRecord(it.record) }
        val eligible = allPayment.filter { isNormallySpendable(it) }
        return NormalizedSource(
            registry = registry,
            clusterByAddress = eligibleClusterByAddress,
            allPaymentCandidates = allPayment,
            eligibleCandidates = eligible,
            rawCandidateCount = raw.candidates.size,
        )
    }

    /**
     * Proves the candidate list is the complete UTXO set behind each balance snapshot. The count,
     * the three totals and the snapshot hash must all match what the candidates imply, otherwise
     * the request is rejected.
     */
    private fun validateBalanceCompleteness(
        snapshotsByAddress: Map<String, WalletBalanceAddressSnapshot>,
        candidates: List<NormalizedCandidate>,
        candidateCount: Int,
        requestedAmount: Long?,
        network: CoreNetwork,
        sha256: WalletPrivateSendSha256,
    ) {
        val candidatesByAddress = candidates.groupBy { it.record.address }
        snapshotsByAddress.values.forEach { snapshot ->
            val addressCandidates = candidatesByAddress[snapshot.address].orEmpty()
            if (snapshot.utxoCount != addressCandidates.size.toLong()) {
                invalidRequest(candidateCount, requestedAmount)
            }
            // An address without a good snapshot must have no candidates and is not summed or
            // hashed.
            if (!snapshot.hasLastGoodSnapshot) {
                if (addressCandidates.isNotEmpty()) {
                    invalidRequest(candidateCount, requestedAmount)
                }
                return@forEach
            }

            var total = 0L
            var nonCoinbase = 0L
            var coinbase = 0L
            try {
                addressCandidates.forEach { candidate ->
                    val amount = candidate.raw.utxo.amountSompi.value
                    // All three sums use checked addition, so an overflow becomes InvalidRequest
                    // instead of wrapping.
                    total = Math.addExact(total, amount)
                    if (candidate.raw.utxo.isCoinbase) {
                        coinbase = Math.addExact(coinbase, amount)
                    } else {
                        nonCoinbase = Math.addExact(nonCoinbase, amount)
                    }
                }
            } catch (e: ArithmeticException) {
                invalidRequest(candidateCount, requestedAmount)
            }

            // A null total on the snapshot never equals the computed Long. A snapshot with a good
            // state must therefore carry all three totals, even when they are 0.
            if (snapshot.totalSompi?.value != total ||
                snapshot.nonCoinbaseSompi?.value != nonCoinbase ||
                snapshot.coinbaseSompi?.value != coinbase ||
                snapshot.snapshotHash != balanceSnapshotHash(network, snapshot.address, addressCandidates, sha256)
            ) {
                invalidRequest(candidateCount, requestedAmount)
            }
        }
    }

    /**
     * Rebuilds the expected snapshot hash from the candidates, which are sorted by transaction id
     * and then output index. The v1 domain is used when every candidate is Normal; otherwise the
     * v2 domain is used and each line gains the spend class.
     */
    private fun balanceSnapshotHash(
        network: CoreNetwork,
        address: String,
        candidates: List<NormalizedCandidate>,
        sha256: WalletPrivateSendSha256,
    ): String = digestHex(
        sha256 = sha256,
        lines = buildList {
            val includesSpendClass =
                candidates.any { candidate -> candidate.raw.utxo.spendClass != WalletBalanceSpendClass.Normal }
            add(if (includesSpendClass) BalanceSnapshotSpendClassFingerprintDomain else BalanceSnapshotFingerprintDomain)
            add(network.wireName)
            add(address)
            candidates
                .sortedWith(
                    compareBy<NormalizedCandidate> { it.raw.utxo.transactionId }
                        .thenBy { it.raw.utxo.outputIndex },
                ).forEach { candidate ->
                    val utxo = candidate.raw.utxo
                    // Each UTXO line is txid:index:amount:daaScore:coinbaseFlag, with an empty DAA
                    // field when the score is null. For example, a non-coinbase output of 5000 at
                    // index 1 with score 42 becomes "<txid>:1:5000:42:0".
                    add(
                        buildString {
                            append(utxo.transactionId)
                            append(':')
                            append(utxo.outputIndex)
                            append(':')
                            append(utxo.amountSompi.value)
                            append(':')
                            append(utxo.blockDaaScore ?: "")
                            append(':')
                            append(if (utxo.isCoinbase) '1' else '0')
                            if (includesSpendClass) {
                                append(':')
                                append(utxo.spendClass.persistedValue)
                            }
                        },
                    )
                }
        },
    )

    /**
     * Picks inputs for a payment in three tiers, stopping at the first tier that yields a draft: a
     * single address, then a single cluster, then several clusters merged. The merge tier needs an
     * approval whose fingerprint and cluster ids match the proposed plan.
     */
    private fun planPayment(
        request: WalletPrivateSendRequest,
        source: NormalizedSource,
        feePolicy: WalletPrivateSendFeePolicy,
        changeResolver: ChangeResolver,
        sha256: WalletPrivateSendSha256,
    ): WalletPrivateSendPlannerResult {
        val recipientAmount = request.amountSompi ?: invalidRequest(source.rawCandidateCount)
        // One tracker is shared by every selection attempt in all three tiers. The failure code
        // and maximum total therefore reflect the whole search.
        val selectionTracker = SelectionTracker()

        // Each address's candidates are tried on their own, in address order. Each address yields
        // at most one draft, and the best is chosen with planDraftComparator.
        source.eligibleCandidates
            .groupBy { it.record.address }
            .toSortedMap()
            .values
            .mapNotNull { group ->
                selectFirstPrefix(
                    candidates = group,
                    recipientAmount = recipientAmount,
                    request = request,
                    feePolicy = feePolicy,
                    changeResolver = changeResolver,
                    tracker = selectionTracker,
                )
            }.bestDraft()
            ?.let { draft ->
                if (request.mergeApproval != null) {
                    return failed(
                        WalletPrivateSendFailureCode.ApprovalMismatch,
                        candidateCount = source.rawCandidateCount,
                        selectedInputCount = 0,
                        requestedAmountSompi = recipientAmount,
                        totalInputSompi = draft.totalInputSompi,
                    )
                }
                return WalletPrivateSendPlannerResult.Planned(
                    finalizePlan(
                        draft = draft,
                        request = request,
                        sourceKind = WalletPrivateSendSourceKind.SingleAddress,
                        privacyEffect = WalletPrivateSendPrivacyEffect.Unchanged,
                        feePolicy = feePolicy,
                        sha256 = sha256,
                    ),
                )
            }

        // Reached only when no single address suffices. A cluster may combine several addresses,
        // which is no more linkable than the cluster already is.
        source.eligibleCandidates
            .groupBy { it.clusterId }
            .toSortedMap()
            .values
            .mapNotNull { group ->
                selectFirstPrefix(
                    candidates = group,
                    recipientAmount = recipientAmount,
                    request = request,
                    feePolicy = feePolicy,
                    changeResolver = changeResolver,
                    tracker = selectionTracker,
                )
            }.bestDraft()
            ?.let { draft ->
                if (request.mergeApproval != null) {
                    return failed(
                        WalletPrivateSendFailureCode.ApprovalMismatch,
                        candidateCount = source.rawCandidateCount,
                        selectedInputCount = 0,
                        requestedAmountSompi = recipientAmount,
                        totalInputSompi = draft.totalInputSompi,
                    )
                }
                return WalletPrivateSendPlannerResult.Planned(
                    finalizePlan(
                        draft = draft,
                        request = request,
                        sourceKind = WalletPrivateSendSourceKind.SingleCluster,
                        privacyEffect = WalletPrivateSendPrivacyEffect.Unchanged,
                        feePolicy = feePolicy,
                        sha256 = sha256,
                    ),
                )
            }

        // Clusters are ordered by total value, largest first, with ties broken by cluster id. The
        // merge tier therefore links as few and as large clusters as possible.
        val clusterGroups =
            source.eligibleCandidates
                .groupBy { it.clusterId }
                .map { (clusterId, values) ->
                    ClusterSourceGroup(
                        clusterId = clusterId,
                        candidates = values,
                        totalInputSompi = checkedTotal(values, source.rawCandidateCount, recipientAmount),
                    )
                }.sortedWith(compareByDescending<ClusterSourceGroup> { it.totalInputSompi }.thenBy { it.clusterId })

        val mergedCandidates = mutableListOf<NormalizedCandidate>()
        var firstMergeDraft: PlanDraft? = null
        // Clusters are added one at a time and a selection is attempted after each. Index 0 is
        // skipped because a lone cluster was already tried, and once a draft is found the
        // remaining iterations only add candidates.
        clusterGroups.forEachIndexed { index, group ->
            mergedCandidates += group.candidates
            if (index == 0 || firstMergeDraft != null) return@forEachIndexed
            selectFirstPrefix(
                candidates = mergedCandidates,
                recipientAmount = recipientAmount,
                request = request,
                feePolicy = feePolicy,
                changeResolver = changeResolver,
                tracker = selectionTracker,
            )?.takeIf { it.sourceClusterIds.size > 1 }
                ?.let { firstMergeDraft = it }
        }

        firstMergeDraft?.let { mergeDraft ->
            val plan = finalizePlan(
                draft = mergeDraft,
                request = request,
                sourceKind = WalletPrivateSendSourceKind.ApprovedMerge,
                privacyEffect = WalletPrivateSendPrivacyEffect.PubliclyLinked,
                feePolicy = feePolicy,
                sha256 = sha256,
            )
            val approval = request.mergeApproval
            if (approval == null) {
                // Without an approval the caller gets a preview of the merge and its fingerprint.
                // To proceed, the caller must submit the request again with an approval carrying
                // exactly that fingerprint and those cluster ids.
                return WalletPrivateSendPlannerResult.MergeRequired(
                    WalletPrivateSendMergePreview(
                        requestId = request.requestId,
                        clusterIds = plan.sourceClusterIds,
                        sourceAddresses = plan.sourceAddresses,
                        inputCount = plan.inputs.size,
                        totalInputSompi = plan.totalInputSompi,
                        recipientAmountSompi = plan.recipientAmountSompi,
                        feeSompi = plan.massAndFee.effectiveFeeSompi,
                        changeSompi = plan.change?.amountSompi ?: 0L,
                        privacyEffect = plan.privacyEffect,
                        fingerprint = plan.fingerprint,
                    ),
                )
            }
            // Cluster ids are compared as ordered lists. plan.sourceClusterIds is sorted, so the
            // approval must list them in sorted order.
            if (approval.fingerprint != plan.fingerprint ||
                approval.clusterIds != plan.sourceClusterIds
            ) {
                return failed(
                    WalletPrivateSendFailureCode.ApprovalMismatch,
                    source.rawCandidateCount,
                    plan.inputs.size,
                    recipientAmount,
                    plan.totalInputSompi,
                    plan.fingerprint,
                )
            }
            return WalletPrivateSendPlannerResult.Planned(plan)
        }

        // An approval was given but no merge plan exists, so it cannot match anything.
        if (request.mergeApproval != null) {
            return failed(
                WalletPrivateSendFailureCode.ApprovalMismatch,
                source.rawCandidateCount,
                requestedAmountSompi = recipientAmount,
            )
        }
        // With nothing eligible the code is InsufficientFunds. Otherwise a storage-mass rejection
        // outranks a missing change address, and the largest prefix total seen is reported.
        return failed(
            code = selectionTracker.failureCode(noEligibleCandidates = source.eligibleCandidates.isEmpty()),
            candidateCount = source.rawCandidateCount,
            requestedAmountSompi = recipientAmount,
            totalInputSompi = selectionTracker.maximumTotalInputSompi,
        )
    }

    /**
     * Spends every normally spendable coin in one cluster to the recipient with no change. The
     * amount sent is the total input minus the minimum fee.
     */
    private fun planSweep(
        request: WalletPrivateSendRequest,
        source: NormalizedSource,
        feePolicy: WalletPrivateSendFeePolicy,
        sha256: WalletPrivateSendSha256,
    ): WalletPrivateSendPlannerResult {
        val identifier = request.sweepClusterId ?: invalidRequest(source.rawCandidateCount)
        // Filters all payment candidates, not only eligible ones, so a locked or stale coin in the
        // cluster is detected rather than silently left behind.
        val clusterCandidates = source.allPaymentCandidates.filter { it.clusterId == identifier }
        if (clusterCandidates.isEmpty()) {
            return failed(WalletPrivateSendFailureCode.SourceUnavailable, source.rawCandidateCount)
        }
        // One unusable member blocks the whole sweep, because the cluster could not then be
        // emptied.
        if (clusterCandidates.any {
                !isSpendAddressState(it.record) ||
                    it.raw.localSpendStatus == WalletPrivateSendLocalSpendStatus.Locked ||
                    it.raw.localSpendStatus == WalletPrivateSendLocalSpendStatus.Spent ||
                    it.raw.localSpendStatus == WalletPrivateSendLocalSpendStatus.Reorged ||
                    it.raw.localSpendStatus == WalletPrivateSendLocalSpendStatus.Unknown
            }
        ) {
            return failed(
                WalletPrivateSendFailureCode.RefreshRequired,
                source.rawCandidateCount,
                clusterCandidates.size,
            )
        }
        // Coinbase, non-Normal and unscored outputs pass the check above but are left out here.
        // The sweep then spends only the remaining coins.
        val selected =
            clusterCandidates
                .filter { isNormallySpendable(it) }
                .sortedWith(candidatePriorityComparator)
        if (selected.isEmpty()) {
            return failed(WalletPrivateSendFailureCode.InsufficientFunds, source.rawCandidateCount)
        }
        val totalInput = checkedTotal(selected, source.rawCandidateCount, 0L)
        // The recipient script length is the hex length halved, giving a byte count for the quote.
        val noChangeQuote =
            WalletPrivateSendMass.quote(
                selected.size,
                outputScriptByteCounts = listOf(request.recipientScriptPublicKeyHex.length / 2L),
                payloadByteCount = 0L,
                policy = feePolicy,
            )
        if (totalInput <= noChangeQuote.minimumFeeSompi) {
            return failed(
                WalletPrivateSendFailureCode.InsufficientFunds,
                source.rawCandidateCount,
                selected.size,
                totalInputSompi = totalInput,
            )
        }
        // For example, 50_000 sompi of inputs and a 2_000 minimum fee send 48_000 to the
        // recipient. A result of 10_000 or less fails as InsufficientFunds.
        val recipientAmount = totalInput - noChangeQuote.minimumFeeSompi
        if (recipientAmount <= 10_000L) {
            return failed(
                WalletPrivateSendFailureCode.InsufficientFunds,
                source.rawCandidateCount,
                selected.size,
                totalInputSompi = totalInput,
            )
        }
        val harmonicInput =
            WalletPrivateSendMass.harmonicInputTotal(
                selected.map { it.raw.utxo.amountSompi.value },
            )
        val storageMass =
            WalletPrivateSendMass.storageMass(
                inputCount = selected.size,
                totalInputSompi = totalInput,
                harmonicInputTotal = harmonicInput,
                outputValues = listOf(recipientAmount),
            )
        if (!WalletPrivateSendMass.isStandardStorageMass(storageMass)) {
            return failed(
                WalletPrivateSendFailureCode.StorageMassExceeded,
                source.rawCandidateCount,
                selected.size,
                totalInputSompi = totalInput,
            )
        }
        // Without change, the effective fee is exactly the minimum fee the quote requires.
        val draft =
            PlanDraft(
                selected = selected,
                totalInputSompi = totalInput,
                recipientAmountSompi = recipientAmount,
                change = null,
                quote = noChangeQuote,
                effectiveFeeSompi = noChangeQuote.minimumFeeSompi,
                storageMass = WalletPrivateSendMass.standardStorageMassLong(storageMass),
            )
        return WalletPrivateSendPlannerResult.Planned(
            finalizePlan(
                draft = draft,
                request = request,
                sourceKind = WalletPrivateSendSourceKind.Sweep,
                privacyEffect = WalletPrivateSendPrivacyEffect.Unchanged,
                feePolicy = feePolicy,
                sha256 = sha256,
            ),
        )
    }

    /**
     * Adds candidates largest first and returns a draft for the first prefix that covers the
     * amount plus fee. It prefers no change when the leftover beyond the fee is at most 10_000;
     * otherwise it tries a change output. Returns null if no prefix works, after recording why in
     * tracker.
     */
    private fun selectFirstPrefix(
        candidates: List<NormalizedCandidate>,
        recipientAmount: Long,
        request: WalletPrivateSendRequest,
        feePolicy: WalletPrivateSendFeePolicy,
        changeResolver: ChangeResolver,
        tracker: SelectionTracker,
    ): PlanDraft? {
        val ordered = candidates.sortedWith(candidatePriorityComparator)
        val selected = ArrayList<NormalizedCandidate>(ordered.size)
        var selectedHarmonic = BigInteger.ZERO
        var selectedTotal = 0L

        ordered.forEach { candidate ->
            selectedTotal = try {
                Math.addExact(selectedTotal, candidate.raw.utxo.amountSompi.value)
            } catch (e: ArithmeticException) {
                invalidRequest(candidateCount = candidates.size, requestedAmount = recipientAmount)
            }
            selected += candidate
            // The harmonic input total is updated one coin at a time, so storage mass for each
            // prefix needs no pass over the whole list.
            selectedHarmonic =
                WalletPrivateSendMass.addHarmonicInput(
                    total = selectedHarmonic,
                    amount = candidate.raw.utxo.amountSompi.value,
                )
            // The snapshot is a copy, so later additions to selected cannot change a draft that is
            // about to be returned.
            val prefixSnapshot = selected.toList()
            tracker.maximumTotalInputSompi = max(tracker.maximumTotalInputSompi, selectedTotal)
            // A prefix that does not exceed the amount cannot pay any fee, so the next coin is
            // added.
            if (selectedTotal <= recipientAmount) return@forEach

            // The whole leftover would become the fee if no change were made.
            val noChangeFee =
                selectedTotal - recipientAmount
            val recipientQuote =
                WalletPrivateSendMass.quote(
                    prefixSnapshot.size,
                    outputScriptByteCounts = listOf(request.recipientScriptPublicKeyHex.length / 2L),
                    payloadByteCount = 0L,
                    policy = feePolicy,
                )
            // Without change, the leftover must cover the minimum fee and exceed it by no more
            // than 10_000. For example, paying 100_000 from 110_000 leaves 10_000; with a 2_000
            // minimum fee the excess of 8_000 is accepted and the fee is 10_000.
            if (noChangeFee >= recipientQuote.minimumFeeSompi &&
                noChangeFee - recipientQuote.minimumFeeSompi <= 10_000L
            ) {
                val recipientStorageMass =
                    WalletPrivateSendMass.storageMass(
                        inputCount = prefixSnapshot.size,
                        totalInputSompi = selectedTotal,
                        harmonicInputTotal = selectedHarmonic,
                        outputValues = listOf(recipientAmount),
                    )
                if (WalletPrivateSendMass.isStandardStorageMass(recipientStorageMass)) {
                    return PlanDraft(
                        selected = prefixSnapshot.toList(),
                        totalInputSompi = selectedTotal,
                        recipientAmountSompi = recipientAmount,
                        change = null,
                        quote = recipientQuote,
                        effectiveFeeSompi = noChangeFee,
                        storageMass =
                            WalletPrivateSendMass.standardStorageMassLong(recipientStorageMass),
                    )
                }
                // The no-change shape failed only on storage mass, so it is recorded and the
                // change shape is still tried.
                tracker.sawStorageMassExceeded = true
            }
            // The second output is sized as 34 script bytes, the length paymentScriptHex produces
            // for a 32-byte key.
            val changeQuote =
                WalletPrivateSendMass.quote(
                    prefixSnapshot.size,
                    outputScriptByteCounts =
                        listOf(
                            request.recipientScriptPublicKeyHex.length / 2L,
                            34L,
                        ),
                    payloadByteCount = 0L,
                    policy = feePolicy,
                )
            if (noChangeFee <= changeQuote.minimumFeeSompi) return@forEach
            val changeAmount = noChangeFee - changeQuote.minimumFeeSompi
            // Change of 10_000 or less is not created; the loop moves on to a larger prefix
            // instead.
            if (changeAmount <= 10_000L) return@forEach
            // The same reserved change address is offered for every prefix. A missing address is
            // recorded so the final failure can report ChangeUnavailable.
            val change = changeResolver.resolve(changeAmount)
                ?: run {
                    tracker.sawChangeUnavailable = true
                    return@forEach
                }
            val changeStorageMass =
                WalletPrivateSendMass.storageMass(
                    inputCount = prefixSnapshot.size,
                    totalInputSompi = selectedTotal,
                    harmonicInputTotal = selectedHarmonic,
                    outputValues = listOf(recipientAmount, changeAmount),
                )
            if (!WalletPrivateSendMass.isStandardStorageMass(changeStorageMass)) {
                tracker.sawStorageMassExceeded = true
                return@forEach
            }
            // With change, the fee is exactly the minimum and the rest goes to change. For
            // example, 200_000 in for 100_000 with a 3_000 fee returns 97_000 as change.
            return PlanDraft(
                selected = prefixSnapshot.toList(),
                totalInputSompi = selectedTotal,
                recipientAmountSompi = recipientAmount,
                change = change,
                quote = changeQuote,
                effectiveFeeSompi = changeQuote.minimumFeeSompi,
                storageMass =
                    WalletPrivateSendMass.standardStorageMassLong(changeStorageMass),
            )
        }
        return null
    }

    /**
     * Turns a draft into a plan with inputs in a fixed order, one snapshot binding per source
     * address, the request without its approval, and a fingerprint over all of it. Identical
     * inputs therefore give identical plans.
     */
    private fun finalizePlan(
        draft: PlanDraft,
        request: WalletPrivateSendRequest,
        sourceKind: WalletPrivateSendSourceKind,
        privacyEffect: WalletPrivateSendPrivacyEffect,
        feePolicy: WalletPrivateSendFeePolicy,
        sha256: WalletPrivateSendSha256,
    ): WalletPrivateSendPlan {
        // Inputs are ordered by cluster id, address, transaction id and output index. The plan
        // does not depend on the order of selection.
        val inputs = draft.selected.map(::plannedInput).sortedWith(plannedInputComparator)
        val snapshots =
            inputs
                .groupBy { it.address }
                .toSortedMap()
                .map { (address, values) ->
                    val first = values.first()
                    // All inputs from one address came from one balance snapshot, so they must
                    // agree on its revision and hash.
                    values.forEach { input ->
                        if (input.snapshotRevision != first.snapshotRevision ||
                            input.snapshotHash != first.snapshotHash
                        ) {
                            invalidRequest(inputs.size, request.amountSompi)
                        }
                    }
                    WalletPrivateSendSnapshotBinding(
                        address = address,
                        revision = first.snapshotRevision,
                        snapshotHash = first.snapshotHash,
                    )
                }
        // The approval is removed so the fingerprint the approval refers to cannot depend on the
        // approval itself.
        val canonicalRequest = request.copy(mergeApproval = null)
        val sourceClusterIds = inputs.map { it.clusterId }.distinct().sorted()
        val sourceAddresses = inputs.map { it.address }.distinct().sorted()
        val massAndFee =
            WalletPrivateSendMassAndFee(
                encodedBytes = draft.quote.encodedBytes,
                computeMass = draft.quote.computeMass,
                feeBasisUnits = draft.quote.feeBasisUnits,
                minimumFeeSompi = draft.quote.minimumFeeSompi,
                effectiveFeeSompi = draft.effectiveFeeSompi,
                storageMass = draft.storageMass,
            )
        val fingerprint =
            digestHex(
                sha256 = sha256,
                bytes =
                    fingerprintData(
                        request = canonicalRequest,
                        sourceKind = sourceKind,
                        sourceClusterIds = sourceClusterIds,
                        sourceAddresses = sourceAddresses,
                        inputs = inputs,
                        snapshotBindings = snapshots,
                        totalInputSompi = draft.totalInputSompi,
                        recipientAmountSompi = draft.recipientAmountSompi,
                        change = draft.change,
                        feePolicy = feePolicy,
                        massAndFee = massAndFee,
                        privacyEffect = privacyEffect,
                    ),
            )
        return WalletPrivateSendPlan(
            request = canonicalRequest,
            sourceKind = sourceKind,
            sourceClusterIds = sourceClusterIds,
            sourceAddresses = sourceAddresses,
            inputs = inputs,
            snapshotBindings = snapshots,
            totalInputSompi = draft.totalInputSompi,
            recipientAmountSompi = draft.recipientAmountSompi,
            change = draft.change,
            feePolicy = feePolicy,
            massAndFee = massAndFee,
            privacyEffect = privacyEffect,
            fingerprint = fingerprint,
        )
    }

    /**
     * Encodes every plan field that matters in a fixed order, each length-prefixed by
     * CanonicalEncoder. Each list is preceded by its size and sorted, so any two different plans
     * encode differently.
     */
    private fun fingerprintData(
        request: WalletPrivateSendRequest,
        sourceKind: WalletPrivateSendSourceKind,
        sourceClusterIds: List<String>,
        sourceAddresses: List<String>,
        inputs: List<WalletPrivateSendPlannedInput>,
        snapshotBindings: List<WalletPrivateSendSnapshotBinding>,
        totalInputSompi: Long,
        recipientAmountSompi: Long,
        change: WalletPrivateSendChangeBinding?,
        feePolicy: WalletPrivateSendFeePolicy,
        massAndFee: WalletPrivateSendMassAndFee,
        privacyEffect: WalletPrivateSendPrivacyEffect,
    ): ByteArray = CanonicalEncoder().apply {
        append(PlanFingerprintDomain)
        append(request.requestId)
        append(request.walletRootId)
        append(request.network.wireName)
        // SingleAddress and SingleCluster both encode as "payment"; only merge and sweep plans are
        // marked apart in the fingerprint.
        append(
            when (sourceKind) {
                WalletPrivateSendSourceKind.SingleAddress,
                WalletPrivateSendSourceKind.SingleCluster,
                -> "payment"
                WalletPrivateSendSourceKind.ApprovedMerge -> "merge"
                WalletPrivateSendSourceKind.Sweep -> "sweep"
            },
        )
        append(request.recipientAddress)
        append(request.recipientScriptPublicKeyHex)
        append(request.intent.persistedValue)
        append(request.amountSompi ?: 0L)
        append(request.sweepClusterId.orEmpty())
        append(feePolicy.mode.persistedValue)
        append(feePolicy.minStandardFeeSompiPerUnit)
        append(feePolicy.byteFactor)
        // The multiplier is encoded from its exact IEEE-754 bits rather than a decimal rendering,
        // so the encoding cannot depend on number formatting.
        append(java.lang.Long.toUnsignedString(java.lang.Double.doubleToLongBits(feePolicy.feeMultiplier)))
        append(inputs.size)
        inputs.sortedWith(plannedInputComparator).forEach { input ->
            append(input.walletRootId)
            append(input.network.wireName)
            append(input.clusterId)
            append(input.address)
            append(input.derivationSchemeVersion)
            append(input.account)
            append(input.chain)
            append(input.addressIndex)
            append(input.role)
            append(input.compartment)
            append(input.transactionId)
            append(input.outputIndex)
            append(input.amountSompi)
            append(input.scriptPublicKeyHex)
            append(input.blockDaaScore)
            append(input.observedAtMillis)
            append(input.snapshotRevision)
            append(input.snapshotHash)
            append(input.localSpendStatus.persistedValue)
        }
        append(snapshotBindings.size)
        snapshotBindings.sortedBy { it.address }.forEach { binding ->
            append(binding.address)
            append(binding.revision)
            append(binding.snapshotHash)
        }
        append(sourceClusterIds.size)
        sourceClusterIds.sorted().forEach(::append)
        append(sourceAddresses.size)
        sourceAddresses.sorted().forEach(::append)
        append(totalInputSompi)
        append(recipientAmountSompi)
        append(massAndFee.effectiveFeeSompi)
        append(massAndFee.minimumFeeSompi)
        append(massAndFee.encodedBytes)
        append(massAndFee.computeMass)
        append(massAndFee.storageMass)
        // A marker records whether change is present, so a plan without change cannot encode like
        // one with change.
        if (change != null) {
            append("change")
            append(change.walletRootId)
            append(change.network.wireName)
            append(change.address)
            append(change.scriptPublicKeyHex)
            append(change.derivationSchemeVersion)
            append(change.account)
            append(change.chain)
            append(change.addressIndex)
            append(change.role)
            append(change.compartment)
            append(change.state)
            append(change.amountSompi)
        } else {
            append("no_change")
        }
        append(privacyEffect.persistedValue)
    }.toByteArray()

    /**
     * Rejects a NaN or infinite multiplier and raises the multiplier to at least 1.0, so 0.5
     * becomes 1.0. Legacy mode replaces both rates with 1, while Toccata keeps the supplied rates
     * but lifts each to at least 1.
     */
    private fun normalizedFeePolicy(raw: WalletPrivateSendFeePolicy): WalletPrivateSendFeePolicy {
        if (!raw.feeMultiplier.isFinite()) {
            throw PlanningFailure(WalletPrivateSendFailureCode.FeeUnavailable)
        }
        return when (raw.mode) {
            WalletPrivateSendFeeMode.Legacy ->
                WalletPrivateSendFeePolicy(
                    mode = WalletPrivateSendFeeMode.Legacy,
                    minStandardFeeSompiPerUnit = 1L,
                    byteFactor = 1L,
                    feeMultiplier = max(1.0, raw.feeMultiplier),
                )
            WalletPrivateSendFeeMode.Toccata ->
                WalletPrivateSendFeePolicy(
                    mode = WalletPrivateSendFeeMode.Toccata,
                    minStandardFeeSompiPerUnit = raw.minStandardFeeSompiPerUnit.coerceAtLeast(1L),
                    byteFactor = raw.byteFactor.coerceAtLeast(1L),
                    feeMultiplier = max(1.0, raw.feeMultiplier),
                )
        }
    }

    /**
     * A record in the payments compartment that looks like a payment address, by account 1 or a
     * payment role, must match exactly: account 1 with receive on chain 0 or change on chain 1. It
     * must also not be active for identity. A near-miss such as payment_receive on chain 1 rejects
     * the request.
     */
    private fun validatePaymentMetadataIfApplicable(
        record: WalletAddressEntity,
        candidateCount: Int,
        requestedAmount: Long?,
    ) {
        val claimsPaymentRole =
            record.role == "payment_receive" ||
                record.role == "payment_change"
        if (record.compartment == "payments" &&
            (record.account == 1 || claimsPaymentRole)
        ) {
            val canonical =
                record.account == 1 &&
                    when (record.role) {
                        "payment_receive" -> record.chain == 0
                        "payment_change" -> record.chain == 1
                        else -> false
                    }
            if (!canonical || record.activeForIdentity) {
                invalidRequest(candidateCount, requestedAmount)
            }
        }
    }

    /**
     * Only receive addresses on chain 0 and change addresses on chain 1 in account 1 of the
     * payments compartment may fund a send.
     */
    private fun isPaymentSourceRecord(record: WalletAddressEntity): Boolean =
        record.compartment == "payments" &&
            record.account == 1 &&
            ((record.role == "payment_receive" && record.chain == 0) ||
                (record.role == "payment_change" && record.chain == 1))

    /**
     * Reserved and other states are excluded, which also keeps unused change addresses out of the
     * spendable set.
     */
    private fun isSpendAddressState(record: WalletAddressEntity): Boolean =
        record.state == "active" ||
            record.state == "used" ||
            record.state == "retired"

    /**
     * A coin is normally spendable only from a payment address in a spendable state, with a Normal
     * spend class, a Fresh snapshot, Available status, a positive DAA score and no coinbase flag.
     */
    private fun isNormallySpendable(candidate: NormalizedCandidate): Boolean =
        isPaymentSourceRecord(candidate.record) &&
            isSpendAddressState(candidate.record) &&
            candidate.raw.utxo.spendClass == WalletBalanceSpendClass.Normal &&
            candidate.snapshot.scanStatus == WalletBalanceScanStatus.Fresh &&
            candidate.raw.localSpendStatus == WalletPrivateSendLocalSpendStatus.Available &&
            candidate.raw.utxo.blockDaaScore?.let { it > 0L } == true &&
            !candidate.raw.utxo.isCoinbase

    /**
     * Decodes an address and requires its exact canonical text: lowercase, no whitespace, and the
     * prefix for the network, where every network other than Mainnet uses the testnet prefix. When
     * a key is given, the decoded payload must equal it.
     */
    private fun canonicalAddressRecord(
        address: String,
        publicKeyHex: String?,
        network: CoreNetwork,
    ): DecodedKaspaAddress {
        val decoded = KaspaAddress.decode(address)
        val canonicalHrp = if (network == CoreNetwork.Mainnet) "kaspa" else "kaspatest"
        if (decoded == null || address != address.lowercase() || address.any(Char::isWhitespace) ||
            decoded.hrp != canonicalHrp ||
            (publicKeyHex != null && decoded.payload.toHex() != publicKeyHex)
        ) {
            invalidRequest()
        }
        return decoded
    }

    /**
     * Builds the expected script by wrapping the key hex between a fixed prefix byte and suffix
     * byte. A 64-character key gives a 68-character script.
     */
    private fun paymentScriptHex(publicKeyHex: String): String = "20${publicKeyHex}ac"

    /**
     * Sums candidate amounts with overflow checked, reporting InvalidRequest instead of wrapping.
     */
    private fun checkedTotal(
        candidates: List<NormalizedCandidate>,
        candidateCount: Int,
        requestedAmount: Long,
    ): Long =
        try {
            candidates.fold(0L) { total, candidate ->
                Math.addExact(total, candidate.raw.utxo.amountSompi.value)
            }
        } catch (e: ArithmeticException) {
            invalidRequest(candidateCount, requestedAmount)
        }

    /**
     * Returns null for an empty list, which lets the caller fall through to the next tier.
     */
    private fun List<PlanDraft>.bestDraft(): PlanDraft? = minWithOrNull(planDraftComparator)

    /**
     * Identifies a UTXO for duplicate detection by transaction id and output index.
     */
    private data class OutpointKey(
        val transactionId: String,
        val outputIndex: Long,
    )

    /**
     * A candidate that passed validation, together with its registry record, its address's balance
     * snapshot and its real or synthetic cluster id.
     */
    internal data class NormalizedCandidate(
        val raw: WalletPrivateSendCandidate,
        val record: WalletAddressEntity,
        val snapshot: WalletBalanceAddressSnapshot,
        val clusterId: String,
    )

    /**
     * The validated view of a snapshot. clusterByAddress includes synthetic ids, and
     * rawCandidateCount is the unfiltered count used in every failure report.
     */
    private data class NormalizedSource(
        val registry: Map<String, WalletAddressEntity>,
        val clusterByAddress: Map<String, String>,
        val allPaymentCandidates: List<NormalizedCandidate>,
        val eligibleCandidates: List<NormalizedCandidate>,
        val rawCandidateCount: Int,
    )

    /**
     * A cluster's eligible candidates and their checked total, used to order clusters for the
     * merge tier.
     */
    internal data class ClusterSourceGroup(
        val clusterId: String,
        val candidates: List<NormalizedCandidate>,
        val totalInputSompi: Long,
    )

    /**
     * A chosen set of inputs with its amounts, fee quote and storage mass, before the plan is
     * given a fixed order and a fingerprint.
     */
    private data class PlanDraft(
        val selected: List<NormalizedCandidate>,
        val totalInputSompi: Long,
        val recipientAmountSompi: Long,
        val change: WalletPrivateSendChangeBinding?,
        val quote: WalletPrivateSendFeeQuote,
        val effectiveFeeSompi: Long,
        val storageMass: Long,
    ) {
        // These derived lists are recomputed, deduplicated and sorted on each access, including
        // every comparator call.
        val sourceClusterIds: List<String>
            get() = selected.map { it.clusterId }.distinct().sorted()

        val sourceAddresses: List<String>
            get() = selected.map { it.record.address }.distinct().sorted()

        val changeSompi: Long
            get() = change?.amountSompi ?: 0L
    }

    /**
     * Carries a failure report's fields up through the call stack to plan, where failed converts
     * it into a result.
     */
    private class PlanningFailure(
        val code: WalletPrivateSendFailureCode,
        val candidateCount: Int = 0,
        val selectedInputCount: Int = 0,
        val requestedAmountSompi: Long = 0L,
        val totalInputSompi: Long = 0L,
        val fingerprint: String? = null,
    ) : RuntimeException()

    /**
     * Collects why selection attempts were rejected, across one planPayment call, so that a search
     * with no result can report the most specific reason.
     */
    private class SelectionTracker {
        var sawChangeUnavailable = false
        var sawStorageMassExceeded = false
        var maximumTotalInputSompi: Long = 0L

        /**
         * Empty eligibility comes first, then storage mass, then missing change. A search that
         * simply ran out of value reports InsufficientFunds.
         */
        fun failureCode(noEligibleCandidates: Boolean): WalletPrivateSendFailureCode = when {
            noEligibleCandidates -> WalletPrivateSendFailureCode.InsufficientFunds
            sawStorageMassExceeded -> WalletPrivateSendFailureCode.StorageMassExceeded
            sawChangeUnavailable -> WalletPrivateSendFailureCode.ChangeUnavailable
            else -> WalletPrivateSendFailureCode.InsufficientFunds
        }
    }

    /**
     * Supplies the change output, loading and validating change records at most once per planning
     * call. Every resolve call picks the first unused reserved change address in derivation order.
     */
    private class ChangeResolver(
        private val loader: () -> List<WalletAddressEntity>,
        private val source: NormalizedSource,
        private val request: WalletPrivateSendRequest,
    ) {
        private var loaded = false
        private var records: List<WalletAddressEntity> = emptyList()
        /**
         * The recipient and every spendable payment address are excluded, so change never goes to
         * the recipient or to an address already holding spendable coins.
         */
        private val forbiddenAddresses =
            buildSet {
                add(request.recipientAddress)
                source.registry.values
                    .filter { isPaymentSourceRecord(it) && isSpendAddressState(it) }
                    .forEach { add(it.address) }
            }

        /**
         * Matches only a reserved payments change address that was never seen, used, scanned,
         * exposed or clustered. Returns null when none qualifies, which the caller records as
         * change being unavailable.
         */
        fun resolve(amountSompi: Long): WalletPrivateSendChangeBinding? {
            ensureLoaded()
            val selected =
                records.firstOrNull { candidate ->
                    candidate.state == "reserved" &&
                        candidate.compartment == "payments" &&
                        candidate.address !in forbiddenAddresses &&
                        candidate.account == 1 &&
                        candidate.chain == 1 &&
                        candidate.role == "payment_change" &&
                        !candidate.activeForIdentity &&
                        !candidate.activeForReceive &&
                        !candidate.exposedToContacts &&
                        candidate.firstSeenAtMillis == null &&
                        candidate.lastUsedAtMillis == null &&
                        candidate.lastScannedAtMillis == null &&
                        candidate.clusterId == null
                } ?: return null
            return WalletPrivateSendChangeBinding(
                walletRootId = request.walletRootId,
                network = request.network,
                address = selected.address,
                scriptPublicKeyHex = paymentScriptHex(selected.publicKeyHex),
                scriptVersion = 0,
                derivationSchemeVersion = selected.derivationSchemeVersion,
                account = selected.account,
                chain = selected.chain,
                addressIndex = selected.addressIndex,
                role = selected.role,
                compartment = selected.compartment,
                state = selected.state,
                amountSompi = amountSompi,
            )
        }

        /**
         * A load failure aborts the whole plan with ChangeUnavailable. Malformed records abort it
         * with InvalidRequest.
         */
        private fun ensureLoaded() {
            if (loaded) return
            val loadedRecords =
                try {
                    loader()
                } catch (e: Exception) {
                    throw PlanningFailure(
                        code = WalletPrivateSendFailureCode.ChangeUnavailable,
                        candidateCount = source.rawCandidateCount,
                        requestedAmountSompi = request.amountSompi ?: 0L,
                    )
                }
            if (loadedRecords.size > 256) invalidRequest(source.rawCandidateCount, request.amountSompi)
            val addresses = hashSetOf<String>()
            val derivationSlots = hashSetOf<String>()
            loadedRecords.forEach { loaded ->
                val canonical =
                    try {
                        WalletAddressRegistry.validated(loaded)
                    } catch (e: Exception) {
                        invalidRequest(source.rawCandidateCount, request.amountSompi)
                    }
                val sourceRecord = source.registry[canonical.address]
                canonicalAddressRecord(canonical.address, canonical.publicKeyHex, request.network)
                // Each record must already be canonical, belong to this wallet and equal its
                // registry entry. It must also be the only record with its address and derivation
                // slot, and be an account 1, chain 1 payment change record.
                if (canonical != loaded ||
                    canonical.walletRootId != request.walletRootId ||
                    sourceRecord != canonical ||
                    !addresses.add(canonical.address) ||
                    !derivationSlots.add(
                        "${canonical.derivationSchemeVersion}:${canonical.account}:${canonical.chain}:${canonical.addressIndex}",
                    ) ||
                    canonical.compartment != "payments" ||
                    canonical.account != 1 ||
                    canonical.chain != 1 ||
                    canonical.role != "payment_change"
                ) {
                    invalidRequest(source.rawCandidateCount, request.amountSompi)
                }
            }
            // Sorting by scheme version, index and address makes the first match deterministic
            // whatever order the loader returns.
            records =
                loadedRecords.sortedWith(
                    compareBy(
                        WalletAddressEntity::derivationSchemeVersion,
                        WalletAddressEntity::addressIndex,
                        WalletAddressEntity::address,
                    ),
                )
            // The flag is set only after every record passed validation.
            loaded = true
        }
    }

    /**
     * Builds the byte string a plan fingerprint is hashed over.
     */
    private class CanonicalEncoder {
        private val bytes = ByteArrayOutputStream()

        /**
         * Writes each value as its UTF-8 byte length, a colon, the bytes and a newline. For
         * example, "ab" becomes "2:ab\n" and the number 12 becomes "2:12\n", while "é" counts as 2
         * bytes.
         */
        fun append(value: Any) {
            val encoded = value.toString().toByteArray(Charsets.UTF_8)
            val length = encoded.size.toString().toByteArray(Charsets.US_ASCII)
            // Length-prefix every value so syntax is unambiguous for every UTF-8 value.
            bytes.write(length)
            bytes.write(':'.code)
            bytes.write(encoded)
            bytes.write('\n'.code)
        }

        fun toByteArray(): ByteArray = bytes.toByteArray()
    }

    /**
     * Copies a candidate into the plan's input form. The two checkNotNull calls hold because only
     * normally spendable candidates with a positive DAA score and a Fresh, validated snapshot
     * reach finalizePlan.
     */
    private fun plannedInput(candidate: NormalizedCandidate): WalletPrivateSendPlannedInput =
        WalletPrivateSendPlannedInput(
            walletRootId = candidate.record.walletRootId,
            network = CoreNetwork.Mainnet.takeIf { candidate.record.network == CoreNetwork.Mainnet.wireName }
                ?: CoreNetwork.Testnet,
            transactionId = candidate.raw.utxo.transactionId,
            outputIndex = candidate.raw.utxo.outputIndex,
            amountSompi = candidate.raw.utxo.amountSompi.value,
            blockDaaScore = checkNotNull(candidate.raw.utxo.blockDaaScore),
            address = candidate.record.address,
            derivationSchemeVersion = candidate.record.derivationSchemeVersion,
            account = candidate.record.account,
            chain = candidate.record.chain,
            addressIndex = candidate.record.addressIndex,
            role = candidate.record.role,
            compartment = candidate.record.compartment,
            clusterId = candidate.clusterId,
            scriptPublicKeyHex = candidate.raw.scriptPublicKeyHex,
            scriptVersion = 0,
            observedAtMillis = candidate.raw.utxo.observedAtMillis,
            snapshotRevision = candidate.snapshot.revision,
            snapshotHash = checkNotNull(candidate.snapshot.snapshotHash),
            localSpendStatus = candidate.raw.localSpendStatus,
            spendClass = candidate.raw.utxo.spendClass,
        )

    /**
     * Builds a Failed result and drops any fingerprint that is not a 64-character lowercase hex
     * hash.
     */
    private fun failed(
        code: WalletPrivateSendFailureCode,
        candidateCount: Int = 0,
        selectedInputCount: Int = 0,
        requestedAmountSompi: Long = 0L,
        totalInputSompi: Long = 0L,
        fingerprint: String? = null,
    ): WalletPrivateSendPlannerResult.Failed =
        WalletPrivateSendPlannerResult.Failed(
            WalletPrivateSendFailureReport(
                code = code,
                candidateCount = candidateCount,
                selectedInputCount = selectedInputCount,
                requestedAmountSompi = requestedAmountSompi,
                totalInputSompi = totalInputSompi,
                fingerprint = fingerprint?.takeIf { it.isCanonicalHash() },
            ),
        )

    /**
     * Declared as Nothing, so it can sit on the right of an elvis operator or inside a catch as an
     * expression. A null amount is reported as 0.
     */
    private fun invalidRequest(
        candidateCount: Int = 0,
        requestedAmount: Long? = null,
    ): Nothing =
        throw PlanningFailure(
            code = WalletPrivateSendFailureCode.InvalidRequest,
            candidateCount = candidateCount,
            requestedAmountSompi = requestedAmount ?: 0L,
        )

    private fun failed(failure: PlanningFailure): WalletPrivateSendPlannerResult.Failed =
        failed(
            code = failure.code,
            candidateCount = failure.candidateCount,
            selectedInputCount = failure.selectedInputCount,
            requestedAmountSompi = failure.requestedAmountSompi,
            totalInputSompi = failure.totalInputSompi,
            fingerprint = failure.fingerprint,
        )

    /**
     * Compares element by element and, when one list is a prefix of the other, puts the shorter
     * first. For example, ["a"] sorts before ["a","b"] and ["b"] sorts after ["a","z"].
     */
    private fun List<String>.compareStringListsTo(other: List<String>): Int {
        val sharedSize = min(size, other.size)
        for (index in 0 until sharedSize) {
            val comparison = this[index].compareTo(other[index])
            if (comparison != 0) return comparison
        }
        return size.compareTo(other.size)
    }

    /**
     * Parsing and printing the UUID back must reproduce the input exactly, which rejects uppercase
     * and any non-standard spelling that UUID.fromString would accept.
     */
    private fun String.isCanonicalRootId(): Boolean =
        try {
            UUID.fromString(this).toString().lowercase() == this
        } catch (e: IllegalArgumentException) {
            false
        }

    /**
     * A hash must be exactly 64 lowercase hex characters, the hex form of a 32-byte digest.
     */
    private fun String.isCanonicalHash(): Boolean =
        length == 64 && all { it in '0'..'9' || it in 'a'..'f' }

    private fun String.isCanonicalHex(allowEmpty: Boolean): Boolean =
        length % 2 == 0 && (allowEmpty || isNotEmpty()) && all { it in '0'..'9' || it in 'a'..'f' }

    private fun WalletPrivacySnapshot.canonicalOrdering(): WalletPrivacySnapshot =
        copy(
            addresses = addresses.sorted(),
            state =
                state.copy(
                    observations =
                        state.observations.sortedWith(
                            compareBy<WalletPrivacyObservationRecord>(
                                { it.transactionId },
                                { it.fingerprint },
                                { it.observedAtMillis },
                            ),
                        ),
                    evidence =
                        state.evidence.sortedWith(
                            compareBy<WalletPrivacyEvidence> { it.evidenceId }
                                .thenBy { it.transactionId },
                        ),
                ),
            clusters =
                clusters
                    .map { cluster -> cluster.copy(members = cluster.members.sorted()) }
                    .sortedBy { it.clusterId },
        )

    /**
     * Rejects empty or overlong ids, surrounding whitespace, and any control character.
     */
    private fun String.isCanonicalIdentifier(maximumLength: Int): Boolean =
        isNotEmpty() &&
            length <= maximumLength &&
            this == trim() &&
            none { it == '\n' || it == '\r' || it.isISOControl() }

    /**
     * Masks each byte to 0..255 so negative bytes print as two lowercase digits, for example -1 as
     * "ff".
     */
    private fun ByteArray.toHex(): String =
        joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }

    /**
     * Lines are joined with "\n" and no trailing newline, so the hash changes if a line is added,
     * removed or reordered.
     */
    private fun digestHex(sha256: WalletPrivateSendSha256, lines: List<String>): String =
        digestHex(sha256, lines.joinToString(separator = "\n").toByteArray(Charsets.UTF_8))

    private fun digestHex(sha256: WalletPrivateSendSha256, bytes: ByteArray): String =
        digestBytes(sha256, bytes).toHex()

    /**
     * Any hashing error, or a digest that is not 32 bytes, is reported as SourceUnavailable.
     */
    private fun digestBytes(sha256: WalletPrivateSendSha256, bytes: ByteArray): ByteArray {
        val digest =
            try {
                sha256.digest(bytes)
            } catch (e: Exception) {
                throw PlanningFailure(WalletPrivateSendFailureCode.SourceUnavailable)
            }
        if (digest.size != 32) {
            throw PlanningFailure(WalletPrivateSendFailureCode.SourceUnavailable)
        }
        return digest
    }

    /**
     * Separate domain strings keep balance, plan and cluster hashes from colliding with one
     * another.
     */
    private const val BalanceSnapshotFingerprintDomain = "alnemex-wallet-balance-snapshot-v1"
    private const val BalanceSnapshotSpendClassFingerprintDomain = "alnemex-wallet-balance-snapshot-v2"
    private const val PlanFingerprintDomain = "alnemex-wallet-private-send-plan-v1"
    private const val MaximumOutputIndex = 4_294_967_295L
    private const val MaximumPrivacyStateRecordCount = 4_096
    private const val PrivacyClusterFingerprintDomain = "alnemex-wallet-privacy-cluster-v1"
    /**
     * Largest amount first, with ties broken by transaction id and output index, so selection does
     * not depend on input order.
     */
    private val candidatePriorityComparator =
        compareByDescending<NormalizedCandidate> { it.raw.utxo.amountSompi.value }
            .thenBy { it.raw.utxo.transactionId }
            .thenBy { it.raw.utxo.outputIndex }
    private val plannedInputComparator =
        compareBy<WalletPrivateSendPlannedInput>(
            WalletPrivateSendPlannedInput::clusterId,
            WalletPrivateSendPlannedInput::address,
        ).thenBy { it.transactionId }
            .thenBy { it.outputIndex }
    /**
     * The best draft uses the fewest source addresses, then the fewest inputs, then the least
     * change. Remaining ties are broken lexicographically by cluster ids, addresses and outpoints.
     */
    private val planDraftComparator =
        Comparator<PlanDraft> { left, right ->
            var comparison = left.sourceAddresses.size.compareTo(right.sourceAddresses.size)
            if (comparison != 0) return@Comparator comparison
            comparison = left.selected.size.compareTo(right.selected.size)
            if (comparison != 0) return@Comparator comparison
            comparison = left.changeSompi.compareTo(right.changeSompi)
            if (comparison != 0) return@Comparator comparison
            comparison = left.sourceClusterIds.compareStringListsTo(right.sourceClusterIds)
            if (comparison != 0) return@Comparator comparison
            comparison = left.sourceAddresses.compareStringListsTo(right.sourceAddresses)
            if (comparison != 0) return@Comparator comparison
            left.outpointFingerprint().compareStringListsTo(right.outpointFingerprint())
        }

    /**
     * Sorted txid:index strings give the final tie-break a stable order.
     */
    private fun PlanDraft.outpointFingerprint(): List<String> =
        selected
            .map { candidate ->
                "${candidate.raw.utxo.transactionId}:${candidate.raw.utxo.outputIndex}"
            }.sorted()
}
