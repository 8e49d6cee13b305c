package com.alnemex.android.wallet.communication

import com.alnemex.android.protocol.Hashing
import java.util.Locale

/**
 * One address the wallet receives Kasia messages on: its key, the account/chain/index it is
 * derived at, and for a grace route the time until which it is still accepted. The key id is the
 * first 16 hex characters of the public key's SHA-256, as on the receive-watch routes.
 */
data class WalletKasiaReceiveRoute private constructor(
    val recipientAddress: String,
    val recipientPublicKeyHex: String,
    val keyId: String,
    val source: WalletKasiaReceiveKeySource,
    val account: Int,
    val chain: Int,
    val index: Int,
    val graceUntilMillis: Long?,
) {
    companion object {
        fun create(
            recipientAddress: String,
            recipientPublicKeyHex: String,
            source: WalletKasiaReceiveKeySource,
            account: Int,
            chain: Int,
            index: Int,
            graceExpiresAtMillis: Long? = null,
        ): WalletKasiaReceiveRoute {
            val address = recipientAddress.trim().lowercase(Locale.US)
            val publicKeyHex = recipientPublicKeyHex.trim().lowercase(Locale.US)
            if (address.isEmpty() || !publicKeyHex.isLowerHex(32) || account < 0 || chain < 0 || index < 0 ||
                (source == WalletKasiaReceiveKeySource.CommunicationGrace) != (graceExpiresAtMillis != null)
            ) {
                throw WalletKasiaReceiveManifestException(WalletKasiaReceiveManifestFailure.InvalidRoute)
            }
            return WalletKasiaReceiveRoute(
                recipientAddress = address,
                recipientPublicKeyHex = publicKeyHex,
                keyId = Hashing.sha256Hex(publicKeyHex).take(16),
                source = source,
                account = account,
                chain = chain,
                index = index,
                graceUntilMillis = graceExpiresAtMillis,
            )
        }
    }
}
