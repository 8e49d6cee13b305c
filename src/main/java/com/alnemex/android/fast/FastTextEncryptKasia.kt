package com.alnemex.android.fast

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKasiaEncryptedMessage

/**
 * Bridges V2 transport encryption to the current native Kasia envelope primitive.
 */
internal val fastTextEncryptKasia: suspend (String, String) -> NativeKasiaEncryptedMessage =
    { recipientPublicKeyHex, plaintext -> NativeAlneMexCore.encryptKasiaUtf8(recipientPublicKeyHex, plaintext) }
