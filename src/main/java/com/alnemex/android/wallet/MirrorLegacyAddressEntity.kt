/*
 * Builds the legacy record for the given wallet and root, passes it to insertIfAbsent and returns
 * the entity that call yields.
 */
package com.alnemex.android.wallet

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.data.WalletRootMetadata
import com.alnemex.android.db.WalletAddressEntity

internal suspend fun WalletAddressRegistry.mirrorLegacyAddressInTransaction(
    wallet: StoredWallet,
    root: WalletRootMetadata,
): WalletAddressEntity = insertIfAbsent(
    WalletAddressRegistry.legacyRecord(wallet, root),
)
