/*
 * Decides whether to send an internal control payload to a direct chat peer and sends it through
 * the fast text path. ensureAdvertised first checks push permission, the stored wallet, the
 * current direct-chat authority and the avatar owner fence. It then takes a pooled mutex keyed by
 * wallet binding and peer, and runs FastDirectAuxiliaryCapabilityBootstrapper with callbacks
 * defined here. Those callbacks re-check authority before planning a binding, ask the transport
 * state store whether to advertise, send through FastTextSendUseCase, and look up earlier
 * finalization handoff records by dedupe key.
 */
package com.alnemex.android.fast

import android.content.Context
import com.alnemex.android.chat.ProcessOwnedSendExpectedOwner
import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.profile.ProfileAvatarV2CapabilityStore
import com.alnemex.android.profile.ProfileAvatarV2FeatureConfiguration
import com.alnemex.android.profile.ProfileAvatarV2FeatureFlags
import com.alnemex.android.profile.ProfileAvatarV2OwnerAuthorityFence
import com.alnemex.android.profile.ProfileAvatarV2TransportStateStore
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FastDirectAuxiliaryCapabilityBootstrapRuntime(
    context: Context,
    internal val database: AlneMexDatabase,
    private val walletRepository: WalletRepository,
    internal val featureConfiguration: ProfileAvatarV2FeatureConfiguration = ProfileAvatarV2FeatureFlags.buildConfiguration,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private val appContext = context.applicationContext
    internal val capabilityStore = ProfileAvatarV2CapabilityStore(appContext)
    private val transportState = ProfileAvatarV2TransportStateStore(appContext)
    internal val finalizationHandoffStore = FastLocalFinalizationRuntime.store(appContext)
    internal val directChatAuthority = DirectChatLocalAuthorityRuntime.controller
    /**
     * One sender instance is reused for every sendControl call made through this runtime.
     */
    private val sender = FastTextSendUseCase(walletRepository, database)

    suspend fun ensureAdvertised(
        conversation: ConversationEntity,
        frozenAuthority: FastLocalFinalizationAuthority? = null,
    ): FastDirectAuxiliaryCapabilityBootstrapResult {
        // The push gate is checked before the wallet is loaded, so a blocked push state returns a
        // skipped result without touching wallet or authority state.
        if (!pushOutboundAllowedNow()) {
            return skippedBootstrapResult()
        }
        // A missing wallet, wallet address or captured authority is reported as skipped, not
        // failed.
        val wallet = walletRepository.loadStoredWallet() ?: return skippedBootstrapResult()
        val walletAddress = wallet.address ?: return skippedBootstrapResult()
        val authorityToken =
            directChatAuthority.captureCurrent(database, walletAddress) ?: return skippedBootstrapResult()
        val currentAuthority = authorityToken.toFastLocalFinalizationAuthority()
        // When the caller passes a frozen authority it must equal the one captured now, and a
        // mismatch throws instead of returning a result. So whenever this point is passed,
        // authority is value-equal to currentAuthority.
        if (
            frozenAuthority != null &&
            currentAuthority != frozenAuthority
        ) {
            throw FastLocalAuthorityRejectedException("capability_bootstrap_frozen_authority")
        }
        val authority = frozenAuthority ?: currentAuthority
        // A failed owner fence is the only early exit here that returns Failed rather than a
        // skipped result.
        if (
            !ProfileAvatarV2OwnerAuthorityFence.ensureCurrent(
                context = appContext,
                ownerAddress = authority.ownerAddress,
                walletBindingHash = authority.walletBindingHash,
                walletRevision = authority.walletRevision,
            )
        ) {
            return FastDirectAuxiliaryCapabilityBootstrapResult(
                outcome = FastDirectAuxiliaryCapabilityBootstrapOutcome.Failed,
            )
        }
        // The key uses the wallet's own address together with the authority's binding hash and
        // revision. A new wallet revision therefore maps to a separate key for the same peer.
        val mutex = bootstrapMutex(
            walletAddress,
            authority.walletBindingHash,
            authority.walletRevision,
            conversation.peerAddress,
        )
        // The whole bootstrapper run happens under the lock, so two calls with the same key never
        // advertise at the same time. Unrelated keys can also share one of the 64 locks and then
        // wait on each other.
        mutex.withLock {
            return FastDirectAuxiliaryCapabilityBootstrapper(
                resolveBinding = { row, requestedAt ->
                    val capturedAuthority = directChatAuthority.captureCurrent(database, walletAddress)
                        ?: return@FastDirectAuxiliaryCapabilityBootstrapper null
                    if (capturedAuthority != authorityToken) {
                        // resolveBinding captures authority again each time it is invoked. If the
                        // token no longer equals the one taken at entry, it returns no binding
                        // instead of planning with a changed wallet.
                        return@FastDirectAuxiliaryCapabilityBootstrapper null
                    }
                    planDirectFastAuxiliaryCapabilityBinding(
                        walletScope = capturedAuthority.walletAddress,
                        peerAddress = row.peerAddress,
                        activeContact = isActiveContact(row.peerAddress),
                        avatarAdvertiseEnabled = featureConfiguration.advertiseEnabled,
                        avatarInstallationInstanceId = capabilityStore.installationInstanceId(),
                        observedAtMillis = requestedAt,
                        expectedWalletScope = walletAddress,
                    )
                },
                shouldAdvertise = { binding, requestedAt ->
                    transportState.shouldAdvertiseCapability(
                        walletScope = binding.walletScope,
                        peerAddress = binding.peerAddress,
                        instanceId = binding.advertisementInstanceId,
                        nowMillis = requestedAt,
                    )
                },
                sendControl = { row, payload, binding, deliveryId ->
                    sendControl(
                        conversation = row,
                        payload = payload,
                        expectedWalletAddress = binding.walletScope,
                        expectedFinalizationAuthority = authority,
                        semanticDedupeKey = deliveryId,
                        capabilityAdvertisementInstanceId = binding.advertisementInstanceId,
                    )
                },
                findPersistedClaim = { _, deliveryId ->
                    finalizationHandoffStore.listForAuthority(authority)
                        .firstOrNull { it.semanticDedupeKey == deliveryId }
                },
                nowMillis = nowMillis,
                newProbeId = { "direct-fast-capability-${UUID.randomUUID()}" },
            ).ensureAdvertised(conversation)
        }
    }

    /**
     * Returns null both when the send-time gates fail and when the send throws anything other than
     * cancellation. The bootstrapper cannot tell these two cases apart.
     */
    private suspend fun sendControl(
        conversation: ConversationEntity,
        payload: String,
        expectedWalletAddress: String,
        expectedFinalizationAuthority: FastLocalFinalizationAuthority,
        semanticDedupeKey: String,
        capabilityAdvertisementInstanceId: String,
    ): FastSendResult? {
        // Push permission and contact status are checked again here because they can change after
        // the checks made at entry to ensureAdvertised.
        if (!pushOutboundAllowedNow() || !isActiveContact(conversation.peerAddress)) return null
        return try {
            sender.sendInlinePayloadForExpectedOwner(
                conversation = conversation,
                payload = payload,
                payloadKind = "internal",
                localPreviewText = null,
                expectedWalletAddress = expectedWalletAddress,
                expectedOwner = ProcessOwnedSendExpectedOwner(
                    expectedFinalizationAuthority.ownerAddress,
                    expectedFinalizationAuthority.walletBindingHash,
                    expectedFinalizationAuthority.walletRevision,
                ),
                semanticDedupeKey = semanticDedupeKey,
                requiredConnectedPeerAddress = conversation.peerAddress,
                capabilityAdvertisementInstanceId = capabilityAdvertisementInstanceId,
            )
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates; the kotlinx
            // coroutine cancellation type is this same Java class.
            throw throwable
        } catch (_: Throwable) {
            null
        }
    }

    private suspend fun isActiveContact(peerAddress: String): Boolean {
        // The address is trimmed and lowercased before the lookup, so " Peer " and "peer" resolve
        // to the same contact.
        val normalized = peerAddress.trim().lowercase(Locale.US)
        // The contact must be connected under the eligibility policy and also not marked deleted
        // in local truth. Either check failing makes it inactive.
        return ContactConnectionEligibilityPolicy.isConnected(ContactRepository(database).getContact(normalized)) &&
            !AlneMexLocalTruthPolicy.isContactDeleted(database, normalized)
    }

    private fun pushOutboundAllowedNow(): Boolean {
        // Refresh runs before the gate is read, so outboundAllowed reflects the current
        // availability state and not an earlier one.
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        return AlneMexPushPermissionGate.outboundAllowed
    }

    private companion object {
        /**
         * The pool lives in the companion object, so all runtime instances in the process share
         * these 64 mutexes.
         */
        val bootstrapMutexes = List(64) { Mutex() }

        // Picks one lock from a fixed pool, keyed by normalized wallet binding and peer.
        fun bootstrapMutex(
            walletScope: String,
            walletBindingHash: String,
            walletRevision: Long,
            peerAddress: String,
        ): Mutex {
            // The fields are joined with a NUL separator so neighbouring fields cannot run
            // together. For example, ("ab","c") and ("a","bc") produce different keys.
            val normalizedKey = listOf(
                walletScope.trim().lowercase(Locale.US),
                walletBindingHash.trim().lowercase(Locale.US),
                walletRevision.toString(),
                peerAddress.trim().lowercase(Locale.US),
            ).joinToString("\u0000")
            // floorMod keeps the index within 0..63 even when the hash is negative; a hashCode of
            // -1 selects mutex 63.
            return bootstrapMutexes[Math.floorMod(normalizedKey.hashCode(), bootstrapMutexes.size)]
        }
    }
}
