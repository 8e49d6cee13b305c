/*
 * Projects a locally completed restore into watch-queue entries, enqueuing one payload per
 * requested service for each watchable inactivity-vault contract. projectLocalComplete validates
 * the request and loads the journal. It requires the journal's identity checks and LOCAL_COMPLETE
 * stage to pass, then loads and validates the material batch and fetches lifecycle bindings. Each
 * contract's seed is then cross-checked against its artifact and lifecycle binding. Every contract
 * is validated before the first enqueue call, so a rejection raised here leaves the queue
 * untouched by this call. Enqueue results are tallied as inserted or idempotent in the returned
 * result.
 */
package com.alnemex.android.wallet.programmablebackup

import org.json.JSONObject

/**
 * Returns Nothing, so it can sit on the right of an elvis operator and end a branch without a
 * value.
 */
internal fun projectionFailure(failure: ProgrammableBackupWatchQueueProjectionFailure): Nothing =
    throw ProgrammableBackupWatchQueueProjectionException(failure)

class ProgrammableBackupWatchQueueProjector(
    private val journalPort: ProgrammableBackupWatchProjectionJournalPort,
    private val materialPort: ProgrammableBackupWatchProjectionMaterialPort,
    private val lifecyclePort: ProgrammableBackupWatchProjectionLifecyclePort,
    private val queuePort: ProgrammableBackupWatchProjectionQueuePort,
) {
    // Contracts are handled in contractId order and services in sorted order, so repeated calls
    // issue enqueues in the same sequence.
    suspend fun projectLocalComplete(
        walletRootId: String,
        serviceIds: Collection<String>,
        projectedAtMillis: Long,
    ): ProgrammableBackupWatchQueueProjectionResult {
        validateRequest(walletRootId, projectedAtMillis)
        val services = canonicalServices(serviceIds)
        val journal = journalPort.load(walletRootId)
            ?: projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.JOURNAL_NOT_FOUND)
        validateJournalIdentity(journal, walletRootId)
        // Any stage other than LOCAL_COMPLETE is rejected as RESTORE_INCOMPLETE before the
        // material is loaded.
        if (journal.stage != ProgrammableBackupRestoreJournalStage.LOCAL_COMPLETE) {
            projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.RESTORE_INCOMPLETE)
        }
        val material = materialPort.exactMaterial(journal)
        validateMaterial(material, journal)
        val eligible = mutableListOf<EligibleContract>()
        // Holds (planId, sequence) pairs; a second contract whose seed repeats a pair is a
        // BINDING_MISMATCH, and the set's size becomes eligibleContractCount.
        val planHeads = linkedSetOf<PlanHead>()
        // Counts inactivity-vault contracts without registration JSON, reported as
        // missingWatchMaterialCount.
        var skipped = 0
        // Lifecycle bindings are only fetched when at least one contract can be watched.
        val lifecycle = if (
            material.contracts.any {
                it.template == ProgrammableBackupMaterialTemplate.INACTIVITY_VAULT &&
                    it.watchtowerRegistrationCanonicalJson != null
            }
        ) {
            // The returned map must cover every inactivity-vault contract, including those skipped
            // later for lacking seed JSON.
            lifecycleBindings(material)
        } else {
            emptyMap()
        }
        // associateBy keeps the last artifact when two share an id.
        val artifacts = material.artifacts.associateBy { it.artifactId }
        material.contracts.sortedBy { it.contractId }.forEach { contract ->
            if (contract.template != ProgrammableBackupMaterialTemplate.INACTIVITY_VAULT) return@forEach
            val seedJson = contract.watchtowerRegistrationCanonicalJson
            if (seedJson == null) {
                skipped += 1
                return@forEach
            }
            // A watchable contract without a matching artifact or lifecycle binding rejects the
            // whole projection.
            val artifact = artifacts[contract.artifactId]
                ?: projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.BINDING_MISMATCH)
            val lifecycleBinding = lifecycle[contract.contractId]
                ?: projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.BINDING_MISMATCH)
            val seed = decodeSeed(seedJson)
            validateBindings(material, contract, artifact, lifecycleBinding, seed)
            if (!planHeads.add(PlanHead(seed.binding.planId, seed.binding.sequence))) {
                projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.BINDING_MISMATCH)
            }
            // Keeps the original seed bytes rather than a re-encoding, so the queued payload
            // carries exactly what was validated.
            eligible += EligibleContract(contract.contractId, seedJson)
        }
        var inserted = 0
        var reused = 0
        // Example: two eligible contracts and three services give six enqueue calls, each counted
        // as inserted or idempotent.
        eligible.sortedBy { it.contractId }.forEach { contract ->
            services.forEach { serviceId ->
                val payload = ProgrammableBackupWatchQueuePayload(
                    walletRootId = material.walletRootId,
                    contractId = contract.contractId,
                    serviceId = serviceId,
                    canonicalSeedJson = contract.canonicalSeedJson,
                    canonicalAcknowledgementJson = null,
                )
                when (queuePort.enqueue(payload, projectedAtMillis)) {
                    ProgrammableBackupWatchQueueEnqueueAction.INSERTED -> inserted += 1
                    ProgrammableBackupWatchQueueEnqueueAction.IDEMPOTENT -> reused += 1
                }
            }
        }
        // planHeads.size equals the number of eligible contracts, because every successful
        // contract added exactly one new head.
        return ProgrammableBackupWatchQueueProjectionResult(
            journal.stage,
            planHeads.size,
            skipped,
            inserted,
            reused,
        )
    }

    // A wallet root id that fails validation, or a timestamp of zero or less, is INVALID_REQUEST;
    // the validator's error is kept as the cause.
    private fun validateRequest(walletRootId: String, projectedAtMillis: Long) {
        try {
            ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
        } catch (cause: Exception) {
            throw ProgrammableBackupWatchQueueProjectionException(
                ProgrammableBackupWatchQueueProjectionFailure.INVALID_REQUEST,
                cause,
            )
        }
        if (projectedAtMillis <= 0L) {
            projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.INVALID_REQUEST)
        }
    }

    // Returns validated ids deduplicated and sorted, so duplicates do not count toward the limit;
    // for valid ids ["b","a","b"] gives ["a","b"]. An empty collection or a ninth distinct id is
    // INVALID_REQUEST.
    private fun canonicalServices(serviceIds: Collection<String>): List<String> {
        if (serviceIds.isEmpty()) {
            projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.INVALID_REQUEST)
        }
        val services = sortedSetOf<String>()
        try {
            for (serviceId in serviceIds) {
                ProgrammableBackupWatchtowerRegistrationContract.validateServiceId(serviceId)
                services += serviceId
                // At most eight distinct watch services per projection.
                if (services.size > 8) {
                    projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.INVALID_REQUEST)
                }
            }
        } catch (cause: ProgrammableBackupWatchQueueProjectionException) {
            throw cause
        } catch (cause: Exception) {
            throw ProgrammableBackupWatchQueueProjectionException(
                ProgrammableBackupWatchQueueProjectionFailure.INVALID_REQUEST,
                cause,
            )
        }
        return services.toList()
    }

    // The journal's backupId must pass wallet-root validation and its walletRootId must equal the
    // request. Generation must be positive and revision must equal the stage's rawValue.
    // Timestamps must be ordered exported ≤ created ≤ updated with export positive, and the bundle
    // must be 1 to 1,048,576 bytes.
    private fun validateJournalIdentity(
        journal: ProgrammableBackupRestoreJournalEntry,
        walletRootId: String,
    ) {
        try {
            ProgrammableBackupMaterialValidation.requireWalletRootId(journal.backupId)
        } catch (cause: Exception) {
            throw ProgrammableBackupWatchQueueProjectionException(
                ProgrammableBackupWatchQueueProjectionFailure.INVALID_JOURNAL,
                cause,
            )
        }
        val bundle = journal.canonicalBundle()
        val bundleLength = bundle.size
        // Only the size is needed; wipe the bundle copy right away.
        bundle.fill(0)
        // Example: exported 1000, created 1000, updated 999 breaks the ordering and yields
        // INVALID_JOURNAL.
        val valid = journal.walletRootId == walletRootId &&
            journal.generation > 0L &&
            journal.revision == journal.stage.rawValue.toLong() &&
            journal.exportedAtMillis > 0L &&
            journal.createdAtMillis >= journal.exportedAtMillis &&
            journal.updatedAtMillis >= journal.createdAtMillis &&
            bundleLength in 1..1_048_576
        if (!valid) {
            projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.INVALID_JOURNAL)
        }
    }

    // A validateComplete failure becomes MATERIAL_REJECTED; a batch whose wallet root or network
    // differs from the journal's is a BINDING_MISMATCH.
    private fun validateMaterial(
        material: ProgrammableBackupMaterialBatch,
        journal: ProgrammableBackupRestoreJournalEntry,
    ) {
        try {
            ProgrammableBackupMaterialValidation.validateComplete(material)
        } catch (cause: Exception) {
            throw ProgrammableBackupWatchQueueProjectionException(
                ProgrammableBackupWatchQueueProjectionFailure.MATERIAL_REJECTED,
                cause,
            )
        }
        if (material.walletRootId != journal.walletRootId || material.network != journal.network) {
            projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.BINDING_MISMATCH)
        }
    }

    // Requires exactly one binding per inactivity-vault contract id. For example, bindings for A,
    // A and B against expected {A, B} map to two entries against three bindings and are rejected.
    private suspend fun lifecycleBindings(
        material: ProgrammableBackupMaterialBatch,
    ): Map<String, ProgrammableBackupWatchLifecycleBinding> {
        val bindings = lifecyclePort.bindings(material)
        val expected = material.contracts
            .filter { it.template == ProgrammableBackupMaterialTemplate.INACTIVITY_VAULT }
            .map { it.contractId }
            .toSet()
        val mapped = bindings.associateBy { it.contractId }
        if (mapped.size != bindings.size || mapped.keys != expected) {
            projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.BINDING_MISMATCH)
        }
        return mapped
    }

    // Any seed decoding error is reported as BINDING_MISMATCH with the original as cause.
    private fun decodeSeed(
        rawJson: ByteArray,
    ): ProgrammableBackupWatchtowerRegistrationSeed = try {
        ProgrammableBackupWatchtowerRegistrationContract.decodeSeed(rawJson)
    } catch (cause: Exception) {
        throw ProgrammableBackupWatchQueueProjectionException(
            ProgrammableBackupWatchQueueProjectionFailure.BINDING_MISMATCH,
            cause,
        )
    }

    // Requires the seed binding, its plan JSON, the contract, its artifact and its lifecycle
    // binding to agree field by field. The comparison includes the compiler manifest hash computed
    // here from the artifact's manifest; any difference is a BINDING_MISMATCH.
    private fun validateBindings(
        material: ProgrammableBackupMaterialBatch,
        contract: ProgrammableBackupContractMaterial,
        artifact: ProgrammableBackupArtifactMaterial,
        lifecycle: ProgrammableBackupWatchLifecycleBinding,
        seed: ProgrammableBackupWatchtowerRegistrationSeed,
    ) {
        val binding = seed.binding
        val plan = try {
            JSONObject(String(seed.canonicalPlanJson(), Charsets.UTF_8))
        } catch (cause: Exception) {
            throw ProgrammableBackupWatchQueueProjectionException(
                ProgrammableBackupWatchQueueProjectionFailure.BINDING_MISMATCH,
                cause,
            )
        }
        // Translates the material network into the protocol string the seed binding must carry; as
        // an exhaustive when, a new network value needs a branch here.
        val protocolNetwork = when (material.network) {
            ProgrammableBackupMaterialNetwork.DEVNET -> "devnet"
            ProgrammableBackupMaterialNetwork.TESTNET_10 -> "testnet"
        }
        val manifestSha256 = try {
            ProgrammableBackupRecoveryBindingV1.compilerManifestSha256(
                artifact.manifestCanonicalJson,
            )
        } catch (cause: Exception) {
            throw ProgrammableBackupWatchQueueProjectionException(
                ProgrammableBackupWatchQueueProjectionFailure.BINDING_MISMATCH,
                cause,
            )
        }
        // The comparisons are chained with &&, so evaluation stops at the first mismatch.
        val valid =
            contract.template == ProgrammableBackupMaterialTemplate.INACTIVITY_VAULT &&
                artifact.template == contract.template &&
                lifecycle.contractId == contract.contractId &&
                lifecycle.walletRootId == material.walletRootId &&
                lifecycle.network == material.network &&
                lifecycle.template == contract.template &&
                lifecycle.instanceId == contract.instanceId &&
                lifecycle.outpoint == contract.currentOutpoint &&
                lifecycle.contractValueSompi == contract.contractValueSompi &&
                binding.network == protocolNetwork &&
                binding.transactionId == contract.currentOutpoint.transactionId &&
                binding.outputIndex == contract.currentOutpoint.index &&
                binding.contractAddress == contract.contractAddress &&
                binding.contractValueSompi == contract.contractValueSompi &&
                binding.artifactManifestSha256 == manifestSha256 &&
                binding.templateHash == artifact.templateHash &&
                binding.contractScriptPublicKeyVersion == artifact.contractScriptPublicKeyVersion &&
                binding.contractScriptPublicKeyHex ==
                artifact.contractScriptPublicKey.programmableBackupLowerHex() &&
                plan.getString("template_version") == contract.template.wireValue &&
                plan.getString("covenant_id") == lifecycle.covenantId &&
                plan.getString("state_hash") == lifecycle.recoveryStateSha256 &&
                plan.getString("artifact_manifest_sha256") == manifestSha256 &&
                plan.getString("script_hash") == lifecycle.contractScriptHash &&
                plan.getString("beneficiary_commitment") == lifecycle.beneficiaryCommitment &&
                plan.getLong("contract_value_sompi") == lifecycle.contractValueSompi &&
                plan.getLong("maximum_executor_bounty_sompi") ==
                lifecycle.maximumExecutorBountySompi &&
                seed.ownerPublicKeyHex == lifecycle.ownerPublicKeyHex &&
                plan.getLong("ready_daa_score") == lifecycle.readyDaaScore
        if (!valid) {
            projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.BINDING_MISMATCH)
        }
    }

    // Pairs a contract id with its raw seed bytes; only its contractId is used for ordering, and
    // instances are never compared with each other.
    private data class EligibleContract(
        val contractId: String,
        val canonicalSeedJson: ByteArray,
    )

    // Key type of planHeads; as a data class, two heads are equal when planId and sequence both
    // match.
    private data class PlanHead(
        val planId: String,
        val sequence: Long,
    )
}
