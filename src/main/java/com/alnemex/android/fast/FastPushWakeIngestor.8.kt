package com.alnemex.android.fast

import android.content.Context
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.push.AlneMexPeerActivitySignal
import com.alnemex.android.push.AlneMexPeerActivityStore

internal object FastPushWakeIngestor {
    private suspend fun materializeFastInlineGroupPayload(
        context: Context,
        database: AlneMexDatabase,
        wake: FastPushWakePayload,
        walletAddress: String,
        plaintext: String,
        nowMillis: Long,
    ): String? {
        // Unparsable plaintext returns null before the acknowledgement, so that message is left
        // unacknowledged.
        val payload = AlneMexGroupPayload.parseOrNull(plaintext) ?: return null
        // The payload's own timestamp wins; the wake's is only a fallback.
        val eventCreatedAtMillis = payload.createdAtMillis ?: wake.createdAtMillis
        val ingested = GroupRepository(database).ingestEvent(
            payload,
            walletAddress,
            wake.fromWallet,
            wake.fastMessageId,
            eventCreatedAtMillis,
        )
        // The && short-circuits, so a duplicate or rejected event never stores an epoch key and so
        // never triggers the bootstrap below.
        val deliveredEpochKeyStored = ingested &&
            storeDeliveredEpochKeyIfPresent(
                database = database,
                plaintext = plaintext,
                groupId = payload.groupId,
                walletAddress = walletAddress,
                eventCreatedAtMillis = eventCreatedAtMillis,
                nowMillis = nowMillis,
            )
        // Only newly ingested message events count as peer activity; the actor falls back to the
        // sending wallet.
        if (ingested && payload.isMessage) {
            AlneMexPeerActivityStore(context).record(
                walletAddress,
                payload.actorAddress ?: wake.fromWallet,
                eventCreatedAtMillis,
                AlneMexPeerActivitySignal.VisibleInboundFastMessage,
            )
        }
        // Acknowledged whether or not the event was newly stored.
        acknowledgeInboundFastMessageStored(
            context = context,
            database = database,
            fastMessageId = wake.fastMessageId,
        )
        if (shouldBootstrapGroupsFastFeedAfterDirectGroupPayload(payload.type, deliveredEpochKeyStored)) {
            bootstrapGroupsFastFeedAfterDirectInvite(context, database, wake, payload.groupId)
        }
        return if (ingested) "group_payload_ingested" else "group_payload_duplicate_or_rejected"
    }

    /**
     * Matches the type after trimming and ignoring case, so " Group_Invite_V1 " counts; an invite
     * without a stored epoch key never bootstraps.
     */
    internal fun shouldBootstrapGroupsFastFeedAfterDirectGroupPayload(
        eventType: String,
        deliveredEpochKeyStored: Boolean,
    ): Boolean = deliveredEpochKeyStored && eventType.trim().equals("group_invite_v1", ignoreCase = true)

}
