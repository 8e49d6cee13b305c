/*
 * Reconciles the Room wallet owner row with the secure store before the guard authority is
 * activated. It loads the secure wallet, derives its guard identity, and compares it with the Room
 * row and the authority's current handle. If loading or derivation fails, it invalidates the
 * authority fail-closed and returns a rejection. If the data agree, it is allowed as is. If they
 * disagree, it clears wallet-scoped rows and re-seeds them from the secure store. If a matching
 * handle exists but no row, it only restores the row.
 */
package com.alnemex.android.wallet

import androidx.room.withTransaction
import com.alnemex.android.data.SecureWalletRevisionPreflightException
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.DirectInviteD6ClearPolicy
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.WalletEntity
import com.alnemex.android.db.clearWalletScopedData

/**
 * 60_000 ms is one minute.
 */
const val paymentRequestV2MinimumSendValidityMillis: Long = 60_000L

suspend fun reconcileGuardedWalletRoomOwnerBeforeAuthorityActivation(
    database: AlneMexDatabase,
    secureWalletStore: SecureWalletStore,
    walletGuardRuntime: WalletGuardRuntime,
): WalletGuardResult<StoredWallet?> {
    val storedWallet = try {
        secureWalletStore.loadForRecoveryRevisionPreflight()
    } catch (e: SecureWalletRevisionPreflightException) {
        walletGuardRuntime.authority.invalidateFailClosed()
        return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidRevision)
    }
    val expectedIdentity = storedWallet?.let {
        when (val identity = WalletGuardIdentityCodec.derive(it)) {
            is WalletGuardResult.Allowed -> identity.value
            is WalletGuardResult.GuardRejected -> {
                walletGuardRuntime.authority.invalidateFailClosed()
                return identity
            }
        }
    }
    val activeRow = database.walletDao().getWallet()
    val activeRowIdentity = activeRow?.let {
        WalletGuardIdentityCodec.derive(it.network, it.address, it.publicKeyHex)
    }

    val activeHandle = walletGuardRuntime.authority.currentHandle()
    // A handle counts as exact only when its binding hash equals the derived identity's hash and
    // its revision equals the stored createdAtMillis. For example, a revision of 1000 matches only
    // a createdAtMillis of 1000.
    val exactIdentityHandlePresent = expectedIdentity != null &&
        storedWallet != null &&
        activeHandle != null &&
        activeHandle.walletBindingHash == expectedIdentity.walletBindingHash &&
        activeHandle.walletRevision == storedWallet.createdAtMillis
    // The reconciliation branch is skipped only when Room has no row and the handle matches
    // exactly. An existing row is always checked against the secure store.
    if (
        activeRow != null ||
        !exactIdentityHandlePresent
    ) {
        return when {
            // If neither store holds a wallet, there is nothing to reconcile.
            storedWallet == null && activeRow == null -> WalletGuardResult.Allowed(null)

            // The row is kept only if its derived identity and creation time both equal the secure
            // store's.
            storedWallet != null &&
                activeRow != null &&
                activeRowIdentity == WalletGuardResult.Allowed(requireNotNull(expectedIdentity)) &&
                activeRow.createdAtMillis == storedWallet.createdAtMillis ->
                WalletGuardResult.Allowed(storedWallet)

            else -> {
                // Room and the secure store disagree: drop all wallet-scoped rows
                // and re-seed the owner row from the secure store, if any.
                walletGuardRuntime.authority.invalidateFailClosed()
                database.withTransaction {
                    database.clearWalletScopedData(false, DirectInviteD6ClearPolicy.RemoveCompleteTuple)
                    // With no secure wallet, the tables are left empty and the result is
                    // Allowed(null).
                    val identity = expectedIdentity ?: return@withTransaction null
                    database.walletDao().upsert(
                        WalletEntity(
                            identity.address,
                            identity.publicKeyHex,
                            identity.network,
                            requireNotNull(storedWallet).createdAtMillis,
                        ),
                    )
                }
                WalletGuardResult.Allowed(storedWallet)
            }
        }
    }

    // Reaching this point means activeRow is null and exactIdentityHandlePresent is true, so both
    // values are non-null.
    val expected = requireNotNull(expectedIdentity)
    val authority = requireNotNull(storedWallet)
    return try {
        // The active handle already matches the secure store, so only the missing
        // owner row is restored; direct-invite D6 data is retained.
        database.withTransaction {
            database.clearWalletScopedData(false, DirectInviteD6ClearPolicy.Retain)
            database.walletDao().upsert(
                WalletEntity(
                    expected.address,
                    expected.publicKeyHex,
                    expected.network,
                    authority.createdAtMillis,
                ),
            )
        }
        WalletGuardResult.Allowed(storedWallet)
    } catch (e: Exception) {
        walletGuardRuntime.authority.invalidateFailClosed()
        WalletGuardResult.GuardRejected(WalletGuardRejection.PersistenceUnavailable)
    }
}
