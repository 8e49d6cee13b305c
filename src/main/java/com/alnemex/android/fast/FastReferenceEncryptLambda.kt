package com.alnemex.android.fast

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKasiaEncryptedMessage

/**
 * Forwards the message and conversation key unchanged to NativeAlneMexCore's UTF-8 Kasia encryption.
 */
internal class FastReferenceEncryptLambda : suspend (String, String) -> NativeKasiaEncryptedMessage {
    override suspend fun invoke(message: String, conversationKey: String): NativeKasiaEncryptedMessage = NativeAlneMexCore.encryptKasiaUtf8(message, conversationKey)
}
