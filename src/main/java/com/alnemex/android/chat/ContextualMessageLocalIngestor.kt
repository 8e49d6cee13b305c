package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestQuarantineRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.ContactRequestResponsePayload
import com.alnemex.android.protocol.DecryptedKasiaPayload
import com.alnemex.android.push.AlneMexPushPostCommitEffectSink
import com.alnemex.android.ui.wallet.ContactRequestKasBalanceState
import com.alnemex.android.wallet.identity.WalletIdentityInboundDirectChatResolver
import com.alnemex.android.wallet.identity.WalletIdentityInboundProfileResolver
import java.util.Locale
import org.json.JSONObject

/**
 * Only the four repositories named without defaults and decryptPayload are required. Every other
 * collaborator defaults to null.
 */
class ContextualMessageLocalIngestor(
    private val appContext: Context? = null,
    private val contactRepository: ContactRepository,
    private val conversationRepository: ConversationRepository,
    private val messageRepository: MessageRepository,
    private val receiptRepository: MessageReceiptRepository? = null,
    private val contactRequestRepository: ContactRequestRepository? = null,
    private val contactRequestQuarantineRepository: ContactRequestQuarantineRepository? = null,
    private val groupRepository: GroupRepository? = null,
    private val relayDataServerSettingsStore: RelayDataServerSettingsStore? = null,
    private val profileStore: AlneMexProfileStore? = null,
    private val contactPreferencesStore: ContactChatPreferencesStore? = null,
    private val enqueueControlPayload: (suspend (ConversationControlPayload) -> Unit)? = null,
    private val prepareLiveAcceptedResponse: (
        suspend (ConversationControlPayload) -> ContactInviteLiveAcceptedResponseProof
    )? = null,
    private val contactRequestChainFundingPreflight: (
        suspend (String) -> ContactRequestKasBalanceState
    )? = null,
    private val onContactRequestChainFundingBlocked: (
        suspend (ContactRequestKasBalanceState) -> Unit
    )? = null,
    private val onAlneMexCapabilityInviteVerified: (suspend (String) -> Unit)? = null,
    private val onStableMessageStored: (suspend (String) -> Unit)? = null,
    private val inboundIdentityResolver: WalletIdentityInboundDirectChatResolver? = null,
    private val inboundProfileResolver: WalletIdentityInboundProfileResolver? = null,
    private val decryptPayload: (String) -> DecryptedKasiaPayload,
    private val postCommitEffectSink: AlneMexPushPostCommitEffectSink? = null,
) {

    private companion object {
        const val identityLogTag = "AlneMexIdentityIngest"
        const val receiptLogTag = "AlneMexReceipt"
    }

    private val internalPayloadTypes = setOf(
        "relay_receipt_v1",
        "relay_file_receipt_v1",
        "file_receipt_v1",
        "seen_receipt_v1",
        "msg_delete_v1",
        "message_delete_v1",
        "msg_delete_ack_v1",
        "message_delete_ack_v1",
        "relay_access_grant_v1",
        "relay_access_revoke_v1",
        "relay_access_release_v1",
        "profile_avatar_v1",
        "translation_request_v1",
        "translation_result_v1",
        "contact_request_open_v1",
        "contact_request_v1",
        "contact_request_response_v1",
        "contact_request_retract_v1",
        "contact_request_quarantine_ack_v1",
        "contact_request_hint_v1",
    )

    /**
     * Applies an authenticated alnemex capability ack or probe control payload discovered
     * at the owner admission boundary. Any other payload type is rejected.
     */
    suspend fun ingestAuthenticatedFastCapabilityControl(
        content: String,
        walletAddress: String,
        peerAddress: String,
        wireSenderAddress: String,
        conversationId: String,
        updatedAtMillis: Long,
        exactOwnerAuthorityTag: String?,
    ): Boolean {
        // A body that is not valid JSON, or has any type other than the two capability types,
        // returns false before anything is written. A missing type is also rejected, because
        // optString then gives an empty string.
        runCatching { JSONObject(content).optString("type") }.getOrNull()
            ?.takeIf { it == "alnemex_capability_ack_v1" || it == "alnemex_capability_probe_v1" }
            ?: return false
        // The direction is fixed to inbound and the transaction id is empty because this path has
        // no indexer transaction. The authority tag is passed through unchanged for the shared
        // handler to check.
        return applyInternalContextualPayload(
            message = content,
            decryptedPayload = null,
            conversationId = conversationId,
            peerAddress = peerAddress,
            wireSenderAddress = wireSenderAddress,
            walletAddress = walletAddress,
            walletNetwork = null,
            direction = "inbound",
            txId = "",
            updatedAtMillis = updatedAtMillis,
            exactOwnerAuthorityTag = exactOwnerAuthorityTag,
        )
    }

    /**
     * Applies a single immediately discovered contact invite control payload.
     * Live acceptance is disabled on this path.
     */
    suspend fun ingestFastContactInviteControl(
        content: String,
        walletAddress: String,
        peerAddress: String,
        conversationId: String,
        sourceTxId: String,
        updatedAtMillis: Long,
        authenticatedEnvelopeDigest: String? = null,
    ): Boolean {
        val parsed = ContactRequestPayloadCodec.parse(content) ?: return false
        // A dropped v2 invite returns true, not false, so the caller treats it as handled rather
        // than as an unrecognised payload.
        if (shouldDropContactInviteV2(parsed)) return true

        // Only responses are checked against the locally known requests for this peer.
        val responseBoundaryRows = if (parsed is ContactRequestResponsePayload) {
            // With no request repository, responses are checked against an empty row list.
            contactRequestRepository?.listForPeer(peerAddress).orEmpty()
        } else {
            emptyList()
        }
        if (!FastContactInviteControlPolicy.isExpectedInbound(
                parsed,
                walletAddress,
                peerAddress,
                responseBoundaryRows,
            )
        ) {
            // False here means the payload did not fit the expected inbound shape for this wallet
            // and peer, so nothing is applied.
            return false
        }

        // Keep the digest only when it is a 64-character lowercase hex string.
        val trustedDigest = authenticatedEnvelopeDigest
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }
        // A malformed digest becomes null instead of rejecting the payload. Live acceptance is
        // always off here, so no accepted response is prepared on this path.
        applyContactRequestPayload(
            parsed = parsed,
            walletAddress = walletAddress,
            peerAddress = peerAddress,
            conversationId = conversationId,
            sourceTxId = sourceTxId,
            updatedAtMillis = updatedAtMillis,
            allowLiveAccept = false,
            authenticatedEnvelopeDigest = trustedDigest,
        )
        // True is returned whatever applyContactRequestPayload did, once the payload has parsed
        // and passed the policy check.
        return true
    }

    // Only the inserted count from the full outcome is returned. Callers that need the other
    // fields must call ingestWithOutcome directly.
    suspend fun ingest(
        message: IndexerContextualMessage,
        walletAddress: String,
        peerAddress: String,
        direction: String,
        walletNetwork: CoreNetwork? = null,
        decryptedPayload: DecryptedKasiaPayload? = null,
    ): Int = ingestWithOutcome(
        message = message,
        walletAddress = walletAddress,
        peerAddress = peerAddress,
        direction = direction,
        walletNetwork = walletNetwork,
        decryptedPayload = decryptedPayload,
    ).inserted

}
