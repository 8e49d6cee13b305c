/*
 * Runs the second version of profile avatar exchange over internal direct-chat payloads, in both
 * roles. As owner it answers a peer's request with a verified avatar state, a not-modified marker
 * or a retry-later notice. As requester it sends hints and requests and installs verified
 * responses. Inbound controls enter through handleAuthenticatedInternalControl, which checks the
 * wire, proof and contact binding and then routes capability acks, hints, requests and responses
 * to their handlers. Most store work runs inside a ProfileAvatarExactOwnerControlBoundary acquired
 * for an ActiveAvatarBinding, while transport, uploads and downloads run outside the owner pin and
 * the boundary is checked again afterwards. Striped mutexes shared by all instances in the process
 * serialize outbound requests, inbound request handling and uploads, and an owner response keeps a
 * semantic claim that is released only while no upload or transport has begun.
 */
package com.alnemex.android.profile

import android.content.Context
import com.alnemex.android.BuildConfig
import com.alnemex.android.chat.ProcessOwnedSendAuthorityRejectedException
import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapOutcome
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapRuntime
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRuntime
import kotlinx.coroutines.sync.Mutex
import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.fast.AuthenticatedFastSenderContext
import org.json.JSONObject
import kotlin.io.use
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext
import com.alnemex.android.fast.FastLocalAuthorityRejectedException
import com.alnemex.android.fast.FastSendResult
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.WalletGuardIdentityCodec
import com.alnemex.android.wallet.WalletGuardResult
import java.util.concurrent.CancellationException
import com.alnemex.android.chat.ProcessOwnedSendExpectedOwner
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexGroupsV2CanonicalJson
import java.security.MessageDigest
import java.io.File
import java.time.Instant
import java.util.Locale


/**
 * Fifteen minutes (15 × 60 × 1,000 = 900,000 ms). After a Denied request send, this delay is added
 * to the denial time, and the retry job is then scheduled no earlier than that moment instead of
 * being retried at once.
 */
private const val DEFAULT_RETRY_DELAY_MILLIS = 15L * 60L * 1_000L

/**
 * Striped locks for owner-side request handling, chosen through mutexIndex from wallet scope, peer
 * and request id. They are top-level, so all 64 mutexes are shared by every coordinator instance
 * in the process. Two instances handling the same request therefore serialize, and unrelated keys
 * that hash to the same stripe also wait on each other.
 */
private val inboundRequestMutexes = List(64) { Mutex() }

/**
 * Striped locks that serialize outbound avatar requests per wallet scope and peer across all
 * coordinator instances. With 64 stripes, two different peers can land on the same one and then
 * take turns.
 */
private val outboundRequestMutexes = List(64) { Mutex() }

/**
 * Striped locks that serialize relay uploads per wallet scope and avatar revision.
 * uploadMediaReferenceForExactOwner re-reads the lease while holding the lock, so concurrent
 * requests for one revision reuse the lease the first upload saved.
 */
private val uploadMutexes = List(64) { Mutex() }

/**
 * In the primary constructor, database and feature configuration default to the process-wide
 * provider and the build configuration. nowMillis is the only clock the class reads, so a fixed
 * function makes every TTL, retry and expiry computation repeatable.
 */
