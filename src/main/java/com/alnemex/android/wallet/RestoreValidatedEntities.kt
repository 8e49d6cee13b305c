/*
 * Passes each candidate through insertIfAbsent in list order and returns the resulting entities in
 * that order.
 */
package com.alnemex.android.wallet

import com.alnemex.android.db.WalletAddressEntity

internal suspend fun WalletAddressRegistry.restoreValidatedInTransaction(
    candidates: List<WalletAddressEntity>,
): List<WalletAddressEntity> = candidates.map { entity ->
    insertIfAbsent(entity)
}
