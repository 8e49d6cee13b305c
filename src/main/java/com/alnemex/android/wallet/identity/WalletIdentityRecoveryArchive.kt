package com.alnemex.android.wallet.identity

/** The encrypted recovery archive: the sealed, signed recovery payload as lowercase hex. */
data class WalletIdentityRecoveryArchive(
    val ciphertextHex: String,
) {
    fun canonicalJson(): String = WalletIdentityRecoveryCodec.canonicalJson(this)

    override fun toString(): String = "WalletIdentityRecoveryArchive(ciphertextHex=[redacted])"
}
