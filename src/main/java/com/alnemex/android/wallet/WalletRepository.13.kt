package com.alnemex.android.wallet

import android.content.Context
import androidx.room.withTransaction
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.db.DirectInviteD6ClearPolicy
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorStore
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository(
    context: Context,
) : WalletKnsRecoveryRouteValidator {
    private val store = SecureWalletStore(context)
    private val database = AlneMexDatabase.get(context)
    private val receiveRouteMirrorStore = WalletReceiveRouteMirrorStore(SecureWalletStore(context))
    private val walletGuardRuntime = WalletGuardRuntime.get(context.applicationContext)

    private var beforeWalletReplacement: (suspend (WalletSummary?) -> Unit)? = null

    suspend fun deleteSavedWallet(address: String) {
        walletGuardRuntime.withSafetyLifecycleTransition(
            legacyGuardStep = { deleteSavedWalletLegacy(address) },
            guardStep = { deleteSavedWalletGuarded(address) },
        )
    }

    private suspend fun activateSavedWalletGuarded(address: String): WalletSummary {
        val targetWallet = loadArchivedWalletForRecoveryPreflight(address)
            ?: throw IllegalArgumentException("Gespeicherte Wallet wurde nicht gefunden.")
        val activeWallet = loadActiveWalletForRecoveryPreflight()
        val directInviteD6Policy = DirectInviteD6WalletTransitionPolicy.forReplacement(
            current = activeWallet,
            intended = targetWallet,
        )

        // Full replacement order: prepare the target first, so a rejection leaves the mirror, hook
        // and local scope untouched; activation comes only after the local scope is swapped.
        if (directInviteD6Policy == DirectInviteD6ClearPolicy.RemoveCompleteTuple) {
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
            // Mirror sync is best-effort; any failure is swallowed and the switch still returns
            // the summary.
            runCatching { synchronizeWalletV2ReceiveRouteMirror() }
            return summary
        }

        // Every other policy needs an active wallet; with none, this throws IllegalStateException.
        val committedActiveWallet = checkNotNull(activeWallet)
        // Outside full replacement, only the already active wallet can be re-activated; any other
        // target invalidates the authority before failing.
        if (committedActiveWallet != targetWallet) {
            walletGuardRuntime.authority.invalidateFailClosed()
            throw WalletGuardLifecycleException(WalletGuardRejection.InvalidIdentity)
        }

        val logicalSessionLoggedOut = store.isSessionLoggedOut
        val committedActiveScope = database.walletDao().getWallet()
        val targetScope = toEntity(toSummary(targetWallet))

        // Logged-out re-entry: the local scope must already match, then the same wallet is
        // deactivated and freshly re-activated.
        if (logicalSessionLoggedOut) {
            if (committedActiveScope != targetScope) {
                walletGuardRuntime.authority.invalidateFailClosed()
                throw WalletGuardLifecycleException(WalletGuardRejection.StaleHandle)
            }

            val targetRevision = requireAllowed(walletGuardRuntime.prepareExistingWallet(targetWallet))
            requireAllowed(
                walletGuardRuntime.deactivateForWalletReplacement(
                    outgoingWallet = committedActiveWallet,
                    allowUnfinalizedEquivalentReplacement = true,
                ),
            )
            requireAllowed(walletGuardRuntime.activatePreparedWalletFresh(targetWallet, targetRevision))

            try {
                store.isSessionLoggedOut = false
            } catch (throwable: Throwable) {
                walletGuardRuntime.authority.invalidateFailClosed()
                throw throwable
            }

            runCatching { synchronizeWalletV2ReceiveRouteMirror() }
            return toSummary(targetWallet)
        }

        val derivedIdentity = when (val derived = WalletGuardIdentityCodec.derive(targetWallet)) {
            is WalletGuardResult.Allowed -> derived.value
            is WalletGuardResult.GuardRejected -> {
                walletGuardRuntime.authority.invalidateFailClosed()
                throw WalletGuardLifecycleException(derived.reason)
            }
        }
        val activeHandle = walletGuardRuntime.authority.currentHandle()
            ?: throw WalletGuardLifecycleException(WalletGuardRejection.NoActiveAuthority)

        // The live handle's revision must equal the target's createdAtMillis.
        if (
            activeHandle.walletBindingHash != derivedIdentity.walletBindingHash ||
            activeHandle.walletRevision != targetWallet.createdAtMillis
        ) {
            walletGuardRuntime.authority.invalidateFailClosed()
            throw WalletGuardLifecycleException(WalletGuardRejection.StaleHandle)
        }

        // Only a missing scope row is repaired; a different existing row counts as stale.
        if (committedActiveScope != targetScope) {
            if (committedActiveScope != null) {
                walletGuardRuntime.authority.invalidateFailClosed()
                throw WalletGuardLifecycleException(WalletGuardRejection.StaleHandle)
            }

            // Missing local scope: write the target scope, failing closed on any error.
            try {
                database.withTransaction {
                    // The scope read above happens outside this transaction, so re-check for a row
                    // here; throwing rolls the transaction back without overwriting a scope that
                    // appeared meanwhile.
                    if (database.walletDao().getWallet() != null) {
                        throw WalletGuardLifecycleException(WalletGuardRejection.StaleHandle)
                    }
                    database.walletDao().replaceWallet(targetScope)
                }
            } catch (throwable: Throwable) {
                walletGuardRuntime.authority.invalidateFailClosed()
                throw throwable
            }
        }

        return toSummary(targetWallet)
    }
}
