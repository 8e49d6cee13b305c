/*
 * Wraps an owner handoff with a protocol version and type tag, and renders all three as one
 * canonical JSON object with sorted keys and no whitespace.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class DirectInviteOwnerHandoffEnvelopeV1(
    val handoff: DirectInviteOwnerHandoffV1,
    val protocolVersion: Int = 1,
    val type: String = "direct_invite_owner_handoff_v1",
) {
    fun canonicalJson(): String = DirectInviteJson.canonicalObject(
        JSONObject()
            .put("handoff", handoff.toJson())
            .put("protocol_version", protocolVersion)
            .put("type", type)
    )
}
