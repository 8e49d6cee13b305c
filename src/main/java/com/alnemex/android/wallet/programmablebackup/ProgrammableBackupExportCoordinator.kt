/*
 * Builds a checked programmable-backup export for one wallet root. It reads the stored contract
 * and artifact material and the scheduled-payment, vault and inactivity lifecycle records, then
 * checks that they pair up one to one. It rebuilds each non-recipient-locked contract from its
 * lifecycle record, then encodes and finalizes the bundle and decodes it again to prove a
 * byte-exact round trip. export drives the whole path, and each private helper either returns a
 * value or throws ProgrammableBackupExportException tagged with a failure stage. The class keeps
 * no state between calls, and each export reads every source afresh.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.inactivity.InactivityLifecycleCoordinatorJson
import com.alnemex.android.wallet.inactivity.InactivityLifecycleDecodedState
import com.alnemex.android.wallet.inactivity.InactivityLifecycleStatus
import com.alnemex.android.wallet.inactivity.RoomInactivityLifecycleStore
import com.alnemex.android.wallet.scheduled.ScheduledPaymentExecutorCoordinator
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerStateCodec
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerStatus
import com.alnemex.android.wallet.vault.RoomVaultLifecycleStore
import com.alnemex.android.wallet.vault.VaultLifecycleState
import com.alnemex.android.wallet.vault.VaultLifecycleStateCodec
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compares two batches by wallet root, network and the contents of their artifacts and contracts,
 * each sorted by id, so list order does not matter; with duplicate ids the stable sort keeps their
 * original relative order, which then does matter.
 */
private fun batchContentEquals(
    left: ProgrammableBackupMaterialBatch,
    right: ProgrammableBackupMaterialBatch,
): Boolean {
    // Sizes are compared before zipping because zip stops at the shorter list and would otherwise
    // ignore trailing items.
    if (
        left.walletRootId != right.walletRootId ||
        left.network != right.network ||
        left.artifacts.size != right.artifacts.size ||
        left.contracts.size != right.contracts.size
    ) {
        return false
    }
    val leftArtifacts = left.artifacts.sortedWith(compareBy { it.artifactId })
    val rightArtifacts = right.artifacts.sortedWith(compareBy { it.artifactId })
    if (leftArtifacts.zip(rightArtifacts).any { (leftItem, rightItem) -> !leftItem.contentEquals(rightItem) }) return false
    val leftContracts = left.contracts.sortedWith(compareBy { it.contractId })
    val rightContracts = right.contracts.sortedWith(compareBy { it.contractId })
    // none of a mismatch is the same as all pairs matching.
    return leftContracts.zip(rightContracts).none { (leftItem, rightItem) -> !leftItem.contentEquals(rightItem) }
}

/**
 * The internal constructor lets tests or callers inject sources and the preflight, finalizer and
 * projector steps; the three lifecycle sources are internal so readExportSources can reach them.
 */
