/*
 * Keeps, per outbox message, the addresses a direct chat send must use, as a JSON snapshot in
 * SyncStateRepository under a key built from the outbox id. persist trims and lowercases the
 * addresses, validates the record and upserts it. route reads the record back and checks its kind,
 * its JSON, its fields and its id. pushRoute compares the stored record with the caller's view of
 * the message and returns the wire recipient and expected sender, throwing on any mismatch. delete
 * drops the snapshot once the route is no longer needed.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.AlneMexConversationIdentity
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.wallet.KaspaAddress
import org.json.JSONObject
import java.util.Locale

internal class DirectChatIdentityOutboxRouteStore(
    private val syncStateRepository: SyncStateRepository
) {
    companion object {
        /**
         * The kind is stored beside the JSON, and route refuses a snapshot under this key whose
         * kind differs.
         */
        const val snapshotKind = "wallet_identity_outbox_route_v1"
        private const val keyPrefix = "wallet_identity_outbox_route:v1:"

        /**
         * For example, outboxId 42 gives "wallet_identity_outbox_route:v1:42", so persist, route
         * and delete all address the same snapshot.
         */
        fun key(outboxId: Long): String = "$keyPrefix$outboxId"

        /**
         * Checks run on both write and read, so a bad record is refused before storage and again
         * after loading. require throws IllegalArgumentException; all three addresses must decode
         * as Kaspa addresses.
         */
        private fun DirectChatIdentityOutboxRoute.requireValid() {
            require(version == 1)
            require(outboxId > 0L)
            require(conversationId.isNotEmpty())
            require(KaspaAddress.decode(localPeerAddress) != null)
            require(KaspaAddress.decode(wireRecipientAddress) != null)
            require(KaspaAddress.decode(expectedSenderAddress) != null)
            require(createdAtMillis > 0L)
        }
    }

    suspend fun persist(
        outboxId: Long,
        conversationId: String,
        localPeerAddress: String,
        wireRecipientAddress: String,
        expectedSenderAddress: String,
        createdAtMillis: Long,
    ) {
        // Addresses are lowercased with Locale.ROOT so the plain string comparisons in pushRoute
        // do not depend on case or padding. conversationId is only trimmed, so its case is kept.
        val route = DirectChatIdentityOutboxRoute(
            version = 1,
            outboxId = outboxId,
            conversationId = conversationId.trim(),
            localPeerAddress = localPeerAddress.trim().lowercase(Locale.ROOT),
            wireRecipientAddress = wireRecipientAddress.trim().lowercase(Locale.ROOT),
            expectedSenderAddress = expectedSenderAddress.trim().lowercase(Locale.ROOT),
            createdAtMillis = createdAtMillis,
        )
        route.requireValid()
        // Upsert means persisting the same outbox id again replaces the earlier route; the
        // snapshot's update time is the route's creation time.
        syncStateRepository.upsertStateSnapshot(
            key = key(outboxId),
            kind = snapshotKind,
            json = route.toJson().toString(),
            updatedAtMillis = createdAtMillis,
        )
    }

    /**
     * Returns null only when no snapshot exists. A kind mismatch or unparsable JSON throws
     * IllegalStateException. A failed requireValid escapes as IllegalArgumentException, because it
     * runs outside the try.
     */
    suspend fun route(outboxId: Long): DirectChatIdentityOutboxRoute? {
        val snapshot = syncStateRepository.getStateSnapshot(key(outboxId)) ?: return null
        if (snapshot.kind != snapshotKind) {
            throw IllegalStateException("Wallet V2 outbox route kind mismatch")
        }
        return try {
            JSONObject(snapshot.json).toRoute()
        } catch (t: Throwable) {
            throw IllegalStateException("Invalid Wallet V2 outbox route", t)
        }.also { route ->
            route.requireValid()
            // Catches a snapshot whose stored id differs from the id it was looked up by.
            if (route.outboxId != outboxId) {
                throw IllegalStateException("Wallet V2 outbox route id mismatch")
            }
        }
    }

    suspend fun pushRoute(
        outboxId: Long,
        conversationId: String,
        localPeerAddress: String,
        persistedSenderAddress: String?,
        legacySenderAddress: String,
        requiresPersistedSenderAddress: Boolean,
    ): DirectChatIdentityPushRoute {
        val peer = localPeerAddress.trim().lowercase(Locale.ROOT)
        val legacySender = legacySenderAddress.trim().lowercase(Locale.ROOT)
        // A blank persisted sender becomes null and is treated as absent.
        val persistedSender = persistedSenderAddress?.trim()?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }
        // The legacy sender must be a valid address even when a stored route exists and decides
        // the result.
        if (KaspaAddress.decode(legacySender) == null) {
            throw IllegalStateException("Wallet V2 legacy sender is invalid")
        }
        // Without a stored route, only the legacy sender may send straight to the peer address.
        val route = route(outboxId) ?: if (
            requiresPersistedSenderAddress && persistedSender == null
        ) {
            throw IllegalStateException("Wallet V2 direct message sender metadata missing")
        } else if (persistedSender != null && persistedSender != legacySender) {
            throw IllegalStateException(
                "Wallet V2 identity sender is missing its outbox route",
            )
        } else {
            return DirectChatIdentityPushRoute(
                wireRecipientAddress = peer,
                expectedSenderAddress = null,
            )
        }
        // The conversation ids need not be equal; they only have to be accepted as direct-route
        // aliases.
        if (!AlneMexConversationIdentity.areDirectRouteAliases(
                route.conversationId,
                conversationId,
            )
        ) {
            throw IllegalStateException("Wallet V2 outbox route conversation mismatch")
        }
        if (route.localPeerAddress != peer) {
            throw IllegalStateException("Wallet V2 outbox route peer mismatch")
        }
        // With a stored route, a null persisted sender always fails here, since the stored
        // expected sender is a validated non-null address.
        if (persistedSender != route.expectedSenderAddress) {
            throw IllegalStateException("Wallet V2 outbox route sender mismatch")
        }
        return DirectChatIdentityPushRoute(
            wireRecipientAddress = route.wireRecipientAddress,
            expectedSenderAddress = route.expectedSenderAddress,
        )
    }

    suspend fun delete(outboxId: Long) {
        syncStateRepository.deleteStateSnapshot(key(outboxId))
    }
}
