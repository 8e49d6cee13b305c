package com.alnemex.android.wallet

import com.alnemex.android.db.WalletAddressEntity

/**
 * Results follow candidate order; each is inserted only if absent.
 */
suspend fun WalletAddressRegistry.restoreValidated(
    candidates: List<WalletAddressEntity>,
): List<WalletAddressEntity> = candidates.map { entity ->
    insertIfAbsent(entity)
}
