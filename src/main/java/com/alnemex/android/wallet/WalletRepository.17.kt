package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.growth.DirectInviteRecoveryV3IngressClassification
import com.alnemex.android.growth.DirectInviteRecoveryV3InitialIngressOpenPrimitive
import com.alnemex.android.growth.DirectInviteRecoveryV3InitialIngressOpenResult
import com.alnemex.android.growth.DirectInviteRecoveryV3InitialIngressOpenResultFactory
import com.alnemex.android.growth.DirectInviteRecoveryV3KasiaOpenIntent
import com.alnemex.android.growth.DirectInviteRecoveryV3RuntimeGateProvider
import com.alnemex.android.growth.DirectInviteRecoveryV3WalletOwnedKasiaOpenPrimitive
import com.alnemex.android.growth.DirectInviteRecoveryV3WalletOwnedKasiaOpenResult
import com.alnemex.android.protocol.KasiaPayloadDecryptor
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeException
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeFailure
import com.alnemex.android.wallet.communication.WalletKasiaReceiveDecryption
import com.alnemex.android.wallet.communication.WalletKasiaReceiveKeySource
import com.alnemex.android.wallet.communication.WalletKasiaReceiveManifest
import com.alnemex.android.wallet.communication.WalletKasiaReceiveRoute
import com.alnemex.android.wallet.identity.WalletIdentityRotationAvailability
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator
import java.nio.charset.StandardCharsets

