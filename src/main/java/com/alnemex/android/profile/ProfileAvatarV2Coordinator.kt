package com.alnemex.android.profile

import android.content.Context
import com.alnemex.android.BuildConfig
import com.alnemex.android.chat.ProcessOwnedSendAuthorityRejectedException
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRuntime
import kotlinx.coroutines.sync.Mutex

/**
 * 15 × 60 × 1,000 = 900,000 ms, so the default retry delay is fifteen minutes.
 */
private const val DEFAULT_RETRY_DELAY_MILLIS = 15L * 60L * 1_000L

/**
 * These 64-lock pools are file-level, so every coordinator instance in the process shares the same
 * locks.
 */
private val inboundRequestMutexes = List(64) { Mutex() }

private val outboundRequestMutexes = List(64) { Mutex() }

private val uploadMutexes = List(64) { Mutex() }

class ProfileAvatarV2Coordinator(
    private val context: Context,
    val database: AlneMexDatabase = AlneMexDatabaseProvider.get(context),
    private val featureConfiguration: ProfileAvatarV2FeatureConfiguration = ProfileAvatarV2FeatureFlags.buildConfiguration,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    constructor(
        context: Context,
        database: AlneMexDatabase,
        featureConfiguration: ProfileAvatarV2FeatureConfiguration,
        nowMillis: () -> Long,
        walletRepositoryForTesting: WalletRepository,
        senderForTesting: FastTextSendUseCase,
        testing: Unit,
    ) : this(
        context = context,
        database = database,
        featureConfiguration = featureConfiguration,
        nowMillis = nowMillis,
    ) {
        // Property initializers run before this body, so the default repository and sender are
        // built first and then replaced. The replacement sender is used as given and is not
        // rebuilt from walletRepositoryForTesting.
        walletRepository = walletRepositoryForTesting
        sender = senderForTesting
    }

    private val appContext = context.applicationContext
    private var walletRepository = WalletRepository(appContext, database)
    private val profileStore = AlneMexProfileStore(appContext)
    private val capabilityStore = ProfileAvatarV2CapabilityStore(appContext)
    private val transportState = ProfileAvatarV2TransportStateStore(appContext)
    private val retryStore = ProfileAvatarV2RetryStore(appContext)
    /**
     * The sender captures the walletRepository value present at construction. Reassigning
     * walletRepository later does not change the repository this sender uses.
     */
    private var sender: FastTextSendUseCase = FastTextSendUseCase(
        walletRepository = walletRepository,
        database = database,
        directChatRuntime = WalletIdentityDirectChatRuntime.outboundResolver(
            context = appContext,
            addressSurface = WalletAddressSurface.Push,
        ),
    )

    /**
     * This runs after the property initializers above, so pending resets are recovered every time
     * a coordinator is constructed.
     */
    init {
        ProfileAvatarV2PeerLifecycle.recoverPendingResets(appContext)
    }

    /**
     * Returns true only when the ack was newly enqueued and its drain reported Sent. Every refusal
     * or duplicate yields false.
     */
    suspend fun sendCapabilityAckForExistingActivity(peerAddress: String): Boolean {
        if (!pushOutboundAllowedNow() || !featureConfiguration.advertiseEnabled) return false
        // A blank normalized address returns false before any peer operation is taken.
        val recipient = normalizedAddress(peerAddress).ifEmpty { return false }
        return DirectChatPeerAuthorityRuntime.withPeerOperations(listOf(recipient)) {
            // With folding enabled an address can map to several conversations, and only the last
            // one in the snapshot is used.
            val conversation = if (BuildConfig.DIRECT_CHAT_FOLD_ENABLED) {
                database.getConversationsByAddressSnapshot(recipient).lastOrNull()
            } else {
                database.getConversationByAddressSnapshot(recipient)
            } ?: return@withPeerOperations false
            // Acks go only to unlocked, non-payment-request conversations that are free, meaning
            // isFree is set or valueUnits is 0 or less.
            if (conversation.lockTypeRaw != 0 || (!conversation.isFree && conversation.valueUnits > 0L) || conversation.isPaymentRequest) return@withPeerOperations false
            val resetBoundary = currentCompleteResetBoundary(
                context = appContext,
                database = database,
                walletRepository = walletRepository,
                recipientAddress = recipient,
                requireInitiatorHelloRefusal = true,
            ) ?: return@withPeerOperations false
            val binding = sendAuthorityBindingForOwnerOrNull(resetBoundary.conversationId) ?: return@withPeerOperations false
            val token = binding.sendAuthorityToken()
            // The token must still be the current fold owner before a transport proof is requested
            // for it.
            if (!AvatarJobMaintenancePreflight.runCurrentOwner(token) {
                    DirectChatFoldOwnerAuthority.currentForSendAuthorityOrNull(resetBoundary.conversationId, token) != null
            }) return@withPeerOperations false
            val proof = DirectChatFoldOwnerAuthority.awaitageAckPreflight(
                context = appContext,
                database = database,
                walletRepository = walletRepository,
                capabilityInstanceId = resetBoundary.capabilityInstanceId,
                senderWalletIdentityKey = binding.senderWalletIdentityKey,
                ownerAuthority = token,
            ) ?: return@withPeerOperations false
            val envelope = Envelope(
                type = Envelope.TYPE_AWAITAGE_ACK,
                protocolVersion = Envelope.PROTOCOL_VERSION,
                senderAddressHash64 = senderAddressHash(binding.senderWalletIdentityKey),
                recipientAddressHash64 = senderAddressHash(recipient),
                conversationHash64 = interactiveConversationHash(resetBoundary.conversationId),
                senderWalletIdentityKey = binding.senderWalletIdentityKey,
                replyRegistrationJson = "",
                dataPayload = "",
                subject = AwaitageAckCodec.encodePayload(
                    AwaitageAckPayloadV1(resetBoundary.capabilityInstanceId, resetBoundary.cancellationNonce),
                )
                    .base64Url(),
                encryptionKemAlgorithm = 0,
                encryptionKemCiphertext = "",
                encryptionPayloadCiphertext = "",
                encryptionPayloadNonce = "",
                transportProof = proof,
                reserved1 = Envelope.RESERVED_SENTINEL,
                reserved2 = Envelope.RESERVED_SENTINEL,
            )
            // The same attempt identity goes into the effect and the enqueue call, so both
            // describe one attempt.
            val outboundIdentity = OutboundAttemptIdentity(resetBoundary.conversationId, binding.generation, token)
            val outboundEffect = ExactPeerOutboundEffect("avatar_v2_awaitage_ack", binding.token, outboundIdentity)
            // AlreadyPresent means an identical effect is queued, and it is reported as not sent
            // rather than drained again.
            when (val result = DirectChatPeerAuthorityRuntime.enqueueWithRecipientOperationHeldWithKind(
                database = database,
                recipientAddress = recipient,
                contactId = resetBoundary.conversationId,
                peerGeneration = binding.generation,
                capabilityGeneration = Envelope.PROTOCOL_VERSION,
                outboundAuthorityToken = binding.token,
                semanticPayload = envelope.encode(),
                payload = outboundEffect,
                attemptIdentity = outboundIdentity,
                nowMillis = nowMillis(),
            )) {
                is ActivationEffectEnqueueResult.Enqueued ->
                    sender.transportQueueDrain().process(result.messageId) == OutboundProcessingResult.Sent
                is ActivationEffectEnqueueResult.AlreadyPresent -> false
            }
        }
    }

    suspend fun sendHint(
        conversation: ConversationEntity,
        state: AvatarStateV2,
        expectedCapabilityInstanceId: String? = null,
    ): Boolean {
        if (!pushOutboundAllowedNow()) return false
        val binding = activeBinding() ?: return false
        return sendHintBound(
            conversation = conversation,
            state = state,
            expectedCapabilityInstanceId = expectedCapabilityInstanceId,
            binding = binding,
        )
    }

    /**
     * Unlike the public overload, this binds only when the active owner matches
     * expectedOwnerAuthority.
     */
    internal suspend fun sendHint(
        conversation: ConversationEntity,
        state: AvatarStateV2,
        expectedCapabilityInstanceId: String? = null,
        expectedOwnerAuthority: DirectChatLocalAuthorityToken?,
    ): Boolean {
        if (!pushOutboundAllowedNow()) return false
        val binding = activeBinding(expectedOwnerAuthority = expectedOwnerAuthority) ?: return false
        return sendHintBound(
            conversation = conversation,
            state = state,
            expectedCapabilityInstanceId = expectedCapabilityInstanceId,
            binding = binding,
        )
    }

    private suspend fun sendHintBound(
        conversation: ConversationEntity,
        state: AvatarStateV2,
        expectedCapabilityInstanceId: String?,
        binding: ActiveAvatarBinding,
    ): Boolean {
        // Both checks are repeated because push permission and the binding can change between the
        // binding lookup and this point.
        if (!pushOutboundAllowedNow()) return false
        if (!bindingIsCurrent(binding)) return false
        val boundary = acquireExactAvatarControlBoundary(binding, "avatar_v2_hint") ?: return false
        // use releases the control boundary even when sending throws.
        return try {
            boundary.use {
                sendHintUnderExactOwner(
                    conversation = conversation,
                    state = state,
                    expectedCapabilityInstanceId = expectedCapabilityInstanceId,
                    binding = binding,
                    boundary = it,
                )
            }
        } catch (e: ProcessOwnedSendAuthorityRejectedException) {
            // Refresh the active binding after the owner authority was rejected.
            activeBinding()
            // A rejected owner authority is not retried here; the caller sees false.
            false
        }
    }
}
