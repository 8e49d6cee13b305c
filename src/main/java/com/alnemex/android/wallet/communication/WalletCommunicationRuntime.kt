/*
 * Validates chat messages and builds the identity address route from a stored address record and
 * freshly derived wallet material. route accepts only surfaces whose target context is identity.
 * It then requires the record to pass registry validation unchanged and to sit on the identity
 * branch in an active or used state, active for identity, not for receive, and not exposed to
 * contacts. Next it checks that the derived address and public key equal the stored ones, and that
 * the address decodes as a public-key address whose prefix and payload match the record's 32-byte
 * key. Each failed check throws a WalletCommunicationRuntimeException with its own failure kind.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletAddressContext
import com.alnemex.android.wallet.WalletAddressRegistry
import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletAddressRouteSource
import com.alnemex.android.wallet.WalletAddressSurface
import java.util.Locale

object WalletCommunicationRuntime {
    /**
     * The limit is measured in UTF-8 bytes, 1,048,576, so a message of 400,000 three-byte
     * characters (1,200,000 bytes) is rejected.
     */
    const val MaximumMessageUtf8Bytes: Int = 1024 * 1024

    fun validateMessage(message: String) {
        val bytes = message.toByteArray(Charsets.UTF_8)
        // Empty messages and any message containing a NUL character are also rejected.
        if (message.isEmpty() ||
            bytes.size > MaximumMessageUtf8Bytes ||
            message.contains('\u0000')
        ) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.InvalidMessage)
        }
    }

    fun route(
        surface: WalletAddressSurface,
        record: WalletAddressEntity,
        derivedMaterial: NativeWalletMaterial
    ): WalletAddressRoute {
        if (surface.targetContext != WalletAddressContext.Identity) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.UnsupportedSurface)
        }
        // A validation failure yields null, and a record that validation would alter also fails
        // the equality check below.
        val validatedRecord = runCatching { WalletAddressRegistry.validated(record) }
            .getOrNull()
        if (validatedRecord != record ||
            record.account != WalletCommunicationAddressBranch.Identity.account ||
            record.chain != WalletCommunicationAddressBranch.Identity.chain ||
            record.compartment != "identity" ||
            record.role != WalletCommunicationAddressBranch.Identity.role ||
            record.state !in setOf("active", "used") ||
            !record.activeForIdentity ||
            record.activeForReceive ||
            record.exposedToContacts
        ) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.RegistryConflict)
        }

        // Derived values are trimmed and lowercased, while record values are compared as stored,
        // so a record with uppercase characters fails.
        val expectedAddress = derivedMaterial.address.trim().lowercase(Locale.US)
        val expectedPublicKey = derivedMaterial.publicKeyHex.trim().lowercase(Locale.US)
        val expectedPublicKeyBytes = decodeCanonicalHex(record.publicKeyHex)
        val decodedAddress = KaspaAddress.decode(record.address)
        // Any network other than mainnet expects the testnet prefix.
        val addressHrp = if (record.network == CoreNetwork.Mainnet.wireName) "kaspa" else "kaspatest"
        if (expectedAddress != record.address ||
            expectedPublicKey != record.publicKeyHex ||
            expectedPublicKeyBytes == null ||
            expectedPublicKeyBytes.size != 32 ||
            decodedAddress?.type != KaspaAddressType.PubKey ||
            decodedAddress.hrp != addressHrp ||
            !decodedAddress.payload.contentEquals(expectedPublicKeyBytes)
        ) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.DerivationMismatch)
        }

        return WalletAddressRoute(
            surface = surface,
            requestedContext = WalletAddressContext.Identity,
            effectiveContext = WalletAddressContext.Identity,
            source = WalletAddressRouteSource.CommunicationIdentity,
            address = record.address,
            publicKeyHex = record.publicKeyHex,
            network = if (record.network == CoreNetwork.Testnet.wireName) {
                CoreNetwork.Testnet
            } else {
                CoreNetwork.Mainnet
            },
            account = record.account,
            chain = record.chain,
            index = record.addressIndex
        )
    }

    private fun decodeCanonicalHex(value: String): ByteArray? {
        // Accepts only lowercase hex. Odd length or any other character returns null, so "abc"
        // returns null.
        if (value.length % 2 != 0 || value.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        return runCatching {
            ByteArray(value.length / 2) { index ->
                value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }.getOrNull()
    }
}
