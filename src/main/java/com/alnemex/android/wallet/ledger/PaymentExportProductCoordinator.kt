/*
 * Runs a two-step payment export with at most one operation in flight. preparePreview validates
 * the selection, issues an access-scope grant, has the store adapter prepare a snapshot, then
 * encodes it and keeps a preview. materializeSharePackage may build an ownership proof, then
 * materializes an artifact lease and returns the files to share. All mutable fields are guarded by
 * stateLock; each operation takes a generation number and rechecks it after every external call,
 * so a cleanup (cancel, shareCompleted or appDidEnterBackground) makes it stale and it backs out.
 * The phase returns to Idle only once cleanup has revoked the pending grant and finished the
 * lease.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

class PaymentExportProductCoordinator(
    private val configuration: WalletV2FeatureConfiguration,
    private val scopeRegistry: PaymentExportAccessScopeRegistry,
    private val storeAdapter: PaymentExportStoreAdapter,
    private val artifactStore: PaymentExportArtifactStore,
    private val ownershipOperation: PaymentExportOwnershipOperation? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val nonceSource: PaymentExportNonceSource = PaymentExportNonceSource {
        // The default nonce is 16 bytes from SecureRandom rendered with toLowerHex; if nonce
        // generation throws, preparePreview reports InvalidSelection.
        ByteArray(16).also(SecureRandom()::nextBytes).toLowerHex()
    },
) {
    // Carries the preview step's output into materialization; ownershipProof stays null until
    // materialization builds one, and it is then stored back so a retry can reuse it.
    private data class PreparedState(
        val export: PreparedPaymentExport,
        val encodedDocument: ByteArray,
        val selectedOwnershipAddresses: List<String>,
        val preview: PaymentExportPreview,
        val ownershipProof: PreparedPaymentExportOwnershipProof?,
    )

    // What cleanup removed under the lock; hadState lets cleanup tell Finished apart from
    // NothingToFinish.
    private data class CleanupSnapshot(
        val grant: PaymentExportAccessScopeIssueResult.Issued?,
        val lease: PaymentExportArtifactLease?,
        val hadState: Boolean,
    )

    private val stateLock = Any()
    private var phaseValue = PaymentExportProductPhase.Idle
    // Token for the current operation: beginOperationLocked and cleanup both increment it, and an
    // operation whose saved value no longer matches is stale and must not write state.
    private var generation = 0L
    // Set only while the store adapter prepares the snapshot, so a concurrent cleanup can revoke
    // the grant; a failed revocation also parks the grant here.
    private var pendingGrant: PaymentExportAccessScopeIssueResult.Issued? = null
    private var preparedState: PreparedState? = null
    // A held artifact lease; while it is non-null a reset goes to CleanupRequired instead of Idle,
    // and preparePreview reports Busy.
    private var activeLease: PaymentExportArtifactLease? = null

    fun phase(): PaymentExportProductPhase = synchronized(stateLock) { phaseValue }

    // The availability, normalization and nonce checks run before the lock is taken, so failing
    // them never changes state.
    suspend fun preparePreview(selection: PaymentExportProductSelection): PaymentExportPreviewResult {
        if (!PaymentExportAvailability.isEnabled(configuration, selection.network)) return PaymentExportPreviewResult.Disabled
        val now = nowMillis()
        val normalized = selection.normalized(now) ?: return PaymentExportPreviewResult.Failure(PaymentExportProductFailureCode.InvalidSelection)
        val nonce = runCatching { nonceSource.nextNonce() }.getOrNull()
            ?: return PaymentExportPreviewResult.Failure(PaymentExportProductFailureCode.InvalidSelection)
        val operation = synchronized(stateLock) {
            // Only one operation may own the product state at a time.
            if (phaseValue != PaymentExportProductPhase.Idle || pendingGrant != null || preparedState != null || activeLease != null) {
                return PaymentExportPreviewResult.Failure(PaymentExportProductFailureCode.Busy)
            }
            beginOperationLocked(PaymentExportProductPhase.PreparingPreview)
        }
        val request = PaymentExportRequest(
            normalized.walletRootId, normalized.network, normalized.periodStartMillis,
            normalized.periodEndExclusiveMillis, now, normalized.quoteCurrency,
            normalized.outputScale, normalized.privacyLevel,
        )
        // The commitments are sorted so the binding does not depend on address order; any
        // exception from the canonical helper resets the state and reports InvalidSelection.
        val ownershipCommitment = runCatching {
            normalized.selectedOwnershipAddresses.map {
                PaymentExportOwnershipCanonical.addressCommitment(it, normalized.network)
            }.sorted()
        }.getOrElse { return failCurrent(operation, PaymentExportProductFailureCode.InvalidSelection) }
        val binding = PaymentExportAccessScopeBinding(request, normalized.format, ownershipCommitment)
        val issued = scopeRegistry.issue(
            configuration,
            PaymentExportAccessScopeIssueRequest(binding, now, now + ScopeLifetimeMillis, nonce),
        )
        // If cleanup ran while the scope was being issued, it could not see this grant because
        // pendingGrant was not set yet, so the grant is revoked here.
        if (!operationIsCurrent(operation, PaymentExportProductPhase.PreparingPreview) || !coroutineContext.isActive) {
            (issued as? PaymentExportAccessScopeIssueResult.Issued)?.let(::revoke)
            resetIfCurrent(operation)
            return PaymentExportPreviewResult.Failure(PaymentExportProductFailureCode.Cancelled)
        }
        when (issued) {
            PaymentExportAccessScopeIssueResult.Disabled -> { resetIfCurrent(operation); return PaymentExportPreviewResult.Disabled }
            is PaymentExportAccessScopeIssueResult.Failure -> return failCurrent(operation, PaymentExportProductFailureCode.ScopeIssueFailed)
            is PaymentExportAccessScopeIssueResult.Issued -> synchronized(stateLock) { pendingGrant = issued }
        }
        val prepared = storeAdapter.prepare(
            configuration,
            PaymentExportAccessScopeAuthorizationRequest(issued.scope.scopeId, issued.bearerToken, binding, nowMillis()),
        )
        // Cleanup may already have taken and revoked the same grant; a second revoke that reports
        // AlreadyRevoked still counts as success.
        if (!operationIsCurrent(operation, PaymentExportProductPhase.PreparingPreview) || !coroutineContext.isActive) {
            revoke(issued); resetIfCurrent(operation); return PaymentExportPreviewResult.Failure(PaymentExportProductFailureCode.Cancelled)
        }
        // After preparation the grant is no longer tracked, so a later cleanup does not revoke it.
        synchronized(stateLock) { pendingGrant = null }
        when (prepared) {
            PaymentExportStoreAdapterResult.Disabled -> { resetIfCurrent(operation); return PaymentExportPreviewResult.Disabled }
            is PaymentExportStoreAdapterResult.Failure -> return failCurrent(operation, PaymentExportProductFailureCode.SnapshotPreparationFailed)
            is PaymentExportStoreAdapterResult.Prepared -> Unit
        }
        val export = prepared.export
        val encoded = runCatching { PaymentExportCodec.encode(export.document, export.format) }.getOrNull()
            ?: return failCurrent(operation, PaymentExportProductFailureCode.EncodingFailed)
        // The preview records how many ownership addresses were selected and the byte size of the
        // encoded document.
        val preview = PaymentExportPreview.make(export.document, export.format, normalized.selectedOwnershipAddresses.size, encoded.size)
        if (!operationIsCurrent(operation, PaymentExportProductPhase.PreparingPreview) || !coroutineContext.isActive) {
            resetIfCurrent(operation); return PaymentExportPreviewResult.Failure(PaymentExportProductFailureCode.Cancelled)
        }
        // The final check and the writes share one lock, so a cleanup cannot run between them; a
        // stale operation returns Cancelled without resetting, because the newer generation owns
        // the state.
        synchronized(stateLock) {
            if (!operationIsCurrentLocked(operation, PaymentExportProductPhase.PreparingPreview)) {
                return PaymentExportPreviewResult.Failure(PaymentExportProductFailureCode.Cancelled)
            }
            // The stored bytes are a copy, kept apart from the array used to build the preview.
            preparedState = PreparedState(export, encoded.copyOf(), normalized.selectedOwnershipAddresses, preview, null)
            phaseValue = PaymentExportProductPhase.PreviewReady
        }
        return PaymentExportPreviewResult.Prepared(preview)
    }

    suspend fun materializeSharePackage(): PaymentExportShareResult {
        // Ownership is taken before the first suspension; cleanup bumps the
        // generation, which makes this operation stale.
        val (operation, initial) = synchronized(stateLock) {
            val prepared = preparedState
            // Idle means no preview exists (PreviewMissing); any other phase, such as
            // Materializing or ShareReady, or a held lease, means Busy.
            if (phaseValue != PaymentExportProductPhase.PreviewReady || prepared == null || activeLease != null) {
                return PaymentExportShareResult.Failure(if (phaseValue == PaymentExportProductPhase.Idle) PaymentExportProductFailureCode.PreviewMissing else PaymentExportProductFailureCode.Busy)
            }
            beginOperationLocked(PaymentExportProductPhase.Materializing) to prepared
        }
        var prepared = initial
        if (!PaymentExportAvailability.isEnabled(configuration, prepared.export.document.network)) { clearPreparedAndReset(operation); return PaymentExportShareResult.Disabled }
        val ready = nowMillis()
        // The scope is valid for issuedAtMillis <= now < expiresAtMillis; with issued 1000000 and
        // expiry 1300000, ready = 1300000 is Expired, and the preview is dropped so a new one is
        // needed.
        if (ready < prepared.export.scope.issuedAtMillis || ready >= prepared.export.scope.expiresAtMillis) {
            clearPreparedAndReset(operation); return PaymentExportShareResult.Failure(PaymentExportProductFailureCode.Expired)
        }
        // A proof is built only when addresses were selected and no earlier attempt stored one.
        if (prepared.selectedOwnershipAddresses.isNotEmpty() && prepared.ownershipProof == null) {
            val operationImpl = ownershipOperation ?: run {
                clearPreparedAndReset(operation)
                return PaymentExportShareResult.Failure(PaymentExportProductFailureCode.OwnershipUnavailable)
            }
            val ownership = try {
                // The ownership operation gets a copy of the encoded bytes, so it cannot change
                // the stored document.
                operationImpl.prepare(prepared.export, prepared.encodedDocument.copyOf(), prepared.selectedOwnershipAddresses, ready)
            } catch (error: CancellationException) {
                clearPreparedAndReset(operation)
                throw error
            } catch (_: Exception) {
                clearPreparedAndReset(operation)
                return PaymentExportShareResult.Failure(PaymentExportProductFailureCode.OwnershipFailed)
            }
            if (!operationIsCurrent(operation, PaymentExportProductPhase.Materializing) || !coroutineContext.isActive) {
                clearPreparedAndReset(operation)
                return PaymentExportShareResult.Failure(PaymentExportProductFailureCode.Cancelled)
            }
            when (ownership) {
                // NotRequested counts as a failure here because ownership addresses were selected.
                PaymentExportOwnershipResult.NotRequested,
                is PaymentExportOwnershipResult.Failure -> {
                    clearPreparedAndReset(operation)
                    return PaymentExportShareResult.Failure(PaymentExportProductFailureCode.OwnershipFailed)
                }
                is PaymentExportOwnershipResult.Prepared -> {
                    prepared = prepared.copy(ownershipProof = ownership.proof)
                    // The proof is published so that a retry after MaterializationFailed skips
                    // this step.
                    synchronized(stateLock) { preparedState = prepared }
                }
            }
        }
        // Time is read again because building the proof can suspend for long enough to reach the
        // scope expiry.
        val materializationNow = nowMillis()
        if (materializationNow < prepared.export.scope.issuedAtMillis ||
            materializationNow >= prepared.export.scope.expiresAtMillis
        ) {
            clearPreparedAndReset(operation)
            return PaymentExportShareResult.Failure(PaymentExportProductFailureCode.Expired)
        }
        val result = artifactStore.materialize(configuration, prepared.export, prepared.ownershipProof, materializationNow, prepared.export.scope.expiresAtMillis)
        // A stale or cancelled operation records the lease before finishing it, so if finish fails
        // the lease stays visible and a later cleanup can retry it.
        if (!operationIsCurrent(operation, PaymentExportProductPhase.Materializing) || !coroutineContext.isActive) {
            if (result is PaymentExportArtifactResult.Materialized) {
                synchronized(stateLock) { activeLease = result.lease }
                if (!artifactStore.finish(result.lease.leaseId)) {
                    synchronized(stateLock) { phaseValue = PaymentExportProductPhase.CleanupRequired }
                    return PaymentExportShareResult.Failure(PaymentExportProductFailureCode.CleanupFailed)
                }
                synchronized(stateLock) { activeLease = null }
            }
            clearPreparedAndReset(operation)
            return PaymentExportShareResult.Failure(PaymentExportProductFailureCode.Cancelled)
        }
        when (result) {
            PaymentExportArtifactResult.Disabled -> { clearPreparedAndReset(operation); return PaymentExportShareResult.Disabled }
            is PaymentExportArtifactResult.Failure -> {
                // The prepared state is kept and the phase returns to PreviewReady, so
                // materialization can be retried without a new preview.
                synchronized(stateLock) { phaseValue = PaymentExportProductPhase.PreviewReady }
                return PaymentExportShareResult.Failure(PaymentExportProductFailureCode.MaterializationFailed)
            }
            is PaymentExportArtifactResult.Materialized -> {
                val current = synchronized(stateLock) {
                    // The lease is recorded either way, so if finish fails below it stays held
                    // for a later cleanup.
                    activeLease = result.lease
                    // ShareReady is published only if no cleanup intervened; preparedState is
                    // dropped because the lease now holds the artifact.
                    operationIsCurrentLocked(operation, PaymentExportProductPhase.Materializing).also {
                        if (it) {
                            preparedState = null
                            phaseValue = PaymentExportProductPhase.ShareReady
                        }
                    }
                }
                // A cleanup that ran between the earlier check and this lock loses the race for
                // the lease, so it is finished here.
                if (!current) {
                    if (!artifactStore.finish(result.lease.leaseId)) {
                        synchronized(stateLock) { phaseValue = PaymentExportProductPhase.CleanupRequired }
                        return PaymentExportShareResult.Failure(PaymentExportProductFailureCode.CleanupFailed)
                    }
                    synchronized(stateLock) { activeLease = null }
                    clearPreparedAndReset(operation)
                    return PaymentExportShareResult.Failure(PaymentExportProductFailureCode.Cancelled)
                }
            }
        }
        // Only the Materialized branch reaches this line, because every other branch returned.
        val lease = (result as PaymentExportArtifactResult.Materialized).lease
        return PaymentExportShareResult.Ready(PaymentExportSharePackage(
            prepared.preview, lease.documentFile, lease.ownershipProofFile, lease.expiresAtMillis,
        ))
    }

    // All three entry points run the same cleanup; shareCompleted is how a ShareReady lease is
    // finished.
    fun cancel(): PaymentExportCleanupResult = cleanup()
    fun shareCompleted(): PaymentExportCleanupResult = cleanup()
    fun appDidEnterBackground(): PaymentExportCleanupResult = cleanup()

    private fun cleanup(): PaymentExportCleanupResult {
        // Bump the generation and take the pending grant and lease before any
        // revocation/removal work, so running operations become stale.
        val snapshot = synchronized(stateLock) {
            // The increment comes first so that any running operation sees itself as stale before
            // revocation or removal starts.
            generation += 1L
            CleanupSnapshot(
                grant = pendingGrant,
                lease = activeLease,
                hadState = pendingGrant != null || activeLease != null ||
                    preparedState != null || phaseValue != PaymentExportProductPhase.Idle,
            ).also {
                pendingGrant = null
                preparedState = null
                // CleanupRequired holds while revocation and finishing run outside the lock, so a
                // new preparePreview reports Busy.
                phaseValue = PaymentExportProductPhase.CleanupRequired
            }
        }
        var finished = true
        // A grant that fails to revoke is put back so a later cleanup can retry it.
        snapshot.grant?.let { grant ->
            if (!revoke(grant)) {
                // Keep the grant so a later cleanup can retry the revocation.
                synchronized(stateLock) { pendingGrant = grant }
                finished = false
            }
        }
        // A lease that fails to finish is put back in activeLease so a later cleanup can retry it.
        snapshot.lease?.let { lease ->
            if (artifactStore.finish(lease.leaseId)) {
                synchronized(stateLock) { activeLease = null }
            } else {
                synchronized(stateLock) { activeLease = lease }
                finished = false
            }
        }
        // For example, with no state and nothing to undo the result is NothingToFinish; if the
        // lease fails to finish, the result is Failure and the phase stays CleanupRequired with
        // the lease retained.
        return synchronized(stateLock) {
            if (finished) {
                phaseValue = PaymentExportProductPhase.Idle
                if (snapshot.hadState) PaymentExportCleanupResult.Finished else PaymentExportCleanupResult.NothingToFinish
            } else {
                phaseValue = PaymentExportProductPhase.CleanupRequired
                PaymentExportCleanupResult.Failure(PaymentExportProductFailureCode.CleanupFailed)
            }
        }
    }

    // Used by preparePreview: it resets the state only if the operation is still current, then
    // reports the given code.
    private fun failCurrent(operation: Long, code: PaymentExportProductFailureCode): PaymentExportPreviewResult { resetIfCurrent(operation); return PaymentExportPreviewResult.Failure(code) }
    // A stale operation changes nothing, because a newer operation or cleanup owns the state; a
    // held lease keeps the phase at CleanupRequired.
    private fun clearPreparedAndReset(operation: Long) = synchronized(stateLock) {
        if (generation == operation) {
            preparedState = null; pendingGrant = null
            phaseValue = if (activeLease == null) PaymentExportProductPhase.Idle else PaymentExportProductPhase.CleanupRequired
        }
    }
    // Only a current operation clears state; the phase is Idle only when no lease is held.
    private fun resetIfCurrent(operation: Long) = synchronized(stateLock) {
        if (generation == operation) {
            pendingGrant = null; preparedState = null
            phaseValue = if (activeLease == null) PaymentExportProductPhase.Idle else PaymentExportProductPhase.CleanupRequired
        }
    }
    // The caller must hold stateLock; the returned generation is the operation's token.
    private fun beginOperationLocked(nextPhase: PaymentExportProductPhase): Long {
        generation += 1L
        phaseValue = nextPhase
        return generation
    }
    private fun operationIsCurrent(operation: Long, expectedPhase: PaymentExportProductPhase): Boolean =
        synchronized(stateLock) { operationIsCurrentLocked(operation, expectedPhase) }
    // The caller must hold stateLock; the operation is current only if both the generation and the
    // expected phase still match.
    private fun operationIsCurrentLocked(operation: Long, expectedPhase: PaymentExportProductPhase): Boolean =
        generation == operation && phaseValue == expectedPhase
    // Success also covers outcomes where the grant can no longer be used: the feature is disabled,
    // or the grant is already expired, revoked or consumed.
    private fun revoke(grant: PaymentExportAccessScopeIssueResult.Issued): Boolean {
        val result = scopeRegistry.revoke(
            configuration,
            grant.scope.binding.request.network,
            grant.scope.scopeId,
            maxOf(nowMillis(), grant.scope.issuedAtMillis),
        )
        return when (result) {
            PaymentExportAccessScopeRevokeResult.Disabled,
            PaymentExportAccessScopeRevokeResult.Revoked -> true
            is PaymentExportAccessScopeRevokeResult.Failure -> result.code in setOf(
                PaymentExportAccessScopeRevokeFailureCode.Expired,
                PaymentExportAccessScopeRevokeFailureCode.AlreadyRevoked,
                PaymentExportAccessScopeRevokeFailureCode.AlreadyConsumed,
            )
        }
    }

    companion object {
        /**
         * 5 * 60000 = 300000 milliseconds.
         */
        const val ScopeLifetimeMillis = 5L * 60_000L
        /**
         * Returns a canonical copy with the currency trimmed and upper-cased and the addresses
         * trimmed, lower-cased and sorted, or null on any rule violation.
         */
        private fun PaymentExportProductSelection.normalized(now: Long): PaymentExportProductSelection? {
            val currency = quoteCurrency.trim().uppercase(Locale.US)
            val addresses = selectedOwnershipAddresses.map { it.trim().lowercase(Locale.US) }
            // The scope expiry (now + ScopeLifetimeMillis) must not overflow.
            if (now < 0L || now > Long.MAX_VALUE - ScopeLifetimeMillis) return null
            // The rules: the period must end after it starts and no later than now; the scale must
            // be 0 to 18; at most 16 addresses, distinct after lower-casing; and any addresses
            // require the EvidencePackage privacy level.
            if (!PaymentLedgerCanonical.isRootId(walletRootId) || periodStartMillis < 0L ||
                periodEndExclusiveMillis <= periodStartMillis || periodEndExclusiveMillis > now ||
                !PaymentValuationCanonical.isQuoteCurrency(currency) || outputScale !in 0..18 ||
                addresses.size > 16 ||
                addresses.toSet().size != addresses.size ||
                (addresses.isNotEmpty() && privacyLevel != PaymentExportPrivacyLevel.EvidencePackage)
            ) return null
            // Each address must resolve to a public key for the network; if resolving throws, the
            // whole selection is rejected.
            addresses.forEach { runCatching { PaymentExportOwnershipCanonical.publicKeyHex(it, network) }.getOrElse { return null } }
            return copy(quoteCurrency = currency, selectedOwnershipAddresses = addresses.sorted())
        }
    }
}