class WalletRepository private constructor(
    private val store: SecureWalletStore,
    internal val nowMillis: () -> Long,
    internal val walletGuardRuntime: WalletGuardRuntime,
    internal val walletAddressRegistry: WalletAddressRegistry,
) : WalletKnsRecoveryRouteValidator {
    /**
     * Exposes the private Kasia open through the primitive interface while keeping the inner class
     * private.
     */
    private inner class DirectInviteRecoveryV3WalletOwnedKasiaOpenAdapter :
        DirectInviteRecoveryV3WalletOwnedKasiaOpenPrimitive {
        override fun decryptUtf8Hex(
            expectedHandle: ActiveWalletGuardHandle,
            intent: DirectInviteRecoveryV3KasiaOpenIntent,
            encryptedHex: String,
        ): DirectInviteRecoveryV3WalletOwnedKasiaOpenResult =
            openDirectInviteRecoveryV3Kasia(expectedHandle, intent, encryptedHex)
    }

    /**
     * Exposes the private initial-ingress open through the primitive interface. A new adapter is
     * created on each request.
     */
    private inner class DirectInviteRecoveryV3InitialIngressOpenAdapter :
        DirectInviteRecoveryV3InitialIngressOpenPrimitive {
        override fun open(
            expectedHandle: ActiveWalletGuardHandle,
            candidate: DirectInviteRecoveryV3IngressClassification.DirectIntercepted,
        ): DirectInviteRecoveryV3InitialIngressOpenResult =
            openDirectInviteRecoveryV3InitialIngress(expectedHandle, candidate)
    }

    private suspend fun walletV2KasiaReceiveManifestResolution(): WalletKasiaReceiveManifestResolution? {
        // A logged-out session yields null instead of a legacy-only manifest.
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        // One timestamp serves as both the snapshot's clock and the manifest's createdAt, so the
        // two agree.
        val createdAt = nowMillis()
        val legacy = WalletKasiaReceiveRoute.create(
            recipientAddress = wallet.address,
            recipientPublicKeyHex = wallet.publicKeyHex,
            source = WalletKasiaReceiveKeySource.LegacyAccount0,
            account = 0,
            chain = 0,
            index = 0,
        )
        // When rotation is off, the manifest carries only the legacy route. The fallbacks below
        // return the same legacy-only shape with no root, registry or records.
        if (!WalletIdentityRotationAvailability.isEnabled(
                configuration = getWalletV2Configuration(),
                network = coreNetwork(wallet),
            )) {
            return WalletKasiaReceiveManifestResolution(
                manifest = WalletKasiaReceiveManifest.create(
                    presentationRoute = legacy,
                    activeCommunicationRoute = null,
                    graceCommunicationRoute = null,
                    createdAtMillis = createdAt,
                ),
                walletAddress = wallet.address,
                walletRootId = null,
                registry = null,
                currentRecord = null,
                graceRecord = null,
            )
        }
        val context = existingCommunicationAddressPoolContext()
            ?: return WalletKasiaReceiveManifestResolution(
                manifest = WalletKasiaReceiveManifest.create(
                    presentationRoute = legacy,
                    activeCommunicationRoute = null,
                    graceCommunicationRoute = null,
                    createdAtMillis = createdAt,
                ),
                walletAddress = wallet.address,
                walletRootId = null,
                registry = null,
                currentRecord = null,
                graceRecord = null,
            )
        val snapshot = walletAddressRegistry.communicationReceiveSnapshot(
            walletRootId = context.root.walletRootId,
            network = context.wallet.network,
            nowMillis = createdAt,
        ) ?: return WalletKasiaReceiveManifestResolution(
            manifest = WalletKasiaReceiveManifest.create(
                presentationRoute = legacy,
                activeCommunicationRoute = null,
                graceCommunicationRoute = null,
                createdAtMillis = createdAt,
            ),
            walletAddress = wallet.address,
            walletRootId = null,
            registry = null,
            currentRecord = null,
            graceRecord = null,
        )
        // The current identity may be "active" or "used", while the grace identity below must
        // already be "used".
        val currentMaterial = communicationIdentityMaterial(
            record = snapshot.current,
            context = context,
            allowedStates = setOf("active", "used"),
            expectsActiveIdentity = true,
        )
        val current = WalletKasiaReceiveRoute.create(
            recipientAddress = currentMaterial.address,
            recipientPublicKeyHex = currentMaterial.publicKeyHex,
            source = WalletKasiaReceiveKeySource.CommunicationCurrent,
            account = snapshot.current.account,
            chain = snapshot.current.chain,
            index = snapshot.current.addressIndex,
        )
        // A grace record without graceUntilMillis is treated as a registry conflict and throws,
        // rather than being dropped silently.
        val resolvedGrace = snapshot.grace?.let { grace ->
            val expiresAtMillis = snapshot.state.graceUntilMillis
                ?: throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.RegistryConflict)
            val graceMaterial = communicationIdentityMaterial(
                record = grace,
                context = context,
                allowedStates = setOf("used"),
                expectsActiveIdentity = false,
            )
            grace to WalletKasiaReceiveRoute.create(
                recipientAddress = graceMaterial.address,
                recipientPublicKeyHex = graceMaterial.publicKeyHex,
                source = WalletKasiaReceiveKeySource.CommunicationGrace,
                account = grace.account,
                chain = grace.chain,
                index = grace.addressIndex,
                graceExpiresAtMillis = expiresAtMillis,
            )
        }
        return WalletKasiaReceiveManifestResolution(
            manifest = WalletKasiaReceiveManifest.create(
                presentationRoute = legacy,
                activeCommunicationRoute = current,
                graceCommunicationRoute = resolvedGrace?.second,
                createdAtMillis = createdAt,
            ),
            walletAddress = wallet.address,
            walletRootId = context.root.walletRootId,
            registry = snapshot.state,
            currentRecord = snapshot.current,
            graceRecord = resolvedGrace?.first,
        )
    }

    /**
     * Returns null when the session is logged out, there is no wallet, or no candidate route
     * decrypts the payload.
     */
    suspend fun decryptKasiaPayloadForReceiveRoute(
        payload: String,
        expectedRecipientAddress: String? = null,
        expectedKeyId: String? = null,
    ): WalletKasiaReceiveDecryption? {
        // The manifest is resolved before the session and wallet are read here, so both are
        // checked again before any key is used.
        val manifest = walletV2KasiaReceiveManifest() ?: return null
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        val communicationRotationAllowed = WalletIdentityRotationAvailability.isEnabled(
            getWalletV2Configuration(),
            coreNetwork(wallet),
        )
        manifest.candidates(expectedRecipientAddress, expectedKeyId).forEach { route ->
            val material = when (route.source) {
                WalletKasiaReceiveKeySource.LegacyAccount0 -> NativeWalletMaterial(
                    privateKeyHex = wallet.privateKeyHex,
                    publicKeyHex = wallet.publicKeyHex,
                    address = wallet.address,
                )
                WalletKasiaReceiveKeySource.CommunicationCurrent,
                WalletKasiaReceiveKeySource.CommunicationGrace -> {
                    // With rotation disabled, communication routes are skipped and only the legacy
                    // account 0 key is tried.
                    if (!communicationRotationAllowed) return@forEach
                    NativeAlneMexCore.deriveWalletMaterialAtPath(
                        mnemonic = wallet.mnemonic,
                        network = coreNetwork(wallet),
                        account = route.account,
                        chain = route.chain,
                        index = route.index,
                    )
                }
            }
            // A route whose derived key does not reproduce its recorded address and public key, or
            // whose private key is not 32 bytes of canonical hex, throws DerivationMismatch
            // instead of moving on to the next candidate.
            if (!material.address.equals(route.recipientAddress, ignoreCase = true) ||
                !material.publicKeyHex.equals(route.recipientPublicKeyHex, ignoreCase = true) ||
                !isCanonicalHex(material.privateKeyHex, 32)
            ) throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.DerivationMismatch)
            // The first candidate that decrypts wins. Later routes are never derived once one
            // succeeds.
            KasiaPayloadDecryptor.decrypt(material.privateKeyHex, payload)?.let {
                return WalletKasiaReceiveDecryption(it, route)
            }
        }
        return null
    }

    internal fun directInviteRecoveryV3KasiaOpenPrimitive():
        DirectInviteRecoveryV3WalletOwnedKasiaOpenPrimitive =
        DirectInviteRecoveryV3WalletOwnedKasiaOpenAdapter()

    internal fun directInviteRecoveryV3InitialIngressOpenPrimitive():
        DirectInviteRecoveryV3InitialIngressOpenPrimitive =
        DirectInviteRecoveryV3InitialIngressOpenAdapter()

    private fun openDirectInviteRecoveryV3InitialIngress(
        expectedHandle: ActiveWalletGuardHandle,
        candidate: DirectInviteRecoveryV3IngressClassification.DirectIntercepted,
    ): DirectInviteRecoveryV3InitialIngressOpenResult {
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GateOff
        }
        // The handle must still be exactly the caller's, and the candidate must come from the
        // classifier, before any wallet data is loaded.
        if (!candidate.isClassifierProduced() ||
            walletGuardRuntime.authority.currentHandle() != expectedHandle ||
            store.isSessionLoggedOut()
        ) return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        // WalletGuardLifecycleException is caught before the general catch, so lifecycle failures
        // map to GuardRejected. Any other failure requires a security terminal.
        val activeWallet = try {
            loadActiveWalletForRecoveryPreflight()
                ?: return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        } catch (e: WalletGuardLifecycleException) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        } catch (e: Exception) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.SecurityTerminalRequired
        }
        val allowedIdentity = WalletGuardIdentityCodec.derive(activeWallet) as? WalletGuardResult.Allowed<WalletGuardIdentity>
            ?: return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        // Both the binding hash and the wallet revision (createdAtMillis) must match the handle. A
        // wallet replaced under the same handle is rejected.
        if (allowedIdentity.value?.walletBindingHash != expectedHandle.walletBindingHash ||
            activeWallet.createdAtMillis != expectedHandle.walletRevision
        ) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        }
        // The exact outer wire bytes are decoded as UTF-8 for the decryptor. A thrown error and a
        // null result both end as SecurityTerminalRequired.
        val outerWireBytes = candidate.exactOuterWire().exactBytes()
        val decryptedEnvelope = try {
            KasiaPayloadDecryptor.decrypt(
                privateKeyHex = activeWallet.privateKeyHex,
                payload = String(outerWireBytes, StandardCharsets.UTF_8),
            )
        } catch (e: Exception) {
            null
        } ?: return DirectInviteRecoveryV3InitialIngressOpenResult.SecurityTerminalRequired
        val payloadBytes = decryptedEnvelope.plaintext.toByteArray(StandardCharsets.UTF_8)
        // The size limit counts UTF-8 bytes of the plaintext, not characters, so multi-byte text
        // reaches 43781 sooner. Empty plaintext, a blank alias or any other payload type fails.
        val isContextualMessageEnvelope = decryptedEnvelope.type == KasiaPayloadType.ContextualMessage &&
            !decryptedEnvelope.alias.isNullOrBlank() &&
            payloadBytes.isNotEmpty() &&
            payloadBytes.size <= 43781
        if (!isContextualMessageEnvelope) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.SecurityTerminalRequired
        }
        // Gate, guard and wallet are checked again after the open, since they may have changed meanwhile.
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GateOff
        }
        if (walletGuardRuntime.authority.currentHandle() != expectedHandle || store.isSessionLoggedOut()) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        }
        // Unlike the preflight, every exception here, lifecycle ones included, requires a security
        // terminal.
        val postOpenWallet = try {
            loadActiveWalletForRecoveryPreflight()
                ?: return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        } catch (e: Exception) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.SecurityTerminalRequired
        }
        // The reloaded wallet must equal the one whose key opened the envelope. Otherwise the
        // plaintext is discarded.
        if (postOpenWallet != activeWallet) return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        // Gate and handle are checked once more after the reload, right before the result leaves
        // this method.
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GateOff
        }
        if (walletGuardRuntime.authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3InitialIngressOpenResult.GuardRejected
        }
        return DirectInviteRecoveryV3InitialIngressOpenResultFactory.opened(
            requireNotNull(decryptedEnvelope.alias),
            payloadBytes,
        )
    }

}
