package com.alnemex.android.profile

import android.content.Context

import com.alnemex.android.chat.ProcessOwnedSendAuthorityRejectedException
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.fast.FastLocalAuthorityRejectedException
import com.alnemex.android.fast.FastSendResult
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import com.alnemex.android.wallet.WalletGuardIdentityCodec
import com.alnemex.android.wallet.WalletGuardResult
import com.alnemex.android.wallet.WalletRepository

import java.util.concurrent.CancellationException

class ProfileAvatarV2Coordinator internal constructor(
    private val appContext: Context,
    private val walletRepository: WalletRepository,
    private val database: AlneMexDatabase,
    private val sender: FastTextSendUseCase,
    private val featureConfiguration: ProfileAvatarV2FeatureConfiguration,
    private val capabilityStore: ProfileAvatarV2CapabilityStore,
    private val transportState: ProfileAvatarV2TransportStateStore,
) {
    private suspend fun sendInternal(
        conversation: ConversationEntity,
        payload: String,
        binding: ActiveAvatarBinding
    ): AvatarInternalSendOutcome {
        // Push permission is checked before the contact check, and either failing returns Denied
        // without calling the sender.
        if (!pushOutboundAllowedNow()) {
            return AvatarInternalSendOutcome.Denied
        }
        if (!isActiveContact(conversation.peerAddress)) {
            return AvatarInternalSendOutcome.Denied
        }
        // CancellationException is rethrown so coroutine cancellation is not turned into an
        // outcome by runCatching. Authority rejections become Denied; any other error becomes
        // Failed.
        val result = runCatching {
            sender.sendInlinePayloadForExpectedOwner(
                conversation,
                payload,
                "internal",
                null,
                false,
                false,
                binding.walletScope,
                binding.expectedProcessOwnedOwner()
            )
        }.getOrElse { error ->
            return when (error) {
                is CancellationException -> throw error
                is ProcessOwnedSendAuthorityRejectedException -> AvatarInternalSendOutcome.Denied
                is FastLocalAuthorityRejectedException -> AvatarInternalSendOutcome.Denied
                else -> AvatarInternalSendOutcome.Failed
            }
        }
        return when (result) {
            is FastSendResult.RemoteDurable -> {
                // A durable remote send with zero targets is reported separately, so callers can
                // tell "stored remotely" from "reached a target".
                if (result.targetCount > 0) AvatarInternalSendOutcome.RemoteDurableWithTarget
                else AvatarInternalSendOutcome.RemoteDurableWithoutTarget
            }

            is FastSendResult.LocallyQueued -> AvatarInternalSendOutcome.Queued
            is FastSendResult.Rejected -> AvatarInternalSendOutcome.Denied
        }
    }

    private fun pushOutboundAllowedNow(): Boolean {
        // Availability is refreshed first so the gate is read against current state rather than a
        // cached value.
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        return AlneMexPushPermissionGate.outboundAllowed
    }
    private fun requesterResponseCommitBindingIsCurrent(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        response: ProfileAvatarResponseV2,
        expectedPending: PendingAvatarRequest,
        nowMillis: Long
    ): Boolean {
        // The binding is re-derived from its own authority rather than trusted as passed in. A
        // null snapshot makes peerAuthorityIsHeld false and the wallet and owner comparisons
        // mismatch.
        val currentBinding = activeBindingSnapshot(
            binding.ownerAuthority,
            binding.peerAuthorityIsHeld
        )
        return isProfileAvatarV2RequesterResponseAdmissionValid(
            ProfileAvatarV2RequesterResponseAdmission(
                bindingWalletScope = binding.walletScope,
                currentWalletScope = currentBinding?.walletScope,
                bindingPresentationOwner = binding.presentationOwner,
                currentPresentationOwner = currentBinding?.presentationOwner,
                peerWalletAddress = stablePeer,
                expectedPending = expectedPending,
                currentPending = transportState.pendingRequest(
                    binding.walletScope,
                    response.requestId,
                    nowMillis
                ),
                responseRequestId = response.requestId,
                responseFromWalletAddress = response.ownerAddress,
                responseToWalletAddress = response.recipientAddress,
                responseExpiresAtMillis = response.expiresAtMillis,
                nowMillis = nowMillis,
                peerAuthorityIsHeld = currentBinding != null &&
                    binding.peerAuthorityIsHeld(),
                avatarSystemEnabled = featureConfiguration.canRequestFrom(true),
                requesterCapability = capabilityStore.capabilityFor(
                    binding.walletScope,
                    stablePeer,
                    nowMillis
                )
            )
        )
    }
    /**
     * This snapshot only checks that an already held authority is still current. It captures no
     * new token and takes no operation pin.
     */
    private fun activeBindingSnapshot(
        expectedAuthority: DirectChatLocalAuthorityToken?,
        peerAuthorityIsHeld: () -> Boolean
    ): ActiveAvatarBinding? {
        // A missing authority or a released peer authority yields null before any wallet lookup.
        if (expectedAuthority == null || !peerAuthorityIsHeld()) return null
        if (!DirectChatLocalAuthorityRuntime.controller.isCurrent(expectedAuthority)) {
            return null
        }
        val storedWallet = walletRepository.loadStoredWallet() ?: return null
        val identity = when (
            val token =
                WalletGuardIdentityCodec.derive(
                    storedWallet.network,
                    storedWallet.address,
                    storedWallet.publicKeyHex
                )
        ) {
            is WalletGuardResult.Allowed -> token.value
            is WalletGuardResult.GuardRejected -> return null
        }
        // Address, binding hash and revision (the wallet's createdAtMillis) must all match the
        // authority, and the owner fence must still agree. A re-created or replaced wallet
        // therefore invalidates the binding.
        if (
            identity.address != expectedAuthority.walletAddress ||
            identity.walletBindingHash != expectedAuthority.walletBindingHash ||
            storedWallet.createdAtMillis != expectedAuthority.walletRevision ||
            !ProfileAvatarV2OwnerAuthorityFence.isCurrent(
                context = appContext,
                walletAddress = expectedAuthority.walletAddress,
                walletBindingHash = expectedAuthority.walletBindingHash,
                walletRevision = expectedAuthority.walletRevision
            )
        ) {
            return null
        }
        // An address that normalizes to an empty string yields null instead of a binding with an
        // empty scope.
        return ActiveAvatarBinding(
            walletScope = normalizedAddress(identity.address),
            presentationOwner = normalizedAddress(identity.address),
            ownerAuthority = expectedAuthority,
            peerAuthorityIsHeld = peerAuthorityIsHeld
        ).takeIf { it.walletScope.isNotEmpty() && it.presentationOwner.isNotEmpty() }
    }

    /**
     * With no expectedAuthority, any current authority for the stored wallet is accepted. The
     * default peer check always passes.
     */
    private suspend fun activeBinding(
        expectedAuthority: DirectChatLocalAuthorityToken? = null,
        peerAuthorityIsHeld: () -> Boolean = { true }
    ): ActiveAvatarBinding? {
        // This early check avoids loading the wallet when peer authority is already gone. It is
        // checked again under the pin because it can change in between.
        if (!peerAuthorityIsHeld()) return null
        val storedWallet = walletRepository.loadStoredWallet() ?: return null
        val identity = when (
            val token =
                WalletGuardIdentityCodec.derive(
                    storedWallet.network,
                    storedWallet.address,
                    storedWallet.publicKeyHex
                )
        ) {
            is WalletGuardResult.Allowed -> token.value
            is WalletGuardResult.GuardRejected -> return null
        }
        val token = DirectChatLocalAuthorityRuntime.controller.captureCurrent(
            database = database,
            expectedWalletAddress = identity.address
        ) ?: return null
        // The freshly captured token must describe the same wallet revision as the stored wallet.
        if (identity.walletBindingHash != token.walletBindingHash ||
            storedWallet.createdAtMillis != token.walletRevision
        ) {
            return null
        }
        // The operation pin keeps the captured authority stable while the binding is validated.
        val pin = DirectChatLocalAuthorityRuntime.controller
            .acquireOperationPin(database, token)
            ?: return null
        // use releases the pin on every path, including the early null returns.
        return pin.use {
            if (
                !pin.isCurrent() ||
                !peerAuthorityIsHeld() ||
                !ProfileAvatarV2OwnerAuthorityFence.ensureCurrent(
                    context = appContext,
                    walletAddress = token.walletAddress,
                    walletBindingHash = token.walletBindingHash,
                    walletRevision = token.walletRevision
                )
            ) {
                return@use null
            }
            // The expected authority is compared only after the pin holds, so a match cannot go
            // stale during validation.
            if (expectedAuthority != null && token != expectedAuthority) return@use null
            ActiveAvatarBinding(
                walletScope = normalizedAddress(identity.address),
                presentationOwner = normalizedAddress(identity.address),
                ownerAuthority = token,
                peerAuthorityIsHeld = peerAuthorityIsHeld
            ).takeIf { it.walletScope.isNotEmpty() && it.presentationOwner.isNotEmpty() }
        }
    }

}
