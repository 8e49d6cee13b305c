package com.alnemex.android.fast

object FastTextEnvelopePlanner {
    fun inlineTextEnvelope(
        senderWallet: String,
        receiverWallet: String,
        routeAlias: String,
        payloadKind: String = "text",
        encryptedHex: String,
        recipientPublicKeyHex: String,
        createdAtMillis: Long,
    ): FastMessageEnvelope {
        // Wallets are trimmed and lowercased. A blank payload kind falls back to "text".
        val sender = senderWallet.trim().lowercase()
        val receiver = receiverWallet.trim().lowercase()
        val kind = payloadKind.trim().lowercase().ifBlank { "text" }
        return FastMessageEnvelope.create(
            fromWallet = sender,
            toWallet = receiver,
            payloadKind = kind,
            deliveryKind = FastMessageDeliveryKind.Inline,
            encrypted = encryptedEnvelope(encryptedHex, recipientPublicKeyHex),
            routeAlias = routeAlias,
            createdAtMillis = createdAtMillis,
            // Expires seven days after creation.
            expiresAtMillis = createdAtMillis + 604_800_000L,
        )
    }

    /**
     * keyId keeps the first 16 characters of sha256Hex of the key string. The key is not
     * trimmed or lowercased first, so its spelling changes the id.
     */
    fun encryptedEnvelope(
        encryptedHex: String,
        recipientPublicKeyHex: String,
    ): FastEncryptedEnvelope =
        FastEncryptedEnvelope(
            algorithm = "kasia-ecies-hex-v1",
            keyId = sha256Hex(recipientPublicKeyHex).take(16),
            nonce = "embedded",
            ciphertext = encryptedHex,
        )
}
