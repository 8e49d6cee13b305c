/*
 * Signs transactions that carry a contextual payload, using wallet material bound to the chat
 * identity route. Construction checks that the route and the material agree and that the private
 * key is 64 lowercase hex characters, so a signer exists only for that branch. Each signing call
 * validates the payload and parameters, confirms every UTXO pays to the route address's script,
 * hands signing to the native core, and then checks that the returned payload matches the one
 * requested.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.wallet.WalletAddressContext
import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletAddressRouteSource
import com.alnemex.android.wallet.WalletAddressSurface
import java.util.Locale

class WalletCommunicationContextualTransactionSigner(
    val route: WalletAddressRoute,
    private val material: NativeWalletMaterial
) {
    /**
     * Any mismatch between route fields, the identity branch and the material throws
     * DerivationMismatch before the object can be used.
     */
    init {
        if (route.surface != WalletAddressSurface.Chat ||
            route.requestedContext != WalletAddressContext.Identity ||
            route.effectiveContext != WalletAddressContext.Identity ||
            route.source != WalletAddressRouteSource.CommunicationIdentity ||
            route.account != WalletCommunicationAddressBranch.Identity.account ||
            route.chain != WalletCommunicationAddressBranch.Identity.chain ||
            route.address != material.address ||
            route.publicKeyHex != material.publicKeyHex ||
            !material.privateKeyHex.isCanonicalHex(32)
        ) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.DerivationMismatch)
        }
    }

    fun signContextualPayloadTransaction(
        payloadHex: String,
        utxos: List<NativeKaspaUtxo>,
        feeMultiplier: Double,
        changeOutputCount: Int,
        feePolicy: NativeKaspaFeePolicy
    ): NativeSignedContextualMessageTransaction {
        val normalizedPayload = payloadHex.trim().lowercase(Locale.US)
        // The payload must already be trimmed and lowercase, non-empty, with an even count of hex
        // digits, so "0A" fails because lowercasing changes it. The fee multiplier must be finite
        // and at least 1.0, and the change output count must be positive.
        if (normalizedPayload != payloadHex ||
            normalizedPayload.isEmpty() ||
            normalizedPayload.length % 2 != 0 ||
            !normalizedPayload.all { it in '0'..'9' || it in 'a'..'f' } ||
            utxos.isEmpty() ||
            !feeMultiplier.isFinite() ||
            feeMultiplier < 1.0 ||
            changeOutputCount <= 0
        ) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.InvalidMessage)
        }
        val expectedScript = NativeAlneMexCore.kaspaScriptPublicKeyHex(route.address).lowercase(Locale.US)
        // The script comparison ignores case, and a single UTXO with another script rejects the
        // whole set.
        if (utxos.any { it.scriptPublicKeyHex.lowercase(Locale.US) != expectedScript }) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.DerivationMismatch)
        }

        val signed = NativeAlneMexCore.signContextualPayloadTransaction(
            privateKeyHex = material.privateKeyHex,
            senderAddress = route.address,
            payloadHex = normalizedPayload,
            utxos = utxos,
            feeMultiplier = feeMultiplier,
            changeOutputCount = changeOutputCount,
            feePolicy = feePolicy
        )
        // Rejects a signed result whose payload differs from the requested one.
        if (signed.payloadHex.lowercase(Locale.US) != normalizedPayload) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.SignatureVerificationFailed)
        }
        return signed
    }

    /**
     * True only for lowercase hex of exactly twice expectedBytes characters, so 32 bytes needs 64
     * characters.
     */
    private fun String.isCanonicalHex(expectedBytes: Int): Boolean =
        length == expectedBytes * 2 && all { it in '0'..'9' || it in 'a'..'f' }
}
