package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.db.DirectInviteD6ClearPolicy
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.clearWalletScopedData
import com.alnemex.android.growth.DirectInviteRecoveryV3PauseCause
import com.alnemex.android.growth.DirectInviteRecoveryV3PreDeactivationPausePort
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorStore
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository(context: Context) : WalletKnsRecoveryRouteValidator {
    private val app = context.applicationContext
    internal val database = AlneMexDatabase.get(app)
    private val store = SecureWalletStore(app)
    private val privateReceiveSettingsStore = WalletPrivateReceiveSettingsStore(app)
    private val receiveRouteMirrorStore = WalletReceiveRouteMirrorStore.forContext(app)
    internal val walletGuardRuntime: WalletGuardRuntime = WalletGuardRuntime.forContext(app)
    internal val walletAddressRegistry: WalletAddressRegistry = SqliteWalletAddressRegistry(database.walletAddressRegistryDao())
    private val directInviteRecoveryPause: DirectInviteRecoveryV3PreDeactivationPausePort? = null
    private var beforeWalletReplacement: (suspend (WalletSummary?) -> Unit)? = null

    /**
     * Receive routes are cleared both before and after the teardown, so none outlives the wallet
     * even if one is written in between.
     */
    internal suspend fun deleteWalletGuarded() {
        receiveRouteMirrorStore.clear()
        val current = loadActiveWalletForRecoveryPreflight()
        if (current == null) {
            // With no active wallet, the guard authority is invalidated fail-closed and the whole
            // store is cleared.
            walletGuardRuntime.authority.invalidateFailClosed()
            store.clear()
        } else {
            // Root metadata is read before deletion, while it can still be loaded. If loading
            // fails, it is null and the registry cleanup below is skipped.
            val currentMetadata = runCatching { store.loadWalletRootMetadata(current) }.getOrNull()
            // Deactivation must be allowed before the replacement hook or any deletion runs.
            requireAllowed(walletGuardRuntime.deactivateForWallet(current))
            beforeWalletReplacement?.invoke(current.toSummary())
            deleteSecureWalletWithIdentityOwnershipCompensation(currentMetadata) {
                store.clearActiveAndDeleteArchive(current.address)
            }
            // Best-effort cleanup; failures are ignored.
            currentMetadata?.let { metadata ->
                runCatching { walletAddressRegistry.deleteForRoot(metadata.walletRootId) }
            }
            // Failure is ignored so the scoped data clear still runs.
            runCatching { privateReceiveSettingsStore.remove(current.address) }
        }
        // Deletion keeps the preferred wallet but removes the complete direct-invite tuple.
        clearWalletScopedData(
            database = database,
            clearPreferredWallet = false,
            directInviteD6ClearPolicy = DirectInviteD6ClearPolicy.RemoveCompleteTuple,
            markLoggedOut = false
        )
        receiveRouteMirrorStore.clear()
    }

    suspend fun logoutWallet() {
        withWalletV2ExperimentalRuntimeLifecycle {
            walletGuardRuntime.withSafetyLifecycleTransition(
                ::logoutWalletGuarded,
                ::logoutWalletLegacy
            )
        }
    }

    internal suspend fun logoutWalletLegacy() {
        receiveRouteMirrorStore.clear()
        val current = store.load()
        if (current != null) {
            beforeWalletReplacement?.invoke(current.toSummary())
            // The wallet is archived before the session is flagged logged out.
            store.saveArchivedWalletLegacy(current)
            store.setSessionLoggedOutLegacy(true)
        }
        clearWalletScopedData(database, clearPreferredWallet = false)
        receiveRouteMirrorStore.clear()
    }

    internal suspend fun logoutWalletGuarded() {
        receiveRouteMirrorStore.clear()
        val current = loadActiveWalletForRecoveryPreflight()
        if (current == null) {
            walletGuardRuntime.authority.invalidateFailClosed()
        } else {
            val handle = walletGuardRuntime.authority.currentHandle()
            handle?.let {
                runCatching {
                    directInviteRecoveryPause?.pause(it, DirectInviteRecoveryV3PauseCause.Logout)
                }
            }
            requireAllowed(walletGuardRuntime.deactivateForWallet(current))
            beforeWalletReplacement?.invoke(current.toSummary())
            store.archiveAndSetLoggedOut(current)
        }

        // Unlike deletion, logout clears the preferred wallet and retains direct-invite data.
        // markLoggedOut is false because archiveAndSetLoggedOut already recorded the logout.
        clearWalletScopedData(
            database = database,
            clearPreferredWallet = true,
            directInviteD6ClearPolicy = DirectInviteD6ClearPolicy.Retain,
            markLoggedOut = false
        )
        receiveRouteMirrorStore.clear()
    }

    suspend fun unlockStoredWallet(): WalletSummary {
        return withWalletV2ExperimentalRuntimeLifecycle {
            walletGuardRuntime.withSafetyLifecycleTransition(
                ::unlockStoredWalletGuarded,
                ::unlockStoredWalletLegacy
            )
        }
    }
}
