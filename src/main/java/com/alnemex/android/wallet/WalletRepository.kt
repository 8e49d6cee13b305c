package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.growth.DirectInviteRecoveryV3PreDeactivationPausePort
import com.alnemex.android.security.AlneMexPrivilegedWalletAuthorization
import com.alnemex.android.security.AlneMexPrivilegedWalletCapability
import com.alnemex.android.wallet.balance.WalletBalanceCacheStorage
import com.alnemex.android.wallet.communication.SharedPreferencesWalletReceiveRouteMirrorStore
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorStore
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator
import java.util.UUID

class WalletRepository(
    context: Context,
    private val database: AlneMexDatabase = AlneMexDatabaseProvider.get(context),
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
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val communicationBalanceStorage: WalletBalanceCacheStorage? = null,
    private val receiveRouteMirrorStore: WalletReceiveRouteMirrorStore =
        SharedPreferencesWalletReceiveRouteMirrorStore(context),
    private val walletGuardRuntime: WalletGuardRuntime = WalletGuardRuntimeProvider.get(context),
    private val directInviteRecoveryPause: DirectInviteRecoveryV3PreDeactivationPausePort? = null
) : WalletKnsRecoveryRouteValidator {
    internal val applicationContext: Context = context.applicationContext
    private val walletV2ConfigurationOverride = walletV2Configuration
    private val walletV2ExperimentalSnapshotLoader = WalletV2ExperimentalSnapshotLoader(
        store = store,
        activationStore = walletV2ExperimentalActivationStore,
        buildConfiguration = walletV2BuildConfiguration,
        protectedCapabilityProvider = walletV2ProtectedCapabilityProvider
    )
    // Property initializers run in declaration order, so this must stay after the snapshot loader
    // it receives.
    private val walletV2ExperimentalRuntimeCoordinator = WalletV2ExperimentalRuntimeCoordinator(
        experimentalRuntime = walletV2ExperimentalRuntime,
        snapshotLoader = walletV2ExperimentalSnapshotLoader,
        buildConfiguration = walletV2BuildConfiguration
    )
    private val walletV2ExperimentalAuthorizationAuthority = WalletV2ExperimentalAuthorizationAuthority(
        nowMillis = nowMillis
    )
    // Kept as a property because the constructor parameter is not declared val.
    private val walletV2ExperimentalActivationAuthorizer = walletV2ExperimentalActivationAuthorizer
    private val appContext = context.applicationContext
    private val walletAddressRegistry = WalletAddressRegistry(database)

    // The Unit parameter only gives this overload a signature distinct from the primary
    // constructor; every parameter not passed here takes its primary-constructor default.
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

    // Same as the other Unit-marked overloads, but also passes the pause port, which otherwise
    // defaults to null.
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

    var beforeWalletReplacement: (suspend (WalletSummary) -> Unit)? = null

    internal fun operationAuthorityDatabase(): AlneMexDatabase = database

    // The getter re-resolves on every read, so without an override each access reflects the
    // coordinator's current resolution rather than a cached value.
    private val walletV2Configuration: WalletV2FeatureConfiguration
        get() = walletV2ConfigurationOverride
            ?: walletV2ExperimentalRuntimeCoordinator.resolutionForCurrentWallet().newUseConfiguration

    // For operations that don't need the transition object but must still run inside a
    // begin/publish cycle.
    private suspend fun <T> withWalletV2ExperimentalRuntimeLifecycle(
        operation: suspend () -> T
    ): T = withWalletV2ExperimentalRuntimeTransition { operation() }

    // Without an explicit configuration override, the operation runs inside a runtime transition
    // that is always published afterwards; publishing failures are ignored.
    private suspend fun <T> withWalletV2ExperimentalRuntimeTransition(
        operation: suspend (WalletV2ExperimentalRuntimeTransition?) -> T
    ): T {
        // An explicit configuration override bypasses the coordinator entirely: no transition is
        // begun or published, and the operation receives null.
        if (walletV2ConfigurationOverride != null) return operation(null)
        // The transition is begun outside the try, so if beginning it throws, the operation does
        // not run and nothing is published.
        val transition = walletV2ExperimentalRuntimeCoordinator.beginTransition()
        return try {
            operation(transition)
        } finally {
            // runCatching keeps a publishing failure from escaping the finally block, where it
            // would replace the operation's own exception or discard its result.
            runCatching { walletV2ExperimentalRuntimeCoordinator.publishCurrent(transition) }
        }
    }
}
