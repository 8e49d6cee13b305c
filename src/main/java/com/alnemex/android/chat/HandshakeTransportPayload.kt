/*
 * Turns handshake JSON into wire hex on the IO dispatcher. The native core encrypts the JSON for
 * the recipient's public key, then KasiaPayload wraps the encrypted hex as a handshake.
 */
package com.alnemex.android.chat

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.protocol.KasiaPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HandshakeTransportPayload(
    private val recipientPublicKeyHex: String,
    private val handshakeJson: String,
) {
    suspend operator fun invoke(): String =
        withContext(Dispatchers.IO) {
            KasiaPayload.handshakeWireHex(
                NativeAlneMexCore.encryptKasiaUtf8(
                    recipientPublicKeyHex,
                    handshakeJson,
                ).encryptedHex,
            )
        }
}