class ProfileAvatarV2Coordinator(
    private val context: Context,
    val database: AlneMexDatabase = AlneMexDatabaseProvider.get(context),
    internal val featureConfiguration: ProfileAvatarV2FeatureConfiguration = ProfileAvatarV2FeatureFlags.buildConfiguration,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Test constructor. The trailing Unit parameter only keeps its signature apart from the
     * primary one. The primary constructor, all property initializers and the init block run
     * first. The default wallet repository and sender are built there and then replaced here,
     * while the stores keep their application-context instances.
     */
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
        walletRepository = walletRepositoryForTesting
        sender = senderForTesting
    }

    /**
     * Every store and runtime below is built from the application context rather than from the
     * context passed in.
     */
    private val appContext = context.applicationContext
    /**
     * A var only so the test constructor can swap it. The sender below captures whichever instance
     * is held at construction, and activeBinding and activeBindingSnapshot load the stored wallet
     * through it.
     */
    private var walletRepository = WalletRepository(appContext, database)
    /**
     * Holds both the local owner profile (loadLocal, localAvatarAsset) and installed remote peer
     * avatars (loadRemote, activateRemoteAvatarV2, importRemoteAvatarV2).
     */
    internal val profileStore = AlneMexProfileStore(appContext)
    /**
     * Per-peer capability records. Ack transitions and authenticated control observations are
     * written here. Hints, requests and responses each need capabilityFor to report Confirmed, or
     * a record that isConfirmed, before they proceed.
     */
    internal val capabilityStore = ProfileAvatarV2CapabilityStore(appContext)
    /**
     * Transport state used by both roles. It holds pending outbound requests, remembered
     * retry-after times, post-ack hint claims, owner response semantic claims, cached owner
     * responses with their replay attempts, and relay upload leases.
     */
    internal val transportState = ProfileAvatarV2TransportStateStore(appContext)
    /**
     * Requester-side retry jobs keyed by wallet scope and peer. Each job carries the desired
     * revision, attempt count, next attempt time, deferred flag and open request that sendRequest
     * and drainPendingAvatarRequests act on.
     */
    internal val retryStore = ProfileAvatarV2RetryStore(appContext)
    /**
     * The fast sender used by sendInternal for every outbound hint, request and response. Its
     * outbound identity resolver is built for the push address surface.
     */
    private var sender: FastTextSendUseCase = FastTextSendUseCase(
        walletRepository = walletRepository,
        database = database,
        identityOutboundDirectChatResolver = WalletIdentityDirectChatRuntime.outboundResolver(
            context = appContext,
            surface = WalletAddressSurface.Push,
        ),
    )

    init {
        // Runs on every construction, before any method can be called, and recovers peer lifecycle
        // resets that were left pending in application storage.
        ProfileAvatarV2PeerLifecycle.recoverPendingResets(appContext)
    }

    /**
     * Returns true only when the ack reached the relay durably. Every refusal or duplicate yields
     * false.
     */
    suspend fun sendCapabilityAckForExistingActivity(peerAddress: String): Boolean {
        // The push gate and the advertise flag are both checked before any lookup. With either one
        // off, the method returns false without reading the database.
        if (!pushOutboundAllowedNow() || !featureConfiguration.advertiseEnabled) return false
        // An address that normalizes to empty returns false before the conversation list is
        // scanned.
        val recipient = normalizedAddress(peerAddress).ifEmpty { return false }
        // The ack needs an existing conversation with the peer. conversationForPeer only reads, so
        // this path never creates one.
        val conversation = conversationForPeer(recipient) ?: return false
        // The ack goes out through the direct fast capability bootstrap; only a remote durable
        // send counts as sent.
        return FastDirectAuxiliaryCapabilityBootstrapRuntime(appContext, database, walletRepository, featureConfiguration, nowMillis)
            .ensureAdvertised(conversation)
            .outcome == FastDirectAuxiliaryCapabilityBootstrapOutcome.RemoteDurable
    }

    /**
     * Public entry point. It captures whatever binding is current now, with no expected authority,
     * and returns false when the push gate is closed or no binding can be built for the stored
     * wallet.
     */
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
     * Variant pinned to a caller-supplied authority. activeBinding returns null unless the
     * captured token equals expectedOwnerAuthority, so a hint planned under one owner is not sent
     * once the wallet authority changed. Passing null behaves like the public overload.
     */
    internal suspend fun sendHint(
        conversation: ConversationEntity,
        state: AvatarStateV2,
        expectedCapabilityInstanceId: String? = null,
        expectedOwnerAuthority: DirectChatLocalAuthorityToken?,
    ): Boolean {
        if (!pushOutboundAllowedNow()) return false
        val binding = activeBinding(expectedAuthority = expectedOwnerAuthority) ?: return false
        return sendHintBound(
            conversation = conversation,
            state = state,
            expectedCapabilityInstanceId = expectedCapabilityInstanceId,
            binding = binding,
        )
    }

    /**
     * Shared body of both sendHint overloads. The push gate and bindingIsCurrent are checked again
     * because the binding may have been captured some time earlier. use closes the boundary on
     * every path, including the rejection caught below.
     */
    private suspend fun sendHintBound(
        conversation: ConversationEntity,
        state: AvatarStateV2,
        expectedCapabilityInstanceId: String?,
        binding: ActiveAvatarBinding,
    ): Boolean {
        if (!pushOutboundAllowedNow()) return false
        if (!bindingIsCurrent(binding)) return false
        // A null boundary means the owner no longer matches the binding.
        // acquireExactAvatarControlBoundary has already refreshed the binding in that case.
        val boundary = acquireExactAvatarControlBoundary(binding, "avatar_v2_hint") ?: return false
        return try {
            boundary.use {
                sendHintUnderExactOwner(
                    conversation = conversation,
                    state = state,
                    expectedCapabilityInstanceId = expectedCapabilityInstanceId,
                    binding = binding,
                    ownerBoundary = it,
                )
            }
        } catch (e: ProcessOwnedSendAuthorityRejectedException) {
            // Refresh the active binding after the owner authority was rejected.
            activeBinding()
            false
        }
    }

    // The capability read runs inside the owner boundary; the transport runs without the owner pin,
    // and the boundary is re-checked before the send outcome is reported.
    private suspend fun sendHintUnderExactOwner(
        conversation: ConversationEntity,
        state: AvatarStateV2,
        expectedCapabilityInstanceId: String?,
        binding: ActiveAvatarBinding,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary
    ): Boolean {
        // The local state must verify for the presentation owner, or no hint is built from it.
        val verifiedState = state.verifiedForInbound(binding.presentationOwner)
            ?: return false
        // The capability record is read inside a mutation, so it is the record seen under the
        // owner the boundary pins.
        val visibleCapability = ownerBoundary.mutate("avatar_v2_hint_capability_read") {
            capabilityStore.recordFor(
                binding.presentationOwner,
                normalizedAddress(conversation.peerAddress)
            )
        }
        // A hint goes only to an active contact whose record is confirmed at this moment. If the
        // caller passed expectedCapabilityInstanceId and a different ack instance is recorded now,
        // the hint is skipped because it was planned for the older instance. canAdvertiseTo(true)
        // is the last feature gate.
        if (!isActiveContact(conversation.peerAddress) ||
            visibleCapability == null ||
            !visibleCapability.isConfirmed(nowMillis()) ||
            (expectedCapabilityInstanceId != null &&
                visibleCapability.capabilityInstanceId != expectedCapabilityInstanceId) ||
            !featureConfiguration.canAdvertiseTo(true)
        ) {
            return false
        }
        // One timestamp serves as both creation time and TTL base. The hint therefore expires
        // exactly defaultControlTtlMillis after it was created.
        val now = nowMillis()
        // Transport runs outside the owner pin. sendInternal re-checks the push gate and contact
        // state on its own and turns authority rejections into Denied instead of throwing.
        val outcome = ownerBoundary.withoutOwnerPinForFastTransport("avatar_v2_hint_transport") {
            sendInternal(
                conversation,
                ProfileAvatarV2Codec.encode(
                    ProfileAvatarHintV2(
                        verifiedState.ownerAddress,
                        normalizedAddress(conversation.peerAddress),
                        verifiedState.revisionCounter,
                        verifiedState.revisionId,
                        verifiedState.kind,
                        now,
                        now + ProfileAvatarV2Codec.defaultControlTtlMillis,
                    ),
                ),
                binding
            )
        }
        ownerBoundary.requireCurrent("avatar_v2_hint_result")
        return outcome.accepted
    }

    internal suspend fun handleAuthenticatedInternalControl(
        senderWireAddress: String,
        stablePeerAddress: String,
        localRecipientWireAddress: String,
        plaintext: String,
        authenticatedSenderContext: AuthenticatedFastSenderContext,
        inboundOwnerAuthority: DirectChatLocalAuthorityToken,
        peerAuthorityIsHeld: () -> Boolean
    ): String? {
        // Plaintext that is not a JSON object is dropped with a reason code rather than an
        // exception, so malformed input never reaches the handlers.
        val root = runCatching { JSONObject(plaintext) }.getOrNull()
            ?: return "avatar_v2_malformed_dropped"
        // optString yields an empty string for a missing type. An empty type matches no branch
        // below and ends in the null result.
        val controlType = root.optString("type")
        // While receiving is disabled, capability acks are still accepted, so capability state
        // keeps updating even though avatar controls are refused.
        if (!featureConfiguration.receiveEnabled &&
            controlType != "alnemex_capability_ack_v1"
        ) {
            return "avatar_v2_receive_disabled"
        }
        // The binding must carry exactly the authority the inbound path was authenticated under,
        // and peerAuthorityIsHeld must hold. Otherwise the control is reported as stale before any
        // address check.
        val binding = activeBinding(inboundOwnerAuthority, peerAuthorityIsHeld)
            ?: return "avatar_v2_owner_authority_stale"
        val senderWire = normalizedAddress(senderWireAddress)
        val stablePeer = normalizedAddress(stablePeerAddress)
        val localRecipient = normalizedAddress(localRecipientWireAddress)
        // Empty normalized addresses are refused before the equality checks, so two empty strings
        // never count as a match.
        if (senderWire.isEmpty() || stablePeer.isEmpty() || localRecipient.isEmpty()) {
            return "avatar_v2_binding_rejected"
        }
        // The wire sender must be the stable peer and the recipient the presentation owner.
        if (senderWire != stablePeer || localRecipient != binding.presentationOwner) {
            return "avatar_v2_stable_binding_rejected"
        }
        // The authenticated envelope must be an internal payload between the same two normalized
        // addresses. A control signed for another pair is refused even when its JSON looks right.
        if (authenticatedSenderContext.payloadKind != "internal" ||
            authenticatedSenderContext.wireSenderAddress != senderWire ||
            authenticatedSenderContext.wireRecipientAddress != localRecipient
        ) {
            return "avatar_v2_proof_binding_rejected"
        }
        // Missing and deleted contacts are always dropped. The only exception to the connection
        // requirement is capability acks, which are accepted from a contact that is stored but not
        // connected.
        val contact = ContactRepository(database).getContact(stablePeer)
        val contactDeleted = AlneMexLocalTruthPolicy.isContactDeleted(database, stablePeer)
        if (contact == null ||
            contactDeleted ||
            (controlType != "alnemex_capability_ack_v1" &&
                !ContactConnectionEligibilityPolicy.isConnected(contact))
        ) {
            return "avatar_v2_non_contact_dropped"
        }
        // Returns null for any type not listed below, including the empty type.
        return when (controlType) {
            "alnemex_capability_ack_v1" -> {
                // The ack body repeats sender and recipient. Both must equal the normalized wire
                // addresses, which ties the ack content to this envelope.
                if (normalizedAddress(root.optString("senderAddress")) != senderWire ||
                    normalizedAddress(root.optString("recipientAddress")) != localRecipient
                ) {
                    return "avatar_v2_capability_binding_rejected"
                }
                // Returns the capability reason code. A fresh confirmation first drains requests
                // for the peer and sends a hint, and only then returns.
                handleAuthenticatedCapabilityAckControl(binding, stablePeer, root)
            }

            "profile_avatar_hint_v2",
            "profile_avatar_request_v2",
            "profile_avatar_response_v2" -> {
                // The codec parses with the current time, and a null result drops the control
                // before any binding checks.
                val control = ProfileAvatarV2Codec.parse(plaintext, nowMillis())
                    ?: return "avatar_v2_invalid_dropped"
                // Kind-specific address and feature checks run before any store is written.
                if (!fullyValidateCapabilityBootstrapControl(
                        binding = binding,
                        stablePeer = stablePeer,
                        senderWire = senderWire,
                        recipientWire = localRecipient,
                        control = control
                    )
                ) {
                    return "avatar_v2_control_binding_rejected"
                }
                // Requests go to their own handler, which takes the semantic claim before
                // recording the capability observation. Hints and responses record the observation
                // first.
                if (control is ProfileAvatarRequestV2) {
                    handleAuthenticatedAvatarRequestControl(
                        binding,
                        stablePeer,
                        senderWire,
                        control,
                        authenticatedSenderContext
                    )
                } else {
                    handleAuthenticatedNonRequestAvatarControl(
                        binding,
                        stablePeer,
                        senderWire,
                        localRecipient,
                        control,
                        authenticatedSenderContext
                    )
                }
            }

            else -> null
        }
    }


    /**
     * Applies a capability ack for the peer inside the exact owner boundary and maps the resulting
     * transition to a reason code.
     */
    private suspend fun handleAuthenticatedCapabilityAckControl(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        payload: JSONObject,
    ): String {
        val boundary = acquireExactAvatarControlBoundary(binding, "avatar_v2_capability_ack_observation")
            ?: return "avatar_v2_owner_authority_stale"
        // The elvis applies to the whole try expression. A null transition from the store means
        // the ack changed nothing, and it is reported as ignored.
        val transition = try {
            boundary.use {
                it.mutate("avatar_v2_capability_ack_transition") {
                    capabilityStore.observeAuthenticatedCapabilityAckTransition(binding.walletScope, stablePeer, payload, nowMillis())
                }
            }
        } catch (_: ProcessOwnedSendAuthorityRejectedException) {
            // The owner authority went stale; refresh the active binding.
            activeBinding()
            return "avatar_v2_owner_authority_stale"
        } ?: return "avatar_v2_capability_ignored"
        return when (transition) {
            is ProfileAvatarV2CapabilityAckTransition.Confirmed -> {
                // Follow-up work runs only for an ack with fresh exact authority, and only after
                // the boundary above has closed, since both calls acquire boundaries of their own.
                // Pending requests to this peer are drained first, and the current hint is sent
                // after that.
                if (transition.observation.isFreshExactAuthority) {
                    drainPendingAvatarRequests(
                        trigger = ProfileAvatarV2RetryTrigger.OwnerActivity,
                        peerAddress = stablePeer,
                    )
                    sendCurrentAvatarHintAfterFreshCapabilityAck(
                        binding = binding,
                        stablePeer = stablePeer,
                        observation = transition.observation,
                    )
                }
                "avatar_v2_capability_confirmed"
            }
            is ProfileAvatarV2CapabilityAckTransition.Revoked -> "avatar_v2_capability_revoked"
        }
    }

    /**
     * Handles inbound hints and responses under one exact owner boundary. It records the
     * authenticated envelope as a capability observation, reads capability again, and hands a
     * confirmed control to handleHint or handleResponse with the same boundary.
     */
    private suspend fun handleAuthenticatedNonRequestAvatarControl(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        recipientWire: String,
        control: ProfileAvatarControlV2,
        authenticatedSenderContext: AuthenticatedFastSenderContext,
    ): String {
        val boundary = acquireExactAvatarControlBoundary(binding, "avatar_v2_inbound_control")
            ?: return "avatar_v2_owner_authority_stale"
        return try {
            boundary.use {
                // The observation is written before the capability read below, so the confirmed
                // check already sees this envelope.
                it.mutate("avatar_v2_inbound_capability_observation") {
                    when (control) {
                        is ProfileAvatarRequestV2 -> Unit
                        else -> capabilityStore.observeAuthenticatedV2Control(
                            binding.walletScope,
                            stablePeer,
                            authenticatedSenderContext.signedEnvelopeDigest,
                            control.createdAtMillis,
                            authenticatedSenderContext.observedAtMillis,
                        )
                    }
                }
                val capabilityEligible: Boolean = it.mutate("avatar_v2_inbound_capability_read") {
                    capabilityStore.capabilityFor(binding.walletScope, stablePeer, nowMillis()) ==
                        ProfileAvatarV2PeerCapability.Confirmed
                }
                // The dispatcher routes requests to handleAuthenticatedAvatarRequestControl, so
                // the request branch in this when throws if it is ever reached.
                if (!capabilityEligible) {
                    "avatar_v2_capability_unconfirmed_dropped"
                } else when (control) {
                    is ProfileAvatarHintV2 -> handleHint(
                        binding,
                        stablePeer,
                        senderWire,
                        recipientWire,
                        control,
                        boundary,
                    )
                    is ProfileAvatarRequestV2 -> error("Request handled separately")
                    is ProfileAvatarResponseV2 -> handleResponse(
                        binding,
                        stablePeer,
                        senderWire,
                        recipientWire,
                        control,
                        boundary,
                    )
                }
            }
        } catch (_: ProcessOwnedSendAuthorityRejectedException) {
            // The owner authority went stale; refresh the active binding.
            activeBinding()
            "avatar_v2_owner_authority_stale"
        }
    }

    // Runs an authenticated avatar request through the exact owner control boundary:
    // material read, semantic claim and capability checks, then hands an accepted
    // request on to handleRequest.
    internal suspend fun handleAuthenticatedAvatarRequestControl(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        request: ProfileAvatarRequestV2,
        authenticatedSenderContext: AuthenticatedFastSenderContext,
    ): String {
        // A null boundary means the owner changed, and the request is reported as stale without
        // taking a claim.
        val exactBoundary = acquireExactAvatarControlBoundary(
            binding = binding,
            operation = "avatar_v2_owner_response",
        ) ?: return "avatar_v2_owner_authority_stale"
        return try {
            exactBoundary.use { boundary ->
                if (!bindingIsCurrent(binding)) return "avatar_v2_owner_authority_stale"
                // The fingerprint of the current local owner material goes into the semantic
                // claim. handleNewRequest and the admission checks compare later fingerprints
                // against it and refuse the request if the material changed.
                val fingerprint = boundary.mutate("avatar_v2_owner_response_material_read") {
                    currentOwnerMaterial(binding).fingerprint
                }
                // A duplicate owner-response control is throttled by the semantic
                // claim before handleRequest runs.
                val claimed = when (
                    val disposition = boundary.mutate("avatar_v2_owner_response_semantic_claim") {
                        transportState.claimOwnerResponseSemanticDispatch(
                            walletScope = binding.walletScope,
                            authenticatedPeerAddress = stablePeer,
                            requestId = request.requestId,
                            ownerMaterialFingerprint = fingerprint,
                            nowMillis = nowMillis(),
                        )
                    }
                ) {
                    is OwnerAvatarResponseSemanticDisposition.Claimed -> disposition
                    is OwnerAvatarResponseSemanticDisposition.Suppressed -> {
                        return "avatar_v2_response_semantic_throttled"
                    }
                    OwnerAvatarResponseSemanticDisposition.Rejected -> {
                        return "avatar_v2_response_semantic_rejected"
                    }
                }
                // After the claim, the transport store decides whether this request id with this
                // content hash may be accepted for the peer.
                if (!canAcceptAuthenticatedAvatarRequestAfterSemanticClaim(binding, stablePeer, request)) {
                    return "avatar_v2_control_binding_rejected"
                }
                if (!bindingIsCurrent(binding)) return "avatar_v2_owner_authority_stale"
                // As in the non-request path, the observation comes before the capability read, so
                // the read below sees this request's envelope.
                boundary.mutate("avatar_v2_owner_response_capability_observation") {
                    capabilityStore.observeAuthenticatedV2Control(
                        walletScope = binding.walletScope,
                        peerAddress = stablePeer,
                        signedEnvelopeDigest = authenticatedSenderContext.signedEnvelopeDigest,
                        controlCreatedAtMillis = request.createdAtMillis,
                        observedAtMillis = authenticatedSenderContext.observedAtMillis,
                    )
                }
                val eligible = boundary.mutate("avatar_v2_owner_response_capability_read") {
                    capabilityStore.capabilityFor(binding.walletScope, stablePeer, nowMillis()) ==
                        ProfileAvatarV2PeerCapability.Confirmed
                }
                if (!eligible) {
                    return "avatar_v2_capability_unconfirmed_dropped"
                }
                // The claimed disposition is passed on, so each later exit can release or keep it
                // according to its boundary.
                return handleRequest(
                    binding = binding,
                    stablePeer = stablePeer,
                    senderWire = senderWire,
                    request = request,
                    claimed = claimed,
                    ownerBoundary = boundary,
                )
            }
        } catch (exception: ProcessOwnedSendAuthorityRejectedException) {
            activeBinding()
            "avatar_v2_owner_authority_stale"
        }
    }

    /**
     * Kind-specific binding validation that the dispatcher runs before any store write. For all
     * three kinds the peer must be an active contact.
     */
    internal suspend fun fullyValidateCapabilityBootstrapControl(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        recipientWire: String,
        control: ProfileAvatarControlV2,
    ): Boolean {
        if (!isActiveContact(stablePeer)) return false
        return when (control) {
            is ProfileAvatarHintV2 -> {
                // A hint must come from the peer itself and be addressed to the active presentation owner.
                featureConfiguration.canRequestFrom(true) &&
                    control.ownerAddress == senderWire &&
                    control.ownerAddress == stablePeer &&
                    control.recipientAddress == recipientWire &&
                    control.recipientAddress == binding.presentationOwner &&
                    conversationForPeer(stablePeer) != null
            }
            is ProfileAvatarRequestV2 -> {
                // A request from a peer without a conversation is refused, because the answer is
                // sent through that conversation.
                val conversation = conversationForPeer(stablePeer) ?: return false
                // The request must name the local presentation owner as avatar owner and the
                // authenticated peer as requester, and the conversation must belong to that peer.
                featureConfiguration.canAnswerRequest(true) &&
                    control.ownerAddress == binding.presentationOwner &&
                    control.requesterAddress == senderWire &&
                    control.requesterAddress == stablePeer &&
                    normalizedAddress(conversation.peerAddress) == stablePeer
            }
            is ProfileAvatarResponseV2 ->
                fullyValidateCapabilityBootstrapResponse(binding, stablePeer, senderWire, recipientWire, control)
        }
    }

    /**
     * Hashes the re-encoding produced by ProfileAvatarV2Codec.encode, not the raw plaintext, so
     * two requests with equal fields give the same hash. handleRequest computes the same
     * fingerprint.
     */
    private fun canAcceptAuthenticatedAvatarRequestAfterSemanticClaim(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        request: ProfileAvatarRequestV2,
    ): Boolean {
        val requestHash = sha256(ProfileAvatarV2Codec.encode(request))
        return transportState.canAcceptInboundRequest(
            binding.walletScope,
            stablePeer,
            request.requestId,
            requestHash,
            nowMillis(),
        )
    }

    /**
     * Pre-dispatch check for a response. It must answer a request this presentation owner sent to
     * this peer and that is still pending, and its status-specific content must agree with local
     * state.
     */
    private fun fullyValidateCapabilityBootstrapResponse(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        recipientWire: String,
        response: ProfileAvatarResponseV2,
    ): Boolean {
        if (!featureConfiguration.canRequestFrom(true)) return false
        val now = nowMillis()
        // A response with no pending request for its id at this time is unsolicited and is
        // refused.
        val request = transportState.pendingRequest(binding.walletScope, response.requestId, now) ?: return false
        // The response has to match both the wire envelope and the pending request it answers.
        if (response.ownerAddress != senderWire ||
            response.ownerAddress != stablePeer ||
            response.recipientAddress != recipientWire ||
            response.recipientAddress != binding.presentationOwner ||
            request.stablePeerAddress != stablePeer ||
            request.ownerAddress != response.ownerAddress ||
            request.requesterAddress != response.recipientAddress
        ) {
            return false
        }
        return when (response.status) {
            ProfileAvatarResponseStatusV2.NotModified -> {
                // NotModified is usable only when the stored remote state has the same counter and
                // id and, for an image, an installed asset. With no stored state it is refused.
                val current = profileStore.loadRemote(stablePeer)?.avatarStateV2 ?: return false
                current.revisionCounter == response.revisionCounter &&
                    current.revisionId == response.revisionId &&
                    !(current.kind == ProfileAvatarKindV2.Image &&
                        profileStore.remoteAvatarAssetForState(stablePeer, current) == null)
            }
            ProfileAvatarResponseStatusV2.TemporarilyUnavailable -> {
                // The retry time must fall within the response's own lifetime. Example: created
                // 1,000 and expires 5,000; a retryAfter of 3,000 passes, while 6,000 or null
                // fails.
                val retryAfter = response.retryAfterMillis
                retryAfter != null && retryAfter in response.createdAtMillis..response.expiresAtMillis
            }
            ProfileAvatarResponseStatusV2.State -> {
                // The carried state must verify for the peer itself, so a peer cannot deliver a
                // state that belongs to another owner.
                val verified = response.state?.verifiedForInbound(stablePeer) ?: return false
                // Image states need a valid media reference; other kinds must carry none.
                val mediaValid = if (verified.kind == ProfileAvatarKindV2.Image) {
                    val mediaBinding = ProfileAvatarV2MediaBinding.from(verified) ?: return false
                    response.mediaReferenceJson?.let { reference ->
                        validateProfileAvatarV2MediaReference(reference, mediaBinding, now)
                    } != null
                } else {
                    response.mediaReferenceJson == null
                }
                val stored = profileStore.loadRemote(stablePeer)?.avatarStateV2
                // compare >= 0 accepts an equal state, which handleResponse later treats as
                // already active or uses to install a missing image. An older state is refused.
                mediaValid && (stored == null || AvatarStateV2.compare(verified, stored) >= 0)
            }
        }
    }

    // Sends the current avatar hint after a fresh capability acknowledgement. The claim made
    // for the hint is released again when the hint could not be sent.
    internal suspend fun sendCurrentAvatarHintAfterFreshCapabilityAck(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        observation: ProfileAvatarV2CapabilityAckObservation,
    ): Boolean {
        // The push gate comes first. The remaining checks are plain reads and run before any
        // boundary is acquired.
        if (!pushOutboundAllowedNow()) return false
        // Acts only on a fresh exact-authority ack whose record is still confirmed now, and only
        // when advertising to a confirmed peer is enabled.
        if (!observation.isFreshExactAuthority ||
            !featureConfiguration.canAdvertiseTo(exactCapabilityConfirmed = true) ||
            !observation.record.isConfirmed(nowMillis())
        ) return false
        val conversation = conversationForPeer(stablePeer)
        if (conversation == null || !isActiveContact(stablePeer)) return false
        val boundary = acquireExactAvatarControlBoundary(binding, "avatar_v2_post_ack_hint") ?: return false
        return try {
            boundary.use {
                val walletScope = binding.walletScope
                // The cached KNS profile for the wallet scope feeds the projection passed into
                // signing below.
                val localProfile = KnsProfileClient(appContext).cached(binding.walletScope)
                val projection = localProfileKnsAvatarV2Source(walletScope, localProfile)
                // Makes sure a signed local avatar state exists. A null result ends with false
                // before any claim is taken.
                val prepared = boundary.mutate("avatar_v2_post_ack_prepare") {
                    ensureSignedLocalProfileAvatarV2(
                        profileStore, walletRepository, walletScope, binding.presentationOwner,
                        profileStore.loadLocal(walletScope), nowMillis(), false, false, projection,
                    )
                } ?: return@use false
                val now = nowMillis()
                val ackInstance = observation.record.capabilityInstanceId
                // The claim is keyed by wallet scope, peer, ack instance and revision id. When it
                // is refused, nothing is sent and nothing is released.
                val claimed = boundary.mutate("avatar_v2_post_ack_claim") {
                    transportState.claimPostAckHint(binding.walletScope, stablePeer, ackInstance, prepared.state.revisionId, now)
                }
                if (!claimed) return@use false
                // Passing the ack instance makes sendHintUnderExactOwner refuse if a different
                // instance replaced this one in the meantime. The same boundary is reused, so no
                // second acquire takes place.
                val sentEnvelope = sendHintUnderExactOwner(conversation, prepared.state, ackInstance, binding, boundary)
                if (sentEnvelope) return@use true
                // On a failed send, the claim is released using the same now it was taken with, so
                // a later ack can try again.
                boundary.mutate("avatar_v2_post_ack_release") {
                    transportState.releasePostAckHintClaim(binding.walletScope, stablePeer, ackInstance, prepared.state.revisionId, now)
                }
                false
            }
        } catch (_: ProcessOwnedSendAuthorityRejectedException) {
            activeBinding()
            false
        }
    }

    // Takes an incoming avatar hint, checks it against the stored state and the feature
    // configuration, and then either stops early, stages a request, or sends it.
    // Returns a reason code describing the outcome.
    internal suspend fun handleHint(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        recipientWire: String,
        hint: ProfileAvatarHintV2,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): String {
        if (!pushOutboundAllowedNow()) {
            return "avatar_v2_push_disabled"
        }
        // The boundary is checked on entry, before any store read.
        ownerBoundary.requireCurrent("avatar_v2_hint_request_entry")
        // A hint whose owner is not the wire sender, or whose recipient is not the wire recipient,
        // is refused, as is any hint while requesting is disabled.
        if (hint.ownerAddress != senderWire ||
            hint.recipientAddress != recipientWire ||
            !featureConfiguration.canRequestFrom(true)
        ) {
            return "avatar_v2_hint_binding_rejected"
        }
        // With no stored remote state, every hint that got this far is treated as new.
        val current = profileStore.loadRemote(stablePeer)?.avatarStateV2
        if (current != null) {
            // Placeholder fields only make the hint comparable as a full tuple.
            val comparison = compareHintTuple(
                AvatarStateV2(
                    hint.ownerAddress,
                    hint.revisionCounter,
                    hint.revisionId,
                    hint.kind,
                    emoji = if (hint.kind == ProfileAvatarKindV2.Emoji) "?" else null,
                    knsName = if (hint.kind == ProfileAvatarKindV2.Kns) "hint.invalid" else null,
                    knsUrl = if (hint.kind == ProfileAvatarKindV2.Kns) "https://hint.invalid/" else null,
                    updatedAtMillis = hint.createdAtMillis,
                ),
                current,
            )
            // compareHintTuple orders by counter first, then ranks a cleared kind above any other
            // at the same counter, then compares revision id. The placeholder emoji and KNS fields
            // never affect the result. Example: a stored counter of 5 against a hint counter of 4
            // gives -1, and nothing happens.
            if (comparison < 0) {
                return "avatar_v2_hint_noop"
            }
            // An equal tuple with nothing missing locally already satisfies the hint, so the retry
            // job is completed instead of a request being sent. An equal image tuple whose asset
            // is missing falls through and is requested again.
            if (comparison == 0 &&
                (current.kind != ProfileAvatarKindV2.Image ||
                    profileStore.remoteAvatarAssetForState(stablePeer, current) != null)
            ) {
                ownerBoundary.mutate("avatar_v2_complete_satisfied_hint") {
                    completeSatisfiedAvatarRequest(binding, stablePeer, current)
                }
                return "avatar_v2_hint_noop"
            }
        }
        // With no conversation nothing is staged, so no retry job is created for a peer that has
        // no room.
        val conversation = conversationForPeer(stablePeer) ?: return "avatar_v2_hint_no_conversation"
        // Staging and the removal of a superseded open request share one mutation. A null result
        // means the retry inventory has no room, and no request is made.
        val staged = ownerBoundary.mutate("avatar_v2_stage_hint_request") {
            retryStore.upsertDesiredRevision(
                binding.walletScope, stablePeer, hint.ownerAddress, hint.revisionCounter, hint.revisionId, hint.kind, nowMillis(),
            )?.also { mutation ->
                // A superseded open request leaves transport state with the old revision.
                mutation.supersededOpenRequestId?.let { transportState.removePendingRequest(binding.walletScope, it) }
            }
        } ?: return "avatar_v2_retry_inventory_full"
        // The desired revision did not advance, for example on a repeated hint for a revision
        // already wanted, so the existing job and any open request stay as they are.
        if (!staged.desiredRevisionAdvanced) {
            return "avatar_v2_hint_noop"
        }
        // current is passed as the known state, so the request tells the owner what is already
        // installed.
        val sent = sendRequest(binding, conversation, current, staged.job, ownerBoundary)
        return if (sent) "avatar_v2_request_sent" else "avatar_v2_request_suppressed"
    }

    /**
     * Sends an avatar request for a staged retry job while holding the outbound stripe for the
     * wallet scope and peer. Every precondition is checked again under the lock, and failing any
     * one leaves the result false.
     */
    internal suspend fun sendRequest(
        binding: ActiveAvatarBinding,
        conversation: ConversationEntity,
        knownState: AvatarStateV2?,
        retryJob: ProfileAvatarV2RetryJob,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): Boolean {
        if (!pushOutboundAllowedNow()) return false
        val peer = normalizedAddress(conversation.peerAddress)
        // The lock key uses the conversation's address as stored, while peer above is the
        // normalized form used for the retry and transport stores.
        val mutex = outboundRequestMutex(binding.walletScope, conversation.peerAddress)
        // Set only after an accepted transport and a passing boundary check. Every other path
        // returns false.
        var requestAccepted = false
        mutex.withLock {
            if (!bindingIsCurrent(binding)) return@withLock
            if (!pushOutboundAllowedNow()) return@withLock
            if (!featureConfiguration.canRequestFrom(true)) return@withLock
            if (capabilityStore.capabilityFor(
                    binding.walletScope,
                    conversation.peerAddress,
                    nowMillis(),
                ) != ProfileAvatarV2PeerCapability.Confirmed
            ) {
                return@withLock
            }

            // The job is read again under the lock, so a job another caller changed since staging
            // is judged by its current values.
            val job =
                ownerBoundary.mutate("avatar_v2_request_job_read") {
                    loadRetryJob(binding, peer)
                }
                    ?: return@withLock
            // Stops when the job now wants a different revision, is deferred, or has used up the
            // backoff schedule. Example: with five entries in retryBackoffMillis, attempt counts 0
            // to 4 may send and a count of 5 stops.
            if (job.desiredRevisionId != retryJob.desiredRevisionId ||
                job.deferred ||
                job.attemptCount >= ProfileAvatarV2RetryStore.retryBackoffMillis.size
            ) {
                return@withLock
            }
            val requestTimeMillis = nowMillis()
            // A job that is not yet due keeps its schedule, and nothing is sent.
            if (job.nextAttemptAtMillis > requestTimeMillis) return@withLock

            // While a retry-after value is set, reschedule instead of sending.
            val retryAfter =
                ownerBoundary.mutate("avatar_v2_request_retry_after_read") {
                    transportState.activeRetryAfter(
                        binding.walletScope,
                        peer,
                        requestTimeMillis,
                    )
                }
            // A remembered retry-after from the owner moves the job to no earlier than that time
            // and keeps its open request. The job is loaded again first and left alone if it no
            // longer exists.
            if (retryAfter != null) {
                ownerBoundary.mutate("avatar_v2_request_retry_after_schedule") {
                    if (bindingIsCurrent(binding)) {
                        loadRetryJob(binding, peer)?.let {
                            retryStore.scheduleNoEarlierThan(
                                walletScope = binding.walletScope,
                                stablePeerAddress = peer,
                                nextAttemptAtMillis = retryAfter,
                                clearOpenRequest = false,
                                nowMillis = requestTimeMillis,
                            )
                        }
                    }
                }
                return@withLock
            }
            if (!pushOutboundAllowedNow()) return@withLock

            // A null from either store step, including the rollback when recordAttempt is refused,
            // aborts without sending.
            val staged =
                ownerBoundary.mutate(
                    "avatar_v2_request_stage",
                ) {
                    // The pending request and the attempt are recorded together; a refused attempt
                    // drops the pending request again.
                    transportState.createPendingRequest(
                        walletScope = binding.walletScope,
                        stablePeerAddress = peer,
                        ownerAddress = job.ownerAddress,
                        requesterAddress = binding.presentationOwner,
                        desiredRevisionCounter = job.desiredRevisionCounter,
                        desiredRevisionId = job.desiredRevisionId,
                        nowMillis = requestTimeMillis,
                        expiresAtMillis = requestTimeMillis + ProfileAvatarV2Codec.maximumRequestTtlMillis,
                    )?.let { pending ->
                        retryStore.recordAttempt(binding.walletScope, peer, job.desiredRevisionId, pending.requestId, requestTimeMillis)
                            ?.let { pending to it }
                            ?: run {
                                transportState.removePendingRequest(binding.walletScope, pending.requestId)
                                null
                            }
                    }
                }
                    ?: return@withLock
            // The request id and expiry come from the pending record, so handleResponse can match
            // the owner's answer to it. The known content hash is sent only for an image whose
            // asset is installed. Without the hash, the owner's handleNewRequest treats media as
            // omitted and returns the full state instead of NotModified.
            val request =
                ProfileAvatarRequestV2(
                    requestId = staged.first.requestId,
                    ownerAddress = job.ownerAddress,
                    requesterAddress = binding.presentationOwner,
                    knownRevisionCounter = knownState?.revisionCounter,
                    knownRevisionId = knownState?.revisionId,
                    knownContentSha256Hex =
                        knownState
                            ?.takeIf { it.kind == ProfileAvatarKindV2.Image }
                            ?.takeIf {
                                profileStore.remoteAvatarAssetForState(
                                    conversation.peerAddress,
                                    it,
                                ) != null
                            }
                            ?.contentSha256Hex,
                    createdAtMillis = requestTimeMillis,
                    expiresAtMillis = staged.first.expiresAtMillis,
                )
            // Transport runs without the owner pin, and authority rejections come back as Denied
            // rather than as exceptions.
            val outcome =
                ownerBoundary.withoutOwnerPinForFastTransport("avatar_v2_request_transport") {
                    sendInternal(conversation, ProfileAvatarV2Codec.encode(request), binding)
                }
            if (outcome.accepted) {
                ownerBoundary.requireCurrent("avatar_v2_request_accepted_result")
                requestAccepted = true
            } else if (outcome === AvatarInternalSendOutcome.Denied) {
                ownerBoundary.mutate("avatar_v2_request_denied_cleanup") {
                    if (bindingIsCurrent(binding)) {
                        transportState.removePendingRequest(binding.walletScope, request.requestId)
                        val deniedAt = nowMillis()
                        retryStore.scheduleNoEarlierThan(
                            walletScope = binding.walletScope,
                            stablePeerAddress = peer,
                            nextAttemptAtMillis = deniedAt + DEFAULT_RETRY_DELAY_MILLIS,
                            clearOpenRequest = true,
                            nowMillis = deniedAt,
                        )
                    }
                }
            } else {
                // Neither accepted nor denied means the peer may or may not have the request, so
                // it is deferred until foreground instead of being deleted.
                ownerBoundary.mutate("avatar_v2_request_ambiguous_cleanup") {
                    if (bindingIsCurrent(binding)) {
                        retryStore.markDeferred(binding.walletScope, peer, nowMillis())
                    }
                }
            }
        }
        return requestAccepted
    }

    private data class LocalAvatarDigest(
        val version: Long,
        val attachmentId: String?,
        val sha256: String?,
    )

    private data class PendingDeliveryReconciliation(
        val room: ConversationEntity,
        val job: ProfileAvatarV2RetryJob,
    )

    /**
     * Sends due retry jobs, for every peer or only the given one, after letting the trigger
     * prepare the jobs it applies to. Returns how many jobs reported Processed.
     */
    internal suspend fun drainPendingAvatarRequests(
        trigger: ProfileAvatarV2RetryTrigger,
        peerAddress: String? = null,
    ): Int {
        if (!pushOutboundAllowedNow()) return 0
        if (!featureConfiguration.requestEnabled) return 0
        val binding = activeBinding() ?: return 0
        /**
         * A null peer, or one that normalizes to empty, means all peers.
         */
        val normalizedPeer = peerAddress?.let { normalizedAddress(it) }?.takeIf { it.isNotEmpty() }
        /**
         * One timestamp is used for preparing, selecting and processing every job in this drain.
         */
        val now = nowMillis()
        /**
         * The boundary covers only preparation and the inventory read. It is closed before any job
         * runs, and each job makes its own checks.
         */
        val boundary = acquireExactAvatarControlBoundary(binding, "avatar_v2_request_drain_inventory") ?: return 0
        val due = try {
            boundary.use {
                boundary.mutate("avatar_v2_request_drain_prepare") {
                    // Jobs the trigger resumes drop their open requests before the due jobs are read.
                    retryStore.prepareForEvent(binding.walletScope, normalizedPeer, trigger, now, ProfileAvatarV2RetryStore.maximumDrainBatch)
                        .forEach { transportState.removePendingRequest(binding.walletScope, it) }
                    // dueJobs runs after prepareForEvent in the same mutation, so it sees the
                    // state the trigger just prepared.
                    retryStore.dueJobs(binding.walletScope, normalizedPeer, now)
                }
            }
        } catch (_: ProcessOwnedSendAuthorityRejectedException) {
            // Authority was taken away; refresh the binding state before giving up.
            activeBinding()
            return 0
        }
        var processed = 0
        for (job in due) {
            // The push gate is read again before each job. If it closes mid-drain, the loop stops
            // and returns the count so far.
            if (!pushOutboundAllowedNow()) return processed
            when (processPendingAvatarRequestJob(binding, job, now)) {
                AvatarRetryJobDrainResult.Processed -> processed++
                AvatarRetryJobDrainResult.Skipped -> Unit
                // A stale owner ends the whole drain and returns the count reached, instead of
                // trying the remaining jobs.
                AvatarRetryJobDrainResult.OwnerStale -> return processed
            }
        }
        return processed
    }

    /**
     * Skips a job whose stored peer normalizes to empty. Otherwise it runs the per-peer step
     * inside DirectChatPeerAuthorityRuntime.withPeerOperations for that single peer.
     */
    private suspend fun processPendingAvatarRequestJob(
        binding: ActiveAvatarBinding,
        job: ProfileAvatarV2RetryJob,
        now: Long,
    ): AvatarRetryJobDrainResult {
        val peerAddress = normalizedAddress(job.stablePeerAddress)
        if (peerAddress.isEmpty()) return AvatarRetryJobDrainResult.Skipped
        return DirectChatPeerAuthorityRuntime.withPeerOperations(listOf(peerAddress)) {
            processPendingAvatarRequestJob(binding = binding, now = now, stablePeer = peerAddress)
        }
    }

    /**
     * Owner-side handler for an inbound avatar request. Checks the binding and push authority,
     * takes the per-request lock, then replays a stored answer, answers the request afresh, or
     * rejects it.
     */
    internal suspend fun handleRequest(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        request: ProfileAvatarRequestV2,
        claimed: OwnerAvatarResponseSemanticDisposition.Claimed,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): String {
        // The binding is checked before the push gate. Among these early exits, only the push-gate
        // ones release the semantic claim.
        if (!bindingIsCurrent(binding)) return "avatar_v2_owner_authority_stale"
        if (!pushOutboundAllowedNow()) {
            ownerBoundary.mutate("avatar_v2_owner_response_no_push_release") {
                transportState.releaseOwnerResponseSemanticDispatch(binding.walletScope, stablePeer, request.requestId, claimed)
            }
            return "avatar_v2_push_disabled"
        }
        // The request's owner must be this presentation owner and its requester the authenticated
        // wire sender.
        if (request.ownerAddress != binding.presentationOwner || request.requesterAddress != senderWire) return "avatar_v2_request_rejected"
        if (!featureConfiguration.canAnswerRequest(true)) return "avatar_v2_request_rejected"
        val capability = ownerBoundary.mutate("avatar_v2_owner_response_confirmed_capability_read") {
            capabilityStore.capabilityFor(binding.walletScope, stablePeer, nowMillis())
        }
        if (capability != ProfileAvatarV2PeerCapability.Confirmed) return "avatar_v2_request_rejected"
        val conversation = conversationForPeer(stablePeer) ?: return "avatar_v2_request_no_conversation"
        // This is the same codec re-encoding and hash as in
        // canAcceptAuthenticatedAvatarRequestAfterSemanticClaim, so the begin, cache and replay
        // calls below all use one fingerprint for this request.
        val fingerprint = sha256(ProfileAvatarV2Codec.encode(request))
        // Serializes handling of one request id per wallet scope and peer. Both checks are
        // repeated under the lock because state may have changed during the wait.
        inboundRequestMutex(binding.walletScope, stablePeer, request.requestId).withLock {
            if (!bindingIsCurrent(binding)) return "avatar_v2_owner_authority_stale"
            if (!pushOutboundAllowedNow()) {
                ownerBoundary.mutate("avatar_v2_owner_response_locked_no_push_release") {
                    transportState.releaseOwnerResponseSemanticDispatch(binding.walletScope, stablePeer, request.requestId, claimed)
                }
                return "avatar_v2_push_disabled"
            }
            // beginInboundRequest decides the path. Replay carries a cached response and the owner
            // material fingerprint it was built for. New means answer afresh. Rejected refuses the
            // request.
            when (val disposition = ownerBoundary.mutate("avatar_v2_owner_response_begin_request") { transportState.beginInboundRequest(binding.walletScope, stablePeer, request.requestId, fingerprint, request.expiresAtMillis, nowMillis()) }) {
                is InboundAvatarRequestDisposition.Replay -> {
                    val now = nowMillis()
                    // A stored payload that does not parse as a response gives null and ends in
                    // regeneration below.
                    val message = ProfileAvatarV2Codec.parse(disposition.responsePayload, now) as? ProfileAvatarResponseV2
                    // Request admission is checked first. If it fails, neither a replay nor a
                    // regeneration happens.
                    if (!ownerRequestAdmissionIsCurrent(binding, stablePeer, conversation, request, now)) return "avatar_v2_request_rejected"
                    // The stored response is replayed only while it still matches this request and the claimed owner material.
                    if (message != null && message.requestId == request.requestId && disposition.ownerMaterialFingerprint == claimed.ownerMaterialFingerprint &&
                        ownerResponseAdmissionIsCurrent(binding, stablePeer, conversation, request, message, disposition.ownerMaterialFingerprint, now)
                    ) {
                        if (!pushOutboundAllowedNow()) {
                            ownerBoundary.mutate("avatar_v2_replay_no_push_release") {
                                transportState.releaseOwnerResponseSemanticDispatch(binding.walletScope, stablePeer, request.requestId, claimed)
                            }
                            return "avatar_v2_push_disabled"
                        }
                        // The replay claim throttles repeated sends of the same cached response
                        // for this request and fingerprint.
                        if (!ownerBoundary.mutate("avatar_v2_replay_claim") { transportState.claimInboundResponseReplayAttempt(binding.walletScope, stablePeer, request.requestId, fingerprint, now) }) return "avatar_v2_response_replay_throttled"
                        val outcome = ownerBoundary.withoutOwnerPinForFastTransport("avatar_v2_replay_transport") { sendInternal(conversation, disposition.responsePayload, binding) }
                        when {
                            // Accepted and Failed keep the replay attempt and only check the
                            // boundary, since after Failed the peer may still have received the
                            // response. Every other outcome releases the replay attempt and
                            // reports push_disabled.
                            outcome.accepted -> { ownerBoundary.requireCurrent("avatar_v2_replay_accepted_result"); return "avatar_v2_response_replayed" }
                            outcome == AvatarInternalSendOutcome.Failed -> { ownerBoundary.requireCurrent("avatar_v2_replay_ambiguous_result"); return "avatar_v2_response_send_failed" }
                            else -> { ownerBoundary.mutate("avatar_v2_replay_denied_release") { transportState.releaseInboundResponseReplayAttempt(binding.walletScope, stablePeer, request.requestId, fingerprint, now) }; return "avatar_v2_push_disabled" }
                        }
                    }
                    // Otherwise the cached response is dropped and the request is answered afresh.
                    if (!ownerBoundary.mutate("avatar_v2_replay_invalidate_cache") { transportState.invalidateCachedInboundResponseForRegeneration(binding.walletScope, stablePeer, request.requestId, fingerprint, disposition.responsePayload, disposition.ownerMaterialFingerprint, message?.expiresAtMillis ?: 0L, now) }) return "avatar_v2_response_race_rejected"
                    // The cached copy was invalidated above, with 0 as its expiry when it did not
                    // parse, so the request is answered afresh under the same semantic claim.
                    return handleNewRequest(binding, stablePeer, conversation, request, fingerprint, claimed, ownerBoundary)
                }
                InboundAvatarRequestDisposition.Rejected -> return "avatar_v2_request_rejected"
                InboundAvatarRequestDisposition.New -> return handleNewRequest(binding, stablePeer, conversation, request, fingerprint, claimed, ownerBoundary)
            }
        }
    }

    /**
     * Builds a fresh owner response for a new or regenerated request and hands it to
     * sendOwnerResponse. A media upload can start inside this method, which is why the claim
     * boundary is tracked as it runs.
     */
    internal suspend fun handleNewRequest(
        binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
        stablePeer: String,
        conversation: ConversationEntity,
        request: ProfileAvatarRequestV2,
        requestFingerprint: String,
        claimed: OwnerAvatarResponseSemanticDisposition.Claimed,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): String {
        if (!pushOutboundAllowedNow()) {
            // Nothing has been uploaded or sent yet, so the claim is released.
            releaseOwnerResponseSemanticClaimIfPreIo(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                claimed = claimed,
                claimBoundary = OwnerAvatarResponseSemanticClaimBoundary.BeforeAnyUploadOrTransportIo,
                ownerBoundary = ownerBoundary,
            )
            return "avatar_v2_push_disabled"
        }
        val currentMaterial = ownerBoundary.mutate(
            operation = "avatar_v2_new_response_material_read",
        ) {
            currentOwnerMaterial(binding)
        }
        // The owner material changed after the semantic claim named the old fingerprint, so the
        // request is refused rather than answered with different content.
        if (currentMaterial.fingerprint != claimed.ownerMaterialFingerprint) return "avatar_v2_response_race_rejected"
        // With no verified local state, the answer is TemporarilyUnavailable with a retry 15
        // minutes (900,000 ms) out.
        val state = currentMaterial.state
            ?: return sendTemporarilyUnavailable(
                binding,
                stablePeer,
                conversation,
                request,
                requestFingerprint,
                expectedOwnerMaterialFingerprint = currentMaterial.fingerprint,
                retryAfterMillis = nowMillis() + 15 * 60_000L,
                claimed = claimed,
                ownerBoundary = ownerBoundary,
            )
        val now = nowMillis()
        // Switched to MediaGenerationOrUploadMayHaveStarted inside the run block, just before the
        // media call. Every later exit passes it on, and from then on the claim is not released.
        var semanticBoundary = OwnerAvatarResponseSemanticClaimBoundary.BeforeAnyUploadOrTransportIo
        // Example: the owner holds an image at counter 7 with content hash H and the asset
        // present. A request that knows 7, the same id and H gets NotModified. One that knows 7
        // and the id but sends no hash gets the full State with a media reference.
        val mediaOmitted = state.kind == ProfileAvatarKindV2.Image &&
            (request.knownContentSha256Hex != state.contentSha256Hex || currentMaterial.asset == null)
        val response = if (
            request.knownRevisionCounter == state.revisionCounter &&
            request.knownRevisionId == state.revisionId &&
            !mediaOmitted
        ) {
            // Seven days (604,800,000 ms) is only an upper bound here, because sendOwnerResponse
            // retimes the expiry to the earlier of that and the request's own expiry.
            ProfileAvatarResponseV2(
                requestId = request.requestId,
                ownerAddress = state.ownerAddress,
                recipientAddress = request.requesterAddress,
                status = ProfileAvatarResponseStatusV2.NotModified,
                revisionCounter = state.revisionCounter,
                revisionId = state.revisionId,
                state = null,
                mediaReferenceJson = null,
                createdAtMillis = now,
                expiresAtMillis = now + 7L * 24L * 60L * 60L * 1_000L,
            )
        } else {
            // htk holds the media reference JSON for an image state and is null for every other
            // kind.
            val htk = if (state.kind == ProfileAvatarKindV2.Image) {
                // The material read above has no asset, so no reference can be made. The claim
                // boundary is still pre-IO at this point.
                val asset = currentMaterial.asset ?: return sendTemporarilyUnavailable(
                    binding,
                    stablePeer,
                    conversation,
                    request,
                    requestFingerprint,
                    expectedOwnerMaterialFingerprint = currentMaterial.fingerprint,
                    retryAfterMillis = now + 15 * 60_000L,
                    claimed = claimed,
                    claimBoundary = semanticBoundary,
                    ownerBoundary = ownerBoundary,
                )
                val mediaResult = run {
                    semanticBoundary = OwnerAvatarResponseSemanticClaimBoundary.MediaGenerationOrUploadMayHaveStarted
                    loadOrUploadMediaReference(
                        binding = binding,
                        requesterAddress = stablePeer,
                        state = state,
                        asset = asset,
                        nowMillis = now,
                        ownerBoundary = ownerBoundary,
                    )
                }
                // RateLimited carries the relay budget's own retry time. Unavailable falls back to
                // 15 minutes from the request time.
                when (mediaResult) {
                    is AvatarMediaReferenceResult.Available -> mediaResult.payload
                    is AvatarMediaReferenceResult.RateLimited -> return sendTemporarilyUnavailable(
                        binding,
                        stablePeer,
                        conversation,
                        request,
                        requestFingerprint,
                        expectedOwnerMaterialFingerprint = currentMaterial.fingerprint,
                        retryAfterMillis = mediaResult.retryAfterMillis,
                        claimed = claimed,
                        claimBoundary = semanticBoundary,
                        ownerBoundary = ownerBoundary,
                    )

                    AvatarMediaReferenceResult.Unavailable -> return sendTemporarilyUnavailable(
                        binding,
                        stablePeer,
                        conversation,
                        request,
                        requestFingerprint,
                        expectedOwnerMaterialFingerprint = currentMaterial.fingerprint,
                        retryAfterMillis = now + 15 * 60_000L,
                        claimed = claimed,
                        claimBoundary = semanticBoundary,
                        ownerBoundary = ownerBoundary,
                    )
                }
            } else {
                null
            }
            ProfileAvatarResponseV2(
                requestId = request.requestId,
                ownerAddress = state.ownerAddress,
                recipientAddress = request.requesterAddress,
                status = ProfileAvatarResponseStatusV2.State,
                state = state,
                mediaReferenceJson = htk,
                createdAtMillis = now,
                expiresAtMillis = now + 7L * 24L * 60L * 60L * 1_000L,
            )
        }
        return sendOwnerResponse(
            binding,
            stablePeer,
            conversation,
            request,
            requestFingerprint,
            response,
            expectedOwnerMaterialFingerprint = currentMaterial.fingerprint,
            successResult = "avatar_v2_response_sent",
            claimed = claimed,
            claimBoundary = semanticBoundary,
            ownerBoundary = ownerBoundary,
        )
    }

    /**
     * Returns a media reference for the current image asset. It uses a cached lease if one is
     * still valid; otherwise one upload per wallet scope and revision runs at a time, under the
     * global transfer limiter.
     */
    internal suspend fun loadOrUploadMediaReference(
        binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
        requesterAddress: String,
        state: AvatarStateV2,
        asset: AlneMexVisualAsset,
        nowMillis: Long,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): AvatarMediaReferenceResult {
        ownerBoundary.requireCurrent("avatar_v2_media_reference_entry")
        if (!pushOutboundAllowedNow()) return AvatarMediaReferenceResult.Unavailable
        // Null when the state and asset do not form a media binding.
        val mediaBinding = ProfileAvatarV2MediaBinding.from(state, asset) ?: return AvatarMediaReferenceResult.Unavailable
        // A valid lease found here is returned without taking the upload lock.
        val cachedBeforeMutex = validUploadLeaseForExactOwner(
            binding,
            state,
            mediaBinding,
            nowMillis,
            ownerBoundary,
        )
        if (cachedBeforeMutex != null) return cachedBeforeMutex
        // Uploads are serialized per wallet scope and avatar revision.
        val uploadMutex = uploadMutex(binding.walletScope, state.revisionId)
        // Owner and push gate are checked again after the wait for the lock, since either may have
        // changed.
        uploadMutex.withLock {
            ownerBoundary.requireCurrent("avatar_v2_media_reference_locked")
            if (!pushOutboundAllowedNow()) return AvatarMediaReferenceResult.Unavailable
            // The global transfer permit is requested only while the per-revision upload lock is
            // held.
            return ProfileAvatarGlobalTransferLimiter.withPermit {
                uploadMediaReferenceForExactOwner(
                    binding,
                    requesterAddress,
                    state,
                    asset,
                    mediaBinding,
                    nowMillis,
                    ownerBoundary,
                )
            }
        }
    }

    /**
     * Reads the stored lease for this revision and validates it again against the media binding at
     * nowMillis. A lease with less than 24 hours left, or one that does not match the binding,
     * yields null.
     */
    private suspend fun validUploadLeaseForExactOwner(
        binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
        state: AvatarStateV2,
        mediaBinding: ProfileAvatarV2MediaBinding,
        nowMillis: Long,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): AvatarMediaReferenceResult.Available? =
        ownerBoundary.mutate(
            operation = "avatar_v2_cached_upload_lease_read",
        ) {
            transportState.validUploadLease(binding.walletScope, state.revisionId, nowMillis)
                ?.let { validateProfileAvatarV2MediaReference(it, mediaBinding, nowMillis) }
                ?.let { AvatarMediaReferenceResult.Available(it.canonicalPayload) }
        }

    private suspend fun uploadMediaReferenceForExactOwner(
        binding: ActiveAvatarBinding,
        requesterAddress: String,
        state: AvatarStateV2,
        asset: AlneMexVisualAsset,
        mediaBinding: ProfileAvatarV2MediaBinding,
        requestObservedAtMillis: Long,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): AvatarMediaReferenceResult {
        // An earlier holder of the upload lock may have saved a lease, so the lease is checked
        // again before any upload.
        val now = nowMillis()
        // Reuse a still-valid upload lease for this exact media binding if one exists.
        val cachedLease: AvatarMediaReferenceResult.Available? =
            ownerBoundary.mutate("avatar_v2_relay_upload_lease_read") {
                transportState.validUploadLease(binding.walletScope, state.revisionId, now)
                    ?.let { validateProfileAvatarV2MediaReference(it, mediaBinding, now) }
                    ?.let { AvatarMediaReferenceResult.Available(it.canonicalPayload) }
            }
        if (cachedLease != null) {
            return cachedLease
        }
        if (!pushOutboundAllowedNow()) {
            return AvatarMediaReferenceResult.Unavailable
        }
        // A non-null value means the upload budget is exhausted until that time.
        val retryAfter: Long? = ownerBoundary.mutate("avatar_v2_consume_upload_marker") {
            transportState.consumeUploadGeneratingRequest(binding.walletScope, requesterAddress, requestObservedAtMillis)
        }
        if (retryAfter != null) {
            return AvatarMediaReferenceResult.RateLimited(retryAfter)
        }
        if (!pushOutboundAllowedNow()) {
            return AvatarMediaReferenceResult.Unavailable
        }
        // The upload runs as external work outside a store mutation. profileAvatarIoOrNull turns
        // any failure other than cancellation into null.
        val payload: String = ownerBoundary.external("avatar_v2_relay_upload") {
            profileAvatarIoOrNull { uploadAvatarPayload(asset) }
        } ?: return AvatarMediaReferenceResult.Unavailable
        // The owner may have changed while the upload was in flight.
        ownerBoundary.requireCurrent("avatar_v2_relay_upload_result")
        // Validated against the time after the upload, not the request time passed in.
        val reference = validateProfileAvatarV2MediaReference(payload, mediaBinding, nowMillis())
            ?: return AvatarMediaReferenceResult.Unavailable
        // The lease is saved only after validation, so later callers reuse a reference that
        // already passed the same checks.
        ownerBoundary.mutate("avatar_v2_save_upload_lease") {
            transportState.saveUploadLease(binding.walletScope, state.revisionId, reference)
        }
        return AvatarMediaReferenceResult.Available(reference.canonicalPayload)
    }

    /**
     * Acquires the exact owner boundary for the binding's wallet address, binding hash and
     * revision. On rejection it refreshes the binding and returns null, which callers turn into a
     * stale result or false.
     */
    internal suspend fun acquireExactAvatarControlBoundary(
        binding: ActiveAvatarBinding,
        operation: String,
    ): ProfileAvatarExactOwnerControlBoundary? =
        try {
            ProfileAvatarExactOwnerControlBoundary.acquire(
                database,
                binding.expectedProcessOwnedOwner(),
                operation,
            )
        } catch (e: ProcessOwnedSendAuthorityRejectedException) {
            // Re-check the active binding after the owner rejected the send authority.
            activeBinding()
            null
        }

    /**
     * Builds a TemporarilyUnavailable response owned by the presentation owner, with only
     * retryAfterMillis set, and sends it through sendOwnerResponse. The claim boundary defaults to
     * pre-IO.
     */
    private suspend fun sendTemporarilyUnavailable(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        conversation: ConversationEntity,
        request: ProfileAvatarRequestV2,
        requestFingerprint: String,
        expectedOwnerMaterialFingerprint: String,
        retryAfterMillis: Long,
        claimed: OwnerAvatarResponseSemanticDisposition.Claimed,
        claimBoundary: OwnerAvatarResponseSemanticClaimBoundary =
            OwnerAvatarResponseSemanticClaimBoundary.BeforeAnyUploadOrTransportIo,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): String {
        val now = nowMillis()
        return sendOwnerResponse(
            binding,
            stablePeer,
            conversation,
            request,
            requestFingerprint,
            ProfileAvatarResponseV2(
                request.requestId,
                binding.presentationOwner,
                request.requesterAddress,
                ProfileAvatarResponseStatusV2.TemporarilyUnavailable,
                mediaReferenceJson = null,
                state = null,
                retryAfterMillis = retryAfterMillis,
                createdAtMillis = now,
                expiresAtMillis = now + 7L * 24L * 60L * 60L * 1_000L,
            ),
            expectedOwnerMaterialFingerprint,
            "avatar_v2_temporarily_unavailable_sent",
            claimed,
            claimBoundary,
            ownerBoundary,
        )
    }

    /**
     * Sends one owner response and keeps a cached copy for replay. The steps run in order:
     * admission, retime, push gate, cache, expiry and admission re-checks, push gate, replay
     * claim, transport. Failures before caching release the claim only while it is pre-IO.
     * Failures after caching remove the cached copy and release the claim in one mutation.
     */
    internal suspend fun sendOwnerResponse(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        conversation: ConversationEntity,
        request: ProfileAvatarRequestV2,
        requestFingerprint: String,
        response: ProfileAvatarResponseV2,
        expectedOwnerMaterialFingerprint: String,
        successResult: String,
        claimed: OwnerAvatarResponseSemanticDisposition.Claimed,
        claimBoundary: OwnerAvatarResponseSemanticClaimBoundary,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary
    ): String {
        // Kill switch: no avatar response owner work may begin while outbound
        // push is not allowed.
        if (!pushOutboundAllowedNow()) {
            releaseOwnerResponseSemanticClaimIfPreIo(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary
            )
            return "avatar_v2_push_disabled"
        }
        // One time value drives admission, retiming and the cleanup calls, so the cached expiry
        // and the checks refer to the same moment.
        val nowBeforeRetime = nowMillis()
        if (
            !ownerResponseAdmissionIsCurrent(
                binding = binding,
                stablePeer = stablePeer,
                conversation = conversation,
                request = request,
                response = response,
                expectedOwnerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                nowMillis = nowBeforeRetime
            )
        ) {
            releaseOwnerResponseSemanticClaimIfPreIo(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary
            )
            return "avatar_v2_response_race_rejected"
        }
        // Retiming clamps expiry to the request's expiry and retryAfter into the new window. It
        // returns null once the request has expired.
        val retimedResponse = retimeProfileAvatarV2Response(response, nowBeforeRetime, request.expiresAtMillis)
        if (retimedResponse == null) {
            releaseOwnerResponseSemanticClaimIfPreIo(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary
            )
            return "avatar_v2_response_race_rejected"
        }
        val payload = ProfileAvatarV2Codec.encode(retimedResponse)
        // Re-check the kill switch before any cache mutation starts.
        if (!pushOutboundAllowedNow()) {
            releaseOwnerResponseSemanticClaimIfPreIo(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary
            )
            return "avatar_v2_push_disabled"
        }
        // The response is cached before transport, so a repeat of this request in handleRequest
        // can replay exactly this payload instead of building another.
        val cacheMutation = ownerBoundary.mutate(
            operation = "avatar_v2_response_cache"
        ) {
            transportState.cacheInboundResponse(
                walletScope = binding.walletScope,
                peerAddress = stablePeer,
                requestId = request.requestId,
                requestFingerprint = requestFingerprint,
                responsePayload = payload,
                ownerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                expiresAtMillis = retimedResponse.expiresAtMillis
            )
        }
        if (!cacheMutation) {
            releaseOwnerResponseSemanticClaimIfPreIo(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary
            )
            return "avatar_v2_response_cache_failed"
        }
        val nowAfterCacheMutation = nowMillis()
        // Time passed while caching. A response that has already expired is removed again before
        // anything is sent.
        if (retimedResponse.expiresAtMillis <= nowAfterCacheMutation) {
            cleanupCachedOwnerResponseBeforeTransport(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                requestFingerprint = requestFingerprint,
                responsePayload = payload,
                expectedOwnerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary,
                cleanupNowMillis = nowBeforeRetime,
                responseExpiresAtMillis = retimedResponse.expiresAtMillis,
                operation = "avatar_v2_response_race_cache_cleanup"
            )
            return "avatar_v2_response_race_rejected"
        }
        // Admission is checked again against the retimed response, because binding, contact,
        // capability or owner material may have changed while caching.
        if (
            !ownerResponseAdmissionIsCurrent(
                binding = binding,
                stablePeer = stablePeer,
                conversation = conversation,
                request = request,
                response = retimedResponse,
                expectedOwnerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                nowMillis = nowAfterCacheMutation
            )
        ) {
            cleanupCachedOwnerResponseBeforeTransport(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                requestFingerprint = requestFingerprint,
                responsePayload = payload,
                expectedOwnerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary,
                cleanupNowMillis = nowBeforeRetime,
                responseExpiresAtMillis = retimedResponse.expiresAtMillis,
                operation = "avatar_v2_response_race_cache_cleanup"
            )
            return "avatar_v2_response_race_rejected"
        }
        if (!pushOutboundAllowedNow()) {
            cleanupCachedOwnerResponseBeforeTransport(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                requestFingerprint = requestFingerprint,
                responsePayload = payload,
                expectedOwnerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary,
                cleanupNowMillis = nowBeforeRetime,
                responseExpiresAtMillis = retimedResponse.expiresAtMillis,
                operation = "avatar_v2_response_no_push_cache_cleanup"
            )
            return "avatar_v2_push_disabled"
        }
        // The replay attempt is claimed before the first send, so a concurrent replay of the same
        // request is throttled instead of sending a second copy.
        val claimMutation = ownerBoundary.mutate(
            operation = "avatar_v2_response_claim"
        ) {
            transportState.claimInboundResponseReplayAttempt(
                walletScope = binding.walletScope,
                peerAddress = stablePeer,
                requestId = request.requestId,
                requestFingerprint = requestFingerprint,
                nowMillis = nowAfterCacheMutation
            )
        }
        // When the claim is refused, the cached response and the semantic claim both stay in
        // place.
        if (!claimMutation) {
            return "avatar_v2_response_dispatch_throttled"
        }
        val sendOutcome = ownerBoundary.withoutOwnerPinForFastTransport(
            operation = "avatar_v2_response_transport"
        ) {
            sendInternal(conversation, payload, binding)
        }
        if (sendOutcome.accepted) {
            ownerBoundary.requireCurrent("avatar_v2_response_accepted_result")
            return successResult
        }
        // Neither accepted nor Failed, so the response is treated as not delivered. The cache
        // entry is invalidated and the claim released in one mutation, and a refused release
        // throws.
        if (sendOutcome != AvatarInternalSendOutcome.Failed) {
            ownerBoundary.mutate(
                operation = "avatar_v2_response_denied_cleanup"
            ) {
                transportState.invalidateCachedInboundResponseForRegeneration(
                    binding.walletScope, stablePeer, request.requestId, requestFingerprint, payload,
                    expectedOwnerMaterialFingerprint, retimedResponse.expiresAtMillis, nowAfterCacheMutation,
                )
                if (!transportState.releaseOwnerResponseSemanticDispatch(binding.walletScope, stablePeer, request.requestId, claimed)) {
                    error("semantic_release_failed")
                }
            }
            return "avatar_v2_push_disabled"
        }
        // Failed is ambiguous, so the cache entry and the claim are kept and a later repeat
        // replays the same payload.
        ownerBoundary.requireCurrent("avatar_v2_response_ambiguous_result")
        return "avatar_v2_response_send_failed"
    }

    /**
     * Removes a cached owner response that was stored but not handed to
     * transport, and releases the semantic claim, inside one exact-owner
     * mutation named by [operation].
     */
    private suspend fun cleanupCachedOwnerResponseBeforeTransport(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        request: ProfileAvatarRequestV2,
        requestFingerprint: String,
        responsePayload: String,
        expectedOwnerMaterialFingerprint: String,
        claimed: OwnerAvatarResponseSemanticDisposition.Claimed,
        claimBoundary: OwnerAvatarResponseSemanticClaimBoundary,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
        cleanupNowMillis: Long,
        responseExpiresAtMillis: Long,
        operation: String
    ) {
        ownerBoundary.mutate(
            operation = operation
        ) {
            transportState.invalidateCachedInboundResponseForRegeneration(
                binding.walletScope, stablePeer, request.requestId, requestFingerprint, responsePayload,
                expectedOwnerMaterialFingerprint, responseExpiresAtMillis, cleanupNowMillis,
            )
            // The cache removal and the claim release share one mutation. A release that finds
            // the claim changed throws, rather than leaving a half-cleaned state behind.
            if (!transportState.releaseOwnerResponseSemanticDispatch(binding.walletScope, stablePeer, request.requestId, claimed)) {
                error("semantic_release_failed")
            }
        }
    }

    private suspend fun releaseOwnerResponseSemanticClaimIfPreIo(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        request: ProfileAvatarRequestV2,
        claimed: OwnerAvatarResponseSemanticDisposition.Claimed,
        claimBoundary: OwnerAvatarResponseSemanticClaimBoundary,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ) {
        // canReleaseOwnerAvatarResponseSemanticClaim allows a release only at
        // BeforeAnyUploadOrTransportIo. At any later boundary the claim is left in place.
        if (!canReleaseOwnerAvatarResponseSemanticClaim(claimBoundary)) {
            return
        }
        ownerBoundary.mutate(
            "avatar_v2_owner_response_semantic_release",
        ) {
            transportState.releaseOwnerResponseSemanticDispatch(
                binding.walletScope,
                stablePeer,
                request.requestId,
                claimed,
            )
        }
    }

    // Re-reads the live binding, conversation and contact state so that a stale admission is rejected.
    private suspend fun ownerResponseAdmissionIsCurrent(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        conversation: ConversationEntity,
        request: ProfileAvatarRequestV2,
        response: ProfileAvatarResponseV2,
        expectedOwnerMaterialFingerprint: String,
        nowMillis: Long,
    ): Boolean {
        // The binding is captured again with the original authority. Owner material is recomputed
        // only when the new scope and owner match the old ones. Otherwise the current fingerprint
        // is null, and the admission check fails.
        val currentBinding = activeBinding(
            binding.ownerAuthority,
            binding.peerAuthorityIsHeld,
        )
        val currentConversation = conversationForPeer(stablePeer)
        val currentOwnerMaterial =
            currentBinding?.takeIf {
                it.walletScope == binding.walletScope &&
                    it.presentationOwner == binding.presentationOwner
            }?.let(this::currentOwnerMaterial)
        return isProfileAvatarV2OwnerResponseAdmissionValid(
            ProfileAvatarV2OwnerResponseAdmission(
                expectedWalletScope = binding.walletScope,
                currentWalletScope = currentBinding?.walletScope,
                expectedOwnerAddress = binding.presentationOwner,
                currentOwnerAddress = currentBinding?.presentationOwner,
                stablePeerAddress = stablePeer,
                conversationPeerAddress = conversation.peerAddress,
                currentConversationMatches = currentConversation?.id == conversation.id,
                requestOwnerAddress = request.ownerAddress,
                requestRequesterAddress = request.requesterAddress,
                responseOwnerAddress = response.ownerAddress,
                responseRecipientAddress = response.recipientAddress,
                requestExpiresAtMillis = request.expiresAtMillis,
                nowMillis = nowMillis,
                activeContact = isActiveContact(stablePeer),
                featureCanAnswer = featureConfiguration.canAnswerRequest(true),
                expectedOwnerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                currentOwnerMaterialFingerprint = currentOwnerMaterial?.fingerprint,
                responseRepresentsCurrentOwnerMaterial = currentOwnerMaterial?.let { material ->
                    isProfileAvatarV2OwnerResponseBoundToMaterial(
                        response = response,
                        material = material.snapshot,
                        nowMillis = nowMillis,
                    )
                } ?: false,
                capability = capabilityStore.capabilityFor(
                    binding.walletScope,
                    stablePeer,
                    nowMillis,
                ),
            ),
        )
    }

    /**
     * The same admission as for owner responses, but without response or owner material fields.
     * handleRequest uses it before replaying a cached response.
     */
    private suspend fun ownerRequestAdmissionIsCurrent(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        conversation: ConversationEntity,
        request: ProfileAvatarRequestV2,
        nowMillis: Long,
    ): Boolean {
        val currentBinding = activeBinding(
            binding.ownerAuthority,
            binding.peerAuthorityIsHeld,
        )
        val currentConversation = conversationForPeer(stablePeer)
        return isProfileAvatarV2OwnerRequestAdmissionValid(
            ProfileAvatarV2OwnerRequestAdmission(
                expectedWalletScope = binding.walletScope,
                currentWalletScope = currentBinding?.walletScope,
                expectedOwnerAddress = binding.presentationOwner,
                currentOwnerAddress = currentBinding?.presentationOwner,
                stablePeerAddress = stablePeer,
                conversationPeerAddress = conversation.peerAddress,
                currentConversationMatches = currentConversation?.id == conversation.id,
                requestOwnerAddress = request.ownerAddress,
                requestRequesterAddress = request.requesterAddress,
                requestExpiresAtMillis = request.expiresAtMillis,
                nowMillis = nowMillis,
                activeContact = isActiveContact(stablePeer),
                featureCanAnswer = featureConfiguration.canAnswerRequest(true),
                capability = capabilityStore.capabilityFor(
                    binding.walletScope,
                    stablePeer,
                    nowMillis,
                ),
            ),
        )
    }

    /**
     * Requester-side admission. It captures the binding again and re-reads the pending request by
     * id, and the re-read record must equal the one the response was first matched to.
     */
    private suspend fun requesterResponseAdmissionIsCurrent(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        response: ProfileAvatarResponseV2,
        expectedPending: PendingAvatarRequest,
        nowMillis: Long,
    ): Boolean {
        val currentBinding = activeBinding(
            binding.ownerAuthority,
            binding.peerAuthorityIsHeld,
        )
        val currentPending = transportState.pendingRequest(
            binding.walletScope,
            response.requestId,
            nowMillis,
        )
        return isProfileAvatarV2RequesterResponseAdmissionValid(
            ProfileAvatarV2RequesterResponseAdmission(
                expectedWalletScope = binding.walletScope,
                currentWalletScope = currentBinding?.walletScope,
                expectedRequesterAddress = binding.presentationOwner,
                currentRequesterAddress = currentBinding?.presentationOwner,
                stablePeerAddress = stablePeer,
                expectedPendingRequest = expectedPending,
                currentPendingRequest = currentPending,
                responseRequestId = response.requestId,
                responseOwnerAddress = response.ownerAddress,
                responseRecipientAddress = response.recipientAddress,
                responseExpiresAtMillis = response.expiresAtMillis,
                nowMillis = nowMillis,
                activeContact = isActiveContact(stablePeer),
                featureCanRequest = featureConfiguration.canRequestFrom(true),
                capability = capabilityStore.capabilityFor(
                    binding.walletScope,
                    stablePeer,
                    nowMillis,
                ),
            ),
        )
    }

  /**
   * Reads the local owner material. The stored state counts only if it verifies for the
   * presentation owner, and the local asset only if the state is an image that forms a media
   * binding with it. The fingerprint is taken from the snapshot of both.
   */
  private fun currentOwnerMaterial(binding: ActiveAvatarBinding): CurrentProfileAvatarV2OwnerMaterial {
    val local = profileStore.loadLocal(binding.walletScope)
    val state = local.avatarStateV2?.verifiedForInbound(binding.presentationOwner)
    val asset = state
      ?.takeIf { it.kind == ProfileAvatarKindV2.Image }
      ?.let { image ->
        profileStore.localAvatarAsset(binding.walletScope)
          ?.takeIf { ProfileAvatarV2MediaBinding.from(image, it) != null }
      }
    val snapshot = ProfileAvatarV2OwnerMaterialSnapshot.from(state, asset)
    return CurrentProfileAvatarV2OwnerMaterial(
      state = state,
      asset = asset,
      snapshot = snapshot,
      fingerprint = snapshot.fingerprint(),
    )
  }

  // Without a verified local state, signs one from the cached KNS profile and reads the material again.
  private suspend fun preparedCurrentOwnerMaterial(binding: ActiveAvatarBinding): CurrentProfileAvatarV2OwnerMaterial {
    val current = currentOwnerMaterial(binding)
    if (current.state != null) return current
    val sourceProfile = localProfileKnsAvatarV2Source(
      binding.walletScope,
      KnsProfileClient(appContext).cached(binding.walletScope),
    )
    // The return value is ignored. The re-read below decides whether a verified state now exists,
    // and it may still find none.
    ensureSignedLocalProfileAvatarV2(
      store = profileStore,
      walletRepository = walletRepository,
      ownerAddress = binding.walletScope,
      keyAlias = binding.presentationOwner,
      profile = profileStore.loadLocal(binding.walletScope),
      changedAtMs = nowMillis(),
      auth = true,
      authenticated = false,
      knsAvatarV2 = sourceProfile,
    )
    return currentOwnerMaterial(binding)
  }

    // Takes an inbound avatar response, checks it against the pending request and the current
    // state, and applies, imports or rejects it. Returns a short outcome code.
    private suspend fun handleResponse(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        recipientWire: String,
        response: ProfileAvatarResponseV2,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary
    ): String {
        // The boundary is checked before the pending request is read.
        ownerBoundary.requireCurrent("avatar_v2_response_entry")
        // The response id must name a pending request for this wallet scope that is still valid
        // now.
        val pending = ownerBoundary.mutate("avatar_v2_response_pending_read") {
            transportState.pendingRequest(binding.walletScope, response.requestId, nowMillis())
        }
            ?: return "avatar_v2_response_without_request"
        if (
            response.ownerAddress != senderWire ||
            response.recipientAddress != recipientWire ||
            pending.stablePeerAddress != stablePeer ||
            pending.ownerAddress != response.ownerAddress ||
            pending.requesterAddress != response.recipientAddress
        ) {
            return "avatar_v2_response_binding_rejected"
        }
        // Admission is checked at a time after the pending read, so a request that expired in
        // between is caught.
        val nowAfterLoad = nowMillis()
        if (!requesterResponseAdmissionIsCurrent(
                binding = binding,
                stablePeer = stablePeer,
                response = response,
                expectedPending = pending,
                nowMillis = nowAfterLoad
            )
        ) {
            return "avatar_v2_response_race_rejected"
        }

        when (response.status) {
            ProfileAvatarResponseStatusV2.NotModified -> {
                // NotModified needs a stored state with the same counter and id and, for an image,
                // an installed asset. Then the job is completed and the pending request closed.
                val remote = profileStore.loadRemote(stablePeer)
                val current = remote?.avatarStateV2
                    ?: return "avatar_v2_not_modified_without_state"
                if (
                    response.revisionCounter != current.revisionCounter ||
                    response.revisionId != current.revisionId ||
                    current.kind == ProfileAvatarKindV2.Image && profileStore.remoteAvatarAssetForState(
                        stablePeerAddress = stablePeer,
                        state = current
                    ) == null
                ) {
                    return "avatar_v2_not_modified_binding_rejected"
                }
                ownerBoundary.mutate("avatar_v2_response_not_modified_cleanup") {
                    completeAvatarV2Request(binding, stablePeer, response.requestId, current)
                }
                return "avatar_v2_not_modified"
            }
            ProfileAvatarResponseStatusV2.TemporarilyUnavailable -> {
                // Not null here, because fullyValidateCapabilityBootstrapResponse requires a
                // retryAfter within the response window for this status before dispatch.
                val retryAfterMillis = requireNotNull(response.retryAfterMillis)
                ownerBoundary.mutate("avatar_v2_response_retry_cleanup") {
                    // The request closes; the job waits for the owner's retry time.
                    transportState.removePendingRequest(binding.walletScope, response.requestId)
                    // The retry-after is remembered for sendRequest, and the job is rescheduled
                    // with its open request cleared.
                    transportState.rememberRetryAfter(binding.walletScope, stablePeer, retryAfterMillis)
                    retryStore.scheduleNoEarlierThan(binding.walletScope, stablePeer, retryAfterMillis, true, nowMillis())
                }
                return "avatar_v2_temporarily_unavailable"
            }
            ProfileAvatarResponseStatusV2.State -> Unit
        }

        val incoming = response.state
            ?: return "avatar_v2_state_signature_rejected"
        // The carried state must verify for the responding owner.
        val verified = incoming.verifiedForInbound(response.ownerAddress)
            ?: return "avatar_v2_state_signature_rejected"
        val expectedMedia = if (verified.kind == ProfileAvatarKindV2.Image) {
            ProfileAvatarV2MediaBinding.from(verified) ?: return "avatar_v2_media_reference_rejected"
        } else {
            null
        }
        // For an image, a reference is optional here but must validate when present. A reference
        // on any other kind is refused.
        val validatedMedia = when {
            expectedMedia != null -> expectedMedia
                .let { response.mediaReferenceJson?.let { descriptor ->
                    validateProfileAvatarV2MediaReference(
                        payload = descriptor,
                        expected = it,
                        nowMillis = nowMillis()
                    ) ?: return "avatar_v2_media_reference_rejected"
                } }
            response.mediaReferenceJson != null -> return "avatar_v2_media_reference_rejected"
            else -> null
        }
        val current = profileStore.loadRemote(stablePeer)?.avatarStateV2
        val relation = current?.let { AvatarStateV2.compare(verified, it) }
        // A state older than the stored one closes the request as satisfied by the stored state.
        // Example: stored counter 4 against a response at counter 3 gives a negative relation.
        if (relation != null && relation < 0) {
            ownerBoundary.mutate("avatar_v2_response_stale_cleanup") {
                completeAvatarV2Request(binding, stablePeer, response.requestId, current)
            }
            return "avatar_v2_state_stale"
        }
        // Equal and complete locally, so there is nothing to install.
        val hasInstalledState = relation == 0 && (
            verified.kind != ProfileAvatarKindV2.Image || profileStore.remoteAvatarAssetForState(
                stablePeerAddress = stablePeer,
                state = verified
            ) != null
        )
        val resolvedAsset = when {
            hasInstalledState -> {
                ownerBoundary.mutate("avatar_v2_response_already_active_cleanup") {
                    completeAvatarV2Request(binding, stablePeer, response.requestId, verified)
                }
                return "avatar_v2_state_already_active"
            }
            verified.kind == ProfileAvatarKindV2.Image -> profileStore.remoteAvatarAssetForState(
                stablePeerAddress = stablePeer,
                state = verified
            )
            else -> null
        }
        // Only an image without a locally installed asset is downloaded, and only with a validated reference.
        val source = when {
            verified.kind != ProfileAvatarKindV2.Image -> null
            resolvedAsset != null -> null
            else -> validatedMedia?.let { media ->
                ProfileAvatarGlobalTransferLimiter.withPermit {
                    downloadedSource(media, ownerBoundary)
                }
            }
        }
        // An image with no installed asset and no usable download cannot be activated, and the
        // pending request stays open.
        if (verified.kind == ProfileAvatarKindV2.Image && resolvedAsset == null && source == null) {
            return "avatar_v2_media_unavailable"
        }
        // The download may have taken a while, so admission is checked again before any write.
        if (
            !requesterResponseAdmissionIsCurrent(
                binding = binding,
                stablePeer = stablePeer,
                response = response,
                expectedPending = pending,
                nowMillis = nowMillis()
            )
        ) {
            return "avatar_v2_response_race_rejected"
        }
        // Without a downloaded file, the verified state is activated with the installed asset or
        // with none. With a file, it is imported outside a mutation and the boundary is checked
        // afterwards.
        val activated = if (source == null) {
            ownerBoundary.mutate("avatar_v2_remote_avatar_apply") {
                profileStore.activateRemoteAvatarV2(
                    stablePeerAddress = stablePeer,
                    verifiedState = verified,
                    asset = resolvedAsset
                )
            }
        } else {
            ownerBoundary.external(
                "avatar_v2_remote_avatar_import",
                import@{
                    profileStore.importRemoteAvatarV2(
                        stablePeerAddress = stablePeer,
                        source = source,
                        verifiedState = verified,
                    )
                }
            ).also { ownerBoundary.requireCurrent("avatar_v2_remote_avatar_import_result") }
        }
        if (!activated) {
            return "avatar_v2_state_not_activated"
        }
        ownerBoundary.mutate("avatar_v2_response_activation_cleanup") {
            completeAvatarV2Request(binding, stablePeer, response.requestId, verified)
        }
        return "avatar_v2_state_activated"
    }

    /** Marks the desired revision satisfied by state and closes the pending request. */
    private suspend fun completeAvatarV2Request(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        requestId: String,
        state: AvatarStateV2,
    ) {
        // The retry job is completed before the pending request is removed, and both run inside
        // the caller's mutation.
        completeSatisfiedAvatarRequest(binding, stablePeer, state)
        transportState.removePendingRequest(binding.walletScope, requestId)
    }

    /** Downloads a validated media reference into the relay cache; null when it cannot be had. */
    private suspend fun downloadedSource(
        media: ValidatedProfileAvatarV2MediaReference,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): File? = ownerBoundary.external("avatar_v2_media_download") {
        profileAvatarIoOrNull {
            AlneMexRelayMediaClient().resolveAttachmentToCache(appContext, AlneMexChatPayload.parse(media.canonicalPayload))
        }
    }

    /**
     * Sends an internal inline payload through the fast sender, pinned to the binding's expected
     * owner, and maps the result to an outcome for the callers.
     */
    private suspend fun sendInternal(
        conversation: ConversationEntity,
        payload: String,
        binding: ActiveAvatarBinding
    ): AvatarInternalSendOutcome {
        if (!pushOutboundAllowedNow()) {
            return AvatarInternalSendOutcome.Denied
        }
        // Payloads go only to active contacts. A deleted or disconnected peer gets Denied without
        // a send attempt.
        if (!isActiveContact(conversation.peerAddress)) {
            return AvatarInternalSendOutcome.Denied
        }
        // Cancellation is rethrown. The two authority rejections become Denied, and any other
        // error becomes Failed, which callers treat as an ambiguous send.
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
        // A durable send with targetCount above zero is kept apart from one with no targets. A
        // local queue maps to Queued and a rejection to Denied.
        return when (result) {
            is FastSendResult.RemoteDurable -> {
                if (result.targetCount > 0) AvatarInternalSendOutcome.RemoteDurableWithTarget
                else AvatarInternalSendOutcome.RemoteDurableWithoutTarget
            }

            is FastSendResult.LocallyQueued -> AvatarInternalSendOutcome.Queued
            is FastSendResult.Rejected -> AvatarInternalSendOutcome.Denied
        }
    }

    /**
     * Refreshes push availability before reading the gate, so each call reflects the current
     * state.
     */
    private fun pushOutboundAllowedNow(): Boolean {
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        return AlneMexPushPermissionGate.outboundAllowed
    }
    /**
     * Like requesterResponseAdmissionIsCurrent, but built on activeBindingSnapshot, which takes no
     * pin and only checks the fence. The contact counts as active only if the snapshot exists and
     * peer authority is held right now.
     */
    private suspend fun requesterResponseCommitBindingIsCurrent(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        response: ProfileAvatarResponseV2,
        expectedPending: PendingAvatarRequest,
        nowMillis: Long
    ): Boolean {
        val currentBinding = activeBindingSnapshot(
            binding.ownerAuthority,
            binding.peerAuthorityIsHeld
        )
        return isProfileAvatarV2RequesterResponseAdmissionValid(
            ProfileAvatarV2RequesterResponseAdmission(
                expectedWalletScope = binding.walletScope,
                currentWalletScope = currentBinding?.walletScope,
                expectedRequesterAddress = binding.presentationOwner,
                currentRequesterAddress = currentBinding?.presentationOwner,
                stablePeerAddress = stablePeer,
                expectedPendingRequest = expectedPending,
                currentPendingRequest = transportState.pendingRequest(
                    binding.walletScope,
                    response.requestId,
                    nowMillis
                ),
                responseRequestId = response.requestId,
                responseOwnerAddress = response.ownerAddress,
                responseRecipientAddress = response.recipientAddress,
                responseExpiresAtMillis = response.expiresAtMillis,
                nowMillis = nowMillis,
                activeContact = currentBinding != null &&
                    binding.peerAuthorityIsHeld() &&
                    isActiveContact(stablePeer),
                featureCanRequest = featureConfiguration.canRequestFrom(true),
                capability = capabilityStore.capabilityFor(
                    binding.walletScope,
                    stablePeer,
                    nowMillis
                )
            )
        )
    }
    /**
     * Read-only binding check. It needs an expected authority and held peer authority, checks the
     * controller and the fence without a pin or ensureCurrent, and builds the binding from the
     * stored wallet identity.
     */
    private fun activeBindingSnapshot(
        expectedAuthority: DirectChatLocalAuthorityToken?,
        peerAuthorityIsHeld: () -> Boolean
    ): ActiveAvatarBinding? {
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
        // The address, binding hash and wallet revision (the stored wallet's createdAtMillis) must
        // all match the expected authority, and the fence must be current for them.
        if (
            identity.address != expectedAuthority.walletAddress ||
            identity.walletBindingHash != expectedAuthority.walletBindingHash ||
            storedWallet.createdAtMillis != expectedAuthority.walletRevision ||
            !ProfileAvatarV2OwnerAuthorityFence.isCurrent(
                context = appContext,
                ownerAddress = expectedAuthority.walletAddress,
                walletBindingHash = expectedAuthority.walletBindingHash,
                walletRevision = expectedAuthority.walletRevision
            )
        ) {
            return null
        }
        return ActiveAvatarBinding(
            walletScope = normalizedAddress(identity.address),
            presentationOwner = normalizedAddress(identity.address),
            ownerAuthority = expectedAuthority,
            peerAuthorityIsHeld = peerAuthorityIsHeld
        ).takeIf { it.walletScope.isNotEmpty() && it.presentationOwner.isNotEmpty() }
    }

    /**
     * Captures the current local authority for the stored wallet and validates it under an
     * operation pin. With expectedAuthority set, only a binding holding that exact token is
     * returned. If peerAuthorityIsHeld is false at the start or under the pin, none is returned.
     */
    internal suspend fun activeBinding(
        expectedAuthority: DirectChatLocalAuthorityToken? = null,
        peerAuthorityIsHeld: () -> Boolean = { true }
    ): ActiveAvatarBinding? {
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
        // The token is captured for the derived identity address. Null means there is no current
        // authority for it.
        val token = DirectChatLocalAuthorityRuntime.controller.captureCurrent(
            database = database,
            expectedWalletAddress = identity.address
        ) ?: return null
        // The stored wallet's binding hash and creation time must equal the token's, or no binding
        // is built.
        if (identity.walletBindingHash != token.walletBindingHash ||
            storedWallet.createdAtMillis != token.walletRevision
        ) {
            return null
        }
        // The operation pin keeps the captured authority stable while the binding is validated.
        val pin = DirectChatLocalAuthorityRuntime.controller
            .acquireOperationPin(database, token)
            ?: return null
        return pin.use {
            if (
                !pin.isCurrent() ||
                !peerAuthorityIsHeld() ||
                !ProfileAvatarV2OwnerAuthorityFence.ensureCurrent(
                    context = appContext,
                    ownerAddress = token.walletAddress,
                    walletBindingHash = token.walletBindingHash,
                    walletRevision = token.walletRevision
                )
            ) {
                return@use null
            }
            // Compared after the pin checks, so a caller expecting an older token gets null even
            // when a current binding exists.
            if (expectedAuthority != null && token != expectedAuthority) return@use null
            // walletScope and presentationOwner are both the normalized identity address. A
            // binding whose address normalizes to empty is not returned.
            ActiveAvatarBinding(
                walletScope = normalizedAddress(identity.address),
                presentationOwner = normalizedAddress(identity.address),
                ownerAuthority = token,
                peerAuthorityIsHeld = peerAuthorityIsHeld
            ).takeIf { it.walletScope.isNotEmpty() && it.presentationOwner.isNotEmpty() }
        }
    }

    /**
     * Holds the wallet scope, the presentation owner, the authority token captured for them and
     * the caller's peer-authority check. Data-class equality would include the lambda, so
     * bindingIsCurrent compares the address fields instead.
     */
    internal data class ActiveAvatarBinding(
        val walletScope: String,
        val presentationOwner: String,
        val ownerAuthority: DirectChatLocalAuthorityToken,
        val peerAuthorityIsHeld: () -> Boolean = { true }
    ) {
        // Copies the token's wallet address, binding hash and revision into the owner expected by
        // boundary acquisition and the fast sender.
        fun expectedProcessOwnedOwner(): ProcessOwnedSendExpectedOwner =
            ProcessOwnedSendExpectedOwner(
                walletAddress = ownerAuthority.walletAddress,
                walletBindingHash = ownerAuthority.walletBindingHash,
                walletRevision = ownerAuthority.walletRevision
            )
    }

    /**
     * Captures the binding again with the same authority under a fresh pin. True only when that
     * authority is still current and yields the same scope and owner.
     */
    private suspend fun bindingIsCurrent(binding: ActiveAvatarBinding): Boolean {
        val current = activeBinding(
            expectedAuthority = binding.ownerAuthority,
            peerAuthorityIsHeld = binding.peerAuthorityIsHeld
        ) ?: return false
        return current.walletScope == binding.walletScope &&
            current.presentationOwner == binding.presentationOwner
    }

    /**
     * Scans all conversations in a line and compares normalized peer addresses; the first match
     * wins.
     */
    internal suspend fun conversationForPeer(peer: String): ConversationEntity? {
        val normalizedPeer = normalizedAddress(peer)
        return database.conversationDao().listConversations().firstOrNull {
            normalizedAddress(it.peerAddress) == normalizedPeer
        }
    }

    /**
     * Active means the contact policy reports the contact connected and local truth does not mark
     * it deleted. Both lookups use the normalized address.
     */
    internal suspend fun isActiveContact(peer: String): Boolean {
        val normalized = normalizedAddress(peer)
        return ContactConnectionEligibilityPolicy.isConnected(
            ContactRepository(database).getContact(normalized)
        ) && !AlneMexLocalTruthPolicy.isContactDeleted(
            database,
            normalized
        )
    }

    /**
     * Orders hints by revision counter, then ranks a cleared avatar above any other kind at the
     * same counter, then compares revision id strings. Example: (3, Image, b) against (3, None, a)
     * gives -1 because the second is cleared. (3, Image, b) against (3, Image, a) gives a positive
     * value.
     */
    private fun compareHintTuple(
        first: AvatarStateV2,
        second: AvatarStateV2
    ): Int {
        val revisionCompare = first.revisionCounter.compareTo(second.revisionCounter)
        if (revisionCompare != 0) return revisionCompare
        val firstCleared = first.kind == ProfileAvatarKindV2.None
        val secondCleared = second.kind == ProfileAvatarKindV2.None
        if (firstCleared && !secondCleared) return 1
        if (secondCleared && !firstCleared) return -1
        return first.revisionId.compareTo(second.revisionId)
    }

    private companion object {

        /**
         * The key joins wallet scope and the peer address as passed, with NUL separators and a
         * fixed suffix.
         */
        private fun outboundRequestMutex(
            walletScope: String,
            peer: String
        ): Mutex = outboundRequestMutexes[
            mutexIndex(
                "$walletScope\u0000$peer\u0000outbound-request",
                outboundRequestMutexes.size
            )
        ]

        /**
         * The key includes the request id, so different requests from one peer usually fall on
         * different stripes.
         */
        private fun inboundRequestMutex(
            walletScope: String,
            peer: String,
            requestId: String
        ): Mutex = inboundRequestMutexes[
            mutexIndex(
                "$walletScope\u0000$peer\u0000$requestId",
                inboundRequestMutexes.size
            )
        ]

        /**
         * Keyed by revision id rather than requester, so requests from different peers for the
         * same revision share one lock.
         */
        private fun uploadMutex(walletScope: String, revisionId: String): Mutex =
            uploadMutexes[
                mutexIndex(
                    "$walletScope\u0000$revisionId\u0000relay",
                    uploadMutexes.size
                )
            ]

        // Maps a key onto a stripe index using its non-negative hash.
        private fun mutexIndex(value: String, size: Int): Int =
            (value.hashCode() and Int.MAX_VALUE) % size
    }
}

