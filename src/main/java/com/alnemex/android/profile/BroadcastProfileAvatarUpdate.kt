package com.alnemex.android.profile

import android.content.Context
import com.alnemex.android.chat.ProcessOwnedSendAuthority
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.push.PushRegistrationClient
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

/**
 * Announces the local profile avatar: a signed manifest (v1) to every contact and conversation
 * peer, then a v2 hint in each conversation whose peer is in updateV2InitiatedPeers (every
 * conversation when that list is empty). Returns the manifest's recipient count plus the hints
 * sent; 0 without a wallet.
 */
internal suspend fun broadcastProfileAvatarUpdate(
    context: Context,
    wallet: WalletSummary?,
    contacts: List<ContactEntity>,
    conversations: List<ConversationEntity>,
    generation: AlneMexLocalProfileSettings,
    updateV2InitiatedPeers: List<String> = emptyList(),
): Int {
    val summary = wallet ?: return 0
    val appContext = context.applicationContext
    val database = AlneMexDatabaseProvider.get(appContext)
    val repository = WalletRepository(appContext, database)
    val self = normalizedAddress(summary.address)
    val v1Recipients = (contacts.map { it.address } + conversations.map { it.peerAddress })
        .map(::normalizedAddress)
        .filter { it.isNotEmpty() && it != self }
        .distinct()
    var reached = 0
    val preparation = ProcessOwnedSendAuthority.acquire(database, summary.address).use { authority ->
        val preparation = authority.prepareProfileAvatarBroadcast(
            repository, summary, appContext, AlneMexProfileStore(appContext), generation,
        )
        if (v1Recipients.isNotEmpty()) {
            val binding = preparation.outboundBinding
            val fileReference = preparation.prepared.asset?.let { asset ->
                authority.external("profile_avatar_broadcast_v1_upload") { uploadAvatarPayload(asset) }
            }.orEmpty()
            val client = PushRegistrationClient()
            val challenge = client.createChallenge()
            val timestampMs = System.currentTimeMillis()
            val preimage = ProfileAvatarManifestPayloadFactory.preimage(
                binding, preparation.preparedAtMillis.toULong(), v1Recipients, challenge, timestampMs,
            )
            val signature = authority.signProfileAvatarPreimage(repository, preimage, binding)
            reached += authority.publishProfileAvatarBroadcastV1(
                client, binding, preparation.preparedAtMillis, preparation.prepared.profile, fileReference,
                v1Recipients, challenge, timestampMs, signature,
            ).recipientCount
        }
        preparation
    }
    // The hints run after the authority is closed, because the coordinator takes its own.
    val v2Peers = updateV2InitiatedPeers.map(::normalizedAddress).toSet()
    val coordinator = ProfileAvatarV2Coordinator(appContext, database)
    reached += conversations
        .filter { v2Peers.isEmpty() || normalizedAddress(it.peerAddress) in v2Peers }
        .count { coordinator.sendHint(it, preparation.prepared.state) }
    return reached
}
