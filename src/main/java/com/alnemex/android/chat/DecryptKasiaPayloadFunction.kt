/*
 * Wraps WalletRepository.decryptKasiaPayload as a plain function from a hex payload to a nullable
 * decrypted payload.
 */
package com.alnemex.android.chat

import com.alnemex.android.protocol.DecryptedKasiaPayload
import com.alnemex.android.wallet.WalletRepository

internal class DecryptKasiaPayloadFunction(private val receiver: WalletRepository) : (String) -> DecryptedKasiaPayload? { override fun invoke(payloadHex: String): DecryptedKasiaPayload? = receiver.decryptKasiaPayload(payloadHex) }
