package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.wallet.communication.WalletCommunicationContextualTransactionSigner
import com.alnemex.android.wallet.communication.WalletCommunicationRuntime
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeException
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeFailure
import com.alnemex.android.wallet.communication.WalletCommunicationSignature
import com.alnemex.android.wallet.identity.WalletIdentityIntegration
import com.alnemex.android.wallet.identity.WalletIdentityIntegrationException
import com.alnemex.android.wallet.identity.WalletIdentityIntegrationFailure
import com.alnemex.android.wallet.identity.WalletIdentityRotationAvailability
import com.alnemex.android.wallet.identity.WalletIdentitySurfaceBindingMode
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator
import java.util.Locale

class WalletRepository(
    private val store: SecureWalletStore,
) : WalletKnsRecoveryRouteValidator {

    suspend fun signWalletV2CommunicationRawUtf8(
        message: String,
        surface: WalletAddressSurface,
    ): WalletCommunicationSignature? {
        // Only surfaces that target the Identity context can be signed through the communication
        // identity.
        if (surface.targetContext != WalletAddressContext.Identity) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.UnsupportedSurface)
        }
        // A missing pool context or active record yields null, not an error.
        val communicationContext = existingCommunicationAddressPoolContext() ?: return null
        val record = activeCommunicationIdentityRecord(communicationContext) ?: return null
        WalletCommunicationRuntime.validateMessage(message)
        val (route, material) = communicationRoute(surface, record, communicationContext)
        // The native signer gets only a 32-byte key in canonical hex.
        if (!isCanonicalHex(material.privateKeyHex, 32)) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.DerivationMismatch)
        }
        val signature = NativeAlneMexCore.signRawUtf8Schnorr(
            privateKeyHex = material.privateKeyHex,
            rawUTF8Message = message,
        )
        // The new signature is verified against the route's public key, so a private key that does
        // not match the route fails here instead of producing an unusable signature.
        if (!isCanonicalHex(signature, 64) ||
            !NativeAlneMexCore.verifyRawUtf8Schnorr(
                publicKeyHex = route.publicKeyHex,
                rawUTF8Message = message,
                signatureHex = signature,
            )
        ) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.SignatureVerificationFailed
            )
        }
        return WalletCommunicationSignature(
            route = route,
            signatureHex = signature.lowercase(),
        )
    }

    fun walletV2GroupAccount0Binding(): WalletGroupAccount0Binding? {
        // A logged-out session counts as no wallet, even if one is still stored.
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        return groupAccount0Binding(wallet)
    }

    fun signWalletV2GroupRawUtf8(
        message: String,
        expectedRoute: WalletAddressRoute,
    ): WalletCommunicationSignature? {
        WalletCommunicationRuntime.validateMessage(message)
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        val binding = groupAccount0Binding(wallet)
        // A route that differs from the current wallet's group route is a conflict rather than a
        // silent re-target.
        if (binding.route != expectedRoute) {
            throw WalletIdentityIntegrationException(
                WalletIdentityIntegrationFailure.StateConflict
            )
        }
        if (!isCanonicalHex(wallet.privateKeyHex, 32)) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.DerivationMismatch
            )
        }
        val signature = NativeAlneMexCore.signRawUtf8Schnorr(
            privateKeyHex = wallet.privateKeyHex,
            rawUTF8Message = message,
        ).trim().lowercase(Locale.US)
        if (!isCanonicalHex(signature, 64) ||
            !NativeAlneMexCore.verifyRawUtf8Schnorr(
                publicKeyHex = binding.publicKeyHex,
                rawUTF8Message = message,
                signatureHex = signature,
            )
        ) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.SignatureVerificationFailed
            )
        }
        return WalletCommunicationSignature(
            route = binding.route,
            signatureHex = signature,
        )
    }

    suspend fun walletV2ChatSenderRoute(): WalletAddressRoute? {
        val legacyRoute = walletAddressRoute(WalletAddressSurface.Chat) ?: return null
        // When rotation is off for this network, chat keeps sending from the legacy route.
        if (!WalletIdentityRotationAvailability.isEnabled(
                getWalletV2Configuration(),
                legacyRoute.network,
            )
        ) {
            return legacyRoute
        }
        val preliminary = WalletIdentityIntegration.outboundBinding(
            surface = WalletAddressSurface.Chat,
            legacyRoute = legacyRoute,
            communicationRoute = null,
            configuration = getWalletV2Configuration(),
        )
        return walletV2ChatSenderSelection(legacyRoute, preliminary).first
    }

    /**
     * Groups always use the Legacy context, which matches signing with the stored wallet key
     * below.
     */
    private fun groupAccount0Binding(wallet: StoredWallet): WalletGroupAccount0Binding =
        WalletGroupAccount0Binding(
            route = WalletAddressRouter(wallet).route(
                surface = WalletAddressSurface.Groups,
                context = WalletAddressContext.Legacy,
            ),
        )

    suspend fun walletV2ProfileOutboundBinding(): WalletProfileOutboundBinding? {
        val legacyRoute = walletAddressRoute(WalletAddressSurface.Profile) ?: return null
        return WalletProfileOutboundBindingSelector.select(
            legacyRoute = legacyRoute,
            configuration = getWalletV2Configuration(),
            communicationRouteResolver = lookup@{
                // Null from this lookup leaves the choice of binding to the selector.
                val communicationContext = existingCommunicationAddressPoolContext() ?: return@lookup null
                val record = activeCommunicationIdentityRecord(communicationContext) ?: return@lookup null
                communicationRoute(
                    WalletAddressSurface.Profile,
                    record,
                    communicationContext,
                ).first
            },
        )
    }

    suspend fun signWalletV2ProfileRawUtf8(
        message: String,
        expectedRoute: WalletAddressRoute,
    ): String? {
        WalletCommunicationRuntime.validateMessage(message)
        val binding = walletV2ProfileOutboundBinding() ?: return null
        if (binding.route != expectedRoute) {
            throw WalletIdentityIntegrationException(
                WalletIdentityIntegrationFailure.StateConflict
            )
        }
        val signature = when (binding.surfaceBinding.mode) {
            WalletIdentitySurfaceBindingMode.CommunicationIdentity -> {
                val signed = signWalletV2CommunicationRawUtf8(message, WalletAddressSurface.Profile)
                    ?: throw WalletIdentityIntegrationException(
                        WalletIdentityIntegrationFailure.StateConflict
                    )
                // The communication route is resolved again inside the call above, so the route it
                // actually signed for is checked again against the caller's route.
                if (signed.route != expectedRoute) {
                    throw WalletIdentityIntegrationException(
                        WalletIdentityIntegrationFailure.StateConflict
                    )
                }
                signed.signatureHex
            }
            WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled,
            WalletIdentitySurfaceBindingMode.LegacyIdentityUnavailable,
            -> signRawUtf8(message) ?: return null
            else -> throw WalletIdentityIntegrationException(
                WalletIdentityIntegrationFailure.StateConflict
            )
        }
        // Both branches end here, so a legacy-path signature is also normalized and verified
        // against the key of expectedRoute before it is returned.
        val canonicalSignature = signature.trim().lowercase(Locale.US)
        // A Schnorr signature is 64 bytes, i.e. 128 lowercase hex characters.
        if (canonicalSignature.length != 128 ||
            !canonicalSignature.all { it in '0'..'9' || it in 'a'..'f' } ||
            !NativeAlneMexCore.verifyRawUtf8Schnorr(
                publicKeyHex = expectedRoute.publicKeyHex,
                rawUTF8Message = message,
                signatureHex = canonicalSignature,
            )
        ) {
            throw WalletIdentityIntegrationException(
                WalletIdentityIntegrationFailure.StateConflict
            )
        }
        return canonicalSignature
    }

    suspend fun walletV2ChatTransactionSigner(
        expectedSenderAddress: String? = null,
    ): WalletCommunicationContextualTransactionSigner? {
        // The expected sender is trimmed and lowercased; a value that is blank after trimming is
        // rejected rather than treated as absent.
        val expectedSender = expectedSenderAddress?.trim()?.lowercase(Locale.ROOT)?.also {
            if (it.isBlank()) {
                throw WalletIdentityIntegrationException(
                    WalletIdentityIntegrationFailure.StateConflict
                )
            }
        }
        // With no chat route, a named sender is a conflict, while no expectation just yields null.
        val legacyRoute = walletAddressRoute(WalletAddressSurface.Chat) ?: run {
            if (expectedSender != null) {
                throw WalletIdentityIntegrationException(
                    WalletIdentityIntegrationFailure.StateConflict
                )
            }
            return null
        }
        // When the caller already expects the legacy chat address, no contextual signer is
        // returned, and this happens before the rotation check.
        if (expectedSender == legacyRoute.address) return null
        if (!WalletIdentityRotationAvailability.isEnabled(
                getWalletV2Configuration(),
                legacyRoute.network,
            )
        ) {
            // Rotation is off, so no contextual sender can exist, and a named sender cannot be
            // met.
            if (expectedSender != null) {
                throw WalletIdentityIntegrationException(
                    WalletIdentityIntegrationFailure.StateConflict
                )
            }
            return null
        }
        val preliminary = WalletIdentityIntegration.outboundBinding(
            surface = WalletAddressSurface.Chat,
            legacyRoute = legacyRoute,
            communicationRoute = null,
            configuration = getWalletV2Configuration(),
        )
        val (selectedRoute, contextualMaterial) = walletV2ChatSenderSelection(
            legacyRoute = legacyRoute,
            preliminary = preliminary,
        )
        // A named sender needs contextual material, and the selected route's address must equal
        // it; a legacy fallback with no material counts as a conflict.
        if (expectedSender != null &&
            (contextualMaterial == null || selectedRoute.address != expectedSender)
        ) {
            throw WalletIdentityIntegrationException(
                WalletIdentityIntegrationFailure.StateConflict
            )
        }
        return contextualMaterial?.let { material ->
            WalletCommunicationContextualTransactionSigner(
                route = selectedRoute,
                material = material,
            )
        }
    }

}
