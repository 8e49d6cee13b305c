/*
 * Holds one received direct-chat decryption together with its decoded plaintext and the parsed
 * chat payload.
 */
package com.alnemex.android.chat

import com.alnemex.android.protocol.DecryptedKasiaPayload
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.wallet.communication.WalletKasiaReceiveDecryption

data class DirectChatReceiveDecryption(
    val decryption: WalletKasiaReceiveDecryption,
    val plaintext: String,
    val parsedPayload: ParsedAlneMexChatPayload
) {
    /**
     * Recomputed on each access by copying the decrypted payload with the decoded plaintext
     * swapped in.
     */
    val normalizedPayload: DecryptedKasiaPayload
        get() = decryption.payload.copy(plaintext = plaintext)
}
