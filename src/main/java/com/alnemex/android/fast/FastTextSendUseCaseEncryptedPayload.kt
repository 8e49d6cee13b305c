package com.alnemex.android.fast

import com.alnemex.android.core.NativeKasiaEncryptedMessage

/** Encrypts the prepared plaintext for the recipient's public key. */
internal suspend fun FastTextSendUseCase.encryptPreparedPayload(
    recipientPublicKeyHex: String,
    encryptedPlaintext: String,
): NativeKasiaEncryptedMessage = encryptPayload(
    recipientPublicKeyHex,
    encryptedPlaintext,
)
