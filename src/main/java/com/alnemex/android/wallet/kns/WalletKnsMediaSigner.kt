/*
 * Signs media payloads for a single wallet identity: each call validates the payload, checks that
 * the descriptor and key material still match the bound route and identity sequence, and has the
 * authorization ledger turn the authorization into the message to sign. The core then signs that
 * message and verifies the signature before the result is returned. Every failure is raised
 * through failMedia.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.WalletAddressRoute
import java.util.Locale

internal class WalletKnsMediaSigner(
    route: WalletAddressRoute,
    material: NativeWalletMaterial,
    private val identitySequence: Long,
    private val authorizationLedger: WalletKnsMediaAuthorizationLedger,
    private val core: WalletKnsMediaSigningCore,
) : WalletKnsMediaSigning {
    private val route: WalletAddressRoute = route.copy()
    private val privateKeyHex = material.privateKeyHex
    private val publicKeyHex = material.publicKeyHex
    private val address = material.address
    private val lock = Any()

    /**
     * Runs under a single lock, so concurrent calls pass one at a time through the checks, the
     * ledger and the core.
     */
    override fun sign(
        payload: WalletKnsMediaPayload,
        authorization: WalletKnsMediaAuthorization,
        nowMillis: Long,
    ): WalletKnsMediaSigningResult = synchronized(lock) {
        payload.validate(nowMillis)
        val descriptor = payload.descriptor
        validateBoundState(descriptor)
        // Reached only after both validation steps, so a payload or owner mismatch throws before
        // the ledger sees the authorization.
        val message = authorizationLedger.consume(authorization, descriptor, nowMillis)
        // Trimmed and lowercased with Locale.US so the device locale cannot change how the hex is
        // cased. It must then pass isLowerMediaHex at 128 characters (64 bytes) and verify against
        // the public key with the same message.
        val signatureHex = mediaCoreCall { core.signRawUtf8(privateKeyHex, message) }.trim().lowercase(Locale.US)
        if (!signatureHex.isLowerMediaHex(SignatureHexLength) ||
            !mediaCoreCall { core.verifyRawUtf8(publicKeyHex, message, signatureHex) }
        ) {
            failMedia(WalletKnsMediaFailure.SignerStateChanged)
        }
        WalletKnsMediaSigningResult(
            descriptorSha256 = Hashing.sha256Hex(message),
            route = route,
            identitySequence = identitySequence,
            signingMessage = message,
            signatureHex = signatureHex,
        )
    }

    /**
     * Owner or sequence mismatches and a negative sequence are reported as InvalidOwner. Key
     * material that no longer matches the route, or a private key that fails isLowerMediaHex at 64
     * characters, is reported as SignerStateChanged.
     */
    private fun validateBoundState(descriptor: WalletKnsMediaDescriptor) {
        if (!WalletKnsRouteValidator.isCommunication(route) ||
            descriptor.ownerRoute != route ||
            descriptor.identitySequence != identitySequence ||
            identitySequence < 0
        ) failMedia(WalletKnsMediaFailure.InvalidOwner)
        if (address != route.address || publicKeyHex != route.publicKeyHex || !privateKeyHex.isLowerMediaHex(PrivateKeyHexLength)) {
            failMedia(WalletKnsMediaFailure.SignerStateChanged)
        }
    }

    companion object {
        /**
         * Same as the constructor, with NativeAlneMexCoreWalletKnsMediaSigningCore passed as the
         * core.
         */
        fun native(
            route: WalletAddressRoute,
            material: NativeWalletMaterial,
            identitySequence: Long,
            authorizationLedger: WalletKnsMediaAuthorizationLedger,
        ): WalletKnsMediaSigner = WalletKnsMediaSigner(
            route,
            material,
            identitySequence,
            authorizationLedger,
            NativeAlneMexCoreWalletKnsMediaSigningCore,
        )
    }
}

private const val PrivateKeyHexLength = 64
private const val SignatureHexLength = 128

// Any unexpected core failure is reported as a changed signer state.
private fun <T> mediaCoreCall(block: () -> T): T = try {
    block()
} catch (error: WalletKnsMediaException) {
    // A media exception from the block is rethrown unchanged, so it keeps its own failure kind.
    // Throwables that are not Exception, such as Error, are not caught.
    throw error
} catch (_: Exception) {
    failMedia(WalletKnsMediaFailure.SignerStateChanged)
}
