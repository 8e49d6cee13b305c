/*
 * Stores encrypted Programmable Backup artifacts and contracts per wallet root through a Room DAO,
 * using a record codec to encode rows and to derive lookup tags for wallet roots, contracts and
 * outpoints. Each write method first validates a detached copy of its input and, except
 * replaceBackupPostimage, encodes its rows before the transaction opens. Inside the transaction it
 * reloads stored material with decodeCurrent, checks each incoming record against it, and
 * validates the merged result with snapshotPreflight before any row is written. put and
 * restoreFreshOrExact turn SQLite constraint failures into conflict outcomes, while the read
 * methods query by wallet-root tag.
 */
package com.alnemex.android.wallet.programmablebackup

import android.database.sqlite.SQLiteConstraintException
import androidx.room.withTransaction

/**
 * Room-backed encrypted Programmable Backup material store.
 *
 * The explicit SQLite outpoint tag is a durable uniqueness guard that prevents two distinct
 * contracts from claiming the same outpoint. Logical-snapshot-specific preflight is delegated to
 * the [snapshotPreflight] collaborator.
 */
class RoomProgrammableBackupMaterialStore(
    private val database: ProgrammableBackupMaterialDatabase,
    payloadCodec: ProgrammableBackupMaterialPayloadCodec,
    lookupTagger: ProgrammableBackupMaterialLookupTagger,
    private val snapshotPreflight: ProgrammableBackupMaterialSnapshotPreflight =
        NativeProgrammableBackupMaterialSnapshotPreflight,
) {
    private val dao = database.programmableBackupMaterialDao()
    /**
     * The payload codec and lookup tagger constructor parameters are used only to build this
     * codec, which every encode, decode and tag call below goes through.
     */
    private val recordCodec = ProgrammableBackupMaterialRecordCodec(payloadCodec, lookupTagger)

    /**
     * Merges a batch into stored material under revision rules and returns INVALID, CONFLICT,
     * STALE, IDEMPOTENT or APPLIED. Every early return inside the transaction happens before the
     * first DAO write, so rejected batches change nothing.
     */
    suspend fun put(
        batch: ProgrammableBackupMaterialBatch,
    ): ProgrammableBackupMaterialWriteResult {
        val incoming = batch.copyDetached()
        try {
            ProgrammableBackupMaterialValidation.validateIncoming(incoming)
        } catch (_: ProgrammableBackupMaterialValidationException) {
            return ProgrammableBackupMaterialWriteResult.INVALID
        }

        // Encoding happens outside the transaction and is keyed by id so the insert and update
        // lists can pick records later. associate keeps the last record for a repeated id.
        val preparedArtifacts = incoming.artifacts.associate { artifact ->
            artifact.artifactId to recordCodec.encodeArtifact(incoming, artifact)
        }
        val preparedContracts = incoming.contracts.associate { contract ->
            contract.contractId to recordCodec.encodeContract(incoming, contract)
        }
        val walletRootTag = recordCodec.walletRootTag(incoming.walletRootId)

        return try {
            database.withTransaction {
                // Reading stored state inside the same transaction as the writes keeps the checks
                // and the inserts and updates on one consistent view of the rows.
                val current = decodeCurrent(incoming.walletRootId, walletRootTag)
                // A wallet root stays bound to one network, so a batch for another network
                // conflicts even if every record is new.
                if (current != null && current.network != incoming.network) {
                    return@withTransaction ProgrammableBackupMaterialWriteResult.CONFLICT
                }
                val currentArtifacts = (current?.artifacts ?: emptyList()).associateBy(
                    ProgrammableBackupArtifactMaterial::artifactId,
                )
                val currentContracts = (current?.contracts ?: emptyList()).associateBy(
                    ProgrammableBackupContractMaterial::contractId,
                )
                val mergedArtifacts = currentArtifacts.toMutableMap()
                val mergedContracts = currentContracts.toMutableMap()

                // Artifacts are write-once: a stored id accepts only identical content, and an
                // identical resend adds no insert.
                for (artifact in incoming.artifacts.sortedBy { it.artifactId }) {
                    val existing = currentArtifacts[artifact.artifactId]
                    if (existing != null && !existing.contentEquals(artifact)) {
                        return@withTransaction ProgrammableBackupMaterialWriteResult.CONFLICT
                    }
                    mergedArtifacts[artifact.artifactId] = artifact
                }

                // Revision rules: a lower revision is STALE, and an equal revision must match
                // exactly and is then skipped, including its outpoint check. A higher revision
                // passes only with the same stable identity and a strictly later updatedAtMillis.
                // For example, stored revision 3 at 1000 ms with incoming revision 4 at 900 ms
                // gives CONFLICT.
                for (contract in incoming.contracts.sortedBy { it.contractId }) {
                    val existing = currentContracts[contract.contractId]
                    if (existing != null) {
                        when {
                            contract.revision < existing.revision -> {
                                return@withTransaction ProgrammableBackupMaterialWriteResult.STALE
                            }
                            contract.revision == existing.revision -> {
                                if (!existing.contentEquals(contract)) {
                                    return@withTransaction ProgrammableBackupMaterialWriteResult.CONFLICT
                                }
                                continue
                            }
                            existing.hasSameStableIdentity(contract) &&
                                contract.updatedAtMillis > existing.updatedAtMillis -> Unit
                            else -> return@withTransaction ProgrammableBackupMaterialWriteResult.CONFLICT
                        }
                    }

                    // The outpoint tag is scoped by wallet root and network, so the same outpoint
                    // under another root or network gives a different lookup key.
                    val incomingOutpointTag = recordCodec.outpointTag(
                        incoming.walletRootId,
                        incoming.network,
                        contract.currentOutpoint,
                    )
                    val outpointOwner = dao.contractByOutpoint(incomingOutpointTag)
                    val incomingOwnerTag = preparedContracts.getValue(contract.contractId).contractTag
                    // The check passes when no row holds the outpoint or the holder is this same
                    // contract, for example a revision bump that keeps its outpoint. Any other
                    // holder means two contracts would claim one outpoint.
                    if (outpointOwner != null &&
                        !recordCodec.tagsEqual(outpointOwner.contractTag, incomingOwnerTag)
                    ) {
                        return@withTransaction ProgrammableBackupMaterialWriteResult.CONFLICT
                    }

                    mergedContracts[contract.contractId] = contract
                }

                // The merged view is validated as a whole so that rules spanning several records
                // are checked against the stored material too, not only the incoming batch. A
                // failure here reports INVALID.
                val logicalSnapshot = ProgrammableBackupMaterialBatch(
                    incoming.walletRootId,
                    incoming.network,
                    mergedArtifacts.values.sortedBy(ProgrammableBackupArtifactMaterial::artifactId),
                    mergedContracts.values.sortedBy(ProgrammableBackupContractMaterial::contractId),
                )
                try {
                    snapshotPreflight.validate(logicalSnapshot)
                } catch (_: ProgrammableBackupMaterialValidationException) {
                    return@withTransaction ProgrammableBackupMaterialWriteResult.INVALID
                }

                // Only ids absent from storage become inserts, and only strictly higher revisions
                // become updates. Equal-revision contracts were already proven identical and drop
                // out.
                val artifactInserts = incoming.artifacts
                    .filter { currentArtifacts[it.artifactId] == null }
                    .map { preparedArtifacts.getValue(it.artifactId) }
                val contractInserts = incoming.contracts
                    .filter { currentContracts[it.contractId] == null }
                    .map { preparedContracts.getValue(it.contractId) }
                val contractUpdates = incoming.contracts
                    .filter { currentContracts[it.contractId]?.let { existing -> it.revision > existing.revision } == true }
                    .map { preparedContracts.getValue(it.contractId) }

                // A batch whose records all exist unchanged writes nothing and reports IDEMPOTENT.
                if (artifactInserts.isEmpty() && contractInserts.isEmpty() && contractUpdates.isEmpty()) {
                    return@withTransaction ProgrammableBackupMaterialWriteResult.IDEMPOTENT
                }
                if (artifactInserts.isNotEmpty()) {
                    dao.insertArtifacts(artifactInserts)
                }
                if (contractInserts.isNotEmpty()) {
                    dao.insertContracts(contractInserts)
                }
                // The update count must match the list size. A shortfall means a row vanished or
                // no longer matched, and throwing rolls back the inserts above, which the catch
                // below reports as CONFLICT.
                if (
                    contractUpdates.isNotEmpty() &&
                    dao.updateContracts(contractUpdates) != contractUpdates.size
                ) {
                    throw SQLiteConstraintException("Programmable backup CAS update lost a row")
                }
                ProgrammableBackupMaterialWriteResult.APPLIED
            }
        } catch (_: SQLiteConstraintException) {
            // Durable indexes observed a concurrent or semantically conflicting writer.
            // The transaction made no partial state visible.
            ProgrammableBackupMaterialWriteResult.CONFLICT
        }
    }

    /**
     * Builds a read-only restore plan in its own transaction. Invalid input and any differing
     * stored record go through restoreMaterialFailure instead of producing a plan.
     */
    suspend fun preflightRestoreFreshOrExact(
        batch: ProgrammableBackupMaterialBatch,
    ): ProgrammableBackupMaterialRestorePlan {
        val incoming = validatedExactRestoreBatch(batch)
        val walletRootTag = recordCodec.walletRootTag(incoming.walletRootId)
        return database.withTransaction {
            exactRestoreState(incoming, walletRootTag).plan
        }
    }

    /**
     * Restores by inserting only missing records and never updating stored ones. An exact plan
     * returns Idempotent without writing.
     */
    suspend fun restoreFreshOrExact(
        batch: ProgrammableBackupMaterialBatch,
    ): ProgrammableBackupMaterialRestoreWriteResult {
        val incoming = validatedExactRestoreBatch(batch)
        val preparedArtifacts = incoming.artifacts.associate { artifact ->
            artifact.artifactId to recordCodec.encodeArtifact(incoming, artifact)
        }
        val preparedContracts = incoming.contracts.associate { contract ->
            contract.contractId to recordCodec.encodeContract(incoming, contract)
        }
        val walletRootTag = recordCodec.walletRootTag(incoming.walletRootId)

        return try {
            database.withTransaction {
                val state = exactRestoreState(incoming, walletRootTag)
                if (state.plan.isExact) {
                    return@withTransaction ProgrammableBackupMaterialRestoreWriteResult.Idempotent
                }

                // Insert only absences. A unique-index/CAS rejection after this preflight is a
                // concurrent conflict (or storage corruption), so it must never overwrite exact peers.
                val artifactInserts = state.missingArtifactIds.map(preparedArtifacts::getValue)
                val contractInserts = state.missingContractIds.map(preparedContracts::getValue)
                if (artifactInserts.isNotEmpty()) dao.insertArtifacts(artifactInserts)
                if (contractInserts.isNotEmpty()) dao.insertContracts(contractInserts)
                ProgrammableBackupMaterialRestoreWriteResult.Applied(
                    insertedArtifacts = artifactInserts.size,
                    insertedContracts = contractInserts.size,
                )
            }
        } catch (error: SQLiteConstraintException) {
            // After a constraint failure the state is re-planned in a new transaction. If a
            // concurrent writer stored exactly this material, the outcome is Idempotent, otherwise
            // CONFLICT carrying the original error.
            val current = preflightRestoreFreshOrExact(incoming)
            if (current.isExact) {
                ProgrammableBackupMaterialRestoreWriteResult.Idempotent
            } else {
                restoreMaterialFailure(ProgrammableBackupMaterialRestoreFailure.CONFLICT, error)
            }
        }
    }

    /**
     * Delegates to the restore preflight, so differing stored material follows that method's
     * failure path.
     */
    suspend fun containsExactSubset(batch: ProgrammableBackupMaterialBatch): Boolean =
        preflightRestoreFreshOrExact(batch).isExact

    /**
     * Returns null for a rejected wallet root id, while counts and hasRows let the validation
     * exception propagate.
     */
    suspend fun snapshot(walletRootId: String): ProgrammableBackupMaterialBatch? {
        try {
            ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
        } catch (_: ProgrammableBackupMaterialValidationException) {
            return null
        }
        val walletRootTag = recordCodec.walletRootTag(walletRootId)
        return database.withTransaction {
            decodeCurrent(walletRootId, walletRootTag)?.copyDetached()
        }
    }

    /**
     * The first value is the artifact count and the second the contract count, both read in one
     * transaction.
     */
    suspend fun counts(walletRootId: String): Pair<Int, Int> {
        ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
        val walletRootTag = recordCodec.walletRootTag(walletRootId)
        return database.withTransaction {
            dao.artifactCount(walletRootTag) to
                dao.contractCount(walletRootTag)
        }
    }

    suspend fun hasRows(walletRootId: String): Boolean {
        ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
        // A single query, so it runs without an explicit transaction.
        return dao.rootHasRows(recordCodec.walletRootTag(walletRootId))
    }

    /**
     * Replaces all backup rows for a wallet root with the given batch, and a null batch leaves the
     * root empty. Validation errors from the checks below propagate to the caller.
     */
    internal suspend fun replaceBackupPostimage(
        walletRootId: String,
        batch: ProgrammableBackupMaterialBatch?,
    ) {
        ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
        val incoming = batch?.copyDetached()
        if (incoming != null) {
            require(incoming.walletRootId == walletRootId)
            snapshotPreflight.validate(incoming)
        }
        val walletRootTag = recordCodec.walletRootTag(walletRootId)
        // The lambda runs only when the list is non-empty, which requires incoming to be non-null,
        // so requireNotNull cannot fail here.
        val preparedArtifacts = (incoming?.artifacts ?: emptyList()).map { artifact ->
            recordCodec.encodeArtifact(requireNotNull(incoming), artifact)
        }
        val preparedContracts = (incoming?.contracts ?: emptyList()).map { contract ->
            recordCodec.encodeContract(requireNotNull(incoming), contract)
        }
        database.withTransaction {
            // Contracts are deleted before artifacts, and all inserts follow both deletions within
            // the same transaction.
            dao.deleteBackupContracts(walletRootTag)
            dao.deleteBackupArtifacts(walletRootTag)
            if (preparedArtifacts.isNotEmpty()) {
                dao.insertArtifacts(preparedArtifacts)
            }
            if (preparedContracts.isNotEmpty()) {
                dao.insertContracts(preparedContracts)
            }
            // Rows are reread and compared with the requested batch. A mismatch throws inside the
            // transaction, which rolls back the deletions. A null reread matches a null batch.
            val reread = decodeCurrent(walletRootId, walletRootTag)
            if (!reread?.copyDetached().contentEqualsNullable(incoming)) {
                throw ProgrammableBackupMaterialCorruptionException(
                    "Programmable backup exact replacement mismatch",
                )
            }
        }
    }

    /**
     * Reports which templates appear among at most limit contracts and whether more contracts
     * exist. For example, with limit 32 and 33 stored rows, templates come from the first 32 and
     * hasUnclassifiedContracts is true.
     */
    suspend fun boundedTemplatePresence(
        walletRootId: String,
        limit: Int = DefaultTemplateClassificationLimit,
    ): ProgrammableBackupMaterialTemplatePresence {
        ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
        require(limit in 1..512)
        val walletRootTag = recordCodec.walletRootTag(walletRootId)
        return database.withTransaction {
            // One extra row is fetched to detect whether the limit was exceeded.
            val rows = dao.contractsForWallet(walletRootTag, limit + 1)
            val decoded = rows.take(limit).map(recordCodec::decodeContract)
            // Each decoded contract must name the requested wallet root. A mismatch means the
            // row's tag and its encrypted content disagree.
            if (decoded.any { it.walletRootId != walletRootId }) {
                throw ProgrammableBackupMaterialCorruptionException(
                    "Encrypted programmable backup wallet binding mismatch",
                )
            }
            ProgrammableBackupMaterialTemplatePresence(
                templates = decoded.mapTo(linkedSetOf()) { it.material.template },
                hasUnclassifiedContracts = rows.size > limit,
            )
        }
    }

    /**
     * Validates a detached copy on its own and reports failures as INVALID_BATCH, before any
     * database work.
     */
    private fun validatedExactRestoreBatch(
        batch: ProgrammableBackupMaterialBatch,
    ): ProgrammableBackupMaterialBatch {
        val incoming = batch.copyDetached()
        try {
            snapshotPreflight.validate(incoming)
        } catch (error: ProgrammableBackupMaterialValidationException) {
            restoreMaterialFailure(ProgrammableBackupMaterialRestoreFailure.INVALID_BATCH, error)
        }
        return incoming
    }

    /**
     * Classifies each incoming record as identical to stored, missing, or conflicting, and
     * collects the missing ids. A missing contract must also find its outpoint unclaimed. The
     * merged postimage is then validated, and a failure counts as CONFLICT because the batch alone
     * already passed validation.
     */
    private suspend fun exactRestoreState(
        incoming: ProgrammableBackupMaterialBatch,
        walletRootTag: ByteArray,
    ): ExactRestoreState {
        val current = decodeCurrent(incoming.walletRootId, walletRootTag)
        if (current != null && current.network != incoming.network) {
            restoreMaterialFailure(ProgrammableBackupMaterialRestoreFailure.CONFLICT)
        }
        val currentArtifacts = (current?.artifacts ?: emptyList())
            .associateBy(ProgrammableBackupArtifactMaterial::artifactId)
        val currentContracts = (current?.contracts ?: emptyList())
            .associateBy(ProgrammableBackupContractMaterial::contractId)
        val mergedArtifacts = currentArtifacts.toMutableMap()
        val mergedContracts = currentContracts.toMutableMap()
        val missingArtifactIds = mutableListOf<String>()
        val missingContractIds = mutableListOf<String>()

        for (artifact in incoming.artifacts.sortedBy { it.artifactId }) {
            val existing = currentArtifacts[artifact.artifactId]
            if (existing != null && !existing.contentEquals(artifact)) {
                restoreMaterialFailure(ProgrammableBackupMaterialRestoreFailure.CONFLICT)
            }
            if (existing == null) missingArtifactIds += artifact.artifactId
            mergedArtifacts[artifact.artifactId] = artifact
        }
        for (contract in incoming.contracts.sortedBy { it.contractId }) {
            val existing = currentContracts[contract.contractId]
            if (existing != null && !existing.contentEquals(contract)) {
                restoreMaterialFailure(ProgrammableBackupMaterialRestoreFailure.CONFLICT)
            }
            // Outpoints are checked only for absent contracts. An identical stored contract is
            // exempt because its current outpoint is the same.
            if (existing == null) {
                val outpointTag = recordCodec.outpointTag(
                    incoming.walletRootId,
                    incoming.network,
                    contract.currentOutpoint,
                )
                if (dao.contractByOutpoint(outpointTag) != null) {
                    restoreMaterialFailure(ProgrammableBackupMaterialRestoreFailure.CONFLICT)
                }
                missingContractIds += contract.contractId
            }
            mergedContracts[contract.contractId] = contract
        }

        val logicalPostimage = ProgrammableBackupMaterialBatch(
            incoming.walletRootId,
            incoming.network,
            mergedArtifacts.values.sortedBy(ProgrammableBackupArtifactMaterial::artifactId),
            mergedContracts.values.sortedBy(ProgrammableBackupContractMaterial::contractId),
        )
        try {
            snapshotPreflight.validate(logicalPostimage)
        } catch (error: ProgrammableBackupMaterialValidationException) {
            restoreMaterialFailure(ProgrammableBackupMaterialRestoreFailure.CONFLICT, error)
        }
        return ExactRestoreState(
            plan = ProgrammableBackupMaterialRestorePlan(
                missingArtifactCount = missingArtifactIds.size,
                missingContractCount = missingContractIds.size,
            ),
            missingArtifactIds = missingArtifactIds,
            missingContractIds = missingContractIds,
        )
    }

    /**
     * Loads and decodes all stored material for a root, or returns null when the root has no rows.
     * Each query fetches one row past its cap, 64 artifacts and 512 contracts, so an overflow can
     * be detected.
     */
    private suspend fun decodeCurrent(
        walletRootId: String,
        walletRootTag: ByteArray,
    ): ProgrammableBackupMaterialBatch? {
        val artifactRows = dao.artifactsForWallet(walletRootTag, 65)
        val contractRows = dao.contractsForWallet(walletRootTag, 513)
        if (artifactRows.isEmpty() && contractRows.isEmpty()) {
            return null
        }
        // Stored material must have at least one artifact and one contract and stay within both
        // caps. For example, 65 artifact rows or contracts without artifacts are reported as
        // corruption.
        if (artifactRows.isEmpty() ||
            contractRows.isEmpty() ||
            artifactRows.size > 64 ||
            contractRows.size > 512
        ) {
            throw ProgrammableBackupMaterialCorruptionException(
                "Invalid programmable backup row cardinality",
            )
        }
        val decodedArtifacts = artifactRows.map(recordCodec::decodeArtifact)
        val decodedContracts = contractRows.map(recordCodec::decodeContract)
        val bindings = decodedArtifacts.map { it.walletRootId to it.network } +
            decodedContracts.map { it.walletRootId to it.network }
        // All decoded rows must share exactly one wallet root and network pair, so singleOrNull
        // yields null whenever two pairs appear.
        val binding = bindings.toSet().singleOrNull()
        if (binding == null || binding.first != walletRootId) {
            throw ProgrammableBackupMaterialCorruptionException(
                "Encrypted programmable backup wallet/network binding mismatch",
            )
        }
        val batch = ProgrammableBackupMaterialBatch(
            walletRootId = walletRootId,
            network = binding.second,
            artifacts = decodedArtifacts.map { it.material },
            contracts = decodedContracts.map { it.material },
        )
        // Stored material that fails validation is reported as corruption rather than invalid
        // input, since it was validated before being written.
        try {
            snapshotPreflight.validate(batch)
        } catch (error: ProgrammableBackupMaterialValidationException) {
            throw ProgrammableBackupMaterialCorruptionException(cause = error)
        }
        return batch
    }

    /**
     * Carries the counts-only plan returned by preflight together with the missing ids that
     * restore uses to choose prepared rows.
     */
    private data class ExactRestoreState(
        val plan: ProgrammableBackupMaterialRestorePlan,
        val missingArtifactIds: List<String>,
        val missingContractIds: List<String>,
    )

    private companion object {
        /**
         * Default number of contracts decoded when classifying templates. It must stay within the
         * 1..512 range that boundedTemplatePresence enforces.
         */
        const val DefaultTemplateClassificationLimit = 32
    }
}