// This file is an excerpt of ProfileAvatarV2Coordinator. It shows the outbound
// request send flow: it takes the outbound mutex, checks that the binding and
// peer capability still allow a send, reads and schedules retry state through
// the owner boundary, stages and transports the request, and records the result.
//
// Members used here, declared in other parts of the class:
//   private fun pushOutboundAllowedNow(): Boolean
//   suspend fun bindingIsCurrent(binding: ActiveAvatarBinding): Boolean
//   class ActiveAvatarBinding
//   companion object (outboundRequestMutex)
//   retryStore, keyStore

private const val avatarMediaReferenceClockSkewMillis = 10L * 60L * 1_000L

/**
 * A media reference is accepted only if it stays valid for at least 24 hours (86,400,000 ms) from
 * now. A cached lease with less time left is treated as absent, and a new upload follows.
 */
private const val minimumAvatarMediaLeaseRemainingMillis = 24L * 60L * 60L * 1_000L

/**
 * Runs an I/O block and turns every Throwable except cancellation into null, Errors included.
 * Upload and download failures therefore surface as plain unavailability.
 */
suspend fun <T> profileAvatarIoOrNull(block: suspend () -> T): T? =
    try {
        block()
    } catch (cause: CancellationException) {
        throw cause
    } catch (ignored: Throwable) {
        null
    }

