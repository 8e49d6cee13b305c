package com.alnemex.android.wallet

import android.content.Context
import androidx.room.withTransaction
import com.alnemex.android.BuildConfig
import com.alnemex.android.auth.AuthIdentity
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.data.SecureWalletRevisionPreflightException
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.data.WalletRootMetadata
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.DirectInviteD6ClearPolicy
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.db.WalletEntity
import com.alnemex.android.db.clearWalletScopedData
import com.alnemex.android.growth.DirectInviteRecoveryV3IngressClassification
import com.alnemex.android.growth.DirectInviteRecoveryV3InitialIngressOpenPrimitive
import com.alnemex.android.growth.DirectInviteRecoveryV3InitialIngressOpenResult
import com.alnemex.android.growth.DirectInviteRecoveryV3InitialIngressOpenResultFactory
import com.alnemex.android.growth.DirectInviteRecoveryV3KasiaOpenIntent
import com.alnemex.android.growth.DirectInviteRecoveryV3PauseCause
import com.alnemex.android.growth.DirectInviteRecoveryV3PreDeactivationPausePort
import com.alnemex.android.growth.DirectInviteRecoveryV3RuntimeGateProvider
import com.alnemex.android.growth.DirectInviteRecoveryV3WalletOwnedKasiaOpenPrimitive
import com.alnemex.android.growth.DirectInviteRecoveryV3WalletOwnedKasiaOpenResult
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.DecryptedKasiaPayload
import com.alnemex.android.protocol.KasiaPayloadDecryptor
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.push.AlneMexPushPeerTrust
import com.alnemex.android.security.AlneMexPrivilegedWalletAuthorization
import com.alnemex.android.security.AlneMexPrivilegedWalletCapability
import com.alnemex.android.wallet.balance.WalletBalanceCacheStorage
import com.alnemex.android.wallet.communication.ReceiveWatchPlatform
import com.alnemex.android.wallet.communication.ReceiveWatchProvider
import com.alnemex.android.wallet.communication.ReceiveWatchRouteBody
import com.alnemex.android.wallet.communication.ReceiveWatchService
import com.alnemex.android.wallet.communication.ReceiveWatchSnapshot
import com.alnemex.android.wallet.communication.ReceiveWatchSnapshotContract
import com.alnemex.android.wallet.communication.SharedPreferencesWalletReceiveRouteMirrorStore
import com.alnemex.android.wallet.communication.WalletCommunicationAddressAllocation
import com.alnemex.android.wallet.communication.WalletCommunicationAddressAvailability
import com.alnemex.android.wallet.communication.WalletCommunicationAddressBranch
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolException
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolFailure
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolPolicy
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolSummary
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetDependencies
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetEvaluator
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetFailureCode
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetFailureReport
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetPolicy
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetResult
import com.alnemex.android.wallet.communication.WalletCommunicationContextualTransactionSigner
import com.alnemex.android.wallet.communication.WalletCommunicationRuntime
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeException
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeFailure
import com.alnemex.android.wallet.communication.WalletCommunicationSignature
import com.alnemex.android.wallet.communication.WalletKasiaReceiveBinding
import com.alnemex.android.wallet.communication.WalletKasiaReceiveBindingResolver
import com.alnemex.android.wallet.communication.WalletKasiaReceiveDecryption
import com.alnemex.android.wallet.communication.WalletKasiaReceiveKeySource
import com.alnemex.android.wallet.communication.WalletKasiaReceiveManifest
import com.alnemex.android.wallet.communication.WalletKasiaReceiveRoute
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirror
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorPublishResult
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorRoute
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorSource
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorStore
import com.alnemex.android.wallet.identity.OutboundWalletIdentitySurfaceBinding
import com.alnemex.android.wallet.identity.WalletIdentityBackupOwnershipRuntime
import com.alnemex.android.wallet.identity.WalletIdentityIntegration
import com.alnemex.android.wallet.identity.WalletIdentityIntegrationException
import com.alnemex.android.wallet.identity.WalletIdentityIntegrationFailure
import com.alnemex.android.wallet.identity.WalletIdentityProfileRuntime
import com.alnemex.android.wallet.identity.WalletIdentityRotationAvailability
import com.alnemex.android.wallet.identity.WalletIdentitySurfaceBindingMode
import com.alnemex.android.wallet.kns.WalletKnsAuthorizationLedger
import com.alnemex.android.wallet.kns.WalletKnsAvailability
import com.alnemex.android.wallet.kns.WalletKnsMediaAuthorizationLedger
import com.alnemex.android.wallet.kns.WalletKnsMediaAvailability
import com.alnemex.android.wallet.kns.WalletKnsMediaException
import com.alnemex.android.wallet.kns.WalletKnsMediaFailure
import com.alnemex.android.wallet.kns.WalletKnsMediaSigner
import com.alnemex.android.wallet.kns.WalletKnsMediaSigning
import com.alnemex.android.wallet.kns.WalletKnsOperationException
import com.alnemex.android.wallet.kns.WalletKnsOperationFailure
import com.alnemex.android.wallet.kns.WalletKnsOperationSigner
import com.alnemex.android.wallet.kns.WalletKnsOperationSigning
import com.alnemex.android.wallet.kns.WalletKnsOwnerRouteSelector
import com.alnemex.android.wallet.kns.WalletKnsOwnerSelection
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator
import com.alnemex.android.wallet.kns.WalletKnsResolvedOwner
import com.alnemex.android.wallet.kns.WalletKnsRouteValidator
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no wallet state of its own. Every answer is read at call time from the injected secure
 * store, the database, the preference-backed stores or walletGuardRuntime, so two instances over
 * the same stores see the same wallet. The defaults build the Android implementations from the
 * context, so production callers normally pass only a Context. The class also serves as the
 * WalletKnsRecoveryRouteValidator, through walletV2KnsRecoveryRouteBelongsToCurrentWallet.
 */
