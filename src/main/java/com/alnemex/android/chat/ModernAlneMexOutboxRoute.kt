/*
 * Classifies outbox messages as visible-lane or reply-lane by the route alias embedded in
 * contextual payloads.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

private const val modernContextualPayloadType = "kasia/contextual-v1"
private const val modernContextualPrefix = "ciph_msg:1:comm:"
private const val modernRoutePrefix = "kbr1_"
private const val modernVisibleLaneSuffix = "__kbp1"
private const val modernReplyLaneSuffix = "__kbs1"

internal val OutboxMessageEntity.isModernAlneMexVisibleLanePayload: Boolean
    get() = modernAlneMexRouteAliasOrNull()?.endsWith(modernVisibleLaneSuffix) == true

internal val OutboxMessageEntity.isModernAlneMexReplyLanePayload: Boolean
    get() = modernAlneMexRouteAliasOrNull()?.endsWith(modernReplyLaneSuffix) == true

/**
 * Requires the exact payload type, then the contextual prefix after leading whitespace, matched
 * without regard to case. The alias is the lowercased text up to the next ':', kept only if it
 * begins with the route prefix. For ciph_msg:1:comm:KBR1_x__kbp1:data the alias is kbr1_x__kbp1,
 * which marks a visible-lane payload. With no ':' after the prefix the alias is empty, and the
 * result is null.
 */
private fun OutboxMessageEntity.modernAlneMexRouteAliasOrNull(): String? {
    if (payloadType != modernContextualPayloadType) return null
    val body = payload.trimStart()
    if (!body.startsWith(modernContextualPrefix, ignoreCase = true)) return null
    val rest = body.substring(modernContextualPrefix.length)
    val alias = rest.substringBefore(":", "").trim().lowercase()
    return alias.takeIf { it.startsWith(modernRoutePrefix) }
}