/**
 * True only at BeforeAnyUploadOrTransportIo. Once upload or transport may have started, the
 * semantic claim is kept.
 */
fun canReleaseOwnerAvatarResponseSemanticClaim(
    boundary: OwnerAvatarResponseSemanticClaimBoundary,
): Boolean = boundary == OwnerAvatarResponseSemanticClaimBoundary.BeforeAnyUploadOrTransportIo

/**
 * Owner-side request admission. Scope, owner and peer must be non-empty, and the newly captured
 * scope and owner must match them. The conversation must be unchanged, and the request must run
 * owner to peer and outlive a positive now. The contact must be active, answering enabled and
 * capability eligible. A null current value is compared as an empty string.
 */
internal fun isProfileAvatarV2OwnerRequestAdmissionValid(
    admission: ProfileAvatarV2OwnerRequestAdmission,
): Boolean {
    val scope = normalizedAddress(admission.expectedWalletScope)
    val owner = normalizedAddress(admission.expectedOwnerAddress)
    val peer = normalizedAddress(admission.stablePeerAddress)
    if (
        scope.isEmpty() ||
        owner.isEmpty() ||
        peer.isEmpty() ||
        normalizedAddress(admission.currentWalletScope.orEmpty()) != scope ||
        normalizedAddress(admission.currentOwnerAddress.orEmpty()) != owner ||
        normalizedAddress(admission.conversationPeerAddress) != peer ||
        !admission.currentConversationMatches ||
        normalizedAddress(admission.requestOwnerAddress) != owner ||
        normalizedAddress(admission.requestRequesterAddress) != peer ||
        admission.nowMillis <= 0L ||
        admission.requestExpiresAtMillis <= admission.nowMillis ||
        !admission.activeContact ||
        !admission.featureCanAnswer ||
        !isProfileAvatarV2InboundControlEligible(admission.capability)
    ) return false
    return true
}

