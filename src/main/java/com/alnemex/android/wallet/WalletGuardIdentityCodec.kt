/*
 * Checks that a wallet's network, address and public key are well formed, lowercases them, and
 * hashes them with SHA-256 into a lowercase hex binding hash. A second step hashes that binding
 * hash together with a positive revision and a 32-byte nonce into a session epoch hash. Each hash
 * input is a domain tag followed by its fields, joined by single zero bytes. Bad input comes back
 * as GuardRejected instead of an exception. The walletBindingHash from derive is the value
 * deriveSessionEpochHash expects.
 */
package com.alnemex.android.wallet

import com.alnemex.android.data.StoredWallet
import java.security.MessageDigest

object WalletGuardIdentityCodec {
    /**
     * deriveSessionEpochHash needs a nonce of exactly this many bytes; any other size returns
     * NonceUnavailable.
     */
    const val sessionNonceBytes: Int = 32

    private const val bindingDomain = "alnemex_wallet_binding_v1"
    private const val epochDomain = "alnemex_wallet_session_epoch_v1"
    /**
     * A SHA-256 digest is 32 bytes, which is 64 hex characters; public keys must also be this
     * length.
     */
    private const val hashHexCharacters = 64

    fun derive(wallet: StoredWallet): WalletGuardResult<WalletGuardIdentity> = derive(
        network = wallet.network,
        address = wallet.address,
        publicKeyHex = wallet.publicKeyHex,
    )

    fun derive(
        network: String,
        address: String,
        publicKeyHex: String,
    ): WalletGuardResult<WalletGuardIdentity> {
        if (network != "mainnet" && network != "testnet") return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
        // This check runs before decoding, so empty strings, whitespace, control characters and
        // non-ASCII characters are rejected.
        if (!address.isPrintableAsciiWithoutWhitespace()) return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
        val hasLower = address.any { it in 'a'..'z' }
        val hasUpper = address.any { it in 'A'..'Z' }
        if (hasLower && hasUpper) return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
        val decoded = KaspaAddress.decode(address) ?: return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
        // Maps the network name to the hrp that the decoded address must carry.
        val expectedNetwork = when (network) {
            "mainnet" -> KaspaNetwork.Mainnet.hrp
            "testnet" -> KaspaNetwork.Testnet.hrp
            else -> return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
        }
        // The public key may be hex in either case here; it is lowercased later.
        if (decoded.hrp != expectedNetwork || publicKeyHex.length != hashHexCharacters || !publicKeyHex.allAsciiHex()) {
            return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity)
        }
        // Lowercasing means the uppercase and lowercase forms of one wallet produce the same
        // binding hash.
        val canonicalAddress = address.asciiLowercase()
        val canonicalPublicKey = publicKeyHex.asciiLowercase()
        val binding = walletBindingPreimage(network, canonicalAddress, canonicalPublicKey)
        return WalletGuardResult.Allowed(
            WalletGuardIdentity(
                network = network,
                address = canonicalAddress,
                publicKeyHex = canonicalPublicKey,
                walletBindingHash = sha256Hex(binding),
            ),
        )
    }

    fun deriveSessionEpochHash(
        walletBindingHash: String,
        walletRevision: Long,
        rawSessionNonce: ByteArray,
    ): WalletGuardResult<String> {
        // The check matches the lowercase 64-character output of sha256Hex; a revision of 0 or
        // less is rejected as InvalidRevision.
        if (walletBindingHash.length != hashHexCharacters || !walletBindingHash.allLowercaseAsciiHex() || walletRevision <= 0L) {
            return WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidRevision)
        }
        if (rawSessionNonce.size != sessionNonceBytes) return WalletGuardResult.GuardRejected(WalletGuardRejection.NonceUnavailable)
        val preimage = walletSessionEpochPreimage(walletBindingHash, walletRevision, rawSessionNonce)
        return try {
            WalletGuardResult.Allowed(sha256Hex(preimage))
        } finally {
            // The preimage contains the raw nonce, so it is zeroed even when hashing throws.
            preimage.fill(0)
        }
    }

    internal fun walletBindingPreimage(
        network: String,
        canonicalAddress: String,
        canonicalPublicKey: String,
    ): ByteArray = concatenateWithNul(
        bindingDomain.toByteArray(Charsets.UTF_8),
        network.toByteArray(Charsets.UTF_8),
        canonicalAddress.toByteArray(Charsets.UTF_8),
        canonicalPublicKey.toByteArray(Charsets.UTF_8),
    )

    internal fun walletSessionEpochPreimage(
        walletBindingHash: String,
        walletRevision: Long,
        rawSessionNonce: ByteArray,
    ): ByteArray = concatenateWithNul(
        epochDomain.toByteArray(Charsets.UTF_8),
        walletBindingHash.toByteArray(Charsets.US_ASCII),
        walletRevision.toString().toByteArray(Charsets.US_ASCII),
        rawSessionNonce,
    )

    private fun concatenateWithNul(vararg fields: ByteArray): ByteArray {
        // The size is all field bytes plus one separator between each pair; fields of 3, 7 and 64
        // bytes give 74 + 2 = 76.
        val output = ByteArray(fields.sumOf { it.size } + fields.size - 1)
        var offset = 0
        fields.forEachIndexed { index, field ->
            field.copyInto(output, offset)
            offset += field.size
            // No separator follows the last field, so the offset ends exactly at output.size.
            if (index != fields.lastIndex) output[offset++] = 0
        }
        return output
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Masking gives 0..255 and padding keeps two digits, so byte -1 becomes "ff" and 10
        // becomes "0a".
        return digest.joinToString(separator = "") { byte -> (byte.toInt() and 0xFF).toString(16).padStart(2, '0') }
    }
    private fun String.isPrintableAsciiWithoutWhitespace(): Boolean =
        isNotEmpty() && all { it.code in 0x21..0x7E }

    private fun String.allAsciiHex(): Boolean = all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    private fun String.allLowercaseAsciiHex(): Boolean = all { it in '0'..'9' || it in 'a'..'f' }

    private fun String.asciiLowercase(): String = buildString(length) {
        // Adding 32 moves 'A' (65) to 'a' (97); only ASCII capital letters change, whatever the
        // locale.
        for (character in this@asciiLowercase) append(if (character in 'A'..'Z') character + 32 else character)
    }
}
