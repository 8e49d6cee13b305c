package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.BuildConfig
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.data.WalletRootMetadata
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.db.clearWalletScopedData
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorStore
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository internal constructor(
    context: Context,
    private var beforeWalletReplacement: (suspend (WalletSummary?) -> Unit)? = null,
) : WalletKnsRecoveryRouteValidator {
    private val appContext = context.applicationContext
    private val database = WalletDatabaseProvider.forEngine(
        context = appContext,
        engine = WalletDatabaseStorageEngine.Sqlcipher,
    )
    private val store = SecureWalletStore(appContext, database)
    private val walletV2ExperimentalActivationStore = WalletV2ExperimentalActivationStore(database)
    private val walletV2ExperimentalActivationAuthorizer: (String) -> Boolean =
        WalletV2ExperimentalActivationAllowlist.parse(BuildConfig.WALLET_V2_ALPHA_WALLET_ALLOWLIST)::allows
    private val nowMillis: () -> Long = System::currentTimeMillis
    private val receiveRouteMirrorStore = WalletReceiveRouteMirrorStore(database, nowMillis)
    private val walletGuardRuntime = WalletGuardRuntime(appContext)
    private val walletV2ExperimentalAuthorizationAuthority =
        WalletV2ExperimentalAuthorizationAuthority(nowMillis)
    private val walletAddressRegistry = WalletAddressRegistry(
        database = database,
        nowMillis = nowMillis,
    )

    private fun requireCurrentWalletV2ExperimentalAuthorizationBinding(
        authorizationBinding: WalletV2ExperimentalAuthorizationBinding,
        transition: WalletV2ExperimentalRuntimeTransition?,
    ): Pair<StoredWallet, WalletRootMetadata> {
        // A logged-out session is reported as WalletMissing even though a stored wallet may still
        // exist.
        if (store.isSessionLoggedOut) {
            throw WalletV2ExperimentalActivationException(
                WalletV2ExperimentalActivationFailure.WalletMissing,
            )
        }
        val wallet = store.load()
            ?: throw WalletV2ExperimentalActivationException(
                WalletV2ExperimentalActivationFailure.WalletMissing,
            )
        // A metadata load or validation failure counts the same as absent metadata, so it surfaces
        // as ConflictingRecord rather than propagating.
        val metadata = runCatching {
            store.loadWalletRootMetadata(wallet)?.validatedFor(wallet)
        }.getOrNull()
        // A null transition skips the generation check; otherwise the transition must be exactly
        // one generation past the binding, so with runtimeGeneration 4 only generation 5 passes
        // and a stale or skipped transition is rejected.
        val transitionStillCurrent = transition == null ||
            transition.generation == authorizationBinding.runtimeGeneration + 1L
        if (
            metadata == null ||
            metadata.walletRootId != authorizationBinding.walletRootId ||
            !wallet.address.equals(authorizationBinding.walletAddress, ignoreCase = true) ||
            !transitionStillCurrent
        ) {
            throw WalletV2ExperimentalActivationException(
                WalletV2ExperimentalActivationFailure.ConflictingRecord,
            )
        }
        return wallet to metadata
    }

    private fun requireWalletV2ExperimentalActivationAuthorization(
        wallet: StoredWallet,
        root: WalletRootMetadata,
    ) {
        val walletRootAllowlisted = walletV2ExperimentalActivationStore.load(root.walletRootId) != null
        // Either source is enough: a root recorded in the activation store, or an address accepted
        // by the build-time allowlist.
        if (!walletRootAllowlisted && !walletV2ExperimentalActivationAuthorizer(wallet.address)) {
            throw WalletV2ExperimentalActivationException(
                WalletV2ExperimentalActivationFailure.UnauthorizedWallet,
            )
        }
    }

    private fun requireWalletV2ExperimentalAuthorizationPermit(
        authorizationBinding: WalletV2ExperimentalAuthorizationBinding,
        authorizationPermit: WalletV2ExperimentalAuthorizationPermit,
    ) {
        // Any permit the authority does not accept for this exact binding fails as
        // AuthorizationRequired.
        if (!walletV2ExperimentalAuthorizationAuthority.consume(
                authorizationPermit,
                authorizationBinding,
            )
        ) {
            throw WalletV2ExperimentalActivationException(
                WalletV2ExperimentalActivationFailure.AuthorizationRequired,
            )
        }
    }

    fun walletV2RootMetadata(): WalletRootMetadata? {
        val configuration = walletV2Configuration
        // Null when the foundation flag is off or the session is logged out; callers must treat
        // null as "not available", not as an error.
        if (!configuration.foundationEnabled || store.isSessionLoggedOut) return null
        val wallet = store.load() ?: return null
        return ensureWalletRootMetadata(wallet)
    }

    fun deriveWalletV2PublicAddress(
        account: Int,
        chain: Int,
        index: Int,
    ): WalletV2DerivedAddress? {
        val configuration = walletV2Configuration
        if (!configuration.foundationEnabled || store.isSessionLoggedOut) return null
        val wallet = store.load() ?: return null
        val metadata = ensureWalletRootMetadata(wallet)
        val network = coreNetwork(wallet)
        val material = NativeAlneMexCore.deriveWalletMaterialAtPath(
            mnemonic = wallet.mnemonic,
            network = network,
            account = account,
            chain = chain,
            index = index,
        )
        return WalletV2DerivedAddress(
            walletRootId = metadata.walletRootId,
            derivationSchemeVersion = metadata.derivationSchemeVersion,
            account = account,
            chain = chain,
            index = index,
            publicKeyHex = material.publicKeyHex,
            address = material.address,
            network = network,
        )
    }

    suspend fun ensureWalletV2LegacyAddressRecord(): WalletAddressEntity? {
        val configuration = walletV2Configuration
        if (!configuration.foundationEnabled || store.isSessionLoggedOut) return null
        val wallet = store.load() ?: return null
        val metadata = ensureWalletRootMetadata(wallet)
        return walletAddressRegistry.mirrorLegacyAddress(wallet, metadata)
    }

    suspend fun discoverWalletV2Addresses(
        account: Int,
        chain: Int,
        policy: WalletDiscoveryPolicy = WalletDiscoveryPolicy.standard,
        activitySource: WalletAddressActivitySource? = null,
    ): WalletDiscoveryResult? {
        val configuration = walletV2Configuration
        if (!configuration.foundationEnabled || store.isSessionLoggedOut) return null
        // Accounts 0 to 4 and chains 0 or 1 only; anything else throws IllegalArgumentException
        // before the wallet is loaded.
        require(account in 0 until 5)
        require(chain in 0..1)
        policy.requireValid()
        val wallet = store.load() ?: return null
        // A wallet whose mnemonic normalizes to empty cannot derive keys, so it returns a
        // SeedUnavailable result with zero counts instead of running discovery.
        if (normalizeMnemonic(wallet.mnemonic).isEmpty()) {
            return WalletDiscoveryResult(
                account = account,
                chain = chain,
                derivedAddressCount = 0,
                accountQuotaUsed = 0,
                elapsedMillis = 0,
                continuation = null,
                stopReason = WalletDiscoveryStopReason.SeedUnavailable,
            )
        }
        val metadata = ensureWalletRootMetadata(wallet)
        val network = coreNetwork(wallet)
        // Without a caller-supplied source, activity is queried through a new
        // KaspaAddressActivityClient.
        val resolvedSource = activitySource ?: KaspaAddressActivityClient()
        return WalletDiscoveryEngine(
            fetchAddresses = {
                walletAddressRegistry.listForBranch(metadata.walletRootId, account, chain)
            },
            deriveAddress = { continuation ->
                check(continuation.walletRootId == metadata.walletRootId)
                check(continuation.derivationSchemeVersion == metadata.derivationSchemeVersion)
                val material = NativeAlneMexCore.deriveWalletMaterialAtPath(
                    mnemonic = wallet.mnemonic,
                    network = network,
                    account = continuation.account,
                    chain = continuation.chain,
                    index = continuation.index,
                )
                WalletV2DerivedAddress(
                    walletRootId = metadata.walletRootId,
                    derivationSchemeVersion = metadata.derivationSchemeVersion,
                    account = continuation.account,
                    chain = continuation.chain,
                    index = continuation.index,
                    publicKeyHex = material.publicKeyHex,
                    address = material.address,
                    network = network,
                )
            },
            persistAddress = walletAddressRegistry::cacheDiscoveredAddress,
            activitySource = resolvedSource,
            clock = nowMillis,
        ).discover(account, chain, policy)
    }

    fun savedWalletSummaries(): List<WalletSummary> {
        return store.archivedWallets()
            .map { wallet -> wallet.toSummary() }
    }

    suspend fun activateSavedWallet(address: String): WalletSummary {
        // The runtime decides whether the legacy or the guarded activation path runs.
        return walletGuardRuntime.withSafetyLifecycleTransition(
            onLegacy = { activateSavedWalletLegacy(address) },
            onWalletGuard = { activateSavedWalletGuarded(address) },
        )
    }

    private suspend fun activateSavedWalletLegacy(address: String): WalletSummary {
        // Only archived wallets can be activated; an unknown address throws
        // IllegalArgumentException.
        val wallet = requireNotNull(store.loadArchivedWallet(address)) {
            "Gespeicherte Wallet wurde nicht gefunden."
        }
        val current = store.load()
        // Re-activating the current wallet only clears the logged-out flag and keeps all
        // wallet-scoped data.
        val summary = if (current == wallet) {
            store.setSessionLoggedOutLegacy(false)
            wallet.toSummary().also { summary ->
                database.walletDao().upsert(summary.toEntity())
            }
        } else {
            // Wallet replacement drops the receive route mirror and all wallet-scoped data first.
            receiveRouteMirrorStore.clear()
            // The callback sees the outgoing wallet's summary, or null when none was stored,
            // before its data is cleared.
            beforeWalletReplacement?.invoke(current?.toSummary())
            clearWalletScopedData(database, clearPreferences = false)
            // The wallet is saved both as current and as archived, so it stays in
            // savedWalletSummaries.
            store.saveLegacy(wallet)
            store.saveArchivedWalletLegacy(wallet)
            wallet.toSummary().also { summary ->
                database.walletDao().upsert(summary.toEntity())
            }
        }
        // A mirror sync failure is ignored; the activation has already been persisted and still
        // returns its summary.
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return summary
    }

}