public class ProgrammableBackupExportCoordinator internal constructor(
    private val materialSource: ProgrammableBackupExportMaterialSource,
    internal val scheduledSource: ProgrammableBackupExportScheduledSource,
    internal val vaultSource: ProgrammableBackupExportVaultSource,
    internal val inactivitySource: ProgrammableBackupExportInactivitySource,
    private val snapshotPreflight: ProgrammableBackupMaterialSnapshotPreflight =
        NativeProgrammableBackupMaterialSnapshotPreflight,
    private val bundleFinalizer: ProgrammableBackupExportBundleFinalizer =
        NativeProgrammableBackupExportBundleFinalizer,
    private val lifecycleProjector: ProgrammableBackupExportLifecycleProjector =
        ProgrammableBackupExportLifecycleProjector(
            NativeProgrammableBackupLifecycleProjector()::preflightAndProject
        ),
) {
    /**
     * Adapts the Room stores and scheduler coordinator to the source interfaces; each anonymous
     * object forwards its call unchanged.
     */
    public constructor(
        materialStore: RoomProgrammableBackupMaterialStore,
        schedulerCoordinator: ScheduledPaymentExecutorCoordinator,
        vaultStore: RoomVaultLifecycleStore,
        inactivityStore: RoomInactivityLifecycleStore,
    ) : this(
        object : ProgrammableBackupExportMaterialSource {
            override suspend fun snapshot(walletRootId: String): ProgrammableBackupMaterialBatch? =
                materialStore.snapshot(walletRootId)
        },
        object : ProgrammableBackupExportScheduledSource {
            // The request's observed and retry times arrive here as afterMillis and beforeMillis
            // and are passed straight to the scheduler coordinator.
            override suspend fun states(
                walletRootId: String,
                afterMillis: Long,
                beforeMillis: Long,
                limit: Int,
            ): List<ScheduledPaymentSchedulerState> =
                schedulerCoordinator.programmableBackupExportStates(
                    walletRootId,
                    afterMillis,
                    beforeMillis,
                    limit,
                )
        },
        object : ProgrammableBackupExportVaultSource {
            override suspend fun states(
                walletRootId: String,
                limit: Int,
            ): List<ProgrammableBackupVaultLifecycleRestoreCandidate> =
                vaultStore.programmableBackupStates(walletRootId, limit)
        },
        object : ProgrammableBackupExportInactivitySource {
            override suspend fun states(
                walletRootId: String,
                limit: Int,
            ): List<ProgrammableBackupInactivityVaultRestoreCandidate> =
                inactivityStore.programmableBackupStates(walletRootId, limit)
        },
    )

    /**
     * Runs the full pipeline in a fixed order: validate, read, normalize, preflight, project
     * stored material, read lifecycles concurrently, pair keys, rebuild contracts, preflight
     * again, encode, finalize, then decode, re-encode and re-project. Any rejection throws
     * ProgrammableBackupExportException, and nothing is returned until every check has passed.
     */
    public suspend fun export(
        request: ProgrammableBackupExportRequest,
    ): ProgrammableBackupExportSnapshot {
        // Checks the request before any source is read, so a malformed request never reaches
        // storage.
        validateRequest(request)
        // A null snapshot means MATERIAL_NOT_FOUND; an exception thrown by the source becomes
        // SOURCE_REJECTED inside readSource.
        val source = readSource { materialSource.snapshot(request.walletRootId) }
            ?: exportFailure(ProgrammableBackupExportFailure.MATERIAL_NOT_FOUND)
        // From here on, material has deduplicated artifacts, unique contract ids and both lists
        // sorted by id.
        val material = normalizeMaterial(source, request)
        preflightSnapshot(material)
        // associateBy keeps one projection per contractId, so a projection count that differs from
        // the contract count shows up as a size mismatch: with 3 contracts and projections
        // covering only 2 distinct ids, 2 != 3 and the export fails.
        val storedProjections = project(material).associateBy { it.contractId }
        if (storedProjections.size != material.contracts.size) {
            exportFailure(ProgrammableBackupExportFailure.ROUND_TRIP_MISMATCH)
        }
        // Artifact ids are unique after normalizeMaterial, so this map finds each contract's
        // artifact in one lookup.
        val artifactsById = material.artifacts.associateBy { it.artifactId }
        if (artifactsById.size != material.artifacts.size) {
            exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
        }

        // The three lifecycle reads run concurrently inside coroutineScope; if one fails, its
        // siblings are cancelled and the failure is rethrown from here.
        val (scheduled, vaults, inactivity) =
            coroutineScope {
                // One over the cap so an oversized source is detected.
                val scheduledStates =
                    async {
                        readSource {
                            scheduledSource.states(
                                request.walletRootId,
                                request.schedulerObservedAtMillis,
                                request.schedulerRetryAtMillis,
                                513,
                            )
                        }
                    }
                val vaultStates =
                    async { readSource { vaultSource.states(request.walletRootId, 513) } }
                val inactivityStates =
                    async { readSource { inactivitySource.states(request.walletRootId, 513) } }
                Triple(scheduledStates.await(), vaultStates.await(), inactivityStates.await())
            }
        // Export exceptions pass through with their own stage; any other exception while building
        // lifecycles, such as a codec or JSON error, becomes IDENTITY_MISMATCH.
        val lifecycles =
            try {
                authoritativeLifecycles(scheduled, vaults, inactivity, request)
            } catch (cause: ProgrammableBackupExportException) {
                throw cause
            } catch (cause: Exception) {
                throw ProgrammableBackupExportException(
                    ProgrammableBackupExportFailure.IDENTITY_MISMATCH,
                    cause,
                )
            }
        // Recipient-locked payments have no lifecycle record, so only the other templates must
        // each have exactly one.
        val lifecycleTemplates =
            material.contracts.filterNot {
                it.template == ProgrammableBackupMaterialTemplate.RECIPIENT_LOCKED_PAYMENT
            }
        val expectedKeys =
            lifecycleTemplates.map { LifecycleKey(it.template, it.instanceId) }.toSet()
        val actualKeys = lifecycles.keys
        // The key sets must be equal. For example, contracts {(SCHEDULED_PAYMENT, a)} against
        // lifecycles {(SCHEDULED_PAYMENT, a), (ALLOWLIST_VAULT, b)} leaves b unmatched, so the
        // export fails with EXTRA_LIFECYCLE.
        if ((expectedKeys - actualKeys).isNotEmpty()) {
            exportFailure(ProgrammableBackupExportFailure.MISSING_LIFECYCLE)
        }
        if ((actualKeys - expectedKeys).isNotEmpty()) {
            exportFailure(ProgrammableBackupExportFailure.EXTRA_LIFECYCLE)
        }

        // Each contract is paired with its artifact and stored projection, then either kept or
        // rebuilt; the result is sorted by contractId.
        val contracts =
            material.contracts.map { contract ->
                val artifact =
                    artifactsById[contract.artifactId]
                        ?: exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
                val stored =
                    storedProjections[contract.contractId]
                        ?: exportFailure(ProgrammableBackupExportFailure.ROUND_TRIP_MISMATCH)
                // The stored lifecycle must name the same artifact profile, and variant where the
                // lifecycle has one, as the artifact the contract points to.
                validateStoredArtifactBinding(stored, artifact)
                val updated =
                    if (contract.template == ProgrammableBackupMaterialTemplate.RECIPIENT_LOCKED_PAYMENT) {
                        // Recipient-locked contracts are kept as stored, but their timestamp still
                        // may not be later than the export time.
                        if (contract.updatedAtMillis > request.exportedAtMillis) {
                            exportFailure(ProgrammableBackupExportFailure.INVALID_REQUEST)
                        }
                        contract.copyDetached()
                    } else {
                        val authority =
                            lifecycles[LifecycleKey(contract.template, contract.instanceId)]
                                ?: exportFailure(ProgrammableBackupExportFailure.MISSING_LIFECYCLE)
                        // The lifecycle record replaces the contract's outpoint, status, revision,
                        // timestamp and lifecycle envelope.
                        rebuildContract(contract, stored, authority, request.exportedAtMillis)
                    }
                updated
            }.sortedBy { it.contractId }
        // Artifacts are copied and sorted by id, the same order normalizeMaterial produces.
        val artifacts =
            material.artifacts
                .map { it.copyDetached() }
                .sortedBy { it.artifactId }
        val snapshot =
            ProgrammableBackupMaterialBatch(
                walletRootId = material.walletRootId,
                network = material.network,
                artifacts = artifacts,
                contracts = contracts,
            )
        // Rebuilt contracts take their timestamps from lifecycle records, so the export-time bound
        // is checked again on the final snapshot.
        if (snapshot.contracts.any { it.updatedAtMillis > request.exportedAtMillis }) {
            exportFailure(ProgrammableBackupExportFailure.INVALID_REQUEST)
        }
        // The snapshot now carries freshly built envelopes, so it goes through preflight again
        // before encoding.
        preflightSnapshot(snapshot)

        // Only validation exceptions from encoding are mapped to NATIVE_PREFLIGHT_REJECTED; any
        // other exception propagates unchanged.
        val nativeBytes =
            try {
                ProgrammableBackupMaterialNativeJson.encode(
                    snapshot,
                    request.backupId,
                    request.exportedAtMillis,
                )
            } catch (cause: ProgrammableBackupMaterialValidationException) {
                throw ProgrammableBackupExportException(
                    ProgrammableBackupExportFailure.NATIVE_PREFLIGHT_REJECTED,
                    cause,
                )
            }
        // The finalizer returns the canonical bundle bytes; its own export exceptions keep their
        // stage, and any other exception becomes NATIVE_PREFLIGHT_REJECTED.
        val nativeExport =
            try {
                bundleFinalizer.canonicalizeAndPreflight(
                    nativeBytes,
                    request.backupId,
                    snapshot,
                )
            } catch (cause: ProgrammableBackupExportException) {
                throw cause
            } catch (cause: Exception) {
                throw ProgrammableBackupExportException(
                    ProgrammableBackupExportFailure.NATIVE_PREFLIGHT_REJECTED,
                    cause,
                )
            }
        // The bundle must be between 1 byte and 1048576 bytes (1 MiB), inclusive.
        if (nativeExport.isEmpty() ||
            nativeExport.size > 1048576
        ) {
            exportFailure(ProgrammableBackupExportFailure.LIMIT_EXCEEDED)
        }
        // Decoding the finalized bytes is the first half of the round-trip proof; a decode
        // rejection counts as ROUND_TRIP_MISMATCH.
        val decoded =
            try {
                ProgrammableBackupMaterialNativeJson.decode(nativeExport)
            } catch (cause: ProgrammableBackupMaterialValidationException) {
                throw ProgrammableBackupExportException(
                    ProgrammableBackupExportFailure.ROUND_TRIP_MISMATCH,
                    cause,
                )
            }
        // The decoded bundle must carry the requested backup id and time, match the snapshot's
        // content regardless of order, and re-encode to exactly the finalized bytes, so the bundle
        // is stable under decode and encode.
        if (decoded.backupId != request.backupId ||
            decoded.exportedAtMillis != request.exportedAtMillis ||
            !batchContentEquals(snapshot, decoded.snapshot) ||
            !ProgrammableBackupMaterialNativeJson.encode(
                decoded.snapshot,
                decoded.backupId,
                decoded.exportedAtMillis,
            ).contentEquals(nativeExport)
        ) {
            exportFailure(ProgrammableBackupExportFailure.ROUND_TRIP_MISMATCH)
        }
        // The projections returned to the caller come from the decoded bundle, not from the
        // in-memory snapshot.
        val roundTripProjections = project(decoded.snapshot)
        if (!projectionsMatch(snapshot, roundTripProjections) ||
            snapshot.contracts.any { it.updatedAtMillis > request.exportedAtMillis }
        ) {
            exportFailure(ProgrammableBackupExportFailure.ROUND_TRIP_MISMATCH)
        }
        // The bundle bytes are returned as a fresh array copy and the material through
        // copyDetached.
        return ProgrammableBackupExportSnapshot(
            canonicalBundle = nativeExport.copyOf(),
            material = snapshot.copyDetached(),
            lifecycleProjections = roundTripProjections,
        )
    }

    /**
     * backupId is held to the same format as a wallet root id. The times must satisfy 0 < observed
     * <= exported and retry >= observed; for example, exported 1000 with observed 900 and retry
     * 900 passes, but retry 899 fails.
     */
    private fun validateRequest(request: ProgrammableBackupExportRequest) {
        try {
            ProgrammableBackupMaterialValidation.requireWalletRootId(request.backupId)
            ProgrammableBackupMaterialValidation.requireWalletRootId(request.walletRootId)
        } catch (cause: ProgrammableBackupMaterialValidationException) {
            throw ProgrammableBackupExportException(
                ProgrammableBackupExportFailure.INVALID_REQUEST,
                cause,
            )
        }
        if (request.exportedAtMillis <= 0L ||
            request.schedulerObservedAtMillis <= 0L ||
            request.schedulerObservedAtMillis > request.exportedAtMillis ||
            request.schedulerRetryAtMillis < request.schedulerObservedAtMillis
        ) {
            exportFailure(ProgrammableBackupExportFailure.INVALID_REQUEST)
        }
    }

    /**
     * Coroutine cancellation is rethrown as is, so a cancelled export is not reported as a source
     * failure; export exceptions keep their stage, and any other Exception becomes
     * SOURCE_REJECTED.
     */
    internal suspend fun <T> readSource(block: suspend () -> T): T =
        try {
            block()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ProgrammableBackupExportException) {
            throw cause
        } catch (cause: Exception) {
            throw ProgrammableBackupExportException(
                ProgrammableBackupExportFailure.SOURCE_REJECTED,
                cause,
            )
        }

    /**
     * Checks the raw batch against the request, enforces count caps, drops identical duplicate
     * artifacts and returns copies sorted by id.
     */
    private fun normalizeMaterial(
        source: ProgrammableBackupMaterialBatch,
        request: ProgrammableBackupExportRequest,
    ): ProgrammableBackupMaterialBatch {
        if (source.walletRootId != request.walletRootId) {
            exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
        }
        // A batch with no artifacts or no contracts is treated as absent material.
        if (source.artifacts.isEmpty() || source.contracts.isEmpty()) {
            exportFailure(ProgrammableBackupExportFailure.MATERIAL_NOT_FOUND)
        }
        // The caps (64 artifacts, 512 contracts) apply to the raw lists before deduplication, so
        // 65 artifact entries are rejected even if some of them repeat.
        if (source.artifacts.size > 64 ||
            source.contracts.size > 512
        ) {
            exportFailure(ProgrammableBackupExportFailure.LIMIT_EXCEEDED)
        }
        // An artifact id may appear more than once only if every copy has equal content; the first
        // copy is kept, and linkedMapOf preserves first-seen order until the later sort.
        val artifacts = linkedMapOf<String, ProgrammableBackupArtifactMaterial>()
        for (artifact in source.artifacts) {
            val existing = artifacts[artifact.artifactId]
            if (existing != null && !existing.contentEquals(artifact)) {
                exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
            }
            if (existing == null) artifacts[artifact.artifactId] = artifact.copyDetached()
        }
        // Unlike artifacts, contracts may never repeat an id, even with identical content.
        if (source.contracts.map { it.contractId }.toSet().size != source.contracts.size) {
            exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
        }
        if (source.contracts.any { it.updatedAtMillis > request.exportedAtMillis }) {
            exportFailure(ProgrammableBackupExportFailure.INVALID_REQUEST)
        }
        return ProgrammableBackupMaterialBatch(
            walletRootId = source.walletRootId,
            network = source.network,
            artifacts = artifacts.values.sortedBy { it.artifactId },
            contracts = source.contracts.map { it.copyDetached() }
                .sortedBy { it.contractId },
        )
    }

    /**
     * Merges the three lifecycle lists into one map keyed by template and instance id, converting
     * each record to AuthoritativeLifecycle with canonical state JSON and a stable identity
     * string.
     */
    private fun authoritativeLifecycles(
        scheduled: List<ScheduledPaymentSchedulerState>,
        vaults: List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
        inactivity: List<ProgrammableBackupInactivityVaultRestoreCandidate>,
        request: ProgrammableBackupExportRequest,
    ): Map<LifecycleKey, AuthoritativeLifecycle> {
        // Each list and their sum must be at most 512; for example, 300 scheduled plus 213 vault
        // records totals 513 and is rejected. A source that filled its limit of 513 is caught here
        // too.
        val total = scheduled.size + vaults.size + inactivity.size
        if (scheduled.size > 512 ||
            vaults.size > 512 ||
            inactivity.size > 512 ||
            total > 512
        ) {
            exportFailure(ProgrammableBackupExportFailure.LIMIT_EXCEEDED)
        }
        val result = linkedMapOf<LifecycleKey, AuthoritativeLifecycle>()

        // Every lifecycle must belong to the requested wallet root and have a timestamp in (0,
        // exportedAtMillis]; a second record with the same key is rejected as DUPLICATE_LIFECYCLE.
        fun add(lifecycle: AuthoritativeLifecycle) {
            if (lifecycle.walletRootId != request.walletRootId) {
                exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
            }
            if (lifecycle.updatedAtMillis <= 0L ||
                lifecycle.updatedAtMillis > request.exportedAtMillis
            ) {
                exportFailure(ProgrammableBackupExportFailure.INVALID_REQUEST)
            }
            val key = LifecycleKey(lifecycle.template, lifecycle.instanceId)
            if (result.putIfAbsent(key, lifecycle) != null) {
                exportFailure(ProgrammableBackupExportFailure.DUPLICATE_LIFECYCLE)
            }
        }

        // A scheduled state that fails its own validation is treated as an identity mismatch.
        scheduled.forEach { state ->
            try {
                state.validate()
            } catch (cause: IllegalArgumentException) {
                throw ProgrammableBackupExportException(
                    ProgrammableBackupExportFailure.IDENTITY_MISMATCH,
                    cause,
                )
            }
            // A scheduled job that holds a lease, or is Claimed or Prepared, is rejected.
            if (state.lease != null ||
                state.status == ScheduledPaymentSchedulerStatus.Claimed ||
                state.status == ScheduledPaymentSchedulerStatus.Prepared
            ) {
                exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
            }
            add(
                AuthoritativeLifecycle(
                    template = ProgrammableBackupMaterialTemplate.SCHEDULED_PAYMENT,
                    instanceId = state.jobId,
                    walletRootId = state.walletRootId,
                    network = state.network,
                    outpoint =
                        ProgrammableBackupOutpoint(
                            state.contractOutpoint.transactionId,
                            state.contractOutpoint.index,
                        ),
                    covenantId = state.covenantId,
                    contractValueSompi = state.contractValue,
                    status = state.status.persistedValue,
                    revision = state.revision,
                    updatedAtMillis = state.updatedAtMillis,
                    expectedTransactionId = state.expectedExecuteTransactionId,
                    stableIdentity = scheduledStableIdentity(state),
                    stateCanonicalJson = canonicalState(ScheduledPaymentSchedulerStateCodec.encode(state)),
                    previousStateCanonicalJson = null,
                ),
            )
        }
        // A vault's previous state must share every identity field with the current state, have a
        // strictly lower revision and a timestamp no later than the current one.
        vaults.forEach { pair ->
            val current = pair.current
            val previous = pair.previous
            if (previous != null &&
                (
                    previous.walletRootId != current.walletRootId ||
                    previous.vaultId != current.vaultId ||
                    previous.templateId != current.templateId ||
                    previous.network != current.network ||
                    previous.variant != current.variant ||
                    previous.artifactProfile != current.artifactProfile ||
                    previous.covenantId != current.covenantId ||
                    previous.revision >= current.revision ||
                    previous.updatedAtMillis > current.updatedAtMillis
                )
            ) {
                exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
            }
            // The vault's templateId must decode to ALLOWLIST_VAULT or SAVINGS_TIMELOCK; an
            // unknown value or any other template is rejected.
            val template =
                ProgrammableBackupMaterialTemplate.fromWireValue(current.templateId)
                    ?.takeIf {
                        it == ProgrammableBackupMaterialTemplate.ALLOWLIST_VAULT ||
                            it == ProgrammableBackupMaterialTemplate.SAVINGS_TIMELOCK
                    }
                    ?: exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
            add(
                AuthoritativeLifecycle(
                    template = template,
                    instanceId = current.vaultId,
                    walletRootId = current.walletRootId,
                    network = current.network,
                    outpoint =
                        ProgrammableBackupOutpoint(
                            current.contractOutpoint.transactionId,
                            current.contractOutpoint.index,
                        ),
                    covenantId = current.covenantId,
                    contractValueSompi = current.contractValue,
                    status = current.status.persistedValue,
                    revision = current.revision,
                    updatedAtMillis = current.updatedAtMillis,
                    expectedTransactionId = null,
                    stableIdentity = vaultStableIdentity(current),
                    stateCanonicalJson = canonicalState(VaultLifecycleStateCodec.encode(current)),
                    previousStateCanonicalJson =
                        previous?.let { canonicalState(VaultLifecycleStateCodec.encode(it)) },
                ),
            )
        }
        // An inactivity vault's previous state must keep the same immutable policy and equal
        // beneficiaries, with a strictly lower revision and a timestamp no later than the current
        // one.
        inactivity.forEach { pair ->
            val current = pair.current.state
            val previous = pair.previous
            if (previous != null &&
                (
                    !current.hasSameImmutablePolicy(previous.state) ||
                    pair.current.beneficiaries != previous.beneficiaries ||
                    previous.state.revision >= current.revision ||
                    previous.state.updatedAtMillis > current.updatedAtMillis
                )
            ) {
                exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
            }
            // expectedTransactionId is taken from terminalTransactionId only when the status is
            // RECOVERED, and is null in every other case.
            add(
                AuthoritativeLifecycle(
                    template = ProgrammableBackupMaterialTemplate.INACTIVITY_VAULT,
                    instanceId = current.vaultId,
                    walletRootId = current.walletRootId,
                    network = current.network,
                    outpoint =
                        ProgrammableBackupOutpoint(
                            current.contractOutpoint.transactionId,
                            current.contractOutpoint.index,
                        ),
                    covenantId = current.covenantId,
                    contractValueSompi = current.contractValue,
                    status = current.status.persistedValue,
                    revision = current.revision,
                    updatedAtMillis = current.updatedAtMillis,
                    expectedTransactionId = current
                        .takeIf { it.status == InactivityLifecycleStatus.RECOVERED }
                        ?.terminalTransactionId,
                    stableIdentity = inactivityStableIdentity(pair.current),
                    stateCanonicalJson =
                        canonicalState(
                            InactivityLifecycleCoordinatorJson.encodeState(
                                pair.current.state,
                                pair.current.beneficiaries,
                            ),
                        ),
                    previousStateCanonicalJson =
                        previous?.let {
                            // The previous state is encoded together with its own beneficiaries,
                            // not the current ones.
                            canonicalState(
                                InactivityLifecycleCoordinatorJson.encodeState(
                                    it.state,
                                    it.beneficiaries,
                                ),
                            )
                        },
                ),
            )
        }
        // Entries keep insertion order: scheduled, then vault, then inactivity.
        return result
    }

    /**
     * Checks that the lifecycle record describes the same contract as the stored projection, then
     * rewrites the contract's mutable lifecycle fields from the record.
     */
    private fun rebuildContract(
        contract: ProgrammableBackupContractMaterial,
        stored: ProgrammableBackupLifecycleProjection,
        authority: AuthoritativeLifecycle,
        exportedAtMillis: Long,
    ): ProgrammableBackupContractMaterial {
        // Network, wallet, covenant and stable identity are compared with the stored projection,
        // while template, instance and value are compared with the contract itself.
        if (
            authority.network != stored.network.wireValue ||
            authority.walletRootId != stored.walletRootId ||
            authority.template != contract.template ||
            authority.instanceId != contract.instanceId ||
            authority.covenantId != stored.covenantId ||
            authority.contractValueSompi != contract.contractValueSompi ||
            authority.stableIdentity != storedStableIdentity(stored)
        ) {
            exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
        }
        // The lifecycle record may not be behind the contract, and a higher revision needs a
        // strictly later timestamp. For example, with the contract at rev 3, time 1000: rev 4 at
        // 1000 is stale, rev 4 at 1001 passes, and rev 3 at 1000 passes here.
        if (authority.revision < contract.revision ||
            authority.updatedAtMillis < contract.updatedAtMillis ||
            (
                authority.revision > contract.revision &&
                    authority.updatedAtMillis <= contract.updatedAtMillis
            )
        ) {
            exportFailure(ProgrammableBackupExportFailure.STALE_MATERIAL)
        }
        if (authority.updatedAtMillis > exportedAtMillis) {
            exportFailure(ProgrammableBackupExportFailure.INVALID_REQUEST)
        }
        // Scheduled payments use the lifecycle's id, vaults have none, and inactivity vaults
        // resolve it against any stored recovery export.
        val expectedTransactionId =
            when (contract.template) {
                ProgrammableBackupMaterialTemplate.SCHEDULED_PAYMENT ->
                    authority.expectedTransactionId
                ProgrammableBackupMaterialTemplate.ALLOWLIST_VAULT,
                ProgrammableBackupMaterialTemplate.SAVINGS_TIMELOCK,
                -> null
                ProgrammableBackupMaterialTemplate.INACTIVITY_VAULT ->
                    inactivityExpectedTransactionId(contract, authority)
                ProgrammableBackupMaterialTemplate.RECIPIENT_LOCKED_PAYMENT ->
                    contract.expectedTransactionId
            }
        val canonicalEnvelope =
            lifecycleEnvelope(authority, expectedTransactionId)
        // copy keeps every other contract field, including artifactId and
        // recoveryExportCanonicalJson, unchanged.
        val rebuilt =
            contract.copy(
                currentOutpoint = authority.outpoint,
                status = authority.status,
                revision = authority.revision,
                updatedAtMillis = authority.updatedAtMillis,
                expectedTransactionId = expectedTransactionId,
                lifecycleStateCanonicalJson = canonicalEnvelope,
            )
        // At an unchanged revision the rebuilt contract must equal the stored one exactly, so any
        // difference in status, outpoint, timestamp or envelope without a revision bump is
        // STALE_MATERIAL.
        if (authority.revision == contract.revision && !rebuilt.contentEquals(contract)) {
            exportFailure(ProgrammableBackupExportFailure.STALE_MATERIAL)
        }
        return rebuilt
    }

    /**
     * If the contract carries a recovery export, its stored transaction id is required and kept; a
     * RECOVERED lifecycle must then report the same id. Without a recovery export, the lifecycle's
     * id is used, which is non-null only when RECOVERED.
     */
    private fun inactivityExpectedTransactionId(
        contract: ProgrammableBackupContractMaterial,
        authority: AuthoritativeLifecycle,
    ): String? {
        val stored = contract.expectedTransactionId
        val terminalRecovery = contract.recoveryExportCanonicalJson
        if (terminalRecovery != null) {
            if (stored == null) exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
            if (authority.status == InactivityLifecycleStatus.RECOVERED.persistedValue &&
                authority.expectedTransactionId != stored
            ) {
                exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
            }
            return stored
        }
        return authority.expectedTransactionId
    }

    /**
     * Artifact profile must always match; variant is also compared for scheduled payments and
     * vaults, whose states carry one.
     */
    private fun validateStoredArtifactBinding(
        stored: ProgrammableBackupLifecycleProjection,
        artifact: ProgrammableBackupArtifactMaterial,
    ) {
        val compatible =
            when (val lifecycle = stored.lifecycle) {
                is ProgrammableBackupTypedLifecycle.RecipientLockedPayment ->
                    lifecycle.state.artifactProfile == artifact.artifactProfile
                is ProgrammableBackupTypedLifecycle.ScheduledPayment ->
                    lifecycle.state.artifactProfile == artifact.artifactProfile &&
                        lifecycle.state.variant == artifact.variant
                is ProgrammableBackupTypedLifecycle.InactivityVault ->
                    lifecycle.current.state.artifactProfile == artifact.artifactProfile
                is ProgrammableBackupTypedLifecycle.Vault ->
                    lifecycle.current.artifactProfile == artifact.artifactProfile &&
                        lifecycle.current.variant == artifact.variant
            }
        if (!compatible) exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
    }

    /**
     * Builds the version 1 envelope that embeds the current and previous state objects along with
     * SHA-256 hex digests of their canonical JSON strings; projectionsMatch later checks these
     * digests. The canonical envelope may be at most 32768 UTF-8 bytes.
     */
    private fun lifecycleEnvelope(
        authority: AuthoritativeLifecycle,
        expectedTransactionId: String?,
    ): ByteArray {
        // The canonical strings are parsed back into objects so the state nests as JSON, while the
        // digests below are taken over the original canonical strings.
        val state = JSONObject(authority.stateCanonicalJson)
        val previousState =
            authority.previousStateCanonicalJson?.let(::JSONObject)
        val json =
            JSONObject()
                .put("schemaVersion", 1)
                .put("type", "alnemex_programmable_backup_lifecycle_v1")
                .put("walletRootId", authority.walletRootId)
                .put("network", authority.network)
                .put("templateId", authority.template.wireValue)
                .put("instanceId", authority.instanceId)
                .put(
                    "currentOutpoint",
                    JSONObject()
                        .put("transactionId", authority.outpoint.transactionId)
                        .put("index", authority.outpoint.index),
                )
                .put("covenantId", authority.covenantId)
                .put("contractValueSompi", authority.contractValueSompi)
                .put("status", authority.status)
                .put("revision", authority.revision)
                .put("updatedAtMillis", authority.updatedAtMillis)
                .put("expectedTransactionId", expectedTransactionId ?: JSONObject.NULL)
                .put(
                    "stateSha256",
                    programmableBackupSha256Hex(
                        authority.stateCanonicalJson.toByteArray(StandardCharsets.UTF_8),
                    ),
                )
                .put("state", state)
                .put(
                    "previousStateSha256",
                    authority.previousStateCanonicalJson
                        ?.let { programmableBackupSha256Hex(it.toByteArray(StandardCharsets.UTF_8)) }
                        ?: JSONObject.NULL,
                )
                .put("previousState", previousState ?: JSONObject.NULL)
        return canonicalProgrammableBackupJson(json)
            .toByteArray(StandardCharsets.UTF_8)
            .also { bytes ->
                if (bytes.size > 32768) {
                    exportFailure(ProgrammableBackupExportFailure.LIMIT_EXCEEDED)
                }
            }
    }

    /**
     * Re-parses codec output and canonicalizes it, so key order and formatting from each codec do
     * not affect the digest or comparisons; any failure becomes IDENTITY_MISMATCH.
     */
    private fun canonicalState(value: String): String =
        try {
            canonicalProgrammableBackupJson(JSONObject(value))
        } catch (cause: ProgrammableBackupMaterialValidationException) {
            throw ProgrammableBackupExportException(
                ProgrammableBackupExportFailure.IDENTITY_MISMATCH,
                cause,
            )
        } catch (cause: Exception) {
            throw ProgrammableBackupExportException(
                ProgrammableBackupExportFailure.IDENTITY_MISMATCH,
                cause,
            )
        }

    /**
     * Recomputes the stable identity from the stored projection's typed lifecycle, the same way it
     * is computed for records from the live sources; a recipient-locked lifecycle has no identity
     * and is rejected.
     */
    private fun storedStableIdentity(projection: ProgrammableBackupLifecycleProjection): String =
        when (val lifecycle = projection.lifecycle) {
            is ProgrammableBackupTypedLifecycle.ScheduledPayment ->
                scheduledStableIdentity(lifecycle.state)
            is ProgrammableBackupTypedLifecycle.Vault ->
                vaultStableIdentity(lifecycle.current)
            is ProgrammableBackupTypedLifecycle.InactivityVault ->
                inactivityStableIdentity(lifecycle.current)
            is ProgrammableBackupTypedLifecycle.RecipientLockedPayment ->
                exportFailure(ProgrammableBackupExportFailure.IDENTITY_MISMATCH)
        }

    /**
     * Leaves out status, revision, outpoint and timestamps, so the identity stays the same as the
     * job moves through its lifecycle.
     */
    private fun scheduledStableIdentity(state: ScheduledPaymentSchedulerState): String =
        canonicalProgrammableBackupJson(
            JSONObject()
                .put("schemaVersion", state.schemaVersion)
                .put("templateId", state.templateId)
                .put("instanceId", state.jobId)
                .put("walletRootId", state.walletRootId)
                .put("network", state.network)
                .put("variant", state.variant)
                .put("artifactProfile", state.artifactProfile)
                .put("covenantId", state.covenantId)
                .put("contractValue", state.contractValue)
                .put("executeAfter", state.executeAfter)
                .put("executorPublicKeyHex", state.executorPublicKeyHex)
                .put("executorBounty", state.executorBounty),
        )

    /**
     * Contract value is not part of the vault identity; rebuildContract compares it separately.
     */
    private fun vaultStableIdentity(state: VaultLifecycleState): String =
        canonicalProgrammableBackupJson(
            JSONObject()
                .put("schemaVersion", state.schemaVersion)
                .put("templateId", state.templateId)
                .put("instanceId", state.vaultId)
                .put("walletRootId", state.walletRootId)
                .put("network", state.network)
                .put("variant", state.variant)
                .put("artifactProfile", state.artifactProfile)
                .put("covenantId", state.covenantId),
        )

    /**
     * Beneficiaries are included in their list order, so reordering them changes the identity
     * string.
     */
    private fun inactivityStableIdentity(state: InactivityLifecycleDecodedState): String {
        val base =
            JSONObject()
                .put("schemaVersion", state.state.schemaVersion)
                .put("templateId", state.state.templateId)
                .put("instanceId", state.state.vaultId)
                .put("walletRootId", state.state.walletRootId)
                .put("network", state.state.network)
                .put("artifactProfile", state.state.artifactProfile)
                .put("covenantId", state.state.covenantId)
                .put("ownerPublicKeyHex", state.state.ownerPublicKeyHex)
                .put("inactivityDelayDaa", state.state.inactivityDelayDaa)
                .put("minerFee", state.state.minerFee)
                .put("maxExecutorBounty", state.state.maxExecutorBounty)
        val beneficiaries = JSONArray()
        state.beneficiaries.forEach { beneficiary ->
            beneficiaries.put(
                JSONObject()
                    .put("slot", beneficiary.slot)
                    .put("publicKeyHex", beneficiary.publicKeyHex)
                    .put("bps", beneficiary.bps),
            )
        }
        return canonicalProgrammableBackupJson(base.put("beneficiaries", beneficiaries))
    }

    /**
     * Wraps the snapshot preflight so any exception other than an export exception becomes
     * NATIVE_PREFLIGHT_REJECTED.
     */
    private fun preflightSnapshot(snapshot: ProgrammableBackupMaterialBatch) {
        try {
            snapshotPreflight.validate(snapshot)
        } catch (cause: ProgrammableBackupExportException) {
            throw cause
        } catch (cause: Exception) {
            throw ProgrammableBackupExportException(
                ProgrammableBackupExportFailure.NATIVE_PREFLIGHT_REJECTED,
                cause,
            )
        }
    }

    /**
     * Same wrapping as preflightSnapshot, applied to the lifecycle projector.
     */
    private fun project(
        snapshot: ProgrammableBackupMaterialBatch,
    ): List<ProgrammableBackupLifecycleProjection> =
        try {
            lifecycleProjector.preflightAndProject(snapshot)
        } catch (cause: ProgrammableBackupExportException) {
            throw cause
        } catch (cause: Exception) {
            throw ProgrammableBackupExportException(
                ProgrammableBackupExportFailure.NATIVE_PREFLIGHT_REJECTED,
                cause,
            )
        }

    /**
     * Returns true only if the projections correspond one to one with the contracts and each
     * agrees with its contract and with that contract's stored envelope; an unreadable envelope
     * makes the result false instead of throwing.
     */
    private fun projectionsMatch(
        materialSnapshot: ProgrammableBackupMaterialBatch,
        projections: List<ProgrammableBackupLifecycleProjection>,
    ): Boolean {
        if (projections.size != materialSnapshot.contracts.size) return false
        val byId = projections.associateBy { it.contractId }
        // A duplicated contractId among projections shrinks the map and fails the match.
        if (byId.size != projections.size) return false
        return materialSnapshot.contracts.all { contract ->
            val projection = byId[contract.contractId] ?: return@all false
            val stored: JSONObject
            val stateJson: String
            val previousJson: String?
            try {
                stored =
                    JSONObject(
                        strictProgrammableBackupUtf8(contract.lifecycleStateCanonicalJson),
                    )
                // The embedded state is re-canonicalized before comparison because parsing and
                // re-serializing could change its formatting.
                stateJson =
                    canonicalProgrammableBackupJson(stored.getJSONObject("state"))
                previousJson =
                    if (stored.isNull("previousState")) {
                        null
                    } else {
                        canonicalProgrammableBackupJson(stored.getJSONObject("previousState"))
                    }
            } catch (_: Exception) {
                return@all false
            }
            // previousStateSha256 uses optString, and isNull is true for both an absent key and
            // JSON null, so either case maps to null.
            projection.walletRootId == materialSnapshot.walletRootId &&
                projection.network == materialSnapshot.network &&
                projection.template == contract.template &&
                projection.instanceId == contract.instanceId &&
                projection.currentOutpoint.transactionId == contract.currentOutpoint.transactionId &&
                projection.currentOutpoint.index == contract.currentOutpoint.index &&
                projection.contractValueSompi == contract.contractValueSompi &&
                projection.status == contract.status &&
                projection.revision == contract.revision &&
                projection.updatedAtMillis == contract.updatedAtMillis &&
                projection.expectedTransactionId == contract.expectedTransactionId &&
                projection.covenantId == stored.getString("covenantId") &&
                projection.stateSha256 == stored.getString("stateSha256") &&
                projection.stateCanonicalJson == stateJson &&
                projection.previousStateCanonicalJson == previousJson &&
                projection.previousStateSha256 ==
                stored.optString("previousStateSha256").takeUnless { stored.isNull("previousStateSha256") }
        }
    }

    /**
     * Data-class equality on template and instance id lets lifecycles and contracts be matched as
     * map keys and sets.
     */
    private data class LifecycleKey(
        val template: ProgrammableBackupMaterialTemplate,
        val instanceId: String,
    )

    /**
     * Common shape for a scheduled, vault or inactivity record; status holds the persisted string
     * value, and both state fields hold canonical JSON strings.
     */
    private data class AuthoritativeLifecycle(
        val template: ProgrammableBackupMaterialTemplate,
        val instanceId: String,
        val walletRootId: String,
        val network: String,
        val outpoint: ProgrammableBackupOutpoint,
        val covenantId: String,
        val contractValueSompi: Long,
        val status: String,
        val revision: Long,
        val updatedAtMillis: Long,
        val expectedTransactionId: String?,
        val stableIdentity: String,
        val stateCanonicalJson: String,
        val previousStateCanonicalJson: String?,
    )
}
