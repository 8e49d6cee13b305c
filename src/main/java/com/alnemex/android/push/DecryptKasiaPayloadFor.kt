/*
 * Binds the repository's decryptKasiaPayload into a reusable function from a string to a nullable
 * decrypted payload.
 */
package com.alnemex.android.push

import com.alnemex.android.protocol.DecryptedKasiaPayload
import com.alnemex.android.wallet.WalletRepository

internal fun decryptKasiaPayloadFor(
    repository: WalletRepository,
): (String) -> DecryptedKasiaPayload? = repository::decryptKasiaPayload
