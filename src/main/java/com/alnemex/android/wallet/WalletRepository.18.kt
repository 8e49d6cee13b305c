package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.growth.DirectInviteRecoveryV3KasiaOpenIntent
import com.alnemex.android.growth.DirectInviteRecoveryV3RuntimeGateProvider
import com.alnemex.android.growth.DirectInviteRecoveryV3WalletOwnedKasiaOpenResult
import com.alnemex.android.wallet.identity.WalletIdentityProfileRuntime
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator
import java.util.Locale
import java.util.concurrent.CancellationException

class WalletRepository private constructor(
    private val applicationContext: Context,
    private val store: SecureWalletStore,
    internal val walletGuardRuntime: WalletGuardRuntime,
) : WalletKnsRecoveryRouteValidator {

    /**
     * Returns Opened only if the gate, guard handle, session and active wallet are unchanged both
     * before and after native decryption. Any drift during the call gives GateOff or
     * GuardRejected, and the decrypted text is then dropped.
     */
    private fun openDirectInviteRecoveryV3Kasia(
        expectedHandle: ActiveWalletGuardHandle,
        intent: DirectInviteRecoveryV3KasiaOpenIntent,
        encryptedHex: String,
    ): DirectInviteRecoveryV3WalletOwnedKasiaOpenResult {
        // The gate is checked before touching the store so a disabled feature never loads key
        // material.
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GateOff
        }
        if (
            !intent.isPlannerProduced ||
            !intent.authority.matches(expectedHandle) ||
            walletGuardRuntime.authority.currentHandle() != expectedHandle
        ) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        if (store.isSessionLoggedOut()) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        val firstWallet = try {
            loadActiveWalletForRecoveryPreflight()
                ?: return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        } catch (_: WalletGuardLifecycleException) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        } catch (_: Exception) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.SecurityTerminalRequired
        }
        val firstIdentity = when (val derived = WalletGuardIdentityCodec.derive(firstWallet)) {
            is WalletGuardResult.Allowed -> derived.value
            is WalletGuardResult.GuardRejected ->
                return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        // The handle's walletRevision is compared against the wallet's creation time, so a
        // re-created wallet with the same binding hash is still rejected.
        if (
            firstIdentity.walletBindingHash != expectedHandle.walletBindingHash ||
            firstWallet.createdAtMillis != expectedHandle.walletRevision
        ) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GateOff
        }
        if (walletGuardRuntime.authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        val utf8Hex = try {
            // Any native failure, including a malformed encryptedHex, is treated as terminal
            // rather than a guard rejection.
            NativeAlneMexCore.decryptKasiaUtf8Hex(firstWallet.privateKeyHex, encryptedHex)
        } catch (_: Exception) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.SecurityTerminalRequired
        }
        // Re-validate gate, guard handle and wallet after decryption.
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GateOff
        }
        if (
            walletGuardRuntime.authority.currentHandle() != expectedHandle ||
            !intent.authority.matches(expectedHandle)
        ) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        if (store.isSessionLoggedOut()) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        val finalWallet = try {
            loadActiveWalletForRecoveryPreflight()
                ?: return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        } catch (_: WalletGuardLifecycleException) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        } catch (_: Exception) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.SecurityTerminalRequired
        }
        val finalIdentity = when (val derived = WalletGuardIdentityCodec.derive(finalWallet)) {
            is WalletGuardResult.Allowed -> derived.value
            is WalletGuardResult.GuardRejected ->
                return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        // Equality with firstWallet ensures the decrypting key belongs to the wallet still active
        // afterwards. A wallet swapped during decryption is rejected even if its hash still
        // matched.
        if (
            finalWallet != firstWallet ||
            finalIdentity.walletBindingHash != expectedHandle.walletBindingHash ||
            finalWallet.createdAtMillis != expectedHandle.walletRevision
        ) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GateOff
        }
        if (walletGuardRuntime.authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected
        }
        return DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.Opened(utf8Hex)
    }

    suspend fun contextualPushRoutes(): List<ContextualPushRouteRegistration> {
        // With no active wallet, no routes are registered.
        val wallet = activeStoredWallet() ?: return emptyList()
        val receiver = wallet.address.trim().lowercase(Locale.ROOT)
        // The receiver's own address is excluded so it never counts as a trusted peer.
        val peerAddresses = trustedContextualPushPeerAddresses(setOf(receiver))
        return contextualPushRoutes(peerAddresses, receiver)
    }

    private suspend fun trustedContextualPushSenderAddresses(
        stablePeerAddresses: List<String>,
        network: CoreNetwork,
        observedAtMillis: Long,
        excludedAddresses: Set<String>,
    ): List<String> {
        val resolver = WalletIdentityProfileRuntime.syncTargetResolver(
            applicationContext,
            getWalletV2Configuration()
        )
        return stablePeerAddresses
            .flatMap { value ->
                val peerAddress = value.trim().lowercase(Locale.US)
                val remoteDomains = try {
                    resolver.resolve(
                        stablePeerAddress = peerAddress,
                        network = network,
                        observedAtMillis = observedAtMillis,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Throwable) {
                    null
                }
                WalletV2ContextualSenderAddressPolicy.authorizedAddresses(
                    stablePeerAddress = peerAddress,
                    remoteDomains = remoteDomains,
                    network = network,
                    excludedAddresses = excludedAddresses,
                )
            }
            .distinct()
    }

}
