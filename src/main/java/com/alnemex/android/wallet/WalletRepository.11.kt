package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository(
    context: Context,
    private val walletV2ConfigurationOverride: WalletV2FeatureConfiguration? = null,
    internal val nowMillis: () -> Long = { System.currentTimeMillis() }
) : WalletKnsRecoveryRouteValidator {
    internal val database = AlneMexDatabase.getInstance(context)
    private val store = SecureWalletStore(context, database.walletDao())
    private val walletV2BuildConfiguration = WalletV2FeatureConfiguration.BUILD_DEFAULT
    private val walletV2ExperimentalActivationStore = WalletV2ExperimentalActivationStore(context)
    // The static configuration is captured once here. The wallet, root and activation are read on
    // each load.
    private val walletV2ExperimentalSnapshotLoader = WalletV2ExperimentalSnapshotLoader(
        staticConfiguration = getWalletV2Configuration(),
        currentWallet = { store.load() },
        currentWalletRoot = { wallet -> ensureWalletRootMetadata(wallet) },
        activationLoader = { walletRootId -> walletV2ExperimentalActivationStore.load(walletRootId) },
        isWalletSessionLoggedOut = { store.isSessionLoggedOut() },
        nowMillis = nowMillis
    )
    private val walletV2ExperimentalRuntime = WalletV2ExperimentalRuntime()
    private val walletV2ExperimentalAuthorizationAuthority = WalletV2ExperimentalAuthorizationAuthority
    private val walletV2ExperimentalRuntimeCoordinator = WalletV2ExperimentalRuntimeCoordinator(
        runtime = walletV2ExperimentalRuntime,
        snapshotLoader = walletV2ExperimentalSnapshotLoader,
        identityCleanupExecutor = WalletV2ExperimentalIdentityCleanupExecutor(
            authority = walletV2ExperimentalAuthorizationAuthority,
            replayCleanup = PaymentRequestReplayStore(database)
        )
    )

    suspend fun prepareWalletV2PaymentReceipt(
        request: PaymentRequestV2,
        txId: String,
        amountSompi: Long,
        requestedPaidAtMillis: Long?
    ): PreparedPaymentReceiptV2? {
        // Returns null rather than throwing when the feature is off or no wallet root metadata
        // exists.
        val wallet = paymentRequestWalletIfEnabled() ?: return null
        val root = store.loadWalletRootMetadata(wallet) ?: return null
        // The network check runs before the replay store is touched, so a mismatched request
        // leaves no record.
        if (request.network != wallet.coreNetwork()) {
            throw PaymentRequestV2RepositoryException(PaymentRequestV2RepositoryError.NetworkMismatch)
        }
        // The request must be admitted by the replay store before a receipt is signed for it.
        val replayStore = PaymentRequestReplayStore(database)
        // A request the replay store did not admit for this wallet root is rejected before
        // anything is hashed or signed.
        val record = replayStore.record(root.walletRootId, PaymentRequestDirection.Inbound, request.identityAddress, request.requestId)
            ?: throw PaymentRequestV2RepositoryException(PaymentRequestV2RepositoryError.RequestNotAdmitted)
        // The stored hash is compared against lowercase hex, so any other casing in the record
        // counts as a conflict. Reusing a requestId with different signed JSON ends here.
        val requestHash = NativePaymentRequestV2Crypto.blake2b256Utf8Hex(request.canonicalSignedJson()).lowercase()
        if (record.canonicalSignedJsonHash != requestHash) {
            throw PaymentRequestV2RepositoryException(PaymentRequestV2RepositoryError.RequestConflict)
        }
        // Only the clock value is clamped; a caller-supplied time is used as given. A clock
        // reading of 0 becomes 1.
        val finalPaidAtMillis = requestedPaidAtMillis ?: nowMillis().coerceAtLeast(1L)
        val receipt = PaymentRequestV2Service().createReceipt(
            request = request,
            txId = txId,
            amountSompi = amountSompi,
            paidAtMillis = finalPaidAtMillis,
            identityAddress = wallet.address,
            publicKeyHex = wallet.publicKeyHex
        ) { message -> NativeAlneMexCore.signRawUtf8Schnorr(wallet.privateKeyHex, message) }
        val prepared = PreparedPaymentReceiptV2(
            receipt = receipt,
            payload = PaymentRequestV2ChatAdapter.outboundPayload(receipt)
        )
        // The replay record is marked paid only after signing and payload building succeed, so a
        // failure in either leaves the request admitted but unpaid.
        replayStore.markPaid(root.walletRootId, PaymentRequestDirection.Inbound, request.identityAddress, request.requestId, receipt.txId, finalPaidAtMillis)
        return prepared
    }

    suspend fun walletV2ExperimentalActivationSnapshot(
        protectedCapabilities: Set<WalletV2ExperimentalCapability>? = null,
        emergencyMutationPaused: Boolean = false
    ): WalletV2ExperimentalActivationSnapshot =
        walletV2ExperimentalSnapshotLoader.load(protectedCapabilities, emergencyMutationPaused)

    suspend fun walletV2ExperimentalGateResolution(
        protectedCapabilities: Set<WalletV2ExperimentalCapability>? = null,
        emergencyMutationPaused: Boolean = false
    ): WalletV2ExperimentalGateResolution =
        WalletV2ExperimentalGateResolver.resolve(
            walletV2ExperimentalActivationSnapshot(protectedCapabilities, emergencyMutationPaused)
        )

    fun walletV2EffectiveConfiguration(): WalletV2FeatureConfiguration =
        getWalletV2Configuration()

    suspend fun walletV2EffectiveGateResolution(): WalletV2ExperimentalGateResolution =
        if (walletV2ConfigurationOverride == null) {
            walletV2ExperimentalRuntimeCoordinator.resolutionForCurrentWallet()
        } else {
            walletV2ExperimentalGateResolution()
        }

    internal fun walletV2ExperimentalAuthorizationBinding(): WalletV2ExperimentalAuthorizationBinding? {
        // Gated on the build default, not the override, so an override cannot enable binding in a
        // build without the foundation.
        if (!walletV2BuildConfiguration.foundationEnabled || store.isSessionLoggedOut()) {
            return null
        }
        // State is read once so the phase check and the bound generation come from the same
        // snapshot.
        val runtimeState = walletV2ExperimentalRuntime.state
        if (runtimeState.phase != WalletV2ExperimentalRuntimePhase.Ready) {
            return null
        }
        val wallet = store.load() ?: return null
        val root = ensureWalletRootMetadata(wallet)
        requireWalletV2ExperimentalActivationAuthorization(wallet, root)
        return WalletV2ExperimentalAuthorizationBinding(
            walletRootId = root.walletRootId,
            walletAddress = wallet.address,
            runtimeGeneration = runtimeState.generation
        )
    }

    internal fun issueWalletV2ExperimentalAuthorizationPermit(
        authorizationBinding: WalletV2ExperimentalAuthorizationBinding
    ): WalletV2ExperimentalAuthorizationPermit =
        walletV2ExperimentalAuthorizationAuthority.issue(authorizationBinding)

    internal suspend fun activateWalletV2Experimental(
        authorizationBinding: WalletV2ExperimentalAuthorizationBinding,
        authorizationPermit: WalletV2ExperimentalAuthorizationPermit,
        acknowledgement: WalletV2ExperimentalBaseAcknowledgement,
        appVersion: String,
        appBuild: String
    ): WalletV2ExperimentalGateResolution = withWalletV2ExperimentalRuntimeTransition { transition ->
        if (!walletV2BuildConfiguration.foundationEnabled) {
            throw WalletV2ExperimentalActivationException(WalletV2ExperimentalActivationFailure.UnavailableInBuild)
        }
        if (store.isSessionLoggedOut()) {
            throw WalletV2ExperimentalActivationException(WalletV2ExperimentalActivationFailure.WalletMissing)
        }

        // Order matters: binding against the current transition first, then wallet authorization,
        // then the permit.
        val (wallet, root) = requireCurrentWalletV2ExperimentalAuthorizationBinding(authorizationBinding, transition)
        requireWalletV2ExperimentalActivationAuthorization(wallet, root)
        requireWalletV2ExperimentalAuthorizationPermit(authorizationBinding, authorizationPermit)
        // An already activated wallet keeps its record; only the current resolution is returned.
        val existing = walletV2ExperimentalActivationStore.load(root.walletRootId)
        // An existing activation is never overwritten. The new acknowledgement, app version and
        // build are ignored.
        if (existing != null) {
            return@withWalletV2ExperimentalRuntimeTransition walletV2ExperimentalGateResolution()
        }

        val activated = WalletV2ExperimentalActivationRecord.activate(
            walletRootId = root.walletRootId,
            acknowledgement = acknowledgement,
            nowMillis = nowMillis(),
            appVersion = appVersion,
            appBuild = appBuild
        )
        walletV2ExperimentalActivationStore.merge(activated, root.walletRootId)
        // The binding is checked again after the write so that a transition that went stale during
        // the merge fails the call. The merged record stays stored even then.
        requireCurrentWalletV2ExperimentalAuthorizationBinding(authorizationBinding, transition)
        walletV2ExperimentalGateResolution()
    }

    internal suspend fun acceptWalletV2ExperimentalAdditions(
        authorizationBinding: WalletV2ExperimentalAuthorizationBinding,
        authorizationPermit: WalletV2ExperimentalAuthorizationPermit,
        acknowledgement: WalletV2ExperimentalAdditiveAcknowledgement,
        appVersion: String,
        appBuild: String
    ): WalletV2ExperimentalGateResolution = withWalletV2ExperimentalRuntimeTransition { transition ->
        val (_, root) = requireCurrentWalletV2ExperimentalAuthorizationBinding(authorizationBinding, transition)
        requireWalletV2ExperimentalAuthorizationPermit(authorizationBinding, authorizationPermit)
        // Additions can only be accepted on a wallet that is already activated. A missing record
        // is reported as WalletMissing.
        val active = walletV2ExperimentalActivationStore.load(root.walletRootId)
            ?: throw WalletV2ExperimentalActivationException(WalletV2ExperimentalActivationFailure.WalletMissing)
        val accepted = active.acceptingCurrentAdditions(
            walletRootId = root.walletRootId,
            acknowledgement = acknowledgement,
            nowMillis = nowMillis(),
            appVersion = appVersion,
            appBuild = appBuild
        )
        walletV2ExperimentalActivationStore.merge(accepted, root.walletRootId)
        // As with activation, a stale binding throws only after the accepted record has been
        // merged.
        requireCurrentWalletV2ExperimentalAuthorizationBinding(authorizationBinding, transition)
        walletV2ExperimentalGateResolution()
    }
}
