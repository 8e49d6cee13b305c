/*
 * A balance source tied to one network and id that fetches one address record's snapshot at a
 * given observation time.
 */
package com.alnemex.android.wallet.balance

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.KaspaNetwork

interface WalletBalanceScannerSource {
    val sourceId: String

    val network: KaspaNetwork

    suspend fun fetch(
        record: WalletAddressEntity,
        observedAtMillis: Long,
    ): WalletBalanceFetchedSnapshot
}
