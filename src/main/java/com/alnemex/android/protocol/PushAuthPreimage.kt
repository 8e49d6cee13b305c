package com.alnemex.android.protocol

/**
 * The text a wallet signs to authorise a push-indexer request: a tag for the request kind, then one
 * field per line in a fixed order, lists joined by commas. The same challenge nonce, timestamp and
 * expiry must go into the request itself.
 */
object PushAuthPreimage {
    fun buildWalletAuth(
        nonceHex: String,
        method: String,
        path: String,
        token: String,
        platformRoles: List<String>,
        localAddress: String,
        accounts: List<String>,
        publicKey: String,
        signerAddress: String,
        tsMs: ULong,
        expiresAtMsExclusive: ULong,
    ): String = preimage(
        "ALNEMEX_PUSH_WALLET_AUTH_V1",
        nonceHex, method, path, token, platformRoles.joinToString(","), localAddress,
        accounts.joinToString(","), publicKey, signerAddress, tsMs.toString(), expiresAtMsExclusive.toString(),
    )

    fun buildPresenceAuth(
        nonce: String,
        method: String,
        endpoint: String,
        address: String,
        senderAddress: String,
        event: String,
        pubkey: String,
        senderRouteAddress: String,
        timestampMs: ULong,
        expiresAtMs: ULong,
    ): String = preimage(
        "ALNEMEX_PUSH_PRESENCE_AUTH_V1",
        nonce, method, endpoint, address, senderAddress, event, pubkey, senderRouteAddress,
        timestampMs.toString(), expiresAtMs.toString(),
    )

    fun buildProfileAvatarAuth(
        nonce: String,
        method: String,
        path: String,
        clientPid: String,
        updatedAtMs: ULong,
        recipientAddresses: List<String>,
        pubKeyHex: String,
        address: String,
        challengeTimestampMs: Long,
        challengeExpiresAtMs: ULong,
    ): String = preimage(
        "ALNEMEX_PUSH_PROFILE_AVATAR_AUTH_V1",
        nonce, method, path, clientPid, updatedAtMs.toString(), recipientAddresses.joinToString(","),
        pubKeyHex, address, challengeTimestampMs.toString(), challengeExpiresAtMs.toString(),
    )

    // Fields are trimmed; a line break inside a field would shift the lines after it, so it is refused.
    private fun preimage(tag: String, vararg fields: String): String {
        val clean = fields.map { it.trim() }
        require(clean.none { it.contains('\n') || it.contains('\r') }) { "Push auth fields must be single-line." }
        return (listOf(tag) + clean).joinToString("\n")
    }
}
