/*
 * Pairs a decrypted payload with the receive route it came through.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.protocol.DecryptedKasiaPayload

data class WalletKasiaReceiveDecryption(
    val payload: DecryptedKasiaPayload,
    val recipient: WalletKasiaReceiveRoute,
)
