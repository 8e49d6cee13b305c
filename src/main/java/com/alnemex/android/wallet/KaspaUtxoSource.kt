/*
 * Declares a suspending fetch of the UTXOs for one address string.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeKaspaUtxo

interface KaspaUtxoSource {
    suspend fun fetchUtxos(address: String): List<NativeKaspaUtxo>
}