/**
 * Requester-side response admission. The re-read pending request must equal the one first matched.
 * Its owner and the response owner must both be the peer, and its requester and the response
 * recipient must both be this requester. The request and the response must each outlive now.
 */
internal fun isProfileAvatarV2RequesterResponseAdmissionValid(
    admission: ProfileAvatarV2RequesterResponseAdmission,
): Boolean {
    val scope = normalizedAddress(admission.expectedWalletScope)
    val requester = normalizedAddress(admission.expectedRequesterAddress)
    val peer = normalizedAddress(admission.stablePeerAddress)
    val pending = admission.expectedPendingRequest
    if (
        scope.isEmpty() ||
        requester.isEmpty() ||
        peer.isEmpty() ||
        normalizedAddress(admission.currentWalletScope.orEmpty()) != scope ||
        normalizedAddress(admission.currentRequesterAddress.orEmpty()) != requester ||
        admission.currentPendingRequest != pending ||
        pending.requestId != admission.responseRequestId ||
        normalizedAddress(pending.stablePeerAddress) != peer ||
        normalizedAddress(pending.ownerAddress) != peer ||
        normalizedAddress(pending.requesterAddress) != requester ||
        normalizedAddress(admission.responseOwnerAddress) != peer ||
        normalizedAddress(admission.responseRecipientAddress) != requester ||
        admission.nowMillis <= 0L ||
        pending.expiresAtMillis <= admission.nowMillis ||
        admission.responseExpiresAtMillis <= admission.nowMillis ||
        !admission.activeContact ||
        !admission.featureCanRequest ||
        !isProfileAvatarV2InboundControlEligible(admission.capability)
    ) return false
    return true
}

