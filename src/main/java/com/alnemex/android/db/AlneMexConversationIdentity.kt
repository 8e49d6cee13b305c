/*
 * Maps a trimmed "group_transport_" id with a 24-character lowercase hex digest to "peer_" plus
 * that digest, and compares aliases through this mapping. Null, blank or malformed input yields
 * null or false rather than throwing.
 */
package com.alnemex.android.db

object AlneMexConversationIdentity {
    const val InternalGroupTransportPrefix = "group_transport_"
    const val CanonicalDirectPrefix = "peer_"
    const val DigestLength = 24

    fun isInternalGroupTransport(conversationId: String?): Boolean =
        conversationId?.trim()?.startsWith(InternalGroupTransportPrefix) == true

    fun canonicalDirectIdForInternalGroupTransport(conversationId: String?): String? {
        val trimmed = conversationId?.trim()?.takeIf(String::isNotEmpty) ?: return null
        if (!trimmed.startsWith(InternalGroupTransportPrefix)) return null
        val digest = trimmed.removePrefix(InternalGroupTransportPrefix)
        // Uppercase hex, a missing digest or any length other than 24 is rejected.
        if (digest.length != DigestLength || digest.any { character -> !character.isDigit() && character !in 'a'..'f' }) {
            return null
        }
        // For example, "group_transport_0123456789abcdef01234567" becomes
        // "peer_0123456789abcdef01234567".
        return CanonicalDirectPrefix + digest
    }

    /**
     * Compares direct-chat aliases after resolving internal group-transport aliases to their
     * backing canonical direct alias. Other aliases must match exactly.
     */
    fun areDirectRouteAliases(left: String?, right: String?): Boolean {
        val firstAlias = left?.trim()?.takeIf(String::isNotEmpty) ?: return false
        val secondAlias = right?.trim()?.takeIf(String::isNotEmpty) ?: return false
        if (firstAlias == secondAlias) return true

        // A non-transport alias is kept as is, so "group_transport_X" matches "peer_X", but two
        // different peer aliases never match.
        val firstRoute = canonicalDirectIdForInternalGroupTransport(firstAlias) ?: firstAlias
        val secondRoute = canonicalDirectIdForInternalGroupTransport(secondAlias) ?: secondAlias
        return firstRoute == secondRoute
    }
}