class WalletRepository internal constructor(
    context: Context,
    internal val database: AlneMexDatabase = AlneMexDatabaseProvider.get(context),
    private val store: SecureWalletStore = SecureWalletStore(context),
    walletV2Configuration: WalletV2FeatureConfiguration? = null,
    private val walletV2BuildConfiguration: WalletV2FeatureConfiguration = WalletV2FeatureFlags.buildConfiguration,
    private val walletV2ExperimentalActivationStore: WalletV2ExperimentalActivationStore =
        SharedPreferencesWalletV2ExperimentalActivationStore(context.applicationContext),
    private val walletV2ProtectedCapabilityProvider: WalletV2ProtectedCapabilityProvider =
        AndroidWalletV2ProtectedCapabilityProvider(context.applicationContext, database),
    private val walletV2ExperimentalRuntime: WalletV2ExperimentalRuntime = WalletV2ExperimentalPresentationRuntime,
    walletV2ExperimentalActivationAuthorizer: (String) -> Boolean = { walletId ->
        AlneMexPrivilegedWalletAuthorization.permits(
            AlneMexPrivilegedWalletCapability.WalletV2ExperimentalActivation,
            walletId,
        )
    },
    private val privateReceiveSettingsStore: WalletPrivateReceiveSettingsStore =
        SharedPreferencesWalletPrivateReceiveSettingsStore(context),
    private val walletRootIdGenerator: () -> UUID = { UUID.randomUUID() },
    internal val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val communicationBalanceStorage: WalletBalanceCacheStorage? = null,
    private val receiveRouteMirrorStore: WalletReceiveRouteMirrorStore =
        SharedPreferencesWalletReceiveRouteMirrorStore(context),
    internal val walletGuardRuntime: WalletGuardRuntime = WalletGuardRuntimeProvider.get(context),
    private val directInviteRecoveryPause: DirectInviteRecoveryV3PreDeactivationPausePort? = null
) : WalletKnsRecoveryRouteValidator {
    // Because only the application context is stored, the repository holds no reference to a
    // shorter-lived Context that the caller passes in. appContext below holds the same value for
    // private use.
    internal val applicationContext: Context = context.applicationContext
    // When non-null, this explicit configuration replaces the runtime-resolved one wherever
    // walletV2Configuration is read. withWalletV2ExperimentalRuntimeTransition then skips
    // beginTransition and publishCurrent altogether.
    private val walletV2ConfigurationOverride = walletV2Configuration
    // Builds activation snapshots from the secure wallet store, the activation records, the build
    // configuration and the protected capabilities. The runtime coordinator and
    // walletV2ExperimentalActivationSnapshot share the same instance, so both read the same
    // sources.
    private val walletV2ExperimentalSnapshotLoader = WalletV2ExperimentalSnapshotLoader(
        walletStore = store,
        activationStore = walletV2ExperimentalActivationStore,
        buildConfiguration = walletV2BuildConfiguration,
        protectedCapabilityProvider = walletV2ProtectedCapabilityProvider
    )
    // Resolves the experimental gate for the current wallet and brackets lifecycle changes with
    // beginTransition and publishCurrent. When there is no override, walletV2Configuration falls
    // back to this coordinator's resolution.
    private val walletV2ExperimentalRuntimeCoordinator = WalletV2ExperimentalRuntimeCoordinator(
        runtime = walletV2ExperimentalRuntime,
        snapshotLoader = walletV2ExperimentalSnapshotLoader,
        buildConfiguration = walletV2BuildConfiguration
    )
    // Issues the permits that activateWalletV2Experimental and acceptWalletV2ExperimentalAdditions
    // later hand to consume. It receives the injected clock, so any timing inside it follows
    // nowMillis rather than the system clock.
    private val walletV2ExperimentalAuthorizationAuthority = WalletV2ExperimentalAuthorizationAuthority(
        nowMillis = nowMillis
    )
    // Consulted only for wallet roots that have no activation record yet. The default asks
    // AlneMexPrivilegedWalletAuthorization whether the WalletV2ExperimentalActivation capability
    // is granted for the wallet address.
    private val walletV2ExperimentalActivationAuthorizer = walletV2ExperimentalActivationAuthorizer
    private val appContext = context.applicationContext
    // Room-backed registry of derived address rows, keyed by wallet root id, account, chain and
    // index. Every pool, identity, rotation, discovery and deletion path below reads or writes it.
    internal val walletAddressRegistry = WalletAddressRegistry(database)

    // The trailing Unit argument only distinguishes this overload from the primary constructor. It
    // forces a fresh SecureWalletStore and the given guard runtime and leaves every other
    // dependency at its default.
    constructor(
        context: Context,
        database: AlneMexDatabase,
        walletGuardRuntime: WalletGuardRuntime,
        @Suppress("UNUSED_PARAMETER") testing: Unit
    ) : this(
        context = context,
        database = database,
        store = SecureWalletStore(context),
        walletGuardRuntime = walletGuardRuntime
    )

    // Like the overload above, but the caller also supplies the SecureWalletStore, so the
    // repository can share an existing store instance.
    internal constructor(
        context: Context,
        database: AlneMexDatabase,
        walletGuardRuntime: WalletGuardRuntime,
        store: SecureWalletStore,
        @Suppress("UNUSED_PARAMETER") testing: Unit
    ) : this(
        context = context,
        database = database,
        store = store,
        walletGuardRuntime = walletGuardRuntime
    )

    // Also injects the pause port that logoutWalletGuarded calls with the current guard handle
    // before deactivating the guard.
    internal constructor(
        context: Context,
        database: AlneMexDatabase,
        walletGuardRuntime: WalletGuardRuntime,
        store: SecureWalletStore,
        directInviteRecoveryPause: DirectInviteRecoveryV3PreDeactivationPausePort,
        @Suppress("UNUSED_PARAMETER") testing: Unit
    ) : this(
        context = context,
        database = database,
        store = store,
        walletGuardRuntime = walletGuardRuntime,
        directInviteRecoveryPause = directInviteRecoveryPause
    )

    // Optional hook called with the outgoing wallet's summary, or with null when nothing was
    // active, just before a delete, logout or replacement changes secure storage. Because it is
    // awaited without a catch, an exception from it propagates and stops the remaining steps. In
    // guarded paths the guard may already have been deactivated by then.
    var beforeWalletReplacement: (suspend (WalletSummary?) -> Unit)? = null

    // Hands out the same database instance, so operation-authority code works against the same
    // Room database as this repository.
    internal fun operationAuthorityDatabase(): AlneMexDatabase = database

    // Recomputed on each read: the override if one was given, otherwise the new-use configuration
    // that the coordinator resolves for the current wallet. A wallet switch therefore changes the
    // result without rebuilding the repository.
    private val walletV2Configuration: WalletV2FeatureConfiguration
        get() = walletV2ConfigurationOverride
            ?: walletV2ExperimentalRuntimeCoordinator.resolutionForCurrentWallet().newUseConfiguration

    // Convenience form for operations that do not need the transition object. It still gets the
    // begin and publish bracketing when there is no override.
    private suspend fun <T> withWalletV2ExperimentalRuntimeLifecycle(
        operation: suspend () -> T
    ): T = withWalletV2ExperimentalRuntimeTransition { operation() }

    // Without an explicit configuration override, the operation runs inside a runtime transition
    // that is always published afterwards; publishing failures are ignored.
    private suspend fun <T> withWalletV2ExperimentalRuntimeTransition(
        operation: suspend (WalletV2ExperimentalRuntimeTransition?) -> T
    ): T {
        // With an override there is no runtime state to keep in step, so the operation receives a
        // null transition and nothing is begun or published.
        if (walletV2ConfigurationOverride != null) return operation(null)
        val transition = walletV2ExperimentalRuntimeCoordinator.beginTransition()
        return try {
            operation(transition)
        } finally {
            runCatching { walletV2ExperimentalRuntimeCoordinator.publishCurrent(transition) }
        }
    }

    // Returns the active wallet's summary and mirrors it into the wallet table, or clears local
    // state and returns null when there is none or the session is logged out. The guard runtime
    // decides whether the legacy or the guarded variant runs.
    suspend fun loadWallet(): WalletSummary? =
        withWalletV2ExperimentalRuntimeLifecycle {
            walletGuardRuntime.withSafetyLifecycleTransition(
                ::loadWalletLegacy,
                ::loadWalletGuarded,
            )
        }

    // Legacy load treats a missing wallet and a logged-out session the same way: the receive-route
    // mirror and all wallet-scoped Room data are dropped, and keepWallet false removes the wallet
    // row as well. A logged-in wallet has its summary upserted, so the wallet row matches secure
    // storage.
    internal suspend fun loadWalletLegacy(): WalletSummary? {
            val wallet = store.load()
            return if (wallet == null || store.isSessionLoggedOut()) {
                receiveRouteMirrorStore.clear()
                database.clearWalletScopedData(false)
                null
            } else {
                wallet.toSummary().also { database.walletDao().upsert(it.toEntity()) }
            }
        }

    internal suspend fun loadWalletGuarded(): WalletSummary? {
        // Reconciles the Room owner row with secure storage before any authority is activated. A
        // guard rejection throws WalletGuardLifecycleException here, before the session flag is
        // even read.
        val wallet = reconcileGuardedWalletRoomOwnerBeforeAuthorityActivation(
            database,
            store,
            walletGuardRuntime,
        ).requireAllowed()
        return if (wallet != null) {
            // A logged-out wallet keeps its Room rows, ready for unlock. Only the guard authority
            // and the route mirror are dropped.
            if (store.isSessionLoggedOut()) {
                walletGuardRuntime.authority.invalidateFailClosed()
                receiveRouteMirrorStore.clear()
                null
            } else {
                // The guard must accept this wallet as the existing one before its row is
                // published to Room. A rejection throws, and the upsert is skipped.
                walletGuardRuntime.ensureExistingWallet(wallet).requireAllowed()
                wallet.toSummary().also { database.walletDao().upsert(it.toEntity()) }
            }
        } else {
            // Without a wallet, only the wallet table is cleared here, whereas the legacy path
            // clears all wallet-scoped data.
            walletGuardRuntime.authority.invalidateFailClosed()
            receiveRouteMirrorStore.clear()
            database.walletDao().clear()
            null
        }
    }

    // Creates a wallet on the given network, Mainnet by default. The guard runtime picks the
    // legacy or guarded persist step, and the call runs inside a v2 runtime transition.
    suspend fun createWallet(network: CoreNetwork = CoreNetwork.Mainnet): CreatedWallet? =
        withWalletV2ExperimentalRuntimeLifecycle {
            walletGuardRuntime.withSafetyLifecycleTransition(
                { createWalletLegacyPersist(network) },
                { createWalletGuardedPersist(network) },
            )
        }

    // Same bracketing as createWallet, for a caller-supplied mnemonic.
    suspend fun importWallet(
        mnemonic: String,
        network: CoreNetwork = CoreNetwork.Mainnet,
    ): CreatedWallet? =
        withWalletV2ExperimentalRuntimeLifecycle {
            walletGuardRuntime.withSafetyLifecycleTransition(
                { importWalletLegacyPersist(mnemonic, network) },
                { importWalletGuardedPersist(mnemonic, network) },
            )
        }

    // Permanently removes the active wallet through the lifecycle branch the guard runtime
    // selects. deleteWalletLegacy and deleteWalletGuarded show the two orders of steps.
    suspend fun deleteWallet() {
        withWalletV2ExperimentalRuntimeLifecycle {
            walletGuardRuntime.withSafetyLifecycleTransition(
                { runDeleteWalletLegacy() },
                { runDeleteWalletGuarded() },
            )
        }
    }

    // The mirror is cleared both first and last. It is empty while the deletion runs, and anything
    // republished in between is removed again at the end.
    internal suspend fun deleteWalletLegacy() {
        receiveRouteMirrorStore.clear()
        val wallet = store.load()
        // Root metadata is read before secure data is deleted, because the registry and
        // identity-ownership cleanup need it afterwards. A failing read simply yields null, and
        // that cleanup is skipped.
        val walletRoot = wallet?.let { current ->
            runCatching { store.loadWalletRootMetadata(current) }.getOrNull()
        }
        // With no active wallet, only the legacy store is cleared. No hook, registry cleanup or
        // settings removal runs.
        if (wallet == null) {
            store.clearLegacy()
        } else {
            beforeWalletReplacement?.invoke(wallet.toSummary())
            // Identity-backup ownership of the root is removed first. It is restored if deleting
            // the archive or clearing the legacy store throws.
            deleteSecureWalletWithIdentityOwnershipCompensation(walletRoot) {
                store.deleteArchivedWalletLegacy(wallet.address)
                store.clearLegacy()
            }
            // Registry and settings cleanup are best effort. Their failures are swallowed, so the
            // Room clear below still runs.
            if (walletRoot != null) {
                runCatching {
                    walletAddressRegistry.deleteForRoot(walletRoot.walletRootId)
                }
            }
            runCatching {
                privateReceiveSettingsStore.remove(wallet.address)
            }
        }
        // keepWallet false removes the wallet row together with the other wallet-scoped data.
        database.clearWalletScopedData(false)
        receiveRouteMirrorStore.clear()
    }

    internal suspend fun deleteWalletGuarded() {
        receiveRouteMirrorStore.clear()
        // The revision preflight invalidates the guard and throws InvalidRevision when the stored
        // revision is unreadable, so a corrupt wallet is never silently treated as absent.
        val current = loadActiveWalletForRecoveryPreflight()
        if (current == null) {
            // Nothing active: the authority is invalidated and the whole secure store is cleared,
            // including any archived wallets it holds.
            walletGuardRuntime.authority.invalidateFailClosed()
            store.clear()
        } else {
            val currentMetadata = runCatching { store.loadWalletRootMetadata(current) }.getOrNull()
            // Deactivation must be allowed before anything is deleted. A rejection throws and
            // leaves the wallet intact, although the route mirror was already cleared at the
            // start.
            requireAllowed(walletGuardRuntime.deactivateForWallet(current))
            beforeWalletReplacement?.invoke(current.toSummary())
            deleteSecureWalletWithIdentityOwnershipCompensation(currentMetadata) {
                store.clearActiveAndDeleteArchive(current.address)
            }
            // Best-effort cleanup; failures are ignored.
            currentMetadata?.let { metadata ->
                runCatching { walletAddressRegistry.deleteForRoot(metadata.walletRootId) }
            }
            runCatching { privateReceiveSettingsStore.remove(current.address) }
        }
        // Unlike the legacy delete, keepWallet is true here. The complete direct-invite D6 tuple
        // is removed, whereas logout keeps it.
        database.clearWalletScopedData(
            keepWallet = true,
            directInviteD6Policy = DirectInviteD6ClearPolicy.RemoveCompleteTuple,
        )
        receiveRouteMirrorStore.clear()
    }

    // Ends the session without deleting secrets. The wallet is archived and flagged logged out, so
    // unlockStoredWallet or activateSavedWallet can bring it back later.
    suspend fun logoutWallet() {
        withWalletV2ExperimentalRuntimeLifecycle {
            walletGuardRuntime.withSafetyLifecycleTransition(
                { runLogoutWalletLegacy() },
                { runLogoutWalletGuarded() }
            )
        }
    }

    // Archives the current wallet before setting the logged-out flag, so the archive already holds
    // it by the time the flag is set. Room keeps the wallet row (keepWallet true).
    internal suspend fun logoutWalletLegacy() {
        receiveRouteMirrorStore.clear()
        val current = store.load()
        if (current != null) {
            beforeWalletReplacement?.invoke(current.toSummary())
            store.saveArchivedWalletLegacy(current)
            store.setSessionLoggedOutLegacy(true)
        }
        database.clearWalletScopedData(keepWallet = true)
        receiveRouteMirrorStore.clear()
    }

    internal suspend fun logoutWalletGuarded() {
        receiveRouteMirrorStore.clear()
        val current = loadActiveWalletForRecoveryPreflight()
        if (current == null) {
            // No active wallet: only the guard authority is invalidated before the Room clear
            // below.
            walletGuardRuntime.authority.invalidateFailClosed()
        } else {
            // The pause uses the handle read before deactivation, with Logout as the cause. Its
            // failures, and a missing handle, do not stop the logout.
            val handle = walletGuardRuntime.authority.currentHandle()
            handle?.let {
                runCatching {
                    directInviteRecoveryPause?.pause(it, DirectInviteRecoveryV3PauseCause.Logout)
                }
            }
            // Deactivation must be allowed before the hook and the archive step. A rejection
            // throws, and the stored wallet stays logged in.
            requireAllowed(walletGuardRuntime.deactivateForWallet(current))
            beforeWalletReplacement?.invoke(current.toSummary())
            store.archiveAndSetLoggedOut(current)
        }

        // Unlike deletion, logout clears the preferred wallet and retains direct-invite data.
        database.clearWalletScopedData(
            keepWallet = false,
            directInviteD6Policy = DirectInviteD6ClearPolicy.Retain,
        )
        receiveRouteMirrorStore.clear()
    }

    // Reopens a logged-out wallet and returns its summary, or null when nothing is stored.
    suspend fun unlockStoredWallet(): WalletSummary? {
        return withWalletV2ExperimentalRuntimeLifecycle {
            walletGuardRuntime.withSafetyLifecycleTransition(
                ::unlockStoredWalletLegacy,
                ::unlockStoredWalletGuarded
            )
        }
    }

    // Clears wallet-scoped Room data, including the wallet row, before resetting the flag, so the
    // unlocked session starts from an empty local scope that the upsert then reseeds with this
    // wallet.
    internal suspend fun unlockStoredWalletLegacy(): WalletSummary? {
        val wallet = store.load() ?: return null
        database.clearWalletScopedData(keepWallet = false)
        store.setSessionLoggedOutLegacy(false)
        val summary = wallet.toSummary()
        database.walletDao().upsert(summary.toEntity())
        // The mirror sync is best effort. Unlocking still returns the summary if it throws.
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return summary
    }

    internal suspend fun unlockStoredWalletGuarded(): WalletSummary? {
        val wallet = loadActiveWalletForRecoveryPreflight()
        // No stored wallet: the authority is invalidated so no handle outlives the missing wallet,
        // and null is returned.
        if (wallet == null) {
            walletGuardRuntime.authority.invalidateFailClosed()
            return null
        }
        // Prepares the guard revision first, so a rejection throws before the logged-out flag or
        // Room is touched.
        val revision = requireAllowed(walletGuardRuntime.prepareExistingWallet(wallet))
        // The authority is invalidated before the flag is cleared. Between here and
        // activatePreparedWalletFresh, the guard therefore reports no active authority.
        walletGuardRuntime.authority.invalidateFailClosed()
        store.setSessionLoggedOut(false)
        // Reconciles the Room owner row with secure storage now that the session counts as logged
        // in again. A rejection throws.
        requireAllowed(
            reconcileGuardedWalletRoomOwnerBeforeAuthorityActivation(
                database = database,
                secureWalletStore = store,
                walletGuardRuntime = walletGuardRuntime
            )
        )
        val summary = wallet.toSummary()
        database.walletDao().upsert(summary.toEntity())
        // Activates with the revision returned by prepareExistingWallet, completing the
        // prepare-then-activate pair around the local updates.
        requireAllowed(
            walletGuardRuntime.activatePreparedWalletFresh(
                wallet,
                revision
            )
        )
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return summary
    }

    fun hasStoredWallet(): Boolean = store.hasWallet()

    fun isWalletLoggedOut(): Boolean = store.isSessionLoggedOut()

    // Returns null while logged out, because activeStoredWallet hides the stored wallet then.
    fun revealMnemonic(): String? = activeStoredWallet()?.mnemonic

    fun loadStoredWallet(): StoredWallet? = activeStoredWallet()

    // Runs the operation while the guard runtime pins the wallet, passing it a
    // ContactInviteSendSession built for the expected wallet. The block's untyped result is cast
    // back to T unchecked.
    internal suspend fun <T> withContactInviteSendSession(
        expectedWallet: WalletSummary,
        operation: suspend (ContactInviteSendSession) -> T
    ): T = walletGuardRuntime.withPinnedWalletOperation {
        @Suppress("UNCHECKED_CAST")
        ContactInviteSendSessionBlock(expectedWallet, this, operation)() as T
    }

    // Resolves the route for a surface from the active wallet through WalletAddressRouter. It is
    // null when logged out or when no wallet is stored. requestedContext defaults to the surface's
    // own target context.
    fun walletAddressRoute(
        surface: WalletAddressSurface,
        requestedContext: WalletAddressContext = surface.targetContext
    ): WalletAddressRoute? {
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        return WalletAddressRouter(wallet).route(surface, requestedContext)
    }

    suspend fun walletV2ReadOnlyOverview(): WalletReadOnlyOverview? {
        val resolution = walletV2ExperimentalRuntimeCoordinator.resolutionForCurrentWallet()
        // The overview is available when the foundation flag is on, or when the resolution
        // requires protection visibility anyway. A logged-out session always yields null.
        if ((!walletV2Configuration.foundationEnabled && !resolution.protectionVisibilityRequired) ||
            store.isSessionLoggedOut()
        ) {
            return null
        }
        val wallet = store.load() ?: return null
        val metadata = store.loadWalletRootMetadata(wallet)
        // Without root metadata, the overview is still built, from an empty address list and with
        // the metadata flag false, rather than returning null.
        val registeredAddresses = if (metadata == null) {
            null
        } else {
            walletAddressRegistry.listForRoot(metadata.walletRootId)
        }
        return WalletReadOnlyOverview.make(
            wallet,
            registeredAddresses ?: emptyList(),
            metadata != null
        )
    }

    internal suspend fun walletV2ProtectedFundsOverview(): WalletV2ProtectedFundsOverview? {
        if (store.isSessionLoggedOut()) return null
        val resolution = walletV2ExperimentalRuntimeCoordinator.resolutionForCurrentWallet()
        // The overview is offered only if at least one of these five protected-funds capabilities
        // allows an ExistingRead in the current resolution. Otherwise null is returned before the
        // store is read.
        if (!setOf(
                WalletV2ExperimentalCapability.RecipientLockedPayments,
                WalletV2ExperimentalCapability.ScheduledPayments,
                WalletV2ExperimentalCapability.SavingsRules,
                WalletV2ExperimentalCapability.InactivityRecovery,
                WalletV2ExperimentalCapability.ProgrammableProtection
            ).any { capability ->
                resolution.allows(
                    capability,
                    WalletV2ExperimentalOperation.ExistingRead
                )
            }
        ) {
            return null
        }
        val wallet = store.load() ?: return null
        val metadata = store.loadWalletRootMetadata(wallet) ?: return null
        // Only a capability provider that also implements WalletV2ProtectedFundsOverviewProvider
        // can supply an overview. Any other provider yields null.
        val provider = walletV2ProtectedCapabilityProvider
            as? WalletV2ProtectedFundsOverviewProvider
            ?: return null
        val overview = provider.protectedFundsOverview(metadata.walletRootId)
            ?: return null
        // The active wallet may have changed while the overview was loading.
        val revalidatedWallet = store.load() ?: return null
        val revalidatedMetadata = store.loadWalletRootMetadata(revalidatedWallet)
            ?: return null
        // The overview is returned only if the wallet address (ignoring case) and the root id are
        // unchanged after loading and the overview names the same root. Any mismatch gives null.
        return overview.takeIf {
            revalidatedWallet.address.equals(wallet.address, ignoreCase = true) &&
                revalidatedMetadata.walletRootId == metadata.walletRootId &&
                it.walletRootId == metadata.walletRootId
        }
    }

    // A stored null means the user never chose. Examples: no value gives newAddressPerRequest
    // false and isExplicitlyConfigured false; a stored false gives false and true; a stored true
    // gives true and true.
    fun walletV2PrivateReceiveSettings(): WalletPrivateReceiveSettings? {
        val wallet = privateAddressWalletIfEnabled() ?: return null
        val value = privateReceiveSettingsStore.value(wallet.address)
        return WalletPrivateReceiveSettings(
            newAddressPerRequest = value ?: false,
            isExplicitlyConfigured = value != null
        )
    }

    suspend fun setWalletV2NewAddressPerRequest(
        enabled: Boolean
    ): WalletPrivateReceiveSettings? {
        val wallet = privateAddressWalletIfEnabled() ?: return null
        // Turning the setting on first fills both private pools. A failure to reserve addresses
        // therefore throws before the setting is saved, and the old value stays in force.
        if (enabled) {
            prepareWalletV2PrivateAddressPools()
        }
        // setValue reports whether it persisted. A false result surfaces as
        // SettingsPersistenceFailed instead of returning settings that were not saved.
        if (!privateReceiveSettingsStore.setValue(enabled, wallet.address)) {
            throw WalletPrivateAddressPoolException(
                WalletPrivateAddressPoolFailure.SettingsPersistenceFailed
            )
        }
        return WalletPrivateReceiveSettings(
            newAddressPerRequest = enabled,
            isExplicitlyConfigured = true
        )
    }

    suspend fun prepareWalletV2PrivateAddressPools(
        requestedPolicy: WalletPrivateAddressPoolPolicy = WalletPrivateAddressPoolPolicy.Standard,
    ): WalletPrivateAddressPoolSummary? {
        // The context is null when logged out or when the feature is off for the wallet's network.
        // It throws SeedUnavailable when the mnemonic is blank, and it creates root metadata if
        // missing.
        val context = privateAddressPoolContext() ?: return null
        val policy = requestedPolicy.validatedOrNull()
            ?: throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.InvalidPolicy)
        // Receive is filled before change. If receive cannot reach its target, the exception skips
        // the change branch.
        fillPrivateAddressPool(WalletPrivateAddressBranch.Receive, context, policy)
        fillPrivateAddressPool(WalletPrivateAddressBranch.Change, context, policy)
        return privateAddressPoolSummary(context)
    }

    suspend fun allocateWalletV2PrivateReceiveAddress(
        requestedPolicy: WalletPrivateAddressPoolPolicy = WalletPrivateAddressPoolPolicy.Standard,
    ): WalletPrivateAddressAllocation? {
        // Hands out a fresh receive address: all branches are topped up, then one reserved receive
        // row is claimed, then the pool is refilled again.
        val context = privateAddressPoolContext() ?: return null
        val policy = requestedPolicy.validatedOrNull()
            ?: throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.InvalidPolicy)
        WalletPrivateAddressBranch.entries.forEach { branch ->
            fillPrivateAddressPool(branch, context, policy)
        }
        // Each failed claim refills the receive pool before the next attempt.
        val address = run {
            // Example with maximumDerivationAttempts 3: the first claim fails, the pool is
            // refilled, and the second claim succeeds and leaves run. If all three claims fail,
            // AllocationUnavailable is thrown.
            repeat(policy.maximumDerivationAttempts) {
                walletAddressRegistry.claimPoolAddress(
                    walletRootId = context.root.walletRootId,
                    branch = WalletPrivateAddressBranch.Receive,
                )?.let { entity -> return@run entity }
                fillPrivateAddressPool(WalletPrivateAddressBranch.Receive, context, policy)
            }
            throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.AllocationUnavailable)
        }
        // Replenishing after the claim is best-effort; a failure here does not undo the allocation.
        runCatching { fillPrivateAddressPool(WalletPrivateAddressBranch.Receive, context, policy) }
        // The allocation is built from the claimed registry row, labelled with the Receive branch.
        return WalletPrivateAddressAllocation.from(address, WalletPrivateAddressBranch.Receive)
    }

    // Returns the most recently handed-out receive address without claiming a new one. Null when
    // the feature is off, no root metadata exists or no receive row has left the reserved state.
    suspend fun latestWalletV2PrivateReceiveAddress(): WalletPrivateAddressAllocation? {
        val wallet = privateAddressWalletIfEnabled() ?: return null
        val root = store.loadWalletRootMetadata(wallet) ?: return null
        // Picks the highest index among active or used receive rows in the payments compartment,
        // with ties broken by address. Reserved rows never count.
        val latest = walletAddressRegistry.listForBranch(
            walletRootId = root.walletRootId,
            account = WalletPrivateAddressBranch.Receive.account,
            chain = WalletPrivateAddressBranch.Receive.chain,
        )
            .asSequence()
            .filter { entity ->
                entity.compartment == "payments" &&
                    entity.role == WalletPrivateAddressBranch.Receive.role &&
                    (entity.state == "active" || entity.state == "used")
            }
            .maxWithOrNull(compareBy({ entity -> entity.addressIndex }, { entity -> entity.address }))
            ?: return null
        return WalletPrivateAddressAllocation.from(latest, WalletPrivateAddressBranch.Receive)
    }

    suspend fun prepareWalletV2CommunicationAddressPools(
        requestedPolicy: WalletCommunicationAddressPoolPolicy = WalletCommunicationAddressPoolPolicy.Standard,
    ): WalletCommunicationAddressPoolSummary? {
        // Creates root metadata if missing, and throws SeedUnavailable for a blank mnemonic.
        val context = communicationAddressPoolContext() ?: return null
        val policy = requestedPolicy.validatedOrNull()
            ?: throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.InvalidPolicy)
        // Each communication branch is filled to its own policy target. The summary then also
        // reports the single active identity address, throwing RegistryConflict if there is more
        // than one.
        WalletCommunicationAddressBranch.entries.forEach { branch ->
            fillCommunicationAddressPool(branch, context, policy)
        }
        return communicationAddressPoolSummary(context)
    }

    // Returns the candidate identity that activation would claim. It uses only existing root
    // metadata, so it never creates it.
    suspend fun preparedWalletV2CommunicationIdentity(): WalletCommunicationAddressAllocation? {
        val context = existingCommunicationAddressPoolContext() ?: return null
        // Chooses the lowest-index reserved identity row that is neither active for identity nor
        // for receive and was never exposed to contacts. Ties on index are broken by address. Null
        // when no such row exists.
        return walletAddressRegistry.listForBranch(
            walletRootId = context.root.walletRootId,
            account = WalletCommunicationAddressBranch.Identity.account,
            chain = WalletCommunicationAddressBranch.Identity.chain,
        )
            .asSequence()
            .filter { entity ->
                entity.compartment == "identity" &&
                    entity.role == WalletCommunicationAddressBranch.Identity.role &&
                    entity.state == "reserved" &&
                    !entity.activeForIdentity &&
                    !entity.activeForReceive &&
                    !entity.exposedToContacts
            }
            .minWithOrNull(compareBy({ entity -> entity.addressIndex }, { entity -> entity.address }))
            ?.let { entity ->
                WalletCommunicationAddressAllocation.from(entity, WalletCommunicationAddressBranch.Identity)
            }
    }

    suspend fun activeWalletV2CommunicationIdentity(): WalletCommunicationAddressAllocation? {
        val context = existingCommunicationAddressPoolContext() ?: return null
        // More than one active identity row is a registry conflict and throws. Zero rows yields
        // null.
        val active = activeCommunicationIdentityRecords(context)
        if (active.size > 1) throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RegistryConflict)
        val record = active.firstOrNull() ?: return null
        return WalletCommunicationAddressAllocation.from(
            record = record,
            branch = WalletCommunicationAddressBranch.Identity,
        )
    }

    suspend fun activateWalletV2CommunicationIdentity(
        expectedAddress: String,
        requestedPolicy: WalletCommunicationAddressPoolPolicy = WalletCommunicationAddressPoolPolicy.Standard,
    ): WalletCommunicationAddressAllocation? {
        // This path may create root metadata and refills every branch before claiming.
        val context = communicationAddressPoolContext() ?: return null
        val policy = requestedPolicy.validatedOrNull()
            ?: throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.InvalidPolicy)
        WalletCommunicationAddressBranch.entries.forEach { branch ->
            fillCommunicationAddressPool(branch, context, policy)
        }
        // Claims exactly expectedAddress from the identity pool. A null result from the registry
        // is reported as ActivationUnavailable, and nothing else is changed.
        val record = walletAddressRegistry.claimCommunicationPoolAddress(
            walletRootId = context.root.walletRootId,
            branch = WalletCommunicationAddressBranch.Identity,
            expectedAddress = expectedAddress,
        ) ?: throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.ActivationUnavailable)
        // Refilling the pool and mirroring the receive route are best effort once the address is claimed.
        runCatching {
            fillCommunicationAddressPool(WalletCommunicationAddressBranch.Identity, context, policy)
        }
        // Once the claim stands, the refill and the mirror update are best effort and cannot undo
        // the activation.
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return WalletCommunicationAddressAllocation.from(
            record = record,
            branch = WalletCommunicationAddressBranch.Identity,
        )
    }

    // Switches the active identity to a reserved one and returns the registry's new receive
    // snapshot. The old identity is kept as grace until graceUntilMillis. It requires identity
    // rotation to be enabled for the wallet's network and existing root metadata.
    suspend fun rotateWalletV2CommunicationIdentity(
        expectedCurrentAddress: String,
        expectedNewAddress: String,
        nextSequence: Long,
        graceUntilMillis: Long,
        issuedAtMillis: Long,
        requestedPolicy: WalletCommunicationAddressPoolPolicy = WalletCommunicationAddressPoolPolicy.Standard,
    ): WalletCommunicationReceiveSnapshot? {
        val storedWallet = store.load() ?: return null
        if (
            !WalletIdentityRotationAvailability.isEnabled(
                configuration = walletV2Configuration,
                network = coreNetwork(storedWallet),
            )
        ) {
            return null
        }
        val context = existingCommunicationAddressPoolContext() ?: return null
        val policy = requestedPolicy.validatedOrNull()
            ?: throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.InvalidPolicy)
        // currentMillis is the local clock reading, while the caller's issuedAtMillis becomes the
        // snapshot's updatedAtMillis.
        val currentMillis = nowMillis()
        val branch = WalletCommunicationAddressBranch.Identity
        val records = walletAddressRegistry.listForBranch(context.root.walletRootId, branch.account, branch.chain)
        // Both addresses must be rows of this root's identity branch. The comparison is exact, so
        // they must be spelled as stored.
        val currentRecord = records.firstOrNull { it.address == expectedCurrentAddress }
        val replacementRecord = records.firstOrNull { it.address == expectedNewAddress }
        if (currentRecord == null || replacementRecord == null) {
            throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RegistryConflict)
        }
        // Either a fresh rotation from the active identity to a reserved one, or a rotation
        // whose registry change has already been applied.
        val firstRotation =
            currentRecord.state in setOf("active", "used") &&
                currentRecord.activeForIdentity &&
                replacementRecord.state == "reserved" &&
                !replacementRecord.activeForIdentity
        // Recovery accepts a call made after the registry already rotated: the old row is used and
        // no longer the identity, and the new row is active. Repeating a completed rotation
        // therefore reaches the registry again instead of failing here.
        val recovery =
            currentRecord.state == "used" &&
                !currentRecord.activeForIdentity &&
                replacementRecord.state in setOf("active", "used") &&
                replacementRecord.activeForIdentity
        if (!firstRotation && !recovery) {
            throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RegistryConflict)
        }
        // Re-derives both keys from the mnemonic and checks them against their rows, with the
        // state expectations of the case chosen above, before the registry is touched.
        if (firstRotation) {
            communicationIdentityMaterial(currentRecord, context, setOf("active", "used"), expectsActiveIdentity = true)
            communicationIdentityMaterial(replacementRecord, context, setOf("reserved"), expectsActiveIdentity = false)
        } else {
            communicationIdentityMaterial(currentRecord, context, setOf("used"), expectsActiveIdentity = false)
            communicationIdentityMaterial(replacementRecord, context, setOf("active", "used"), expectsActiveIdentity = true)
        }
        // The public keys and indices just verified are passed along, so the registry receives the
        // exact rows that were checked.
        val snapshot = walletAddressRegistry.rotateCommunicationReceiveState(
            walletRootId = context.root.walletRootId,
            expectedCurrentAddress = expectedCurrentAddress,
            expectedNewAddress = expectedNewAddress,
            nextSequence = nextSequence,
            graceUntilMillis = graceUntilMillis,
            updatedAtMillis = issuedAtMillis,
            nowMillis = currentMillis,
            expectedCurrentPublicKeyHex = currentRecord.publicKeyHex,
            expectedCurrentAddressIndex = currentRecord.addressIndex,
            expectedNewPublicKeyHex = replacementRecord.publicKeyHex,
            expectedNewAddressIndex = replacementRecord.addressIndex,
        )
        // The returned snapshot is checked again: its current row must now be the active identity,
        // and any grace row must be used and inactive.
        communicationIdentityMaterial(snapshot.current, context, setOf("active", "used"), expectsActiveIdentity = true)
        snapshot.grace?.also { grace ->
            communicationIdentityMaterial(grace, context, setOf("used"), expectsActiveIdentity = false)
        }
        // The refill and the mirror update are best effort. The rotation stands even if either
        // throws.
        runCatching { fillCommunicationAddressPool(WalletCommunicationAddressBranch.Identity, context, policy) }
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return snapshot
    }

    suspend fun walletV2CommunicationRoute(surface: WalletAddressSurface): WalletAddressRoute? {
        // Only identity-context surfaces are accepted. Any other surface throws UnsupportedSurface
        // instead of returning null.
        if (surface.targetContext != WalletAddressContext.Identity) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.UnsupportedSurface,
            )
        }
        val context = existingCommunicationAddressPoolContext() ?: return null
        val record = activeCommunicationIdentityRecord(context) ?: return null
        // Only the route is returned. The derived material from communicationRoute is discarded.
        return communicationRoute(surface, record, context).first
    }

    // The owner is taken from a freshly built signing context, so it reflects the wallet and
    // identity at call time.
    internal suspend fun walletV2KnsResolvedOwner(
        selection: WalletKnsOwnerSelection,
    ): WalletKnsResolvedOwner = walletV2KnsSigningContext(selection).owner

    internal suspend fun walletV2KnsOperationSigner(
        selection: WalletKnsOwnerSelection,
        expectedOwner: WalletKnsResolvedOwner,
        authorizationLedger: WalletKnsAuthorizationLedger,
        feePolicy: NativeKaspaFeePolicy,
    ): WalletKnsOperationSigning {
        // The signing context is rebuilt and compared with the owner the caller resolved earlier.
        // A rotation or wallet change in between throws SignerStateChanged instead of signing with
        // another key.
        val signingContext = walletV2KnsSigningContext(selection)
        if (signingContext.owner != expectedOwner) {
            throw WalletKnsOperationException(
                WalletKnsOperationFailure.SignerStateChanged,
            )
        }
        // The native signer gets the owner's route, the matching key material and the identity
        // sequence: 0 for legacy, otherwise the registry sequence.
        return WalletKnsOperationSigner.native(
            route = signingContext.owner.binding.route,
            material = signingContext.material,
            identitySequence = signingContext.owner.identitySequence,
            authorizationLedger = authorizationLedger,
            feePolicy = feePolicy,
        )
    }

    internal suspend fun walletV2KnsMediaGateEnabled(): Boolean {
        // With the feature on but no stored wallet, this returns true. An unknown network string
        // returns false. Only otherwise is the per-network check consulted.
        if (!WalletKnsMediaAvailability.isEnabled(walletV2Configuration)) return false
        val wallet = store.load() ?: return true
        val network = when (wallet.network) {
            "mainnet" -> CoreNetwork.Mainnet
            "testnet" -> CoreNetwork.Testnet
            else -> return false
        }
        return WalletKnsMediaAvailability.isEnabled(walletV2Configuration, network)
    }

    internal suspend fun walletV2KnsMediaResolvedOwner(): WalletKnsResolvedOwner =
        walletV2KnsMediaSigningContext().owner

    internal suspend fun walletV2KnsMediaSigner(
        expectedOwner: WalletKnsResolvedOwner,
        authorizationLedger: WalletKnsMediaAuthorizationLedger,
    ): WalletKnsMediaSigning {
        // Same owner-stability check as for operations, but raised as a media exception.
        val signingContext = walletV2KnsMediaSigningContext()
        if (signingContext.owner != expectedOwner) {
            throw WalletKnsMediaException(WalletKnsMediaFailure.SignerStateChanged)
        }
        return WalletKnsMediaSigner.native(
            route = signingContext.owner.binding.route,
            material = signingContext.material,
            identitySequence = signingContext.owner.identitySequence,
            authorizationLedger = authorizationLedger,
        )
    }

    // The route must match a non-reserved identity address record of the current wallet.
    override suspend fun walletV2KnsRecoveryRouteBelongsToCurrentWallet(
        route: WalletAddressRoute,
        identitySequence: Long,
    ): Boolean {
        // Returns false rather than throwing for every failed condition, so callers get a plain
        // yes or no.
        if (!walletV2Configuration.foundationEnabled || store.isSessionLoggedOut()) return false
        // A negative sequence can never belong to the wallet.
        if (identitySequence < 0) return false
        val wallet = store.load() ?: return false
        val metadata = store.loadWalletRootMetadata(wallet) ?: return false
        // Only the wire names mainnet and testnet map to a network. Anything else rejects, unlike
        // coreNetwork, which falls back to Mainnet.
        val wrapperNetwork = when (wallet.network) {
            "mainnet" -> CoreNetwork.Mainnet
            "testnet" -> CoreNetwork.Testnet
            else -> return false
        }
        if (route.network != wrapperNetwork || !WalletKnsRouteValidator.isCommunication(route)) {
            return false
        }
        val receiveSnapshot = walletAddressRegistry.communicationReceiveSnapshot(
            walletRootId = metadata.walletRootId,
            network = wallet.network,
            nowMillis = nowMillis(),
        ) ?: return false
        // The registry's current sequence must have reached the claimed sequence. Example: a state
        // sequence of 4 with an identitySequence of 5 gives false; 5 with 5 passes on to the
        // record match.
        if (receiveSnapshot.state.sequence < identitySequence) return false

        val identityBranch = WalletCommunicationAddressBranch.Identity
        // Any non-reserved identity row qualifies, including the current one and earlier, used
        // ones. Root, network, compartment, role and every route field must match, so a route
        // differing in any single field fails.
        return walletAddressRegistry
            .listForBranch(
                walletRootId = metadata.walletRootId,
                account = identityBranch.account,
                chain = identityBranch.chain,
            )
            .any { record ->
                record.walletRootId == metadata.walletRootId &&
                    record.compartment == "identity" &&
                    record.role == identityBranch.role &&
                    record.state != "reserved" &&
                    record.address == route.address &&
                    record.publicKeyHex == route.publicKeyHex &&
                    record.network == wallet.network &&
                    record.account == route.account &&
                    record.chain == route.chain &&
                    record.addressIndex == route.index
            }
    }

    suspend fun signWalletV2CommunicationRawUtf8(
        message: String,
        surface: WalletAddressSurface,
    ): WalletCommunicationSignature? {
        if (surface.targetContext != WalletAddressContext.Identity) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.UnsupportedSurface)
        }
        val communicationContext = existingCommunicationAddressPoolContext() ?: return null
        val record = activeCommunicationIdentityRecord(communicationContext) ?: return null
        // The message rules are checked only after the identity is found, so a missing identity
        // returns null even for an invalid message.
        WalletCommunicationRuntime.validateMessage(message)
        val (route, material) = communicationRoute(surface, record, communicationContext)
        // The derived private key must be exactly 64 lowercase hex characters before it reaches
        // the native signer.
        if (!isCanonicalHex(material.privateKeyHex, 32)) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.DerivationMismatch)
        }
        val signature = NativeAlneMexCore.signRawUtf8Schnorr(
            privateKeyHex = material.privateKeyHex,
            message = message,
        )
        // The signature is verified at once against the route's public key, so a key that does not
        // match the route throws SignatureVerificationFailed instead of returning a signature
        // others would reject.
        if (!isCanonicalHex(signature, 64) ||
            !NativeAlneMexCore.verifyRawUtf8Schnorr(
                publicKeyHex = route.publicKeyHex,
                message = message,
                signatureHex = signature,
            )
        ) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.SignatureVerificationFailed
            )
        }
        return WalletCommunicationSignature(
            route = route,
            signatureHex = signature.lowercase(),
        )
    }

    // The group binding is the legacy-context route of the main wallet key for the Groups surface.
    // It is null while logged out or without a wallet.
    fun walletV2GroupAccount0Binding(): WalletGroupAccount0Binding? {
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        return groupAccount0Binding(wallet)
    }

    fun signWalletV2GroupRawUtf8(
        message: String,
        expectedRoute: WalletAddressRoute,
    ): WalletCommunicationSignature? {
        // Here the message is validated before the session check, so an invalid message throws
        // even when no wallet is active.
        WalletCommunicationRuntime.validateMessage(message)
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        val binding = groupAccount0Binding(wallet)
        // The caller's expected route must equal the current binding exactly. Otherwise
        // StateConflict is thrown before any signing.
        if (binding.route != expectedRoute) {
            throw WalletIdentityIntegrationException(
                WalletIdentityIntegrationFailure.StateConflict
            )
        }
        if (!isCanonicalHex(wallet.privateKeyHex, 32)) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.DerivationMismatch
            )
        }
        // The native output is trimmed and lowercased before the canonical check, so only its
        // length and hex content are judged.
        val signature = NativeAlneMexCore.signRawUtf8Schnorr(
            privateKeyHex = wallet.privateKeyHex,
            message = message,
        ).trim().lowercase(Locale.US)
        if (!isCanonicalHex(signature, 64) ||
            !NativeAlneMexCore.verifyRawUtf8Schnorr(
                publicKeyHex = binding.publicKeyHex,
                message = message,
                signatureHex = signature,
            )
        ) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.SignatureVerificationFailed
            )
        }
        return WalletCommunicationSignature(
            route = binding.route,
            signatureHex = signature,
        )
    }

    suspend fun walletV2ChatSenderRoute(): WalletAddressRoute? {
        // Null when there is no logged-in wallet. With rotation disabled for the route's network,
        // the legacy chat route is the sender.
        val legacyRoute = walletAddressRoute(WalletAddressSurface.Chat) ?: return null
        if (!WalletIdentityRotationAvailability.isEnabled(
                walletV2Configuration,
                legacyRoute.network,
            )
        ) {
            return legacyRoute
        }
        // The preliminary binding, built without a communication route, tells whether the
        // communication identity may be used at all. walletV2ChatSenderSelection then returns
        // either the preliminary route, the legacy route or the active identity route.
        val preliminary = WalletIdentityIntegration.outboundBinding(
            surface = WalletAddressSurface.Chat,
            legacyRoute = legacyRoute,
            communicationRoute = null,
            configuration = walletV2Configuration,
        )
        return walletV2ChatSenderSelection(legacyRoute, preliminary).first
    }

    private fun groupAccount0Binding(wallet: StoredWallet): WalletGroupAccount0Binding =
        WalletGroupAccount0Binding(
            route = WalletAddressRouter(wallet).route(
                surface = WalletAddressSurface.Groups,
                requestedContext = WalletAddressContext.Legacy,
            ),
        )

    suspend fun walletV2ProfileOutboundBinding(): WalletProfileOutboundBinding? {
        val legacyRoute = walletAddressRoute(WalletAddressSurface.Profile) ?: return null
        // The selector calls the resolver lambda only when it needs a communication route. The
        // lambda returns null when root metadata or an active identity is missing.
        return WalletProfileOutboundBindingSelector.select(
            legacyRoute = legacyRoute,
            configuration = walletV2Configuration,
            communicationRouteResolver = lookup@{
                val communicationContext = existingCommunicationAddressPoolContext() ?: return@lookup null
                val record = activeCommunicationIdentityRecord(communicationContext) ?: return@lookup null
                communicationRoute(
                    WalletAddressSurface.Profile,
                    record,
                    communicationContext,
                ).first
            },
        )
    }

    suspend fun signWalletV2ProfileRawUtf8(
        message: String,
        expectedRoute: WalletAddressRoute,
    ): String? {
        WalletCommunicationRuntime.validateMessage(message)
        // The binding is recomputed here, so it must still equal the route the caller prepared
        // against.
        val binding = walletV2ProfileOutboundBinding() ?: return null
        if (binding.route != expectedRoute) {
            throw WalletIdentityIntegrationException(
                WalletIdentityIntegrationFailure.StateConflict
            )
        }
        // The mode decides the key. CommunicationIdentity signs with the derived identity key and
        // rechecks its route. Both legacy modes sign with the main wallet key. Any other mode is a
        // conflict.
        val signature = when (binding.surfaceBinding.mode) {
            WalletIdentitySurfaceBindingMode.CommunicationIdentity -> {
                val signed = signWalletV2CommunicationRawUtf8(message, WalletAddressSurface.Profile)
                    ?: throw WalletIdentityIntegrationException(
                        WalletIdentityIntegrationFailure.StateConflict
                    )
                if (signed.route != expectedRoute) {
                    throw WalletIdentityIntegrationException(
                        WalletIdentityIntegrationFailure.StateConflict
                    )
                }
                signed.signatureHex
            }
            WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled,
            WalletIdentitySurfaceBindingMode.LegacyIdentityUnavailable,
            -> signRawUtf8(message) ?: return null
            else -> throw WalletIdentityIntegrationException(
                WalletIdentityIntegrationFailure.StateConflict
            )
        }
        // Normalising before the checks accepts uppercase or padded signer output, and the verify
        // call then proves it belongs to the expected route's key.
        val canonicalSignature = signature.trim().lowercase(Locale.US)
        // A Schnorr signature is 64 bytes, i.e. 128 lowercase hex characters.
        if (canonicalSignature.length != 128 ||
            !canonicalSignature.all { it in '0'..'9' || it in 'a'..'f' } ||
            !NativeAlneMexCore.verifyRawUtf8Schnorr(
                publicKeyHex = expectedRoute.publicKeyHex,
                message = message,
                signatureHex = canonicalSignature,
            )
        ) {
            throw WalletIdentityIntegrationException(
                WalletIdentityIntegrationFailure.StateConflict
            )
        }
        return canonicalSignature
    }

    // Returns a signer only when chat sends through the communication identity. Null means the
    // legacy key is used. When expectedSenderAddress is given, any outcome other than a
    // communication signer for that address throws StateConflict.
    suspend fun walletV2ChatTransactionSigner(
        expectedSenderAddress: String? = null,
    ): WalletCommunicationContextualTransactionSigner? {
        // The expected sender is compared in trimmed, lowercase form. A value that is blank after
        // trimming is a conflict rather than "no expectation".
        val expectedSender = expectedSenderAddress?.trim()?.lowercase(Locale.ROOT)?.also {
            if (it.isBlank()) {
                throw WalletIdentityIntegrationException(
                    WalletIdentityIntegrationFailure.StateConflict
                )
            }
        }
        // No legacy route (logged out or no wallet) is a conflict only if the caller expected a
        // specific sender.
        val legacyRoute = walletAddressRoute(WalletAddressSurface.Chat) ?: run {
            if (expectedSender != null) {
                throw WalletIdentityIntegrationException(
                    WalletIdentityIntegrationFailure.StateConflict
                )
            }
            return null
        }
        // An expected sender equal to the legacy route's address needs no contextual signer, so
        // null is returned before the rotation gate is consulted.
        if (expectedSender == legacyRoute.address) return null
        if (!WalletIdentityRotationAvailability.isEnabled(
                walletV2Configuration,
                legacyRoute.network,
            )
        ) {
            if (expectedSender != null) {
                throw WalletIdentityIntegrationException(
                    WalletIdentityIntegrationFailure.StateConflict
                )
            }
            return null
        }
        val preliminary = WalletIdentityIntegration.outboundBinding(
            surface = WalletAddressSurface.Chat,
            legacyRoute = legacyRoute,
            communicationRoute = null,
            configuration = walletV2Configuration,
        )
        val (selectedRoute, contextualMaterial) = walletV2ChatSenderSelection(
            legacyRoute = legacyRoute,
            preliminary = preliminary,
        )
        // Examples: expecting kaspa:qa while the selection is kaspa:qb throws; expecting any
        // address while the selection fell back to legacy (material null) also throws.
        if (expectedSender != null &&
            (contextualMaterial == null || selectedRoute.address != expectedSender)
        ) {
            throw WalletIdentityIntegrationException(
                WalletIdentityIntegrationFailure.StateConflict
            )
        }
        return contextualMaterial?.let { material ->
            WalletCommunicationContextualTransactionSigner(
                route = selectedRoute,
                material = material,
            )
        }
    }

    // Returns the route to send from and, for the communication identity only, its derived
    // material. Feature disabled gives the preliminary route with no material. No root or no
    // active identity gives the legacy route with no material.
    private suspend fun walletV2ChatSenderSelection(
        legacyRoute: WalletAddressRoute,
        preliminary: OutboundWalletIdentitySurfaceBinding,
    ): Pair<WalletAddressRoute, NativeWalletMaterial?> {
        if (preliminary.mode == WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled) {
            return Pair(preliminary.route, null)
        }
        val context = existingCommunicationAddressPoolContext() ?: return Pair(legacyRoute, null)
        val record = activeCommunicationIdentityRecord(context) ?: return Pair(legacyRoute, null)
        val (candidateRoute, material) = communicationRoute(WalletAddressSurface.Chat, record, context)
        val binding = WalletIdentityIntegration.outboundBinding(
            surface = WalletAddressSurface.Chat,
            legacyRoute = legacyRoute,
            communicationRoute = candidateRoute,
            configuration = walletV2Configuration,
        )
        // Once an identity exists, the final binding must pick CommunicationIdentity with exactly
        // the candidate route. Anything else throws rather than sending from the legacy address.
        if (
            binding.mode != WalletIdentitySurfaceBindingMode.CommunicationIdentity ||
            binding.route != candidateRoute
        ) {
            throw WalletIdentityIntegrationException(WalletIdentityIntegrationFailure.StateConflict)
        }
        return Pair(binding.route, material)
    }

    suspend fun walletV2CommunicationBudget(
        policy: WalletCommunicationBudgetPolicy = WalletCommunicationBudgetPolicy.Standard,
    ): WalletCommunicationBudgetResult {
        // Reports problems as Failed results with a code instead of throwing. Disabled means
        // logged out, no wallet or the gate is off; LegacyCompatibility means no root metadata.
        if (store.isSessionLoggedOut()) return WalletCommunicationBudgetResult.Disabled
        // A throwing load is SourceUnavailable, while a null load is Disabled.
        val wallet = runCatching { store.load() }.getOrElse {
            return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        } ?: return WalletCommunicationBudgetResult.Disabled

        if (!WalletCommunicationAddressAvailability.isEnabled(walletV2Configuration, wallet.coreNetwork())) {
            return WalletCommunicationBudgetResult.Disabled
        }
        val metadata = runCatching { store.loadWalletRootMetadata(wallet) }.getOrElse {
            return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        } ?: return WalletCommunicationBudgetResult.LegacyCompatibility
        val context = CommunicationAddressPoolContext(wallet = wallet, root = metadata)
        val record = try {
            activeCommunicationIdentityRecord(context)
        } catch (exception: WalletCommunicationRuntimeException) {
            // Several active identities (RegistryConflict) surface as InvalidIdentity. Every other
            // failure while reading the identity is SourceUnavailable.
            if (exception.failure == WalletCommunicationRuntimeFailure.RegistryConflict) {
                return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.InvalidIdentity)
            }
            return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        } catch (_: Exception) {
            return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        }
        // Without an active identity the budget is evaluated without reading any balance.
        if (record == null) {
            // With no active identity, the evaluator receives loaders that always return null, so
            // no balance source is needed.
            return WalletCommunicationBudgetEvaluator.evaluate(
                configuration = walletV2Configuration,
                network = wallet.coreNetwork(),
                walletRootId = metadata.walletRootId,
                policy = policy,
                dependencies = WalletCommunicationBudgetDependencies(
                    loadActiveIdentity = { null },
                    loadIdentitySnapshot = { null },
                ),
            )
        }
        // An active identity needs the injected balance cache. Without one, the budget cannot be
        // computed.
        val source = communicationBalanceStorage
            ?: return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        val address = record.address
        val balanceSnapshot = try {
            source.addressState(
                walletRootId = metadata.walletRootId,
                address = address,
            )?.snapshot
        } catch (_: Exception) {
            return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        }
        // The evaluator gets the cached snapshot only when it asks for the active identity's own
        // address. Any other address, or a missing cache entry, yields null.
        return WalletCommunicationBudgetEvaluator.evaluate(
            configuration = walletV2Configuration,
            network = wallet.coreNetwork(),
            walletRootId = metadata.walletRootId,
            policy = policy,
            dependencies = WalletCommunicationBudgetDependencies(
                loadActiveIdentity = { record },
                loadIdentitySnapshot = { requested ->
                    balanceSnapshot?.takeIf { requested == address }
                },
            ),
        )
    }

    /**
     * Prepare a signed wallet v2 payment request for a private receive address.
     *
     * A new address is allocated when the private-address setting is on, or when the wallet has no
     * usable reusable-pool receive address yet.
     */
    suspend fun prepareWalletV2PaymentRequest(
        amountSompi: Long?,
        memo: String?,
        lifetimeMillis: Long,
        requestedPolicy: WalletPrivateAddressPoolPolicy
    ): PreparedPaymentRequestV2? {
        // Payment requests need the foundation, private receive and payment-request v2 flags, a
        // logged-in session and a network that passes the availability check.
        val wallet = paymentRequestWalletIfEnabled() ?: return null
        // Timestamps are floored at 1, so a clock reading of 0 or below still gives a positive
        // creation time.
        val createdAt = nowMillis().coerceAtLeast(1L)
        // The lifetime must lie in 1..604,800,000 ms inclusive. Example: createdAt 1,000 with a
        // lifetime of 60,000 gives expiresAt 61,000.
        if (lifetimeMillis <= 0 || lifetimeMillis > 604_800_000L) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidTimeWindow)
        }
        val expiresAt = try {
            // addExact turns a sum beyond Long.MAX_VALUE into InvalidTimeWindow instead of
            // wrapping to a negative expiry.
            Math.addExact(createdAt, lifetimeMillis)
        } catch (cause: ArithmeticException) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidTimeWindow)
        }
        // A null amount leaves the amount open. Zero or a negative amount is rejected.
        if (amountSompi != null && amountSompi <= 0L) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidAmount)
        }
        // A memo, when present, must be non-empty, at most 512 bytes in UTF-8 and free of NUL
        // characters. Example: 200 characters that take 3 bytes each come to 600 bytes and fail.
        if (memo != null && (
                memo.isEmpty() ||
                    memo.toByteArray(Charsets.UTF_8).size > 512 ||
                    memo.contains('\u0000')
                )
        ) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidMemo)
        }

        // The policy is validated before any pool is touched, so an invalid policy throws even
        // when an address could be reused.
        val policy = requestedPolicy.validatedOrNull()
            ?: throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.InvalidPolicy)

        // Null here, after the wallet passed the payment gate, means the private-address gate for
        // its network is closed.
        val poolContext = privateAddressPoolContext() ?: return null
        val recipientAllocation: WalletPrivateAddressAllocation?
        if (privateReceiveSettingsStore.value(wallet.address) == true) {
            recipientAllocation = allocateWalletV2PrivateReceiveAddress(policy)
        } else {
            val activeAddresses = walletAddressRegistry.listForBranch(
                walletRootId = poolContext.root.walletRootId,
                account = WalletPrivateAddressBranch.Receive.account,
                chain = WalletPrivateAddressBranch.Receive.chain
            )
            val active = activeAddresses.asSequence()
                .filter { entry ->
                    entry.compartment == "payments" &&
                        entry.role == WalletPrivateAddressBranch.Receive.role &&
                        (entry.state == "active" || entry.state == "used")
                }
                .maxWithOrNull(
                    compareBy<WalletAddressEntity> { entry -> entry.addressIndex }
                        .thenBy { entry -> entry.address }
                )
            recipientAllocation =
                active?.let { entry ->
                    WalletPrivateAddressAllocation.from(entry, WalletPrivateAddressBranch.Receive)
                } ?: allocateWalletV2PrivateReceiveAddress(policy)
        }

        // A null allocation, a non-receive branch or another network is rejected as
        // InvalidRecipientAddress.
        if (recipientAllocation == null ||
            recipientAllocation.branch != WalletPrivateAddressBranch.Receive ||
            recipientAllocation.network != wallet.coreNetwork()
        ) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidRecipientAddress)
        }

        // The request names and is signed by the main wallet identity, while funds are directed to
        // the private receive address.
        val request = PaymentRequestV2Service().createRequest(
            network = wallet.coreNetwork(),
            recipientAddress = recipientAllocation.address,
            amountSompi = amountSompi,
            memo = memo,
            createdAtMillis = createdAt,
            expiresAtMillis = expiresAt,
            identityAddress = wallet.address,
            identityPublicKeyHex = wallet.publicKeyHex,
            signer = { message ->
                NativeAlneMexCore.signRawUtf8Schnorr(wallet.privateKeyHex, message)
            }
        )
        // The freshly signed request is validated against the wallet's own identity at createdAt.
        // A bad signature or window throws before anything is recorded.
        val validated = ValidatedPaymentRequestV2.validate(
            request = request,
            expectedIdentityAddress = wallet.address,
            expectedIdentityPublicKeyHex = wallet.publicKeyHex,
            nowMillis = createdAt,
            crypto = NativePaymentRequestV2Crypto
        )
        // Built before the replay-store admission, so an encoding failure throws before the
        // request is recorded.
        val prepared = PreparedPaymentRequestV2(
            request = request,
            chatPayload = PaymentRequestV2ChatAdapter.outboundPayload(request),
            qrLink = PaymentRequestV2Link.encode(request)
        )
        // Record the outbound request in the replay store.
        PaymentRequestReplayStore(database).admit(
            walletRootId = poolContext.root.walletRootId,
            direction = PaymentRequestDirection.Outbound,
            validated = validated,
            admittedAtMillis = createdAt
        )
        return prepared
    }

    /**
     * Revalidate a prepared signed wallet v2 payment request immediately before a transaction send path
     * uses it.
     *
     * This does not touch the replay store: the outbound request was admitted when it was prepared.
     */
    fun validatePreparedWalletV2PaymentRequestForSend(
        prepared: PreparedPaymentRequestV2,
        minimumRemainingValidityMillis: Long = DEFAULT_MIN_SEND_VALIDITY_MILLIS
    ): ValidatedPaymentRequestV2? {
        // A negative margin returns null rather than throwing.
        if (minimumRemainingValidityMillis < 0L) return null
        val wallet = paymentRequestWalletIfEnabled() ?: return null

        val request = prepared.request
        if (request.network != wallet.coreNetwork()) return null
        // Compared with the trimmed, lowercase wallet address, so a request carrying any other
        // spelling of the identity is rejected.
        if (request.identityAddress != wallet.address.trim().lowercase()) return null
        if (!PaymentRequestV2Availability.isEnabled(walletV2Configuration, request.network)) {
            return null
        }

        // The chat payload must be exactly the canonical signed JSON and the QR link exactly the
        // request's encoding. Parsing each back must give an equal request. Any change to either
        // string therefore returns null.
        val canonical = runCatching { request.canonicalSignedJson() }.getOrNull() ?: return null
        if (prepared.chatPayload != canonical) return null
        val encodedLink = runCatching { PaymentRequestV2Link.encode(request) }.getOrNull() ?: return null
        if (prepared.qrLink != encodedLink) return null

        val decodedChat = runCatching {
            PaymentRequestV2ChatAdapter.parseRequest(prepared.chatPayload)
        }.getOrNull() ?: return null
        if (decodedChat != request) return null

        val decodedLink = runCatching {
            PaymentRequestV2Link.parse(prepared.qrLink)
        }.getOrNull() ?: return null
        if (decodedLink != request) return null

        val now = nowMillis().coerceAtLeast(1L)
        // Saturates at Long.MAX_VALUE instead of overflowing. Example: now 1,000,000 with a margin
        // of 60,000 gives 1,060,000, and the request must expire strictly after that.
        val requiredExpiry = if (now <= Long.MAX_VALUE - minimumRemainingValidityMillis) {
            now + minimumRemainingValidityMillis
        } else {
            Long.MAX_VALUE
        }
        if (request.expiresAtMillis <= requiredExpiry) return null

        // A request that fails full validation at the current time returns null instead of
        // throwing.
        return runCatching {
            ValidatedPaymentRequestV2.validate(
                request = request,
                expectedIdentityAddress = wallet.address,
                expectedIdentityPublicKeyHex = wallet.publicKeyHex,
                nowMillis = now,
                crypto = NativePaymentRequestV2Crypto
            )
        }.getOrNull()
    }

    /**
     * Parse, authenticate, and record an inbound wallet v2 chat payment request.
     */
    suspend fun admitWalletV2ChatPaymentRequest(
        payload: String,
        expectedIdentityAddress: String,
        expectedIdentityPublicKeyHex: String
    ): ValidatedPaymentRequestV2? {
        // Parse errors propagate to the caller. The request must be signed by the identity the
        // caller expects, not by this wallet.
        val wallet = paymentRequestWalletIfEnabled() ?: return null
        val request = PaymentRequestV2ChatAdapter.parseRequest(payload)
        return admitWalletV2PaymentRequest(
            request,
            wallet,
            expectedIdentityAddress,
            expectedIdentityPublicKeyHex
        )
    }

    /**
     * Parse, authenticate, and record an inbound wallet v2 QR payment request.
     */
    suspend fun admitWalletV2QRPaymentRequest(
        link: String,
        expectedIdentityAddress: String,
        expectedIdentityPublicKeyHex: String
    ): ValidatedPaymentRequestV2? {
        // Same as the chat variant, but the request is parsed from a QR link.
        val wallet = paymentRequestWalletIfEnabled() ?: return null
        val request = PaymentRequestV2Link.parse(link)
        return admitWalletV2PaymentRequest(
            request,
            wallet,
            expectedIdentityAddress,
            expectedIdentityPublicKeyHex
        )
    }

    suspend fun prepareWalletV2PaymentReceipt(
        request: PaymentRequestV2,
        txId: String,
        amountSompi: Long,
        requestedPaidAtMillis: Long?
    ): PreparedPaymentReceiptV2? {
        val wallet = paymentRequestWalletIfEnabled() ?: return null
        // Null when no root metadata exists, because admitted requests are recorded per root.
        val root = store.loadWalletRootMetadata(wallet) ?: return null
        if (request.network != wallet.coreNetwork()) {
            throw PaymentRequestV2RepositoryException(PaymentRequestV2RepositoryError.NetworkMismatch)
        }
        // The request must be admitted by the replay store before a receipt is signed for it.
        val replayStore = PaymentRequestReplayStore(database)
        // The inbound record is looked up by root, the requester's identity and the request id. A
        // request that was never admitted throws RequestNotAdmitted.
        val record = replayStore.record(root.walletRootId, PaymentRequestDirection.Inbound, request.identityAddress, request.requestId)
            ?: throw PaymentRequestV2RepositoryException(PaymentRequestV2RepositoryError.RequestNotAdmitted)
        // The blake2b-256 hex of the canonical signed JSON must equal the stored hash, so a
        // different request reusing the same id throws RequestConflict.
        val requestHash = NativePaymentRequestV2Crypto.blake2b256Utf8Hex(request.canonicalSignedJson()).lowercase()
        if (record.canonicalSignedJsonHash != requestHash) {
            throw PaymentRequestV2RepositoryException(PaymentRequestV2RepositoryError.RequestConflict)
        }
        // A paid time supplied by the caller takes precedence. Otherwise the clock is used,
        // floored at 1.
        val finalPaidAtMillis = requestedPaidAtMillis ?: nowMillis().coerceAtLeast(1L)
        val receipt = PaymentRequestV2Service().createReceipt(
            request = request,
            txId = txId,
            amountSompi = amountSompi,
            paidAtMillis = finalPaidAtMillis,
            payerIdentityAddress = wallet.address,
            payerIdentityPublicKeyHex = wallet.publicKeyHex
        ) { message -> NativeAlneMexCore.signRawUtf8Schnorr(wallet.privateKeyHex, message) }
        val prepared = PreparedPaymentReceiptV2(
            receipt = receipt,
            chatPayload = PaymentRequestV2ChatAdapter.outboundPayload(receipt)
        )
        // The request is marked paid only after the receipt and its payload were built, so a
        // failure there leaves the record unpaid.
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
        walletV2Configuration

    // Without an override, the coordinator's resolution for the current wallet is used. With one,
    // the resolution is computed from a freshly loaded snapshot.
    suspend fun walletV2EffectiveGateResolution(): WalletV2ExperimentalGateResolution =
        if (walletV2ConfigurationOverride == null) {
            walletV2ExperimentalRuntimeCoordinator.resolutionForCurrentWallet()
        } else {
            walletV2ExperimentalGateResolution()
        }

    internal fun walletV2ExperimentalAuthorizationBinding(): WalletV2ExperimentalAuthorizationBinding? {
        // Returns null unless the build enables the foundation, the session is logged in and the
        // runtime is Ready. Root metadata is created if missing.
        if (!walletV2BuildConfiguration.foundationEnabled || store.isSessionLoggedOut()) {
            return null
        }
        val runtimeState = walletV2ExperimentalRuntime.state
        if (runtimeState.phase != WalletV2ExperimentalRuntimePhase.Ready) {
            return null
        }
        val wallet = store.load() ?: return null
        val root = ensureWalletRootMetadata(wallet)
        // Throws UnauthorizedWallet when the root has no activation record and the authorizer
        // refuses the address. The recorded runtime generation is checked later against the
        // transition.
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

        // The binding is checked against the current wallet and transition before any
        // authorization step.
        val (wallet, root) = requireCurrentWalletV2ExperimentalAuthorizationBinding(authorizationBinding, transition)
        requireWalletV2ExperimentalActivationAuthorization(wallet, root)
        // The permit is passed to consume before the existing-record check, so even an activation
        // that changes nothing goes through consume.
        requireWalletV2ExperimentalAuthorizationPermit(authorizationBinding, authorizationPermit)
        // An already activated wallet keeps its record; only the current resolution is returned.
        val existing = walletV2ExperimentalActivationStore.load(root.walletRootId)
        // An existing record is left as it is, and only the current resolution is returned.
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
        // The binding is checked again after the merge. A failure now throws although the record
        // has already been written.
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
        // Additions require an existing activation record. Unlike activation, there is no
        // authorizer check, only the binding and the permit.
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
        requireCurrentWalletV2ExperimentalAuthorizationBinding(authorizationBinding, transition)
        walletV2ExperimentalGateResolution()
    }

    private fun requireCurrentWalletV2ExperimentalAuthorizationBinding(
        authorizationBinding: WalletV2ExperimentalAuthorizationBinding,
        transition: WalletV2ExperimentalRuntimeTransition?,
    ): Pair<StoredWallet, WalletRootMetadata> {
        // Every failure here is reported as an activation exception, so callers see one error
        // type.
        if (store.isSessionLoggedOut()) {
            throw WalletV2ExperimentalActivationException(
                WalletV2ExperimentalActivationFailure.WalletMissing,
            )
        }
        val wallet = store.load()
            ?: throw WalletV2ExperimentalActivationException(
                WalletV2ExperimentalActivationFailure.WalletMissing,
            )
        // Metadata that fails validatedFor, or whose loading throws, is treated as missing.
        val metadata = runCatching {
            store.loadWalletRootMetadata(wallet)?.validatedFor(wallet)
        }.getOrNull()
        // The transition begun for this call must be exactly one generation past the one in the
        // binding. Example: with binding generation 7, transition 8 passes and 9 fails with
        // ConflictingRecord. Without a transition (override set), this check passes.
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
        // An existing activation record counts as allowlisted. Only roots without one need the
        // authorizer to approve the address.
        val walletRootAllowlisted = walletV2ExperimentalActivationStore.load(root.walletRootId) != null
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
        // A permit that consume refuses for this binding is reported as AuthorizationRequired.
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
        if (!configuration.foundationEnabled || store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        // Creates and persists root metadata on first use for the active wallet.
        return ensureWalletRootMetadata(wallet)
    }

    fun deriveWalletV2PublicAddress(
        account: Int,
        chain: Int,
        index: Int,
    ): WalletV2DerivedAddress? {
        val configuration = walletV2Configuration
        if (!configuration.foundationEnabled || store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        // Derives any path without recording it in the registry. Root metadata is still created if
        // missing, so the result can carry the root id and scheme version.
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
        if (!configuration.foundationEnabled || store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        val metadata = ensureWalletRootMetadata(wallet)
        // Root metadata is ensured first, so the legacy row can be mirrored under the right root
        // id.
        return walletAddressRegistry.mirrorLegacyAddress(wallet, metadata)
    }

    suspend fun discoverWalletV2Addresses(
        account: Int,
        chain: Int,
        policy: WalletDiscoveryPolicy = WalletDiscoveryPolicy.Standard,
        activitySource: WalletAddressActivitySource? = null,
    ): WalletDiscoveryResult? {
        val configuration = walletV2Configuration
        if (!configuration.foundationEnabled || store.isSessionLoggedOut()) return null
        // Only accounts 0 to 4 and chains 0 or 1 are accepted. Other values throw
        // IllegalArgumentException from require.
        require(account in 0 until 5)
        require(chain in 0..1)
        policy.requireValid()
        val wallet = store.load() ?: return null
        // A blank mnemonic gives an all-zero result with SeedUnavailable instead of an exception.
        if (normalizeMnemonic(wallet.mnemonic).isEmpty()) {
            return WalletDiscoveryResult(
                account = account,
                chain = chain,
                addressesReserved = 0,
                addressesProbed = 0,
                usedAddressesObserved = 0,
                highestVisitedIndex = null,
                stopReason = WalletDiscoveryStopReason.SeedUnavailable,
            )
        }
        val metadata = ensureWalletRootMetadata(wallet)
        val network = coreNetwork(wallet)
        // Without an injected source, a KaspaAddressActivityClient is built for this call.
        val resolvedSource = activitySource ?: KaspaAddressActivityClient()
        // The engine reads existing rows, reserves new addresses through
        // reserveDiscoveryAddressFor and records activity in the registry, using the same clock as
        // the repository.
        return WalletDiscoveryEngine(
            loadRecords = {
                walletAddressRegistry.listForBranch(metadata.walletRootId, account, chain)
            },
            reserveAddress = { index ->
                reserveDiscoveryAddressFor(account, chain, index, wallet, metadata, network)
            },
            persistActivity = walletAddressRegistry::recordDiscoveryActivity,
            activitySource = resolvedSource,
            nowMillis = nowMillis,
        ).discover(account, chain, policy)
    }

    fun savedWalletSummaries(): List<WalletSummary> {
        // Lists every archived wallet, whether or not it is the active one.
        return store.archivedWallets()
            .map { wallet -> wallet.toSummary() }
    }

    suspend fun activateSavedWallet(address: String): WalletSummary {
        // Unlike the other lifecycle entry points, this is not wrapped in the experimental runtime
        // transition.
        return walletGuardRuntime.withSafetyLifecycleTransition(
            legacyTransition = { activateSavedWalletLegacy(address) },
            guardedTransition = { activateSavedWalletGuarded(address) },
        )
    }

    private suspend fun activateSavedWalletLegacy(address: String): WalletSummary {
        // Throws IllegalArgumentException through requireNotNull when no archived wallet has that
        // address.
        val wallet = requireNotNull(store.loadArchivedWallet(address)) {
            "Gespeicherte Wallet wurde nicht gefunden."
        }
        val current = store.load()
        // Equality compares the whole stored wallet. Reactivating the current wallet only clears
        // the logged-out flag and keeps wallet-scoped data.
        val summary = if (current == wallet) {
            store.setSessionLoggedOutLegacy(false)
            wallet.toSummary().also { summary ->
                database.walletDao().upsert(summary.toEntity())
            }
        } else {
            // Wallet replacement drops the receive route mirror and all wallet-scoped data first.
            receiveRouteMirrorStore.clear()
            // A replacement calls the hook, wipes wallet-scoped Room data and the wallet row, then
            // saves the target as active and archived.
            beforeWalletReplacement?.invoke(current?.toSummary())
            database.clearWalletScopedData(keepWallet = false)
            store.saveLegacy(wallet)
            store.saveArchivedWalletLegacy(wallet)
            wallet.toSummary().also { summary ->
                database.walletDao().upsert(summary.toEntity())
            }
        }
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return summary
    }

    suspend fun deleteSavedWallet(address: String) {
        // Also runs outside the experimental runtime transition.
        walletGuardRuntime.withSafetyLifecycleTransition(
            legacyTransition = { deleteSavedWalletLegacy(address) },
            guardedTransition = { deleteSavedWalletGuarded(address) },
        )
    }

    private suspend fun activateSavedWalletGuarded(address: String): WalletSummary {
        // Preflight loads throw InvalidRevision, after invalidating the guard, when a revision is
        // unreadable.
        val targetWallet = loadArchivedWalletForRecoveryPreflight(address)
            ?: throw IllegalArgumentException("Gespeicherte Wallet wurde nicht gefunden.")
        val activeWallet = loadActiveWalletForRecoveryPreflight()
        // The D6 policy decides the path. RemoveCompleteTuple means a real replacement of the
        // local scope. Any other policy is accepted only when the target is already the active
        // wallet.
        val directInviteD6Policy = DirectInviteD6WalletTransitionPolicy.forReplacement(
            activeWallet = activeWallet,
            replacement = targetWallet,
        )

        if (directInviteD6Policy == DirectInviteD6ClearPolicy.RemoveCompleteTuple) {
            // Replacement path: the target revision is prepared first so a rejection throws before
            // any local change. Then Room and secure storage are replaced, and the target is
            // activated last.
            val targetRevision = requireAllowed(walletGuardRuntime.prepareExistingWallet(targetWallet))
            receiveRouteMirrorStore.clear()
            beforeWalletReplacement?.invoke(activeWallet?.let(::toSummary))

            replaceGuardedWalletLocalScope(
                activeWallet = activeWallet,
                targetWallet = targetWallet,
                directInviteD6Policy = directInviteD6Policy,
            )
            val summary = toSummary(targetWallet)
            requireAllowed(walletGuardRuntime.activatePreparedWalletFresh(targetWallet, targetRevision))
            runCatching { synchronizeWalletV2ReceiveRouteMirror() }
            return summary
        }

        // checkNotNull throws IllegalStateException if this path is reached with no active wallet.
        val committedActiveWallet = checkNotNull(activeWallet)
        // The target must be the active wallet itself. Anything else invalidates the guard and
        // throws InvalidIdentity.
        if (committedActiveWallet != targetWallet) {
            walletGuardRuntime.authority.invalidateFailClosed()
            throw WalletGuardLifecycleException(WalletGuardRejection.InvalidIdentity)
        }

        val logicalSessionLoggedOut = store.isSessionLoggedOut()
        val committedActiveScope = database.walletDao().getWallet()
        val targetScope = toEntity(toSummary(targetWallet))

        // Logged-out case: the Room wallet row must already equal the target's. The guard is then
        // deactivated and freshly activated on the same wallet before the flag is cleared.
        if (logicalSessionLoggedOut) {
            if (committedActiveScope != targetScope) {
                walletGuardRuntime.authority.invalidateFailClosed()
                throw WalletGuardLifecycleException(WalletGuardRejection.StaleHandle)
            }

            val targetRevision = requireAllowed(walletGuardRuntime.prepareExistingWallet(targetWallet))
            requireAllowed(
                walletGuardRuntime.deactivateForWalletReplacement(
                    wallet = committedActiveWallet,
                    persistedSessionLoggedOut = logicalSessionLoggedOut,
                ),
            )
            requireAllowed(walletGuardRuntime.activatePreparedWalletFresh(targetWallet, targetRevision))

            // If clearing the flag fails after activation, the authority is invalidated, so it
            // does not stay active while the store still says logged out.
            try {
                store.setSessionLoggedOut(false)
            } catch (throwable: Throwable) {
                walletGuardRuntime.authority.invalidateFailClosed()
                throw throwable
            }

            runCatching { synchronizeWalletV2ReceiveRouteMirror() }
            return toSummary(targetWallet)
        }

        // Logged-in case: the current handle must match the target's derived binding hash and its
        // revision, which is createdAtMillis. Otherwise the handle is stale and the guard is
        // invalidated.
        val derivedIdentity = when (val derived = WalletGuardIdentityCodec.derive(targetWallet)) {
            is WalletGuardResult.Allowed -> derived.value
            is WalletGuardResult.GuardRejected -> {
                walletGuardRuntime.authority.invalidateFailClosed()
                throw WalletGuardLifecycleException(derived.reason)
            }
        }
        val activeHandle = walletGuardRuntime.authority.currentHandle()
            ?: throw WalletGuardLifecycleException(WalletGuardRejection.NoActiveAuthority)

        if (
            activeHandle.walletBindingHash != derivedIdentity.walletBindingHash ||
            activeHandle.walletRevision != targetWallet.createdAtMillis
        ) {
            walletGuardRuntime.authority.invalidateFailClosed()
            throw WalletGuardLifecycleException(WalletGuardRejection.StaleHandle)
        }

        // A Room row for a different wallet is stale and fails. Only a missing row is repaired
        // below.
        if (committedActiveScope != targetScope) {
            if (committedActiveScope != null) {
                walletGuardRuntime.authority.invalidateFailClosed()
                throw WalletGuardLifecycleException(WalletGuardRejection.StaleHandle)
            }

            // Missing local scope: write the target scope, failing closed on any error.
            try {
                database.withTransaction {
                    // Rechecked inside the transaction, so a row written after the earlier read is
                    // not overwritten.
                    if (database.walletDao().getWallet() != null) {
                        throw WalletGuardLifecycleException(WalletGuardRejection.StaleHandle)
                    }
                    database.walletDao().upsert(targetScope)
                }
            } catch (throwable: Throwable) {
                walletGuardRuntime.authority.invalidateFailClosed()
                throw throwable
            }
        }

        return toSummary(targetWallet)
    }

    private suspend fun deleteSavedWalletLegacy(address: String) {
        // Deleting the active wallet goes through the full wallet deletion.
        val current = store.load()
        // Addresses are compared trimmed and ignoring case.
        if (current?.address?.trim()?.equals(address.trim(), ignoreCase = true) == true) {
            deleteWalletLegacy()
            return
        }
        // A missing or unreadable archive leaves walletRoot null, so only the archive deletion and
        // the settings removal run.
        val wallet = runCatching { store.loadArchivedWallet(address) }.getOrNull()
        val walletRoot = wallet?.let { runCatching { store.loadWalletRootMetadata(it) }.getOrNull() }
        deleteSecureWalletWithIdentityOwnershipCompensation(walletRoot) {
            store.deleteArchivedWalletLegacy(address)
        }
        walletRoot?.let { runCatching { walletAddressRegistry.deleteForRoot(it.walletRootId) } }
        runCatching { privateReceiveSettingsStore.remove(address) }
    }

    private suspend fun deleteSavedWalletGuarded(address: String) {
        // Deleting the active wallet goes through the full wallet deletion.
        val current = loadActiveWalletForRecoveryPreflight()
        // Same address comparison as the legacy variant: trimmed and ignoring case.
        if (current?.address?.trim()?.equals(address.trim(), ignoreCase = true) == true) {
            deleteWalletGuarded()
            return
        }
        val wallet = runCatching { store.loadArchivedWallet(address) }.getOrNull()
        val walletRoot = wallet?.let { runCatching { store.loadWalletRootMetadata(it) }.getOrNull() }
        deleteSecureWalletWithIdentityOwnershipCompensation(walletRoot) {
            // Uses the guarded archive deletion, not the legacy one.
            store.deleteArchivedWallet(address)
        }
        walletRoot?.let { runCatching { walletAddressRegistry.deleteForRoot(it.walletRootId) } }
        runCatching { privateReceiveSettingsStore.remove(address) }
    }

    // removeRoot runs before the deletion and returns a compensation. If the deletion throws,
    // compensate restores the ownership, any failure of it is attached to the original error as
    // suppressed, and the original error is rethrown. With a null root nothing is removed or
    // restored.
    private suspend fun deleteSecureWalletWithIdentityOwnershipCompensation(
        walletRoot: WalletRootMetadata?,
        deleteSecureWallet: () -> Unit,
    ) {
        val ownershipCompensation = walletRoot?.let {
            WalletIdentityBackupOwnershipRuntime.removeRoot(
                context = appContext,
                walletRootId = it.walletRootId,
            )
        }
        try {
            deleteSecureWallet()
        } catch (error: Throwable) {
            // Restore the removed identity-backup ownership when the secure wallet could not be deleted.
            if (ownershipCompensation != null) {
                runCatching {
                    WalletIdentityBackupOwnershipRuntime.compensate(
                        appContext,
                        ownershipCompensation,
                    )
                }.onFailure { compensationError ->
                    error.addSuppressed(compensationError)
                }
            }
            throw error
        }
    }

    internal fun appContextForDiagnostics(): Context = appContext

    internal fun walletGuardRuntimeForTesting(): WalletGuardRuntime = walletGuardRuntime

    // Reads the guard's current handle without any transition or revalidation.
    internal fun directInviteRecoveryV3CurrentHandle(): ActiveWalletGuardHandle? =
        walletGuardRuntime.authority.currentHandle()

    // Returns the active guard handle only if the session is logged in, the Room owner reconciles
    // to a wallet and ensureExistingWallet allows it. That same handle and wallet address must
    // still be current afterwards. Every other outcome is null, and the authority is invalidated
    // only on logout or a missing wallet.
    internal suspend fun ensureDirectInviteRecoveryPassiveSafetyAuthority(): ActiveWalletGuardHandle? =
        walletGuardRuntime.withPassiveSafetyLifecycleTransition {
            if (store.isSessionLoggedOut()) {
                walletGuardRuntime.authority.invalidateFailClosed()
                return@withPassiveSafetyLifecycleTransition null
            }
            when (val owner = reconcileGuardedWalletRoomOwnerBeforeAuthorityActivation(database, store, walletGuardRuntime)) {
                is WalletGuardResult.Allowed -> {
                    val wallet = owner.value ?: run {
                        walletGuardRuntime.authority.invalidateFailClosed()
                        return@withPassiveSafetyLifecycleTransition null
                    }
                    // The logged-out flag is read a second time after reconciliation, so a logout
                    // in between is caught.
                    if (store.isSessionLoggedOut()) {
                        walletGuardRuntime.authority.invalidateFailClosed()
                        return@withPassiveSafetyLifecycleTransition null
                    }
                    when (val active = walletGuardRuntime.ensureExistingWallet(wallet)) {
                        is WalletGuardResult.Allowed ->
                            active.value.takeIf {
                                // Catches a handle replaced, or a wallet switched, while
                                // ensureExistingWallet ran.
                                walletGuardRuntime.authority.currentHandle() == it &&
                                    activeStoredWallet()?.address == wallet.address
                            }
                        is WalletGuardResult.GuardRejected -> null
                    }
                }
                is WalletGuardResult.GuardRejected -> null
            }
        }

    fun authIdentity(origin: String): AuthIdentity? {
        val wallet = activeStoredWallet() ?: return null
        // Null while logged out or with no wallet. The identity carries the main address and
        // network.
        return AuthIdentity(address = wallet.address, network = wallet.network, origin = origin)
    }

    fun signRawUtf8(message: String): String? {
        val wallet = activeStoredWallet() ?: return null
        // Signs with the main wallet key, not a communication identity. Null while logged out or
        // with no wallet.
        return NativeAlneMexCore.signRawUtf8Schnorr(wallet.privateKeyHex, message)
    }

    fun decryptKasiaPayload(payload: String?): DecryptedKasiaPayload? {
        val wallet = activeStoredWallet() ?: return null
        // Always decrypts with the main wallet key. Receive-route decryption below can also try
        // derived keys.
        return KasiaPayloadDecryptor.decrypt(wallet.privateKeyHex, payload)
    }

    suspend fun walletV2KasiaReceiveManifest(): WalletKasiaReceiveManifest? =
        walletV2KasiaReceiveManifestResolution()?.manifest

    internal suspend fun walletV2ReceiveWatchSnapshot(
        service: ReceiveWatchService,
        rawDeviceToken: String,
        routeScopeSha256: String,
        challengeNonce: String,
        challengeIssuedAtMillis: Long? = null,
        challengeExpiresAtMillis: Long,
    ): ReceiveWatchSnapshot? {
        // The snapshot is built from this resolution. At the end the manifest is resolved again
        // and must be unchanged.
        val first = walletV2KasiaReceiveManifestResolution() ?: return null
        val state = first.receiveState ?: return null
        val rootId = first.walletRootId ?: return null
        val currentRecord = first.currentRecord ?: return null
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        val context = existingCommunicationAddressPoolContext() ?: return null
        // The store, the communication context and the manifest must all name the same wallet and
        // root. A mismatch throws RegistryConflict.
        if (wallet.address != first.legacyAddress ||
            context.root.walletRootId != rootId ||
            context.wallet.address != wallet.address
        ) throw WalletCommunicationRuntimeException(
            WalletCommunicationRuntimeFailure.RegistryConflict,
        )
        // The caller may fix the issue time. Otherwise the clock is read.
        val issuedAt = challengeIssuedAtMillis ?: nowMillis()

        // Only communication routes go into the snapshot. After the legacy route is removed, their
        // count must equal the current record plus the optional grace record, because zip below
        // pairs them by position.
        val explicitRoutes = first.manifest.routes
            .filterNot { route -> route.source == WalletKasiaReceiveKeySource.LegacyAccount0 }
        val routeRecords = listOfNotNull(currentRecord, first.graceRecord)
        if (explicitRoutes.size != routeRecords.size) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.RegistryConflict,
            )
        }
        val routeBodies = explicitRoutes.map { route ->
            ReceiveWatchRouteBody.create(
                source = when (route.source) {
                    WalletKasiaReceiveKeySource.CommunicationCurrent ->
                        WalletReceiveRouteMirrorSource.Current
                    WalletKasiaReceiveKeySource.CommunicationGrace ->
                        WalletReceiveRouteMirrorSource.Grace
                    WalletKasiaReceiveKeySource.LegacyAccount0 ->
                        throw WalletCommunicationRuntimeException(
                            WalletCommunicationRuntimeFailure.RegistryConflict,
                        )
                },
                address = route.recipientAddress,
                publicKeyHex = route.recipientPublicKeyHex,
                keyId = route.keyId,
                graceUntilMillis = route.graceUntilMillis,
                network = state.network,
            )
        }
        // The body binds the service, platform, the Fcm provider, the hashed device token, the
        // owner key, the identity sequence and the challenge to the route list.
        val unsigned = ReceiveWatchSnapshotContract.createBody(
            service = service,
            platform = ReceiveWatchPlatform.Android,
            provider = ReceiveWatchProvider.Fcm,
            network = state.network,
            deviceTokenSha256 = ReceiveWatchSnapshotContract.hashDeviceToken(rawDeviceToken),
            ownerAddress = wallet.address,
            ownerPublicKeyHex = wallet.publicKeyHex,
            identitySequence = state.sequence,
            identityUpdatedAtMillis = state.updatedAtMillis,
            routeScopeSha256 = routeScopeSha256,
            challengeNonce = challengeNonce,
            issuedAtMillis = issuedAt,
            challengeExpiresAtMillis = challengeExpiresAtMillis,
            routes = routeBodies,
        )
        // Two messages come from the same body: the owner message is signed with the main wallet
        // key, the route message with each route's own key.
        val ownerMessage = ReceiveWatchSnapshotContract.ownerSignableMessage(unsigned)
        val routeMessage = ReceiveWatchSnapshotContract.routeSignableMessage(unsigned)
        val ownerSignature = NativeAlneMexCore.signRawUtf8Schnorr(
            wallet.privateKeyHex,
            ownerMessage,
        ).lowercase(Locale.US)
        if (!isCanonicalHex(ownerSignature, 64) ||
            !NativeAlneMexCore.verifyRawUtf8Schnorr(
                wallet.publicKeyHex,
                ownerMessage,
                ownerSignature,
            )
        ) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.SignatureVerificationFailed,
            )
        }
        // Each route key is re-derived and checked against its record and body before signing.
        // Current routes need an active identity row; grace routes need a used, inactive one.
        val routeSignatures = routeRecords.zip(routeBodies).map { (record, body) ->
            val current = body.source == WalletReceiveRouteMirrorSource.Current
            val material = communicationIdentityMaterial(
                record = record,
                context = context,
                allowedStates = if (current) setOf("active", "used")
                    else setOf("used"),
                expectsActiveIdentity = current,
            )
            if (material.address != body.address ||
                material.publicKeyHex != body.publicKeyHex ||
                !isCanonicalHex(material.privateKeyHex, 32)
            ) {
                throw WalletCommunicationRuntimeException(
                    WalletCommunicationRuntimeFailure.DerivationMismatch,
                )
            }
            NativeAlneMexCore.signRawUtf8Schnorr(material.privateKeyHex, routeMessage).lowercase(Locale.US)
                .also { signatureHex ->
                    if (!isCanonicalHex(signatureHex, 64) ||
                        !NativeAlneMexCore.verifyRawUtf8Schnorr(
                            body.publicKeyHex,
                            routeMessage,
                            signatureHex,
                        )
                    ) {
                    throw WalletCommunicationRuntimeException(
                        WalletCommunicationRuntimeFailure.SignatureVerificationFailed,
                    )
                    }
                }
        }
        val snapshot = ReceiveWatchSnapshotContract.finalize(
            body = unsigned,
            ownerSignatureHex = ownerSignature,
            routeSignaturesHex = routeSignatures,
        )
        // A second resolution after signing detects a rotation during signing. The finished
        // snapshot must also verify as a whole, and the same wallet must still be active and
        // logged in.
        val second = walletV2KasiaReceiveManifestResolution()
        val stable = second != null &&
            second.manifest.routes == first.manifest.routes &&
            second.receiveState == first.receiveState &&
            second.walletRootId == first.walletRootId
        val verified = ReceiveWatchSnapshotContract.verify(snapshot) { publicKey, message, signature ->
            NativeAlneMexCore.verifyRawUtf8Schnorr(publicKey, message, signature)
        }
        if (!verified || !stable || store.isSessionLoggedOut() || store.load()?.address != wallet.address) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.RegistryConflict,
            )
        }
        return snapshot
    }

    suspend fun walletV2ReceiveWatchRegistrationPlan(): WalletV2ReceiveWatchRegistrationPlan? {
        val resolution = walletV2KasiaReceiveManifestResolution() ?: return null
        val receiveState = resolution.receiveState ?: return null
        if (resolution.currentRecord == null || resolution.walletRootId == null) return null
        val activeWallet = activeStoredWallet() ?: return null
        if (!activeWallet.address.equals(resolution.legacyAddress, ignoreCase = true)) return null
        // Needs at least one CommunicationCurrent route, so a legacy-only manifest gives null.
        if (resolution.manifest.routes.isEmpty() ||
            resolution.manifest.routes.none { it.source == WalletKasiaReceiveKeySource.CommunicationCurrent }
        ) {
            return null
        }

        // The wallet's own route addresses are excluded from the peer and sender lists, so none of
        // them is registered as a sender.
        val protectedAddresses = resolution.manifest.routes
            .map { route -> route.recipientAddress.trim().lowercase() }
            .distinct()
        val stableSenders = trustedContextualPushPeerAddresses(protectedAddresses.toSet())
        val network = coreNetwork(activeWallet)
        val now = nowMillis()
        // Each stable trusted peer is expanded to the contextual sender addresses its resolved
        // identity targets authorize.
        val senders = trustedContextualPushSenderAddresses(
            stablePeerAddresses = stableSenders,
            network = network,
            observedAtMillis = now,
            excludedAddresses = protectedAddresses.toSet(),
        )

        // Every route, including the legacy one, gets the same sender set. Aliases are computed
        // per receiving address.
        return WalletV2ReceiveWatchRegistrationPlan(
            ownerAddress = resolution.legacyAddress.trim().lowercase(),
            identitySequence = receiveState.sequence,
            routes = resolution.manifest.routes.map { route ->
                val address = route.recipientAddress.trim().lowercase()
                WalletV2ReceiveWatchRouteRegistration(
                    route.source,
                    address,
                    contextualPushRoutes(senders, address),
                    route.graceUntilMillis,
                )
            },
        )
    }

    // Null when no manifest exists (logged out or no wallet), otherwise whatever the resolver
    // picks for the binding.
    suspend fun walletV2KasiaReceiveRoute(
        binding: WalletKasiaReceiveBinding,
    ): WalletKasiaReceiveRoute? =
        walletV2KasiaReceiveManifest()?.let { manifest ->
            WalletKasiaReceiveBindingResolver.resolve(manifest, binding)
        }

    suspend fun decryptKasiaPayloadForReceiveBinding(
        payload: String,
        binding: WalletKasiaReceiveBinding,
    ): WalletKasiaReceiveDecryption? {
        val route = walletV2KasiaReceiveRoute(binding) ?: return null
        // Decrypts only with the single route the binding resolves to, identified by its address
        // and key id.
        return decryptKasiaPayloadForReceiveRoute(payload, route.recipientAddress, route.keyId)
    }

    // Starts with one root-conflict recovery allowed and two generation retries, which bounds the
    // recursion below.
    suspend fun synchronizeWalletV2ReceiveRouteMirror(): WalletReceiveRouteMirror? =
        synchronizeWalletV2ReceiveRouteMirror(allowRootRecovery = true, remainingGenerationRetries = 2)

    private suspend fun synchronizeWalletV2ReceiveRouteMirror(
        allowRootRecovery: Boolean,
        remainingGenerationRetries: Int,
    ): WalletReceiveRouteMirror? {
        // The generation is read before resolving, so any store write made during resolution shows
        // up as a changed generation.
        val generation = receiveRouteMirrorStore.generation()
        val resolution = walletV2KasiaReceiveManifestResolution()
        val receiveState = resolution?.receiveState
        val walletRootId = resolution?.walletRootId
        // No communication state: the mirror is cleared if the generation is unchanged. A lost
        // race retries. Example: with 2 retries left there are at most three attempts before null
        // is returned.
        if (resolution == null || receiveState == null || walletRootId == null) {
            val cleared = receiveRouteMirrorStore.clear(generation)
            if (cleared || remainingGenerationRetries <= 0) return null
            return synchronizeWalletV2ReceiveRouteMirror(allowRootRecovery, remainingGenerationRetries - 1)
        }
        val routes = mutableListOf<WalletReceiveRouteMirrorRoute>()
        // Legacy routes are not mirrored. Routes that create rejects by returning null are skipped
        // silently.
        resolution.manifest.routes.forEach { route ->
            when (route.source) {
                WalletKasiaReceiveKeySource.CommunicationCurrent -> WalletReceiveRouteMirrorRoute.create(
                    source = WalletReceiveRouteMirrorSource.Current,
                    address = route.recipientAddress,
                    publicKeyHex = route.recipientPublicKeyHex,
                    keyId = route.keyId,
                    account = route.account,
                    chain = route.chain,
                    index = route.index,
                    graceUntilMillis = route.graceUntilMillis,
                    expectedNetwork = receiveState.network,
                )?.let(routes::add)
                WalletKasiaReceiveKeySource.CommunicationGrace -> WalletReceiveRouteMirrorRoute.create(
                    source = WalletReceiveRouteMirrorSource.Grace,
                    address = route.recipientAddress,
                    publicKeyHex = route.recipientPublicKeyHex,
                    keyId = route.keyId,
                    account = route.account,
                    chain = route.chain,
                    index = route.index,
                    graceUntilMillis = route.graceUntilMillis,
                    expectedNetwork = receiveState.network,
                )?.let(routes::add)

                WalletKasiaReceiveKeySource.LegacyAccount0 -> Unit
            }
        }
        val observedAt = nowMillis()
        val mirror = WalletReceiveRouteMirror.create(
            walletRootId = walletRootId,
            network = receiveState.network,
            sequence = receiveState.sequence,
            updatedAtMillis = receiveState.updatedAtMillis,
            routes = routes,
        ).effectiveAt(observedAt)
        // If the active wallet or root changed during resolution, nothing is written and the
        // stored mirror is returned.
        if (!activeRootStillMatches(resolution, walletRootId)) {
            return receiveRouteMirrorStore.load(observedAt)
        }
        // Retry when the store generation moved underneath us; on a root conflict, clear the
        // stale mirror once and rebuild before falling back to the stored mirror.
        when (receiveRouteMirrorStore.replace(mirror, generation, observedAt)) {
            WalletReceiveRouteMirrorPublishResult.GenerationChanged ->
                return if (remainingGenerationRetries > 0) {
                    synchronizeWalletV2ReceiveRouteMirror(allowRootRecovery, remainingGenerationRetries - 1)
                } else {
                    receiveRouteMirrorStore.load(observedAt)
                }

            WalletReceiveRouteMirrorPublishResult.RootConflict -> {
                // Passing false stops a second clear-and-rebuild, so a repeated conflict falls
                // through to the generation retries.
                if (allowRootRecovery && receiveRouteMirrorStore.clear(generation)) {
                    return synchronizeWalletV2ReceiveRouteMirror(false, remainingGenerationRetries)
                }
                return if (remainingGenerationRetries > 0) {
                    synchronizeWalletV2ReceiveRouteMirror(allowRootRecovery, remainingGenerationRetries - 1)
                } else {
                    receiveRouteMirrorStore.load(observedAt)
                }
            }

            else ->
                return receiveRouteMirrorStore.load(observedAt)
        }
    }

    // Just before publishing, confirms that the same address is active and logged in and still
    // maps to the root the mirror was built for.
    private fun activeRootStillMatches(
        resolution: WalletKasiaReceiveManifestResolution,
        walletRootId: String,
    ): Boolean {
        val activeWallet = store.load() ?: return false
        if (store.isSessionLoggedOut() || !activeWallet.address.equals(resolution.legacyAddress, ignoreCase = true)) {
            return false
        }
        return store.loadWalletRootMetadata(activeWallet)?.walletRootId == walletRootId
    }

    // Exposes openDirectInviteRecoveryV3Kasia through the recovery primitive interface. Each call
    // reads this repository's state afresh.
    private inner class DirectInviteRecoveryV3WalletOwnedKasiaOpenAdapter :
        DirectInviteRecoveryV3WalletOwnedKasiaOpenPrimitive {
        override fun decryptUtf8Hex(
            expectedHandle: ActiveWalletGuardHandle,
            intent: DirectInviteRecoveryV3KasiaOpenIntent,
            encryptedHex: String,
        ): DirectInviteRecoveryV3WalletOwnedKasiaOpenResult =
            openDirectInviteRecoveryV3Kasia(expectedHandle, intent, encryptedHex)
    }

    // Exposes openDirectInviteRecoveryV3InitialIngress through its primitive interface in the same
    // way.
    private inner class DirectInviteRecoveryV3InitialIngressOpenAdapter :
        DirectInviteRecoveryV3InitialIngressOpenPrimitive {
        override fun open(
            expectedHandle: ActiveWalletGuardHandle,
            candidate: DirectInviteRecoveryV3IngressClassification.DirectIntercepted,
        ): DirectInviteRecoveryV3InitialIngressOpenResult =
            openDirectInviteRecoveryV3InitialIngress(expectedHandle, candidate)
    }

    // The legacy account-0 route is always present. Communication routes are added only when
    // rotation is enabled, root metadata exists and the registry has a receive snapshot. In the
    // three fallbacks, root id, state and records are null, which callers treat as no
    // communication state.
    private suspend fun walletV2KasiaReceiveManifestResolution(): WalletKasiaReceiveManifestResolution? {
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        val createdAt = nowMillis()
        val legacy = WalletKasiaReceiveRoute.create(
            recipientAddress = wallet.address,
            recipientPublicKeyHex = wallet.publicKeyHex,
            source = WalletKasiaReceiveKeySource.LegacyAccount0,
            account = 0,
            chain = 0,
            index = 0,
        )
        if (!WalletIdentityRotationAvailability.isEnabled(
                configuration = walletV2Configuration,
                network = coreNetwork(wallet),
            )) {
            return WalletKasiaReceiveManifestResolution(
                manifest = WalletKasiaReceiveManifest.create(
                    legacyAccount0 = legacy,
                    communicationCurrent = null,
                    communicationGrace = null,
                    nowMillis = createdAt,
                ),
                legacyAddress = wallet.address,
                walletRootId = null,
                receiveState = null,
                currentRecord = null,
                graceRecord = null,
            )
        }
        val context = existingCommunicationAddressPoolContext()
            ?: return WalletKasiaReceiveManifestResolution(
                manifest = WalletKasiaReceiveManifest.create(
                    legacyAccount0 = legacy,
                    communicationCurrent = null,
                    communicationGrace = null,
                    nowMillis = createdAt,
                ),
                legacyAddress = wallet.address,
                walletRootId = null,
                receiveState = null,
                currentRecord = null,
                graceRecord = null,
            )
        val snapshot = walletAddressRegistry.communicationReceiveSnapshot(
            walletRootId = context.root.walletRootId,
            network = context.wallet.network,
            nowMillis = createdAt,
        ) ?: return WalletKasiaReceiveManifestResolution(
            manifest = WalletKasiaReceiveManifest.create(
                legacyAccount0 = legacy,
                communicationCurrent = null,
                communicationGrace = null,
                nowMillis = createdAt,
            ),
            legacyAddress = wallet.address,
            walletRootId = null,
            receiveState = null,
            currentRecord = null,
            graceRecord = null,
        )
        // A derivation mismatch or wrong row state throws here instead of producing a manifest
        // that points at another key.
        val currentMaterial = communicationIdentityMaterial(
            record = snapshot.current,
            context = context,
            allowedStates = setOf("active", "used"),
            expectsActiveIdentity = true,
        )
        val current = WalletKasiaReceiveRoute.create(
            recipientAddress = currentMaterial.address,
            recipientPublicKeyHex = currentMaterial.publicKeyHex,
            source = WalletKasiaReceiveKeySource.CommunicationCurrent,
            account = snapshot.current.account,
            chain = snapshot.current.chain,
            index = snapshot.current.addressIndex,
        )
        // A grace row without graceUntilMillis in the state is inconsistent and throws
        // RegistryConflict.
        val resolvedGrace = snapshot.grace?.let { grace ->
            val expiresAtMillis = snapshot.state.graceUntilMillis
                ?: throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.RegistryConflict)
            val graceMaterial = communicationIdentityMaterial(
                record = grace,
                context = context,
                allowedStates = setOf("used"),
                expectsActiveIdentity = false,
            )
            grace to WalletKasiaReceiveRoute.create(
                recipientAddress = graceMaterial.address,
                recipientPublicKeyHex = graceMaterial.publicKeyHex,
                source = WalletKasiaReceiveKeySource.CommunicationGrace,
                account = grace.account,
                chain = grace.chain,
                index = grace.addressIndex,
                graceExpiresAtMillis = expiresAtMillis,
            )
        }
        return WalletKasiaReceiveManifestResolution(
            manifest = WalletKasiaReceiveManifest.create(
                legacyAccount0 = legacy,
                communicationCurrent = current,
                communicationGrace = resolvedGrace?.second,
                nowMillis = createdAt,
            ),
            legacyAddress = wallet.address,
            walletRootId = context.root.walletRootId,
            receiveState = snapshot.state,
            currentRecord = snapshot.current,
            graceRecord = resolvedGrace?.first,
        )
    }

    suspend fun decryptKasiaPayloadForReceiveRoute(
        payload: String,
        expectedRecipientAddress: String? = null,
        expectedKeyId: String? = null,
    ): WalletKasiaReceiveDecryption? {
        // Tries each candidate the optional address and key-id filters allow, in manifest order,
        // and returns the first successful decryption. Null when none decrypts.
        val manifest = walletV2KasiaReceiveManifest() ?: return null
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        val communicationRotationAllowed = WalletIdentityRotationAvailability.isEnabled(
            walletV2Configuration,
            coreNetwork(wallet),
        )
        manifest.candidates(expectedRecipientAddress, expectedKeyId).forEach { route ->
            val material = when (route.source) {
                WalletKasiaReceiveKeySource.LegacyAccount0 -> NativeWalletMaterial(
                    privateKeyHex = wallet.privateKeyHex,
                    publicKeyHex = wallet.publicKeyHex,
                    address = wallet.address,
                )
                WalletKasiaReceiveKeySource.CommunicationCurrent,
                WalletKasiaReceiveKeySource.CommunicationGrace -> {
                    // With rotation off, communication routes are skipped instead of deriving
                    // their keys.
                    if (!communicationRotationAllowed) return@forEach
                    NativeAlneMexCore.deriveWalletMaterialAtPath(
                        mnemonic = wallet.mnemonic,
                        network = coreNetwork(wallet),
                        account = route.account,
                        chain = route.chain,
                        index = route.index,
                    )
                }
            }
            // A key that does not reproduce the route's address and public key throws, instead of
            // being tried and failing quietly.
            if (!material.address.equals(route.recipientAddress, ignoreCase = true) ||
                !material.publicKeyHex.equals(route.recipientPublicKeyHex, ignoreCase = true) ||
                !isCanonicalHex(material.privateKeyHex, 32)
            ) throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.DerivationMismatch)
            KasiaPayloadDecryptor.decrypt(material.privateKeyHex, payload)?.let {
                return WalletKasiaReceiveDecryption(it, route)
            }
        }
        return null
    }

    internal fun directInviteRecoveryV3KasiaOpenPrimitive():
        DirectInviteRecoveryV3WalletOwnedKasiaOpenPrimitive =
        DirectInviteRecoveryV3WalletOwnedKasiaOpenAdapter()

    internal fun directInviteRecoveryV3InitialIngressOpenPrimitive():
        DirectInviteRecoveryV3InitialIngressOpenPrimitive =
        DirectInviteRecoveryV3InitialIngressOpenAdapter()

    private fun openDirectInviteRecoveryV3InitialIngress(
        expectedHandle: ActiveWalletGuardHandle,
        candidate: DirectInviteRecoveryV3IngressClassification.DirectIntercepted,
    ): DirectInviteRecoveryV3InitialIngressOpenResult {
        // The runtime gate is read at the start, again after decryption and once more before
        // returning, and any closed reading gives GateOff.
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GateOff
        }
        // The candidate must come from the classifier, and the caller's handle must still be
        // current.
        if (!candidate.isClassifierProduced() ||
            walletGuardRuntime.authority.currentHandle() != expectedHandle ||
            store.isSessionLoggedOut()
        ) return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        // Revision preflight failures are guard rejections. Any other exception needs terminal
        // security handling.
        val activeWallet = try {
            loadActiveWalletForRecoveryPreflight()
                ?: return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        } catch (e: WalletGuardLifecycleException) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        } catch (e: Exception) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.SecurityTerminalRequired
        }
        // The wallet's derived binding hash and its revision must match the handle. A derivation
        // rejection or a mismatch gives GuardRejected.
        val allowedIdentity = WalletGuardIdentityCodec.derive(activeWallet) as? WalletGuardResult.Allowed<WalletGuardIdentity>
            ?: return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        if (allowedIdentity.value?.walletBindingHash != expectedHandle.walletBindingHash ||
            activeWallet.createdAtMillis != expectedHandle.walletRevision
        ) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        }
        // The exact outer wire bytes are decoded as UTF-8 and decrypted with the main wallet key.
        // A throw or a null result gives SecurityTerminalRequired.
        val outerWireBytes = candidate.exactOuterWire().exactBytes()
        val decryptedEnvelope = try {
            KasiaPayloadDecryptor.decrypt(
                privateKeyHex = activeWallet.privateKeyHex,
                payload = String(outerWireBytes, StandardCharsets.UTF_8),
            )
        } catch (e: Exception) {
            null
        } ?: return DirectInviteRecoveryV3InitialIngressOpenResult.SecurityTerminalRequired
        val payloadBytes = decryptedEnvelope.plaintext.toByteArray(StandardCharsets.UTF_8)
        // Only a ContextualMessage with a non-blank alias and a plaintext of 1 to 43,781 UTF-8
        // bytes is accepted. Anything else needs terminal handling.
        val isContextualMessageEnvelope = decryptedEnvelope.type == KasiaPayloadType.ContextualMessage &&
            !decryptedEnvelope.alias.isNullOrBlank() &&
            payloadBytes.isNotEmpty() &&
            payloadBytes.size <= 43781
        if (!isContextualMessageEnvelope) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.SecurityTerminalRequired
        }
        // Gate, guard and wallet are checked again after the open, since they may have changed meanwhile.
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GateOff
        }
        if (walletGuardRuntime.authority.currentHandle() != expectedHandle || store.isSessionLoggedOut()) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        }
        val postOpenWallet = try {
            loadActiveWalletForRecoveryPreflight()
                ?: return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        } catch (e: Exception) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.SecurityTerminalRequired
        }
        // Compares the whole stored wallet, not just the address, so any change to it rejects.
        if (postOpenWallet != activeWallet) return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GateOff
        }
        if (walletGuardRuntime.authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        }
        // requireNotNull cannot fail here, because the alias was checked non-blank above.
        return DirectInviteRecoveryV3InitialIngressOpenResultFactory.opened(
            requireNotNull(decryptedEnvelope.alias),
            payloadBytes,
        )
    }

    private fun openDirectInviteRecoveryV3Kasia(
        expectedHandle: ActiveWalletGuardHandle,
        intent: DirectInviteRecoveryV3KasiaOpenIntent,
        encryptedHex: String,
    ): DirectInviteRecoveryV3WalletOwnedKasiaOpenResult {
        // Same pattern as the initial ingress open: gate, intent, handle and wallet are checked
        // before and after native decryption, and the plaintext hex is returned only if nothing
        // changed.
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GateOff
        }
        // The intent must come from the planner, and its authority must match the handle the
        // caller holds.
        if (
            !intent.isPlannerProduced() ||
            !intent.authority.matches(expectedHandle) ||
            walletGuardRuntime.authority.currentHandle() != expectedHandle
        ) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        if (store.isSessionLoggedOut()) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        val firstWallet = try {
            loadActiveWalletForRecoveryPreflight()
                ?: return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        } catch (_: WalletGuardLifecycleException) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        } catch (_: Exception) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.SecurityTerminalRequired
        }
        val firstIdentity = when (val derived = WalletGuardIdentityCodec.derive(firstWallet)) {
            is WalletGuardResult.Allowed -> derived.value
            is WalletGuardResult.GuardRejected ->
                return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        if (
            firstIdentity.walletBindingHash != expectedHandle.walletBindingHash ||
            firstWallet.createdAtMillis != expectedHandle.walletRevision
        ) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GateOff
        }
        if (walletGuardRuntime.authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        // Any decryption failure needs terminal handling, not a guard rejection.
        val utf8Hex = try {
            NativeAlneMexCore.decryptKasiaUtf8Hex(firstWallet.privateKeyHex, encryptedHex)
        } catch (_: Exception) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.SecurityTerminalRequired
        }
        // Re-validate gate, guard handle and wallet after decryption.
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GateOff
        }
        if (
            walletGuardRuntime.authority.currentHandle() != expectedHandle ||
            !intent.authority.matches(expectedHandle)
        ) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        if (store.isSessionLoggedOut()) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        val finalWallet = try {
            loadActiveWalletForRecoveryPreflight()
                ?: return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        } catch (_: WalletGuardLifecycleException) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        } catch (_: Exception) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.SecurityTerminalRequired
        }
        val finalIdentity = when (val derived = WalletGuardIdentityCodec.derive(finalWallet)) {
            is WalletGuardResult.Allowed -> derived.value
            is WalletGuardResult.GuardRejected ->
                return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        // The wallet read after decryption must equal the one whose key decrypted, and it must
        // still match the handle.
        if (
            finalWallet != firstWallet ||
            finalIdentity.walletBindingHash != expectedHandle.walletBindingHash ||
            finalWallet.createdAtMillis != expectedHandle.walletRevision
        ) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GateOff
        }
        if (walletGuardRuntime.authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.Opened(utf8Hex)
    }

    suspend fun contextualPushRoutes(): List<ContextualPushRouteRegistration> {
        // Registers routes for the main address: each trusted peer other than the wallet itself
        // gets the aliases computed for this receiver.
        val wallet = activeStoredWallet() ?: return emptyList()
        val receiver = wallet.address.trim().lowercase(Locale.ROOT)
        val peerAddresses = trustedContextualPushPeerAddresses(setOf(receiver))
        return contextualPushRoutes(peerAddresses, receiver)
    }

    private suspend fun trustedContextualPushSenderAddresses(
        stablePeerAddresses: List<String>,
        network: CoreNetwork,
        observedAtMillis: Long,
        excludedAddresses: Set<String>,
    ): List<String> {
        val resolver = WalletIdentityProfileRuntime.syncTargetResolver(
            applicationContext,
            walletV2Configuration
        )
        return stablePeerAddresses
            .flatMap { value ->
                val peerAddress = value.trim().lowercase(Locale.US)
                // A failure to resolve a peer's identity targets is treated as none. Cancellation
                // is rethrown, so coroutine cancellation is not swallowed.
                val remoteDomains = try {
                    resolver.resolve(
                        stablePeerAddress = peerAddress,
                        network = network,
                        nowMillis = observedAtMillis,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Throwable) {
                    null
                }
                WalletV2ContextualSenderAddressPolicy.authorizedAddresses(
                    stablePeerAddress = peerAddress,
                    identityTargets = remoteDomains,
                    network = network,
                    excludedAddresses = excludedAddresses,
                )
            }
            .distinct()
    }

    private suspend fun trustedContextualPushPeerAddresses(
        excludedAddresses: Set<String>
    ): List<String> {
        // Candidates come from contacts and conversations and are limited to kaspa: and kaspatest:
        // addresses. They are then filtered to trusted peers outside the excluded set, and the
        // results are lowercase and distinct.
        val trustedAddresses = AlneMexPushPeerTrust.trustedPeerAddresses(database)
        val candidateAddresses = buildList {
            addAll(database.contactDao().listContacts().map { it.address })
            addAll(database.conversationDao().listConversations().map { it.peerAddress })
        }.map { it.trim() }
            .filter { isWalletAddress(it) }
        return candidateAddresses
            .filter {
                // The exclusion and the trust checks both use the address normalised by the
                // push-trust rules.
                val normalized = AlneMexPushPeerTrust.normalizeAddress(it)
                normalized !in excludedAddresses && normalized in trustedAddresses
            }.map { it.lowercase() }
            .distinct()
    }

    private fun contextualPushRoutes(
        peerAddresses: List<String>,
        receiverAddress: String
    ): List<ContextualPushRouteRegistration> =
        peerAddresses.mapNotNull { peerAddress ->
            val normalizedPeer = peerAddress.trim().lowercase()
            val aliases = ContextualAliasPolicy.canonicalModernRouteRegistrationAliases(
                normalizedPeer,
                receiverAddress
            ).distinct()
            // Peers for which no aliases can be computed are dropped.
            if (aliases.isEmpty()) null else ContextualPushRouteRegistration(
                peerAddress = normalizedPeer,
                receiverAddress = receiverAddress,
                aliases = aliases
            )
        }

    // Recognises the two network prefixes, ignoring case.
    private fun isWalletAddress(address: String): Boolean =
        address.startsWith("kaspa:", ignoreCase = true) ||
            address.startsWith("kaspatest:", ignoreCase = true)

    // Null when logged out, with no wallet, or when private addresses are unavailable for the
    // wallet's network.
    private fun privateAddressWalletIfEnabled(): StoredWallet? {
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        val enabled = WalletPrivateAddressAvailability.isEnabled(
            walletV2Configuration,
            coreNetwork(wallet)
        )
        return wallet.takeIf { enabled }
    }

    private fun paymentRequestWalletIfEnabled(): StoredWallet? {
        // Needs the foundation, private receive and payment-request v2 flags, then the per-network
        // availability check.
        if (store.isSessionLoggedOut() ||
            !walletV2Configuration.foundationEnabled ||
            !walletV2Configuration.privateReceiveEnabled ||
            !walletV2Configuration.paymentRequestV2Enabled
        ) return null
        val wallet = store.load() ?: return null
        val enabled = PaymentRequestV2Availability.isEnabled(
            walletV2Configuration,
            coreNetwork(wallet)
        )
        return wallet.takeIf { enabled }
    }

    // Same shape as the private-address gate, checked against communication address availability.
    private fun communicationAddressWalletIfEnabled(): StoredWallet? {
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        val enabled = WalletCommunicationAddressAvailability.isEnabled(
            walletV2Configuration,
            coreNetwork(wallet)
        )
        return wallet.takeIf { enabled }
    }

    private suspend fun admitWalletV2PaymentRequest(
        request: PaymentRequestV2,
        wallet: StoredWallet,
        expectedIdentityAddress: String,
        expectedIdentityPublicKeyHex: String
    ): ValidatedPaymentRequestV2 {
        // The request must be on the wallet's network. It is validated against the expected sender
        // identity at the current time, and the replay-store admission runs last. Root metadata is
        // created if missing.
        if (request.network != coreNetwork(wallet)) {
            throw PaymentRequestV2RepositoryException(PaymentRequestV2RepositoryError.NetworkMismatch)
        }
        val now = nowMillis().coerceAtLeast(1L)
        val validated = ValidatedPaymentRequestV2.validate(
            request = request,
            expectedIdentityAddress = expectedIdentityAddress,
            expectedIdentityPublicKeyHex = expectedIdentityPublicKeyHex,
            nowMillis = now,
            crypto = NativePaymentRequestV2Crypto
        )
        val root = ensureWalletRootMetadata(wallet)
        PaymentRequestReplayStore(database).admit(
            walletRootId = root.walletRootId,
            direction = PaymentRequestDirection.Inbound,
            validated = validated,
            admittedAtMillis = now
        )
        return validated
    }

    private fun privateAddressPoolContext(): PrivateAddressPoolContext? {
        val wallet = privateAddressWalletIfEnabled() ?: return null
        // Creates root metadata if missing. A blank mnemonic throws SeedUnavailable, because
        // nothing can be derived from it.
        if (normalizeMnemonic(wallet.mnemonic).isEmpty()) {
            throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.SeedUnavailable)
        }
        return PrivateAddressPoolContext(wallet, ensureWalletRootMetadata(wallet))
    }

    private fun communicationAddressPoolContext(): CommunicationAddressPoolContext? {
        val wallet = communicationAddressWalletIfEnabled() ?: return null
        // Same rules as the private pool context, with communication exceptions.
        if (normalizeMnemonic(wallet.mnemonic).isEmpty()) {
            throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.SeedUnavailable)
        }
        return CommunicationAddressPoolContext(wallet, ensureWalletRootMetadata(wallet))
    }

    // Read-only counterpart: never creates root metadata, and returns null without it.
    private fun existingCommunicationAddressPoolContext(): CommunicationAddressPoolContext? {
        val wallet = communicationAddressWalletIfEnabled() ?: return null
        val root = store.loadWalletRootMetadata(wallet) ?: return null
        return CommunicationAddressPoolContext(wallet, root)
    }

    private suspend fun walletV2KnsSigningContext(
        selection: WalletKnsOwnerSelection
    ): WalletKnsSigningContext {
        if (store.isSessionLoggedOut()) {
            throw WalletKnsOperationException(WalletKnsOperationFailure.IdentityUnavailable)
        }
        val wallet = store.load()
            ?: throw WalletKnsOperationException(WalletKnsOperationFailure.IdentityUnavailable)
        // Legacy selection signs with the main key at identity sequence 0. Communication selection
        // uses the registry's current identity, its verified derived key and the snapshot
        // sequence.
        return when (selection) {
            WalletKnsOwnerSelection.LegacyCompatibility -> {
                val legacyRoute = WalletAddressRouter(wallet).route(WalletAddressSurface.Kns)
                // The legacy selector gets a provider that throws, so any attempt to fetch a
                // communication route fails as IdentityUnavailable.
                val owner = WalletKnsOwnerRouteSelector.select(
                    selection = selection,
                    configuration = walletV2Configuration,
                    legacyCompatibilityRoute = legacyRoute,
                    communicationIdentityRouteProvider = {
                        throw WalletKnsOperationException(WalletKnsOperationFailure.IdentityUnavailable)
                    }
                )
                WalletKnsSigningContext(
                    owner = WalletKnsResolvedOwner(owner, identitySequence = 0),
                    material = NativeWalletMaterial(
                        privateKeyHex = wallet.privateKeyHex,
                        publicKeyHex = wallet.publicKeyHex,
                        address = wallet.address
                    )
                )
            }
            WalletKnsOwnerSelection.CommunicationIdentity -> {
                val network = when (wallet.network) {
                    "mainnet" -> CoreNetwork.Mainnet
                    "testnet" -> CoreNetwork.Testnet
                    else -> throw WalletKnsOperationException(WalletKnsOperationFailure.InvalidRoute)
                }
                if (!WalletKnsAvailability.isEnabled(walletV2Configuration, network)) {
                    throw WalletKnsOperationException(WalletKnsOperationFailure.FeatureDisabled)
                }
                val context = existingCommunicationAddressPoolContext()
                    ?: throw WalletKnsOperationException(WalletKnsOperationFailure.IdentityUnavailable)
                val snapshot = walletAddressRegistry.communicationReceiveSnapshot(
                    walletRootId = context.root.walletRootId,
                    network = context.wallet.network,
                    nowMillis = nowMillis()
                ) ?: throw WalletKnsOperationException(WalletKnsOperationFailure.IdentityUnavailable)
                // A negative registry sequence is an invalid route, not a missing identity.
                if (snapshot.state.sequence < 0) {
                    throw WalletKnsOperationException(WalletKnsOperationFailure.InvalidRoute)
                }
                val material = communicationIdentityMaterial(
                    record = snapshot.current,
                    context = context,
                    allowedStates = setOf("active", "used"),
                    expectsActiveIdentity = true
                )
                // The route comes from the same current row the material was just checked against.
                val activeRoute = communicationRoute(
                    WalletAddressSurface.Kns,
                    snapshot.current,
                    context
                ).first
                val owner = WalletKnsOwnerRouteSelector.selectCommunication(
                    configuration = walletV2Configuration,
                    communicationIdentityRouteProvider = { activeRoute }
                )
                WalletKnsSigningContext(
                    owner = WalletKnsResolvedOwner(owner, snapshot.state.sequence),
                    material = material
                )
            }
        }
    }

    private suspend fun walletV2KnsMediaSigningContext(): WalletKnsSigningContext {
        // Maps KNS operation failures to media failures: FeatureDisabled and SignerStateChanged
        // keep their meaning, and every other failure becomes InvalidOwner.
        if (!walletV2KnsMediaGateEnabled()) {
            throw WalletKnsMediaException(WalletKnsMediaFailure.FeatureDisabled)
        }
        return try {
            walletV2KnsSigningContext(WalletKnsOwnerSelection.CommunicationIdentity)
        } catch (failure: WalletKnsOperationException) {
            throw WalletKnsMediaException(
                when (failure.failure) {
                    WalletKnsOperationFailure.FeatureDisabled -> WalletKnsMediaFailure.FeatureDisabled
                    WalletKnsOperationFailure.SignerStateChanged -> WalletKnsMediaFailure.SignerStateChanged
                    else -> WalletKnsMediaFailure.InvalidOwner
                },
            )
        }
    }

    private suspend fun fillPrivateAddressPool(
        branch: WalletPrivateAddressBranch,
        context: PrivateAddressPoolContext,
        policy: WalletPrivateAddressPoolPolicy,
    ) {
        // Each attempt reserves at most one new address after the highest known index.
        repeat(policy.maximumDerivationAttempts) {
            val rowsForBranch = walletAddressRegistry.listForBranch(
                walletRootId = context.root.walletRootId,
                account = branch.account,
                chain = branch.chain,
            )
            val reserved = rowsForBranch.count {
                it.compartment == "payments" &&
                    it.role == branch.role &&
                    it.state == "reserved"
            }
            // Stops early once enough rows are reserved. Rows of other compartments or states
            // still count toward the next index.
            if (reserved >= policy.targetReservedPerBranch) {
                return
            }
            // Examples: highest index 7 derives index 8; an empty branch derives 0; Int.MAX_VALUE
            // throws IndexExhausted.
            val nextIndex = rowsForBranch.maxOfOrNull { it.addressIndex }?.let { index ->
                if (index == Int.MAX_VALUE) {
                    throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.IndexExhausted)
                }
                index + 1
            } ?: 0
            val material = NativeAlneMexCore.deriveWalletMaterialAtPath(
                mnemonic = context.wallet.mnemonic,
                network = coreNetwork(context.wallet),
                account = branch.account,
                chain = branch.chain,
                index = nextIndex,
            )
            // maximumReserved is passed with each reservation as the per-branch cap from the
            // policy.
            walletAddressRegistry.reservePoolAddress(
                record = WalletAddressEntity(
                    walletRootId = context.root.walletRootId,
                    address = material.address,
                    publicKeyHex = material.publicKeyHex,
                    network = context.wallet.network,
                    derivationSchemeVersion = context.root.derivationSchemeVersion,
                    account = branch.account,
                    chain = branch.chain,
                    addressIndex = nextIndex,
                    compartment = "payments",
                    role = branch.role,
                    label = null,
                    state = "reserved",
                    clusterId = null,
                    createdAtMillis = nowMillis().coerceAtLeast(0L),
                    firstSeenAtMillis = null,
                    lastUsedAtMillis = null,
                    lastScannedAtMillis = null,
                ),
                maximumReserved = policy.maximumReservedPerBranch,
            )
        }
        // Afterwards, fewer reserved rows than the target throws AllocationUnavailable. Example:
        // target 5, three attempts and an empty branch leave at most three reserved, so it throws.
        val finalRows = walletAddressRegistry.listForBranch(
            walletRootId = context.root.walletRootId,
            account = branch.account,
            chain = branch.chain,
        )
        val finalReserved = finalRows.count {
            it.compartment == "payments" &&
                it.role == branch.role &&
                it.state == "reserved"
        }
        if (finalReserved < policy.targetReservedPerBranch) {
            throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.AllocationUnavailable)
        }
    }

    private suspend fun fillCommunicationAddressPool(
        branch: WalletCommunicationAddressBranch,
        context: CommunicationAddressPoolContext,
        policy: WalletCommunicationAddressPoolPolicy,
    ) {
        // The target depends on the branch, for example the identity branch against the change
        // branch.
        val target = policy.target(branch)
        // Each attempt reserves one new address past the highest index used in the branch.
        repeat(policy.maximumDerivationAttempts) {
            val branchAddresses = walletAddressRegistry.listForBranch(
                walletRootId = context.root.walletRootId,
                account = branch.account,
                chain = branch.chain,
            )
            val reservedCount = branchAddresses.count {
                it.compartment == "identity" &&
                    it.role == branch.role &&
                    it.state == "reserved"
            }
            if (reservedCount >= target) return

            // Example: highest index 12 derives 13; an empty branch derives 0; Int.MAX_VALUE
            // throws IndexExhausted.
            val addressIndex = branchAddresses.maxOfOrNull { it.addressIndex }
                ?.let { latest ->
                    if (latest == Int.MAX_VALUE) {
                        throw WalletCommunicationAddressPoolException(
                            WalletCommunicationAddressPoolFailure.IndexExhausted,
                        )
                    }
                    latest + 1
                }
                ?: 0
            val material = NativeAlneMexCore.deriveWalletMaterialAtPath(
                mnemonic = context.wallet.mnemonic,
                network = coreNetwork(context.wallet),
                account = branch.account,
                chain = branch.chain,
                index = addressIndex,
            )
            // Built positionally: identity compartment, reserved state, all three boolean flags
            // false and a creation time floored at 0.
            walletAddressRegistry.reserveCommunicationPoolAddress(
                record = WalletAddressEntity(
                    context.root.walletRootId,
                    material.address,
                    material.publicKeyHex,
                    context.wallet.network,
                    context.root.derivationSchemeVersion,
                    branch.account,
                    branch.chain,
                    addressIndex,
                    "identity",
                    branch.role,
                    null,
                    "reserved",
                    false,
                    false,
                    false,
                    null,
                    nowMillis().coerceAtLeast(0L),
                    null,
                    null,
                    null,
                ),
                maximumReserved = policy.maximumReservedPerBranch,
            )
        }

        val reservedCount = walletAddressRegistry.listForBranch(
            walletRootId = context.root.walletRootId,
            account = branch.account,
            chain = branch.chain,
        ).count {
            it.compartment == "identity" &&
                it.role == branch.role &&
                it.state == "reserved"
        }
        // Same check as the private pool: after the attempts the branch must hold at least the
        // target.
        if (reservedCount < target) {
            throw WalletCommunicationAddressPoolException(
                WalletCommunicationAddressPoolFailure.AllocationUnavailable,
            )
        }
    }

    private suspend fun privateAddressPoolSummary(
        context: PrivateAddressPoolContext,
    ): WalletPrivateAddressPoolSummary {
        suspend fun reserved(branch: WalletPrivateAddressBranch): Int = walletAddressRegistry.listForBranch(
            walletRootId = context.root.walletRootId,
            account = branch.account,
            chain = branch.chain,
        ).count {
            it.compartment == "payments" &&
                it.role == branch.role &&
                it.state == "reserved"
        }

        return WalletPrivateAddressPoolSummary(
            receiveReserved = reserved(WalletPrivateAddressBranch.Receive),
            changeReserved = reserved(WalletPrivateAddressBranch.Change),
        )
    }

    private suspend fun communicationAddressPoolSummary(
        context: CommunicationAddressPoolContext,
    ): WalletCommunicationAddressPoolSummary {
        suspend fun reserved(branch: WalletCommunicationAddressBranch): Int = walletAddressRegistry.listForBranch(
            walletRootId = context.root.walletRootId,
            account = branch.account,
            chain = branch.chain,
        ).count {
            it.compartment == "identity" &&
                it.role == branch.role &&
                it.state == "reserved"
        }

        // More than one active identity throws RegistryConflict, so the summary never reports an
        // arbitrary choice.
        val activeIdentityRecords = activeCommunicationIdentityRecords(context)
        if (activeIdentityRecords.size > 1) {
            throw WalletCommunicationAddressPoolException(
                WalletCommunicationAddressPoolFailure.RegistryConflict,
            )
        }
        return WalletCommunicationAddressPoolSummary(
            identityReserved = reserved(WalletCommunicationAddressBranch.Identity),
            changeReserved = reserved(WalletCommunicationAddressBranch.Change),
            activeIdentityAddress = activeIdentityRecords.firstOrNull()?.address,
        )
    }

    // Active identity rows are in the identity compartment and role, in state active or used,
    // flagged activeForIdentity and not activeForReceive. They are sorted by index, then address,
    // for a stable order.
    private suspend fun activeCommunicationIdentityRecords(context: CommunicationAddressPoolContext): List<WalletAddressEntity> =
        walletAddressRegistry.listForBranch(
            context.root.walletRootId,
            WalletCommunicationAddressBranch.Identity.account,
            WalletCommunicationAddressBranch.Identity.chain,
        ).filter { entity ->
            entity.compartment == "identity" &&
                entity.role == WalletCommunicationAddressBranch.Identity.role &&
                (entity.state == "active" || entity.state == "used") &&
                entity.activeForIdentity &&
                !entity.activeForReceive
        }.sortedWith(compareBy<WalletAddressEntity>({ it.addressIndex }, { it.address }))

    private suspend fun activeCommunicationIdentityRecord(
        context: CommunicationAddressPoolContext,
    ): WalletAddressEntity? {
        val active = activeCommunicationIdentityRecords(context)
        if (active.size > 1) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.RegistryConflict)
        }
        return active.firstOrNull()
    }

    // Two stages. First the row must be returned unchanged by WalletAddressRegistry.validated and
    // match the root, network, identity branch and the caller's state and flag expectations. Then
    // the mnemonic-derived address and key must equal the stored ones, and the stored address must
    // be a PubKey address with the right prefix whose payload is exactly the 32-byte stored key.
    private fun communicationIdentityMaterial(
        record: WalletAddressEntity,
        context: CommunicationAddressPoolContext,
        allowedStates: Set<String>,
        expectsActiveIdentity: Boolean,
    ): NativeWalletMaterial {
        val validated = runCatching { WalletAddressRegistry.validated(record) }.getOrNull()
        if (
            validated != record ||
            record.walletRootId != context.root.walletRootId ||
            record.network != context.wallet.network ||
            record.account != WalletCommunicationAddressBranch.Identity.account ||
            record.chain != WalletCommunicationAddressBranch.Identity.chain ||
            record.compartment != "identity" ||
            record.role != WalletCommunicationAddressBranch.Identity.role ||
            record.state !in allowedStates ||
            record.activeForIdentity != expectsActiveIdentity ||
            record.activeForReceive ||
            record.exposedToContacts
        ) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.RegistryConflict)
        }
        val material = NativeAlneMexCore.deriveWalletMaterialAtPath(
            context.wallet.mnemonic,
            context.wallet.coreNetwork(),
            record.account,
            record.chain,
            record.addressIndex,
        )
        val storedPublicKey = decodeCanonicalHex(record.publicKeyHex)
        val storedAddress = KaspaAddress.decode(record.address)
        // Any network other than the mainnet wire name expects the kaspatest prefix.
        val expectedPrefix = if (record.network == CoreNetwork.Mainnet.wireName) "kaspa" else "kaspatest"
        if (
            material.address.trim().lowercase(Locale.US) != record.address ||
            material.publicKeyHex.trim().lowercase(Locale.US) != record.publicKeyHex ||
            storedPublicKey == null ||
            storedPublicKey.size != 32 ||
            storedAddress == null ||
            storedAddress.type != KaspaAddressType.PubKey ||
            storedAddress.hrp != expectedPrefix ||
            !storedAddress.payload.contentEquals(storedPublicKey)
        ) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.DerivationMismatch)
        }
        return material
    }

    private fun communicationRoute(
        surface: WalletAddressSurface,
        record: WalletAddressEntity,
        context: CommunicationAddressPoolContext,
    ): Pair<WalletAddressRoute, NativeWalletMaterial> {
        // Derives without the registry checks that communicationIdentityMaterial performs. The
        // route builder receives the record and the material together.
        val material = NativeAlneMexCore.deriveWalletMaterialAtPath(
            context.wallet.mnemonic,
            context.wallet.coreNetwork(),
            record.account,
            record.chain,
            record.addressIndex,
        )
        return WalletCommunicationRuntime.route(surface, record, material) to material
    }

    private fun communicationBudgetFailure(
        code: WalletCommunicationBudgetFailureCode,
    ): WalletCommunicationBudgetResult {
        return WalletCommunicationBudgetResult.Failed(
            WalletCommunicationBudgetFailureReport(code),
        )
    }

    // Lowercase hex only, exactly expectedBytes bytes long.
    private fun isCanonicalHex(value: String, expectedBytes: Int): Boolean =
        value.length == expectedBytes * 2 && value.all { it in '0'..'9' || it in 'a'..'f' }

    // Returns null for odd-length or non-lowercase-hex input. Example: 0a1f decodes to the bytes
    // 10 and 31.
    private fun decodeCanonicalHex(value: String): ByteArray? {
        if (value.length % 2 != 0 || !value.all { it in '0'..'9' || it in 'a'..'f' }) return null
        return runCatching {
            ByteArray(value.length / 2) { index ->
                value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }.getOrNull()
    }

    internal suspend fun persistMnemonicLegacy(
        mnemonic: String,
        network: CoreNetwork,
        registersNewWalletDefaults: Boolean,
    ): CreatedWallet {
        val material = NativeAlneMexCore.deriveWalletMaterial(mnemonic, network)

        // For imports, an archived wallet at the derived address is reactivated after an exact
        // material check, and the archived mnemonic is returned.
        if (!registersNewWalletDefaults) {
            val archived = store.loadArchivedWallet(material.address)
            if (archived != null) {
                requireExactArchivedWalletMaterial(archived, mnemonic, network, material)
                val summary = activateSavedWalletLegacy(archived.address)
                return CreatedWallet(summary, archived.mnemonic)
            }
        }

        val previousWallet = store.load()
        receiveRouteMirrorStore.clear()
        previousWallet?.let { beforeWalletReplacement?.invoke(it.toSummary()) }
        // The previous wallet's scoped data and row are wiped before the new wallet is saved.
        database.clearWalletScopedData(false)
        // createdAtMillis is the raw clock here, whereas the guarded path uses the prepared
        // revision.
        val wallet = StoredWallet(
            mnemonic,
            material.privateKeyHex,
            material.publicKeyHex,
            material.address,
            network.wireName,
            nowMillis(),
        )
        store.saveLegacy(wallet)
        store.saveArchivedWalletLegacy(wallet)
        val summary = wallet.toSummary()
        database.walletDao().upsert(summary.toEntity())
        // Only new wallets, and only with private receive enabled, get the default private-receive
        // setting.
        if (registersNewWalletDefaults && walletV2Configuration.privateReceiveEnabled) {
            privateReceiveSettingsStore.registerNewWallet(wallet.address)
        }
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return CreatedWallet(summary, mnemonic)
    }

    // Reuses existing metadata. Otherwise it builds new metadata with a generated root id and the
    // current time and passes it to loadOrCreateWalletRootMetadata.
    private fun ensureWalletRootMetadata(wallet: StoredWallet): WalletRootMetadata =
        store.loadWalletRootMetadata(wallet)
            ?: store.loadOrCreateWalletRootMetadata(
                wallet,
                WalletRootMetadata.create(
                    wallet,
                    walletRootIdGenerator(),
                    nowMillis(),
                ),
            )

    internal fun walletV2DiscoveryClassification(
        account: Int,
        chain: Int,
        index: Int,
    ): Pair<String, String> = when (account) {
        // Maps a path to compartment and role. Examples: (0,0,0) gives legacy/legacy; (0,1,3)
        // gives legacy/legacy_change; (2,0,5) gives identity/identity_receive; (4,1,0) gives
        // recovery/recovery_reserved. Any chain other than 0 takes the second role.
        0 -> if (chain == 0 && index == 0) "legacy" to "legacy" else "legacy" to if (chain == 0) "legacy_receive" else "legacy_change"
        1 -> "payments" to if (chain == 0) "payment_receive" else "payment_change"
        2 -> "identity" to if (chain == 0) "identity_receive" else "identity_change"
        3 -> "savings" to if (chain == 0) "savings_receive" else "savings_change"
        else -> "recovery" to if (chain == 0) "recovery_receive" else "recovery_reserved"
    }

    // Only the testnet wire name maps to Testnet. Every other value, including unknown ones,
    // becomes Mainnet.
    private fun StoredWallet.coreNetwork(): CoreNetwork =
        if (network == CoreNetwork.Testnet.wireName) CoreNetwork.Testnet else CoreNetwork.Mainnet

    @JvmName("coreNetworkOf")
    private fun coreNetwork(wallet: StoredWallet): CoreNetwork = wallet.coreNetwork()

    internal suspend fun persistMnemonicGuarded(
        mnemonic: String,
        network: CoreNetwork,
        registersNewWalletDefaults: Boolean
    ): CreatedWallet {
        val walletMaterial = NativeAlneMexCore.deriveWalletMaterial(
            mnemonic = mnemonic,
            network = network
        )
        // New wallets skip the archive lookup entirely.
        val archivedWallet = if (registersNewWalletDefaults) {
            null
        } else {
            loadArchivedWalletForRecoveryPreflight(walletMaterial.address)
        }
        if (archivedWallet != null) {
            // A material mismatch with the archive invalidates the guard and is reported as
            // InvalidIdentity.
            try {
                requireExactArchivedWalletMaterial(
                    archived = archivedWallet,
                    mnemonic = mnemonic,
                    network = network,
                    material = walletMaterial
                )
            } catch (error: IllegalStateException) {
                walletGuardRuntime.authority.invalidateFailClosed()
                throw WalletGuardLifecycleException(WalletGuardRejection.InvalidIdentity)
            }
            val restoredSummary = activateSavedWalletGuarded(archivedWallet.address)
            return CreatedWallet(summary = restoredSummary, mnemonic = archivedWallet.mnemonic)
        }
        // The revision is prepared before anything changes. The stored wallet then takes its
        // public key, address and createdAt from the prepared identity and revision.
        val preparedRevision = walletGuardRuntime.prepareNewWalletRevision(
            network = network.wireName,
            address = walletMaterial.address,
            publicKeyHex = walletMaterial.publicKeyHex,
            nowMillis = nowMillis().coerceAtLeast(1L)
        ).requireAllowed()
        val previousWallet = loadActiveWalletForRecoveryPreflight()
        receiveRouteMirrorStore.clear()
        previousWallet?.let { activeWallet ->
            beforeWalletReplacement?.invoke(activeWallet.toSummary())
        }
        val wallet = StoredWallet(
            mnemonic = mnemonic,
            privateKeyHex = walletMaterial.privateKeyHex,
            publicKeyHex = preparedRevision.identity.publicKeyHex,
            address = preparedRevision.identity.address,
            network = network.wireName,
            createdAtMillis = preparedRevision.walletRevision
        )
        // replaceGuardedWalletLocalScope requires RemoveCompleteTuple and otherwise throws
        // IllegalArgumentException before touching anything.
        val d6ClearPolicy = DirectInviteD6WalletTransitionPolicy.forReplacement(
            activeWallet = previousWallet,
            replacement = wallet
        )
        replaceGuardedWalletLocalScope(
            activeWallet = previousWallet,
            targetWallet = wallet,
            directInviteD6Policy = d6ClearPolicy
        )
        val walletSummary = wallet.toSummary()
        // Activation comes only after Room and secure storage hold the new wallet.
        walletGuardRuntime.activatePreparedWalletFresh(wallet, preparedRevision).requireAllowed()
        if (registersNewWalletDefaults && walletV2Configuration.privateReceiveEnabled) {
            privateReceiveSettingsStore.registerNewWallet(wallet.address)
        }
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return CreatedWallet(
            summary = walletSummary,
            mnemonic = mnemonic
        )
    }

    private fun requireExactArchivedWalletMaterial(
        archived: StoredWallet,
        mnemonic: String,
        network: CoreNetwork,
        material: NativeWalletMaterial
    ) {
        // Mnemonics are compared after normalisation and networks exactly; keys and addresses are
        // trimmed and compared ignoring case. Any difference throws IllegalStateException through
        // check.
        check(
            normalizeMnemonic(archived.mnemonic) == normalizeMnemonic(mnemonic) &&
                archived.network == network.wireName &&
                archived.address.trim().equals(material.address.trim(), ignoreCase = true) &&
                archived.publicKeyHex.trim().equals(material.publicKeyHex.trim(), ignoreCase = true) &&
                archived.privateKeyHex.trim().equals(material.privateKeyHex.trim(), ignoreCase = true)
        ) { "archived_wallet_material_mismatch" }
    }

    private suspend fun replaceGuardedWalletLocalScope(
        activeWallet: StoredWallet?,
        targetWallet: StoredWallet,
        directInviteD6Policy: DirectInviteD6ClearPolicy
    ) {
        // Deactivates the guard, or invalidates it when nothing is active. One Room transaction
        // then clears wallet-scoped data and writes the target row. Finally the target is saved to
        // secure storage as active and archived.
        require(directInviteD6Policy == DirectInviteD6ClearPolicy.RemoveCompleteTuple)
        try {
            if (activeWallet != null) {
                walletGuardRuntime.deactivateForWalletReplacement(
                    wallet = activeWallet,
                    persistedSessionLoggedOut = store.isSessionLoggedOut()
                ).requireAllowed()
            } else {
                walletGuardRuntime.authority.invalidateFailClosed()
            }
            database.withTransaction {
                database.clearWalletScopedData(
                    keepWallet = false,
                    directInviteD6Policy = directInviteD6Policy
                )
                database.walletDao().upsert(targetWallet.toSummary().toEntity())
            }
        } catch (error: Throwable) {
            // Any failure leaves the authority invalidated before rethrowing, so a half-finished
            // switch does not keep an active handle.
            walletGuardRuntime.authority.invalidateFailClosed()
            throw error
        }
        try {
            store.saveActiveAndArchived(targetWallet)
        } catch (error: Throwable) {
            walletGuardRuntime.authority.invalidateFailClosed()
            throw error
        }
    }

    // Hides the stored wallet while the session is logged out.
    internal fun activeStoredWallet(): StoredWallet? = store.load()?.takeUnless { store.isSessionLoggedOut() }

    // Function-form twins of the extensions below, for callers that pass the value as an argument.
    internal fun toSummary(wallet: StoredWallet): WalletSummary = wallet.toSummary()

    @JvmName("toEntityOf")
    private fun toEntity(summary: WalletSummary): WalletEntity = summary.toEntity()

    // Unwraps a guard result or throws WalletGuardLifecycleException with the rejection reason.
    internal fun <T> requireAllowed(result: WalletGuardResult<T>): T = result.requireAllowed()

    private fun StoredWallet.toSummary(): WalletSummary = WalletSummary(
        address = address,
        publicKeyHex = publicKeyHex,
        network = coreNetwork(),
        createdAtMillis = createdAtMillis
    )

    // Preflight failures invalidate the guard and become InvalidRevision lifecycle exceptions.
    private fun loadActiveWalletForRecoveryPreflight(): StoredWallet? =
        try {
            store.loadForRecoveryRevisionPreflight()
        } catch (error: SecureWalletRevisionPreflightException) {
            walletGuardRuntime.authority.invalidateFailClosed()
            throw WalletGuardLifecycleException(WalletGuardRejection.InvalidRevision)
        }

    private fun loadArchivedWalletForRecoveryPreflight(address: String): StoredWallet? =
        try {
            store.loadArchivedWalletForRecoveryRevisionPreflight(address)
        } catch (error: SecureWalletRevisionPreflightException) {
            walletGuardRuntime.authority.invalidateFailClosed()
            throw WalletGuardLifecycleException(WalletGuardRejection.InvalidRevision)
        }

    private fun WalletSummary.toEntity(): WalletEntity = WalletEntity(
        address = address,
        publicKeyHex = publicKeyHex,
        network = network.wireName,
        createdAtMillis = createdAtMillis
    )

    // Example: "  Abandon   ABILITY\nable " becomes "abandon ability able"; whitespace-only input
    // becomes an empty string.
    internal fun normalizeMnemonic(mnemonic: String): String =
        mnemonic.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ")

    private fun <T> WalletGuardResult<T>.requireAllowed(): T = when (this) {
        is WalletGuardResult.Allowed -> value
        is WalletGuardResult.GuardRejected -> throw WalletGuardLifecycleException(reason)
    }
}

/**
 * Default margin for send validation: the request must stay valid for more than 60,000 ms past
 * now.
 */
private const val DEFAULT_MIN_SEND_VALIDITY_MILLIS = 60_000L