/**
 * Extends the request admission with the response addresses, a well-formed expected material
 * fingerprint equal to the current one, and a response that still matches the current material.
 */
internal fun isProfileAvatarV2OwnerResponseAdmissionValid(
    admission: ProfileAvatarV2OwnerResponseAdmission,
): Boolean {
    val scope = normalizedAddress(admission.expectedWalletScope)
    val owner = normalizedAddress(admission.expectedOwnerAddress)
    val peer = normalizedAddress(admission.stablePeerAddress)
    if (
        scope.isEmpty() ||
        owner.isEmpty() ||
        peer.isEmpty() ||
        normalizedAddress(admission.currentWalletScope.orEmpty()) != scope ||
        normalizedAddress(admission.currentOwnerAddress.orEmpty()) != owner ||
        normalizedAddress(admission.conversationPeerAddress) != peer ||
        !admission.currentConversationMatches ||
        normalizedAddress(admission.requestOwnerAddress) != owner ||
        normalizedAddress(admission.requestRequesterAddress) != peer ||
        normalizedAddress(admission.responseOwnerAddress) != owner ||
        normalizedAddress(admission.responseRecipientAddress) != peer ||
        admission.nowMillis <= 0L ||
        admission.requestExpiresAtMillis <= admission.nowMillis ||
        !admission.activeContact ||
        !admission.featureCanAnswer ||
        !sha256HexPattern.matches(admission.expectedOwnerMaterialFingerprint) ||
        admission.currentOwnerMaterialFingerprint != admission.expectedOwnerMaterialFingerprint ||
        !admission.responseRepresentsCurrentOwnerMaterial ||
        !isProfileAvatarV2InboundControlEligible(admission.capability)
    ) return false
    return true
}

