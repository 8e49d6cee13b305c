/*
 * Records one discovery scan for an address that is already stored. It loads the row, and if the
 * address was used it updates the state and usage timestamps. It always sets the scan time, then
 * upserts the validated row and reads it back.
 */
package com.alnemex.android.wallet

import com.alnemex.android.db.WalletAddressEntity
import java.util.Locale
import kotlin.math.max

internal suspend fun WalletAddressRegistry.recordDiscoveryActivityInTransaction(
    address: String,
    observedAtMillis: Long,
    lastTransactionAtMillis: Long?,
    used: Boolean,
): WalletAddressEntity {
    // The lookup key is trimmed and lower-cased with Locale.US, so spelling variants reach one
    // row.
    val normalized = address.trim().lowercase(Locale.US)
    require(normalized.isNotEmpty())
    require(observedAtMillis >= 0L)
    require(lastTransactionAtMillis == null || lastTransactionAtMillis >= 0L)
    val dao = database.walletAddressDao()
    // An unknown address throws IllegalArgumentException instead of creating a row.
    val current = requireNotNull(dao.get(normalized))
    val updated = if (used) {
        // A null transaction time falls back to the observation time, so null with 5000 gives txAt
        // 5000.
        val txAt = lastTransactionAtMillis ?: observedAtMillis
        current.copy(
            // Retired and archived addresses keep their state even when activity is seen.
            state = current.state.takeIf { it == "retired" || it == "archived" } ?: "used",
            firstSeenAtMillis = current.firstSeenAtMillis ?: txAt,
            lastUsedAtMillis = max(current.lastUsedAtMillis ?: 0L, txAt),
        )
    } else {
        current
    }.copy(lastScannedAtMillis = observedAtMillis)
    dao.upsert(WalletAddressRegistry.validated(updated))
    // Reading back returns the row as stored after validation rather than the local copy.
    return checkNotNull(dao.get(normalized)) {
        "Wallet address discovery update did not persist"
    }
}
