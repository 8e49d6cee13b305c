/*
 * Reads the stored address entities for one wallet root id.
 */
package com.alnemex.android.wallet.balance

import com.alnemex.android.db.WalletAddressEntity

interface WalletBalanceRegistryReader {
  suspend fun listForRoot(walletRootId: String): List<WalletAddressEntity>
}