/**
 * Checks that a response's fields fit its status and the owner's current material. NotModified
 * carries only the revision pair, State carries only the exact state plus, for an image, a valid
 * reference, and TemporarilyUnavailable carries only retryAfter.
 */
internal fun isProfileAvatarV2OwnerResponseBoundToMaterial(
    response: ProfileAvatarResponseV2,
    material: ProfileAvatarV2OwnerMaterialSnapshot,
    nowMillis: Long,
): Boolean {
    val state = material.state
    val imageBinding = material.imageBinding
    return when (response.status) {
        ProfileAvatarResponseStatusV2.NotModified ->
            state != null &&
                response.state == null &&
                response.mediaReferenceJson == null &&
                response.retryAfterMillis == null &&
                response.revisionCounter == state.revisionCounter &&
                response.revisionId == state.revisionId &&
                (state.kind != ProfileAvatarKindV2.Image || imageBinding != null)
        ProfileAvatarResponseStatusV2.State ->
            state != null &&
                response.state == state &&
                response.revisionCounter == null &&
                response.revisionId == null &&
                response.retryAfterMillis == null &&
                if (state.kind == ProfileAvatarKindV2.Image) {
                    // The elvis return leaves the whole function with false when an image response
                    // carries no reference.
                    imageBinding != null &&
                        validateProfileAvatarV2MediaReference(
                            payload = response.mediaReferenceJson ?: return false,
                            expected = imageBinding,
                            nowMillis = nowMillis,
                        ) != null
                } else {
                    imageBinding == null && response.mediaReferenceJson == null
                }
        ProfileAvatarResponseStatusV2.TemporarilyUnavailable ->
            response.state == null &&
                response.mediaReferenceJson == null &&
                response.revisionCounter == null &&
                response.revisionId == null &&
                response.retryAfterMillis != null
    }
}

