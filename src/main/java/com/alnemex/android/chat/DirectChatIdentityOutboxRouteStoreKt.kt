/*
 * Converts an outbox route to and from a flat JSON object with one key per field, in the form the
 * route store saves and reads back.
 */
package com.alnemex.android.chat

import org.json.JSONObject

internal fun DirectChatIdentityOutboxRoute.toJson(): JSONObject {
        return JSONObject()
            .put("version", version)
            .put("outboxId", outboxId)
            .put("conversationId", conversationId)
            .put("localPeerAddress", localPeerAddress)
            .put("wireRecipientAddress", wireRecipientAddress)
            .put("expectedSenderAddress", expectedSenderAddress)
            .put("createdAtMillis", createdAtMillis)
    }

    /**
     * org.json getters throw JSONException on a missing or mistyped key; the store's route wraps
     * that in IllegalStateException.
     */
    internal fun JSONObject.toRoute(): DirectChatIdentityOutboxRoute {
        return DirectChatIdentityOutboxRoute(
            version = getInt("version"),
            outboxId = getLong("outboxId"),
            conversationId = getString("conversationId"),
            localPeerAddress = getString("localPeerAddress"),
            wireRecipientAddress = getString("wireRecipientAddress"),
            expectedSenderAddress = getString("expectedSenderAddress"),
            createdAtMillis = getLong("createdAtMillis"),
        )
    }
