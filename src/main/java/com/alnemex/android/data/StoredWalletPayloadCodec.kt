/*
 * Converts wallets to and from string payloads; root metadata handling defaults to the JSON
 * metadata codec.
 */
package com.alnemex.android.data

interface StoredWalletPayloadCodec {
    fun encode(wallet: StoredWallet): String
    fun decode(payload: String): StoredWallet
    /**
     * Decode errors pass through unwrapped; a createdAtMillis of zero or below fails as a
     * revision.
     */
    fun decodeForRecoveryRevisionPreflight(payload: String): StoredWallet {
        val wallet = decode(payload)
        if (wallet.createdAtMillis <= 0L) throw SecureWalletRevisionPreflightException()
        return wallet
    }
    fun encodeWalletRootMetadata(metadata: WalletRootMetadata): String =
        WalletRootMetadataPayloadJsonCodec.encode(metadata)
    fun decodeWalletRootMetadata(
        payload: String,
        wallet: StoredWallet
    ): WalletRootMetadata = WalletRootMetadataPayloadJsonCodec.decode(payload, wallet)
}