/**
 * Retimes a response at send time. Expiry becomes the earlier of the request's expiry and seven
 * days from now, and retryAfter is clamped into [now, expiry]. Example: now 1,000 with the request
 * expiring at 61,000 gives expiry 61,000; a retryAfter of 500 becomes 1,000, and 200,000 becomes
 * 61,000.
 */
fun retimeProfileAvatarV2Response(
    response: ProfileAvatarResponseV2,
    nowMillis: Long,
    requestExpiresAtMillis: Long,
): ProfileAvatarResponseV2? {
    if (
        nowMillis <= 0L ||
        requestExpiresAtMillis <= nowMillis
    ) return null
    val responseExpiresAtMillis = minOf(
        requestExpiresAtMillis,
        safeAddMillis(nowMillis, 7L * 24L * 60L * 60L * 1_000L),
    )
    if (responseExpiresAtMillis <= nowMillis) return null
    // copy keeps every other field, including the createdAtMillis set when the response was built.
    return response.copy(
        retryAfterMillis = response.retryAfterMillis?.coerceIn(
            nowMillis,
            responseExpiresAtMillis,
        ),
        expiresAtMillis = responseExpiresAtMillis,
    )
}

/**
 * Validates a relay file reference against the expected media binding, both as raw JSON and as a
 * parsed chat payload. Any failed require, parse or cast yields null.
 */
fun validateProfileAvatarV2MediaReference(
    payload: String,
    expected: ProfileAvatarV2MediaBinding,
    nowMillis: Long,
): ValidatedProfileAvatarV2MediaReference? {
    return runCatching {
        // The media lease must match the pinned binding and still have at least
        // minimumAvatarMediaLeaseRemainingMillis of lifetime left.
        require(nowMillis > 0L)
        // Payloads over 8,192 UTF-8 bytes are refused before parsing.
        require(payload.toByteArray(Charsets.UTF_8).size <= 8192)
        val root = JSONObject(payload)
        require(root["type"] as? String == "file_ref_v1")
        require(root["mimeType"] as? String == expected.mimeType)
        require(root["ext"] as? String == expected.fileExtension)
        require(root["sha256"] as? String == expected.contentSha256Hex)
        val size = root["size"]
        // JSONObject returns an integer box for whole numbers and a Double for decimals, so a size
        // written as 1024.0 is refused even when its value matches.
        require(size is Byte || size is Short || size is Int || size is Long)
        require((size as Number).toLong() == expected.sizeBytes)
        val avatarMediaLeaseTimestampFailure = IllegalArgumentException("Avatar media createdAt is invalid.")
        val createdAt = root["createdAt"] as? String ?: throw avatarMediaLeaseTimestampFailure
        val avatarMediaLeaseExpiryFailure = IllegalArgumentException("Avatar media expiresAt is invalid.")
        val expiresAt = root["expiresAt"] as? String ?: throw avatarMediaLeaseExpiryFailure
        // Timestamps with surrounding whitespace are refused, and Instant.parse then requires
        // ISO-8601 instant text.
        require(createdAt.isNotEmpty() && createdAt == createdAt.trim())
        require(expiresAt.isNotEmpty() && expiresAt == expiresAt.trim())
        val createdAtMillis = Instant.parse(createdAt).toEpochMilli()
        val expiresAtMillis = Instant.parse(expiresAt).toEpochMilli()
        require(createdAtMillis > 0L && expiresAtMillis > createdAtMillis)
        // createdAt may be at most ten minutes ahead of now, to allow for clock skew, and
        // expiresAt must be at least 24 hours ahead. Example: with now at T, an expiresAt of T+23h
        // fails.
        require(createdAtMillis <= safeAddMillis(nowMillis, avatarMediaReferenceClockSkewMillis))
        require(
            expiresAtMillis >= safeAddMillis(
                nowMillis,
                minimumAvatarMediaLeaseRemainingMillis,
            ),
        )
        // The parsed payload must agree with the raw fields and must also carry a non-blank file
        // id, download URL and key.
        val signed = AlneMexChatPayload.parse(payload)
        require(signed.type == "file_ref_v1" && signed.isMedia)
        require(signed.fileId?.isNotBlank() == true)
        require(signed.mimeType == expected.mimeType)
        require(signed.fileExtension == expected.fileExtension)
        require(signed.sha256Hex == expected.contentSha256Hex)
        require(signed.sizeBytes == expected.sizeBytes)
        require(signed.downloadUrl?.isNotBlank() == true)
        require(signed.keyBase64?.isNotBlank() == true)
        // The canonical payload is the raw root re-encoded by AlneMexGroupsV2CanonicalJson, and
        // this form is what callers send and store as a lease.
        ValidatedProfileAvatarV2MediaReference(
            canonicalPayload = AlneMexGroupsV2CanonicalJson.encode(root),
            expiresAtMillis = expiresAtMillis,
        )
    }.getOrNull()
}

/**
 * Retry eligibility requires an active contact and a feature configuration that allows requesting,
 * given whether capability is confirmed.
 */
internal fun isProfileAvatarV2RetryEligible(
    featureConfiguration: ProfileAvatarV2FeatureConfiguration,
    activeContact: Boolean,
    capability: ProfileAvatarV2PeerCapability,
): Boolean = activeContact &&
    featureConfiguration.canRequestFrom(capability == ProfileAvatarV2PeerCapability.Confirmed)
